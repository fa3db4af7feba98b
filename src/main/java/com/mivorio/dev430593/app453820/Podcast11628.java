/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads and ringtone
 * copies through AudioService, AudioCacheService, SetRingtoneService and
 * Podcast11628_PlaylistManager. onCreate either builds the playlist straight from resource arrays
 * or asks the playlist manager to load or expand it. PlaylistManagerReceiver then installs
 * whatever the manager produces, aligns it with the audio service and redraws the list. onStart
 * binds both services and registers four local broadcast receivers, and onStop saves state,
 * cancels the cache sync, unbinds and unregisters, so service-driven updates arrive only between
 * those two calls. Context menu entries carry the action in their group id and the track index in
 * their item id, and track details are fetched by background tasks and shown in managed dialogs
 * whose fields survive recreation through the saved instance state.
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

public class Podcast11628 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Gates the "download" and "download and play" context menu entries; while it is false, remote
	 * items are offered only streaming, playback and rewind actions.
	 */
	private static boolean cacheEnabled;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached, using the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Ids for the activity's managed dialogs, handled in onCreateDialog and onPrepareDialog:
	 * ID_TRACK_INFO shows the details, ID_GETTING_TRACK_INFO is the progress dialog whose
	 * preparation starts the lookup.
	 */
	private static final int ID_TRACK_INFO = 2;
	private static final int ID_GETTING_TRACK_INFO = 3;

	/**
	 * Request kinds for setting a sound. They also serve as permission request codes, so
	 * onRequestPermissionsResult can tell which kind was asked for.
	 */
	private static final int RINGTONE = 1;
	private static final int RINGTONE_NOTIFICATION = 2;
	private static final int RINGTONE_ALARM = 3;

	/**
	 * Sound type values sent to SetRingtoneService and accepted by getSoundTypeName. The alarm
	 * value is 4 here but 3 among the request kinds, so the two sets cannot be used in place of
	 * each other.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * audioCacheBindStarted is set as soon as bindService is called, and audioCacheBound only when
	 * the connection arrives. onStop unbinds when either is set, so a bind still in flight is
	 * released as well.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheBindStarted;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Only the latest sync task is kept, so startCacheSync and onStop can cancel it.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what the details dialog shows. They are written by the lookup
	 * callbacks, read in onPrepareDialog, and saved and restored across recreation under the keys
	 * used in onSaveInstanceState and onCreate.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a details lookup is pending. It is saved as "GettingTrackInfo", and its
	 * presence on restore makes onCreate request a playlist load with a zero max age.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Marked volatile because it is written from the stream lookup callbacks and read on the main
	 * thread by isNewStreamError.
	 */
	volatile String lastBadHtml;
	/**
	 * playlistExpandable decides whether the playlist comes from the playlist manager (load or
	 * expand) or is built directly from resource arrays in onCreate.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean configChanging;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
	/**
	 * refreshAnimating means "start the refresh animation once the menu exists":
	 * startRefreshAnimation sets it only while refreshItem is still null, and onCreateOptionsMenu
	 * acts on it. needRefreshAction decides whether the refresh entry stays in the menu at all.
	 */
	private MenuItem refreshItem;
	private boolean refreshAnimating;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi cacheProvider;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView trackTitleText;
   private int toolbarColor;
	private String statusText;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils, and it names the app in the
	 * fallback share text.
	 */
	int podcastId = -1;
	/**
	 * Holds a sound request across the write-settings screen, the rationale dialog and the
	 * permission prompt; -1 in both means nothing is pending. Every dismissal path resets both
	 * fields.
	 */
	private int pendingSoundType = -1;
	private int pendingTrackIndex = -1;
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * One Toast is reused for the repeat and shuffle messages so that its text is replaced.
	 */
	private Toast toast = null;
	private int primaryTextColor = -536870913;
	private int secondaryTextColor = -536870913;
	private boolean audioServiceBound = false;
	private boolean audioServiceBindStarted = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareMenuVisible = false;
	/**
	 * Flipped by blinkController on each run to alternate the current-time text between visible
	 * and invisible.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
	 * and reset either by refreshList or by the audio service connection, whichever gets to it
	 * first.
	 */
	private int autoPlayTrack = -1;

	@Override
	public final void onEpisodeClick(int index) {
	  // Negative indexes, such as a position that no longer maps to a row, open nothing.
	  if (index < 0) return;
	  Intent intent = new Intent(this, Podcast11628_Episode.class);
	  // With FLAG_ACTIVITY_CLEAR_TOP, an episode screen already in the task is brought forward and
	  // the activities above it are finished, instead of a second copy being stacked.
	  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  intent.putExtra("TRACK_INDEX", index);
	  // The playlist travels through the playlist manager's static holder rather than as an intent
	  // extra; the intent carries only the index.
	  Podcast11628_PlaylistManager.setLoadedPlaylist(playlist);
		// The launch is handed to AdLoader.showInterstitial wrapped in an IntentLauncher instead
		// of calling startActivity directly.
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Each entry uses a group id as its action code (6 info, 11 download and play, 12
		// download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19
		// delete, 4 share) and the track index as its item id. onContextItemSelected decodes both.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			// Without a bound cache service, only the info entry and, if enabled, the share entry
			// are offered.
			if (audioCacheService != null) {
				boolean isCurrent = true;
				// This branch covers remote items that are neither local files nor already
				// downloaded. The else branch covers local, asset and downloaded items, whose
				// state comes from playlist.playbackState instead of the cache.
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
					if (cacheEnabled) {
						CacheItem.CacheStatus state;
						// A download can be offered unless the item is QUEUED, DOWNLOADING,
						// DOWNLOADED or PLAYING. Example: a STREAMING item passes this check but
						// fails the next one, so it gets only "download" and no "download and
						// play".
						boolean canDownload = audioCacheService != null
								&& (state = audioCacheService.getState(item.uri)) != CacheItem.CacheStatus.QUEUED
								&& state != CacheItem.CacheStatus.DOWNLOADING && state != CacheItem.CacheStatus.DOWNLOADED
								&& state != CacheItem.CacheStatus.PLAYING;
						if (canDownload) {
							if (audioCacheService.getState(item.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, index, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService != null && audioCacheService.getState(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
						menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheStatus state;
					// Streaming is offered unless the item is already STREAMING, DOWNLOADING,
					// DOWNLOADED or PLAYING; NONE, QUEUED, STOPPED and PAUSED all get the entry.
					boolean canStream = audioCacheService != null
							&& (state = audioCacheService.getState(item.uri)) != CacheItem.CacheStatus.STREAMING
							&& state != CacheItem.CacheStatus.DOWNLOADING && state != CacheItem.CacheStatus.DOWNLOADED
							&& state != CacheItem.CacheStatus.PLAYING;
					if (canStream) {
						menu.add(14, index, 0, R.string.audio_context_menu_stream);
					}
					// isCurrent stays true only when the service plays this same playlist and the
					// row is its current track. That also guarantees audioService is non-null in
					// the checks that follow.
					if (!(audioService != null && playlist.isEqualTo(audioService.getPlaylist())) || !playlist.isCurrent(index)) {
						isCurrent = false;
					}
					// For remote items, pause and stop follow the service's live state rather than
					// the playlist's stored playbackState.
					if (isCurrent && audioService.isPlaying()) {
						menu.add(16, index, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, index, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					if (!(audioService != null && playlist.isEqualTo(audioService.getPlaylist())) || !playlist.isCurrent(index)) {
						isCurrent = false;
					}
					AudioService.PlaybackState state = playlist.playbackState;
					// Play is hidden only for the current track while it is Playing. Example:
					// current and Paused shows Play and Stop but no Pause; current and Preparing
					// shows Play, Pause and Stop.
					if (!isCurrent || state != AudioService.PlaybackState.Playing) {
						menu.add(15, index, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, index, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, index, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
					// Delete is offered only when the cache reports a downloaded file for the uri.
					if (item != null && audioCacheService.isDownloaded(item.uri)) {
						menu.add(19, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11628_activity_title);
	}

	/**
	 * Wraps createPlayIntent for callers that need a PendingIntent, such as the download-then-play
	 * path. The caller's request code keeps it apart from other pending intents to the same
	 * service.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
		Intent intent = createPlayIntent(context, playlist, index, title);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds the service intent used to start playback later, even if this activity is gone by
	 * then: track index, player type 2, playlist id, playlist manager prefix, optional title, and
	 * a pending intent that asks the playlist manager to load the saved playlist file.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
		Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", index);
		intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast11628_PlaylistManager.getPackagePrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", title);
		}
		// The nested load intent gets a fresh request code from RequestCodes.next(), because
		// PendingIntents that differ only in their extras would otherwise be treated as the same
		// one.
		Intent loadIntent = Podcast11628_PlaylistManager.newLoadIntent(context, "Podcast11628_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}

	/**
	 * Builds "title (artist, album, date) uri" from whichever parts are non-empty and wraps it in
	 * the listening_to string. Example: title "Ep", artist "A", album "B", no date gives "Ep (A,
	 * B) " followed by the uri. An item with no title contributes only its uri, and a null item
	 * contributes an empty string.
	 */
	private String buildShareText(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() <= 0) {
			   String uri = item.uri;
			   if (uri != null && uri.length() > 0) {
				   result = item.uri;
			   }
			} else {
			   String artist = item.artist;
			   String album = item.album;
			   String year = item.date;
			   boolean hasArtist = false;
			   boolean hasAlbum = false;
			   boolean hasYear = false;
			   if (artist != null && artist.length() > 0) hasArtist = true;
			   if (album != null && album.length() > 0) hasAlbum = true;
			   if (year != null && year.length() > 0) hasYear = true;
				// The parenthesised part appears only if at least one of artist, album and date is
				// present. The first part present is written without a leading comma, and the
				// others follow after ", ".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							// The date string is parsed and reformatted with the abbreviated date
							// format for the current locale, so the shared text never shows the
							// raw stored value.
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						Date date = DateParser.parse(year);
						title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				if (title.length() > 0) {
					result = title + " ";
		      }
		      result += item.uri;
			}
		}
		result = getString(R.string.listening_to, result);
		return result;
   }

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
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
   protected boolean isToolbarEnabled() {
      return true;
      }
   
   /**
    * A value of -1 leaves the previous toolbar color in place.
    */
   @Override
   protected void onToolbarSwatchReady(int titleTextColor, int bodyTextColor) {
      if (titleTextColor != -1) this.toolbarColor = titleTextColor;
      }

   /**
    * Overridden with an empty body and no call to super, so the base class's leave-hint handling
    * does not run for this screen.
    */
   @Override
   protected void onUserLeaveHint() {
      }

   @Override
   protected void setContentView() {
	   this.setContentView(R.layout.audio_main);
      }

	/**
	 * Reconciles the cache record of every playlist item with the files on disk and with what
	 * AudioService reports. It runs on a background thread and uses the playlist, audioService and
	 * audioCacheService held when it starts. It returns true when any record changed, so the list is redrawn
	 * once in onPostExecute.
	 */
	private final class CacheSyncTask extends AsyncTask<Void, Void, Object> {

		public CacheSyncTask() {
		}

		@Override
		protected Object doInBackground(Void... unused) {
			// Copies the fields into locals once, so the loop keeps using the same playlist and
			// services even if the main thread replaces the fields meanwhile.
			AudioCacheService audioCacheService = Podcast11628.this.audioCacheService;
			Playlist playlist = Podcast11628.this.playlist;
			AudioService audioService = Podcast11628.this.audioService;
			boolean result = false;
			if (playlist != null && audioCacheService != null) {
				boolean externalStorageMounted = StorageUtils.isExternalStorageAvailable();
				boolean downloadAllowed = StorageUtils.isDownloadAllowed();
				// With the audio service, the sync reconciles files, restarts queued downloads,
				// stops stale PLAYING or STREAMING marks and copies the live state onto the
				// now-playing item. Without it, only the file reconciliation in the else branch
				// runs.
				if (audioService != null) {
					boolean isThisPlaylist = playlist.isEqualTo(audioService.getPlaylist());
					// When the service plays a different playlist, an empty item is used as the
					// comparison item, and isNowPlaying is additionally gated by isThisPlaylist
					// further down.
					AudioItem nowPlayingItem = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int n = playlist.size();
					// isCancelled() is checked before every item, so cancel(true) from
					// startCacheSync or onStop stops the loop between items.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isNowPlaying = audioItem.isSameAs(nowPlayingItem);
							if (audioCacheService.isInCache(uri)) {
								CacheItem item = audioCacheService.getCacheItem(uri);
								// A record can disagree with the disk in two ways. Flagged
								// downloaded with its file gone, it loses the keep flag. In status
								// DOWNLOADED but not flagged, it gains the flag if the file
								// exists, or drops back to NONE if it does not.
								if (item.downloaded) {
									if (!(externalStorageMounted && isCachedFile(audioCacheService, item.fileName))) {
										// cache file is missing
										audioCacheService.setKeepFile(uri, false);
										result = true;
									}
								} else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (externalStorageMounted && isCachedFile(audioCacheService, item.fileName)) {
										// cache file exists
										audioCacheService.setKeepFile(uri, true);
									} else {
										audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
									}
									result = true;
								}
								CacheItem.CacheStatus oldState = item.status;
								// Downloads left QUEUED are resumed here, but only when downloads
								// are allowed and the item is remote and not a live stream.
								if (downloadAllowed && oldState == CacheItem.CacheStatus.QUEUED) {
									if (audioItem.isRemote() && !audioItem.isLiveStream()) {
										audioCacheService.download(audioItem.uri, false);
									}
								} else if ((oldState == CacheItem.CacheStatus.PLAYING || oldState == CacheItem.CacheStatus.STREAMING)
										&& (!isThisPlaylist || !isNowPlaying)) {
									audioCacheService.setState(uri, CacheItem.CacheStatus.STOPPED);
									result = true;
								}
							}
							if (isThisPlaylist && isNowPlaying) {
								CacheItem.CacheStatus cacheState;
								// The service's state maps to a cache status: playing and
								// streaming gives STREAMING, playing otherwise gives PLAYING, and
								// paused gives PAUSED. In any other state the entry is left
								// untouched.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheState = CacheItem.CacheStatus.STREAMING;
									} else {
										cacheState = CacheItem.CacheStatus.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									cacheState = CacheItem.CacheStatus.PAUSED;
								}
								audioCacheService.setState(uri, cacheState);
								result = true;
							}
						}
					}
				} else {
					int n = playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (audioCacheService.isInCache(uri)) {
								CacheItem item = audioCacheService.getCacheItem(uri);
								if (item.downloaded) {
									if (externalStorageMounted && isCachedFile(audioCacheService, item.fileName)) {
										continue;
									}
									audioCacheService.setKeepFile(uri, false);
								} else {
									if (item.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (externalStorageMounted && isCachedFile(audioCacheService, item.fileName)) {
										audioCacheService.setKeepFile(uri, true);
									} else {
										audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			return Boolean.valueOf(result);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so the cast holds; the list is redrawn
			// once, and only when something changed and the task was not cancelled.
			boolean changed = ((Boolean)result).booleanValue();
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {

		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// another playlist's progress never moves this screen's seek bar or status.
			if (!isPlaybackActive()) return;
			if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
				intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are shown only while a seek bar is attached; onStop sets the
				// field to null.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}
	/**
	 * The text is stored as well as shown, so onSaveInstanceState can keep it. The view is looked
	 * up lazily because playEpisode and onStop drop the cached reference.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleText == null) {
		  trackTitleText = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(text);
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// STATUS_CHANGE only needs a redraw, since each row reads its state from the cache
			// service.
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
					if (playlist != null) {
						// The deletion toast appears only when the deleted uri belongs to this
						// playlist; indexOf returns -1 for any other uri.
						int index = playlist.indexOf(fromUri);
						if (index != -1) {
							Toast.makeText(Podcast11628.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
				if (fileName != null) {
					// Only the two cache files this activity opens in onStart and on connection
					// trigger a fresh sync and redraw; loads of other files are ignored.
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast11628_cache.dat")) {
						startCacheSync();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast11628.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev430593.app453820.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app453820.Podcast11628.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced: the service receives the new
				// playlist only if it had none or was playing the old one, so a different playlist
				// it is playing is left alone.
				boolean syncWithService = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isEqualTo(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the field is reassigned, because getShuffleMode takes the mode from
				// the current playlist; the new playlist keeps the old shuffle mode, while repeat
				// is reset to OFF.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast11628_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					// A freshly loaded playlist is written back through the playlist manager. The
					// expanded case below does not save here, because expandPlaylist already asks
					// the manager to save after expanding.
					savePlaylist();
					if (syncWithService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev430593.app453820.Podcast11628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			   // When the saved playlist could not be loaded, for example because it is older than
			   // the requested max age, it is rebuilt from the resource arrays.
			   expandPlaylist();
			} else if ("com.mivorio.dev430593.app453820.Podcast11628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncWithService = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isEqualTo(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast11628_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshList();
					if (syncWithService) {
					   audioService.setPlaylist(playlist);
					   audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev430593.app453820.Podcast11628.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// ignore
			} else if ("com.mivorio.dev430593.app453820.Podcast11628.PlaylistManager.broadcast.ERROR".equals(action)) {
			   String statusString = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
			   if (statusString != null) {
			      // valueOf throws IllegalArgumentException for a name that is not a
			      // PlaylistStatus constant. Only ERROR_EXPANDING has an effect, stopping the
			      // refresh animation that expandPlaylist started.
			      PlaylistStatus status = PlaylistStatus.valueOf(statusString);
			      switch (status) {
			         case ERROR_EXPANDING: {
		                  stopRefreshAnimation();
			            break;
			         }
			         default:
			            break;
			      }
			   }
			}
		}
	}

	private void syncPlaylistWithService(Playlist playlist) {
		// Aligns a newly installed playlist with the service, then hands it to the service with
		// player type 2. When the service already holds a different playlist, it returns early and
		// the service is left untouched.
		if (audioService == null || playlist == null) return;
		Playlist audioServicePlaylist = audioService.getPlaylist();
		if (audioServicePlaylist != null) {
			Playlist.prepare();
			// Compared with the playlist field, not the parameter, which callers pass as the same
			// object. When the service already holds that same instance, the current-index fix is
			// skipped.
			if (!audioServicePlaylist.isSamePlaylist(this.playlist)) {
				if (!audioServicePlaylist.isEqualTo(playlist)) {
					// not the same playlist so let's not overwrite
					return;
				}
				// same playlist so we can update currentIndex
				int currentTrack = audioServicePlaylist.getCurrentIndex();
				if (currentTrack == -1 || AudioItem.areSame(audioServicePlaylist.getItem(currentTrack), audioService.getCurrentItem()) == false) {
					// this playlist doesn't match the audio item, or no item is stored
					AudioItem audioServiceCurrentItem = audioService.getCurrentItem();
					if (audioServiceCurrentItem == null) {
						currentTrack = -1;
					} else {
						currentTrack = playlist.indexOf(audioServiceCurrentItem);
						if (currentTrack == -1) {
							currentTrack = playlist.indexOf(audioServiceCurrentItem.uri);
						}
					}
				}
				if (playlist.isValidIndex(currentTrack)) {
					playlist.setCurrentIndex(currentTrack);
				}
			}
			// The playback state is copied over whenever the service had a playlist, so the
			// context menu's play, pause and stop entries match the service.
			playlist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(playlist);
		audioService.playerType = 2;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast11628_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The podcast id is resolved once per instance; -1 is the unset marker.
		if (podcastId == -1) {
			podcastId = AppUtils.getPodcastId(this);
		}
		boolean hasGettingTrackInfo = false;
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");	
			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				hasGettingTrackInfo = true;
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
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so recreating the screen, for example
		// on rotation, does not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is already loading or expanding, no second request is sent; its
		// broadcast will deliver the playlist, and only the refresh animation is restarted if it
		// is expanding.
		if (Podcast11628_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11628_track_types,
						R.array.Podcast11628_track_files);
			}
			if (Podcast11628_PlaylistManager.isExpanding(this)) {
			   startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11628_track_types, R.array.Podcast11628_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A day is sent as MAX_AGE_MILLISECS. 0 is sent instead while a
				// track-info dialog is being restored.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || hasGettingTrackInfo) {
					maxAge = 0;
				}
				startPlaylistLoad(maxAge);
			} else {
				// Non-expandable playlists are built synchronously from the resource arrays, with
				// the same path, source, modes and item class that expandPlaylist uses.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Podcast11628/podcast_playlist_10";
				Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Podcast11628_track_files,
						R.array.Podcast11628_track_titles, R.array.Podcast11628_track_descriptions,
						R.array.Podcast11628_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.itemClassName = "com.mivorio.dev430593.app453820.Podcast11628_Episode";
				playlist = tracksBuilder.build();
    			refreshList();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation at creation time is recorded.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
 		if (display != null) {
 	  	   displayRotation = display.getRotation();
 	  	   }
	}

   private static String getEventName() {
      // Produces "podcast_event".
      return "Podcast".toLowerCase() + "_event";
      }
	
   private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
   }
   
   /**
    * When storage permission is granted, the sound is applied at once and the pending request is
    * cleared. Otherwise the system prompt is shown, after a rationale dialog when one is due, and
    * onRequestPermissionsResult finishes the job. Example: RINGTONE_ALARM (3) with permission
    * granted calls applySound(track, 4).
    */
   private void checkPermissionAndApply(final int type, final int track) {
   pendingSoundType = type;
   pendingTrackIndex = track;
   if (ContextCompat.checkSelfPermission(Podcast11628.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
		 != PackageManager.PERMISSION_GRANTED) {
		if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast11628.this,
													 Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// Show an explanation to the user; after the user sees it, the permission is requested again.
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int item) {
    				switch (item) {
    					case Dialog.BUTTON_POSITIVE:
    						ActivityCompat.requestPermissions(Podcast11628.this,
    		 						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
    						break;
    					case Dialog.BUTTON_NEGATIVE:
    						pendingSoundType = -1;
    						pendingTrackIndex = -1;
    						break;
    					default:
    						pendingSoundType = -1;
    						pendingTrackIndex = -1;
    						break;
    				}
				}
			};
			DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
               pendingSoundType = -1;
               pendingTrackIndex = -1;
            }
         };
      	showConfirmDialog(getString(R.string.file_save_permission_request), listener, onCancelListener);
		} else {
			// No explanation needed, we can request the permission.
	      ActivityCompat.requestPermissions(Podcast11628.this,
		 		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		}
   } else {
      switch (type) {
         case RINGTONE: {
            applySound(track, RINGTONE_TYPE_RINGTONE);
            break;
            }
         case RINGTONE_NOTIFICATION: {
            applySound(track, RINGTONE_TYPE_NOTIFICATION);
            break;
            }
         case RINGTONE_ALARM: {
            applySound(track, RINGTONE_TYPE_ALARM);
            break;
            }
         default:
            break;
         }
      pendingSoundType = -1;
      pendingTrackIndex = -1;
      }
   }

   /**
    * Opens the system write-settings screen under request code 50 after the user confirms;
    * onActivityResult then continues with checkPermissionAndApply. Callers reach this only when
    * canWriteSettings is false, which happens only on API 23 and later.
    */
   private void requestWriteSettings(final int type, final int track) {
      pendingSoundType = type;
      pendingTrackIndex = track;
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface di, int item) {
            switch (item) {
               case Dialog.BUTTON_POSITIVE: {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The data uri names this app's package so the settings screen opens for it.
                  intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
                  startActivityForResult(intent, 50);
                  break;
               }
               case Dialog.BUTTON_NEGATIVE:
                  pendingSoundType = -1;
                  pendingTrackIndex = -1;
                  break;
               default:
                  pendingSoundType = -1;
                  pendingTrackIndex = -1;
                  break;
            }
         }
      };
      DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface di) {
            pendingSoundType = -1;
            pendingTrackIndex = -1;
         }
      };
      showConfirmDialog(getString(R.string.write_settings_permission_request), listener, onCancelListener);
   }

   /**
    * Checks run in order: external storage mounted, playlist present, valid index, not a live
    * stream, and telephony available when the type is a ringtone. The first check that fails shows
    * a toast. Otherwise the item, the playlist folder and the sound type go to SetRingtoneService.
    */
   private void applySound(final int track, final int type) {
      // copy the audio track to the media folder through the ringtone service
      if (isExternalStorageMounted()) {
         if (playlist != null) {
   		   AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
	         if (item != null) {
	            if (item.isLiveStream()) {
		            String format = getSoundTypeName(type);
		            String message = getString(R.string.unable_to_set_live_stream, format);
		            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	            } else {
	         	   	// Only ringtones need a phone. Example: on a device without one, a
	         	   	// notification (2) or alarm (4) sound still goes ahead, while a ringtone (1)
	         	   	// is refused with a toast.
	         	   	if (hasTelephony() || type != RINGTONE_TYPE_RINGTONE) {
		            	   Intent intent = new Intent(this, SetRingtoneService.class);
		               	intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", item);
		               	intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		               	intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", type);
		               	startService(intent);
	         	   	} else {
	        		      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();	         	   		
	         	   	}
	            }
	         } else {
	  			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	         }
  		} else {
    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
  		}
   	} else {
	      String format = getSoundTypeName(type);
	      String message = getString(R.string.unable_to_set_no_external_storage, format);
	      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }
   }
   
   /**
    * Accepts the sound type values 1, 2 and 4. Anything else, including the request kind
    * RINGTONE_ALARM (3), throws IllegalArgumentException.
    */
   private String getSoundTypeName(final int type) {
      int resourceId;
      switch (type) {
         case RINGTONE_TYPE_RINGTONE: {
            resourceId = R.string.ringtone;
            break;
            }
         case RINGTONE_TYPE_NOTIFICATION: {
            resourceId = R.string.notification_sound;
            break;
            }
         case RINGTONE_TYPE_ALARM: {
            resourceId = R.string.alarm_sound;
            break;
            }
         default: throw new IllegalArgumentException("Invalid type: " + type);   
         }
  	   return getString(resourceId);
      }
   
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony, so only a reported
		// PHONE_TYPE_NONE blocks setting a ringtone.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * An AsyncTask instance runs only once, so each sync cancels the previous task and creates a
	 * new one. Only the latest one is kept for cancellation in onStop.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		// Play hands this playlist to the service before starting it, so the service plays this
		// list from its current index, or from 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast11628");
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
			// Previous and next go to the service only when it is playing this playlist; otherwise
			// the local current index moves and the list is redrawn, with no playback started.
			if (isPlaybackActive()) {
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
			if (isPlaybackActive()) {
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
			// Tapping shuffle toggles between SEQUENTIAL and SHUFFLE. Tapping repeat cycles OFF,
			// ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode each time.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
			} else {
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share action is either forced into the toolbar or removed, depending on
		// shareMenuVisible.
		if (shareMenuVisible) {
			// Get the MenuItem for the action item
			MenuItem shareItem = menu.findItem(R.id.share);
			// Set the shareMenuItem to "always" show as an action button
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
		// The refresh item exists only for expandable playlists. A refresh animation requested
		// before the menu existed starts here, because startRefreshAnimation can now find the
		// item.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
			   startRefreshAnimation();
			}
		} else {
		   refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// "Go to current track" is shown only when the service plays this playlist and it has a
		// current index; supportInvalidateOptionsMenu calls elsewhere re-run this check.
		MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrackItem != null) {
			boolean enabled = false;
			if (playlist != null && audioService != null) {
				boolean isService = playlist.isEqualTo(audioService.getPlaylist());
				int track = playlist.getCurrentIndex();
				enabled = isService && track != -1;
			}
			gotoCurrentTrackItem.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	   int itemId = item.getItemId();
	   // An item id of -1 carries no track index, so the base class handles it.
	   if (itemId == -1) {
	      return super.onContextItemSelected(item);
	   }
		int groupId = item.getGroupId();
		switch (groupId) {
			// Group 6 records the item and opens the progress dialog; preparing that dialog is
			// what starts the details lookup.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
					    trackInfoItem = audioItem;
					    showDialog(ID_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			// Groups 1 to 3 set a ringtone, notification sound or alarm, each only if enabled.
			// Write-settings access is obtained first, then storage permission, then
			// SetRingtoneService copies the file.
			case 1: {
				if (ringtoneEnabled) {
		         if (this.canWriteSettings()) {
		            checkPermissionAndApply(RINGTONE, itemId);
		         } else {
		            requestWriteSettings(RINGTONE, itemId);
		         }
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
			      if (this.canWriteSettings()) {
			         checkPermissionAndApply(RINGTONE_NOTIFICATION, itemId);
			      } else {
			         requestWriteSettings(RINGTONE_NOTIFICATION, itemId);
			      }
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					if (this.canWriteSettings()) {
					   checkPermissionAndApply(RINGTONE_ALARM, itemId);
					} else {
					   requestWriteSettings(RINGTONE_ALARM, itemId);
					}
				}
				break;
			}
			case 4: {
				if (shareEnabled) {
					int resourceId = 0;
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String text = buildShareText(audioItem);
				         // Falls back to a share text built from the app name when buildShareText
				         // yields nothing.
				         if (text.length() == 0) {
				            text = getString(R.string.listening_to,
				            AppUtils.getAppName(this, podcastId));
				         }
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
						   resourceId = R.string.error_could_not_get_selected_item;
						}
					} else {
					   resourceId = R.string.error_no_playlist;
					}
					if (intent == null) {
						Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
					} else {
						startActivity(intent);
					}
				}
				break;
			}
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (!audioItem.isLiveStream()) {
					         // A pending play intent is created first and handed to the cache
					         // service, so playback can start once the download finishes. Without
					         // a bound cache service, the same request goes out as a DOWNLOAD
					         // intent that starts the service.
					         int playCode = RequestCodes.next();
					         PendingIntent pIntent = createPlayPendingIntent(this, playlist, itemId, audioItem.title, playCode);
					         if (pIntent != null) {
					            if (audioCacheService != null) {
						            audioCacheService.startDownload(audioItem.uri, false, true, pIntent);
					            } else {
											Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
											intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
											intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
											intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", pIntent);
										   startService(intent);
					            }
									getEventName();
									getActivityTitleForAnalytics();
									Analytics.trackEvent("Podcast", "Play", "Podcast11628");
					         } else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					         }
						   }
						}
					}
				}
				break;
			}
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (!audioItem.isLiveStream()) {
					            // Download only: with a bound service the call is direct,
					            // otherwise a DOWNLOAD intent with AUTOPLAY false starts the
					            // service.
					            if (audioCacheService != null) {
						            audioCacheService.download(audioItem.uri, false);
					            } else {
											Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
											intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
											intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
										   startService(intent);
					            }
						    }
						}
					}
				}
				break;
			}
			case 13: {
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			}
			// Stream and play share one path; playEpisode decides between cached and remote
			// playback and resumes from the saved position.
			case 14:
			case 15: {
				playEpisode(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast11628");
				break;
			}
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service is playing; for any other row the entry does nothing.
			case 16: {
				if (audioService != null && playlist != null) {
					boolean isService = playlist.isEqualTo(audioService.getPlaylist());
					boolean currentPlaylist = playlist.isCurrent(itemId);
					if (isService && currentPlaylist) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					boolean isService = playlist.isEqualTo(audioService.getPlaylist());
					boolean currentPlaylist = playlist.isCurrent(itemId);
					if (isService && currentPlaylist) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 18: {
			   if (audioService != null && playlist != null) {
					boolean isService = playlist.isEqualTo(audioService.getPlaylist());
					boolean currentPlaylist = playlist.isCurrent(itemId);
					boolean refresh = false;
					// Rewinding the playing track seeks the service to 0 and clears the saved
					// position. For any other track, only the saved position is cleared, so the
					// next play starts from the beginning.
					if (isService && currentPlaylist) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						refresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletion goes to the bound cache service, or to a DELETE intent when it is not
			// bound; the DELETED broadcast then shows the toast.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
					   if (audioCacheService != null) {
					      audioCacheService.deleteFile(audioItem.uri);
					   } else {
							Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
							startService(intent);
					   }
					}
				}
				break;
			}
			default: return super.onContextItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Sets the current index, hands the playlist to the service and starts the PLAY action,
	 * passing the cached resume position as SEEK_TO when it is 0 or more. If the adapter or the
	 * service is missing, only the index changes.
	 */
	private void playEpisode(int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(track) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", track);
			if (audioCacheService != null) {
				int offset = audioCacheService.getProgress(item.uri);
				if (offset >= 0) {
					intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", offset);
				}
			}
			startService(intent);
			// Dropping the cached view makes the next status update look it up again.
			trackTitleText = null;
			// If the connection was lost while audioService is still set, the activity binds again
			// so onServiceConnected refreshes the reference.
			if (!audioServiceBound) {
				audioServiceBindStarted = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}

	}
	/**
	 * True only when the service is playing this same playlist. Receivers and the prev and next
	 * buttons use it to decide whether the service or the local list is in charge.
	 */
	private boolean isPlaybackActive() {
		return audioService != null && playlist != null && playlist.isEqualTo(audioService.getPlaylist());
	}
	private void startRefreshAnimation() {
		// Example: called from onCreate before the menu exists, refreshItem is null, so the flag
		// becomes true. onCreateOptionsMenu then calls this again, the item expands, and the flag
		// returns to false.
		boolean startWhenReady;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startWhenReady = false;
		} else {
			// the refresh item isn't available yet, start once the menu is created
			startWhenReady = true;
		}
		refreshAnimating = startWhenReady;
	}
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		playMode = PodcastPreferences.getDefaultPlayMode(this);		
		
		// Bound only once per start; onStop clears both flags, so the next onStart binds again.
		if (!audioServiceBound && !audioServiceBindStarted) {
		   audioServiceBindStarted = true;
			Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound && !audioCacheBindStarted) {
		   audioCacheBindStarted = true;
			Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(),
			AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			startService(intent);
			bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.loadAndMerge("Podcast11628_cache.dat");
		}
		// Each receiver is created and registered only when null, and onStop unregisters and
		// clears all four, so they are never registered twice.
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.Podcast11628.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev430593.app453820.Podcast11628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev430593.app453820.Podcast11628.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev430593.app453820.Podcast11628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev430593.app453820.Podcast11628.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

	}

	@Override
   public void onResume() {
      super.onResume();
   }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void savePlaylist() {
		// The playlist goes through the manager's static holder and the intent carries only the
		// file name; the manager answers with PLAYLIST_SAVED, which this activity ignores.
		Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast11628.PlaylistManager.action.SAVE", null, this,
				Podcast11628_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast11628_playlist.json");
	   Podcast11628_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the file is
	 * missing or older than the given age; the receiver then expands the playlist from resources.
	 */
	private void startPlaylistLoad(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast11628.PlaylistManager.action.LOAD", null, this,
				Podcast11628_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast11628_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position, playback state and current track are written on every pause, so
		// refreshList can restore the scroll position after a reload.
		saveListPosition();
		configChanging = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved unless the manager is already saving or expanding, since expanding
		// saves on its own.
		if (playlistExpandable && !Podcast11628_PlaylistManager.isSavingOrExpanding(this)) {
		   savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceBound || audioServiceBindStarted) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindStarted = false;
		}
		// The cache service is detached from the adapter, and its cache saved, before the unbind
		// sets the field to null, so rows stop reading from a service that is going away.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheService((AudioCacheApi)null);
		}
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);
		if (audioCacheBound || audioCacheBindStarted) {
			unbindService(audioCacheServiceConnection);
			audioCacheBound = false;
			audioCacheBindStarted = false;
			audioCacheService = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are dropped so lookups after the next start find fresh ones.
		trackTitleText = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Opens the episode screen for the service's current track. When the service plays
			// another playlist or nothing is current, a toast says there is no current track.
			case R.id.goto_current_track: {
				if (playlist != null && audioService != null) {
					boolean isService = playlist.isEqualTo(audioService.getPlaylist());
					int track = playlist.getCurrentIndex();
					if (isService && track != -1) {
						// go to current track
						Intent intent = new Intent(this, Podcast11628_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", track);
					   Podcast11628_PlaylistManager.setLoadedPlaylist(playlist);
						startActivity(intent);
						handled = true;
					}
				}
				if (!handled) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
				}
				break;
			}
			// The menu's repeat and shuffle entries pass a null message, so no toast is shown, and
			// they act only when a playlist exists.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newMode, null);
					handled = true;
				}
			} break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newMode, null);
					handled = true;
				}
			} break;
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newMode, null);
					handled = true;
				}
			} break;
			case R.id.shuffle_mode_off: {
				if (playlist != null) {
					Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(newMode, null);
					handled = true;
				}
			} break;
			case R.id.shuffle_mode_on: {
				if (playlist != null) {
					Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(newMode, null);
					handled = true;
				}
			} break;
			case R.id.share: {
				String text = "";
				// Sharing prefers the service's now-playing text and uri while it is active,
				// skipping the no_track placeholder. Otherwise the current playlist item is used,
				// and the app name is the last fallback.
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			        text = buildShareText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
			} break;
			case R.id.preferences: {
			  // Launch the preferences screen
			  Intent i = new Intent(this, PodcastPreferences.class);
			  startActivity(i);
			  handled = true;
			  break;
			}
			case R.id.refresh: {
				// The scroll position is saved before expanding, so refreshList can restore it
				// when the expanded playlist arrives.
				saveListPosition();
			   expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast11628");
				handled = true;
				break;
        	}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
			} break;
		}
		if (!handled) {
		   handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * The playlist, then the service, supplies the mode; SEQUENTIAL when there is neither.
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
	 * Applies the mode to the service and the playlist, and persists its enum name under
	 * "REPEAT_MODE" with a synchronous commit. A non-empty message is shown in the shared toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev430593.app453820.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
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
	 * The mode goes to the service's playlist and to this playlist. The repeat toast is reused.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, final String message) {
		if (audioService != null && audioService.getPlaylist() != null) {
			audioService.getPlaylist().shuffleMode = newMode;
		}
		if (playlist != null) {
			playlist.shuffleMode = newMode;
		}
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(message);
			toast.show();
		}
	}
	private void saveListPosition() {
	   if (layoutManager != null) {
	      // NO_POSITION (-1) is returned, for example, when no row is fully visible or the list is
	      // empty; 0 is stored instead, so restoring scrolls to the top.
	      int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	      if (currentIndex == RecyclerView.NO_POSITION) {
	         currentIndex = 0;
	      }
		   SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
			   SharedPreferences.Editor editor = preferences.edit();
			   if (editor != null) {
			      editor.putInt("listIndex", currentIndex);
	            if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
			      }
   			   editor.commit();
			   }
			}
	   }
	}
	private void restoreScrollPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
		   // Falls back to index 0 when no position has been saved yet.
		   int desiredIndex = preferences.getInt("listIndex", 0);
		   if (layoutManager != null) {
		      layoutManager.scrollToPosition(desiredIndex);
		      }
		}
	}
	/**
	 * The adapter is created once; later calls swap in the playlist and cache service. A pending
	 * autoplay runs only when the service is stopped, or is paused on another playlist.
	 * autoPlayTrack is consumed either way.
	 */
	private void refreshList() {
	   if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
			   audioCacheService, R.layout.podcast_list_row_podcast11628));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
	            adapter.setCacheService(audioCacheService);
				}
			}
		}
		// The saved scroll position is reapplied on every refresh, including after a load or
		// expand replaces the playlist.
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isService = playlist.isEqualTo(audioService.getPlaylist());
				// Autoplay runs when the service is stopped, or when it is paused on a different
				// playlist. A pause on this playlist is left as it is, keeping the user's paused
				// spot.
				if (audioService.isStopped() || (audioService.isPaused() && !isService)) {
					playEpisode(autoPlayTrack);
				}
				autoPlayPending = false;
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) return;
				boolean isService = playlist.isEqualTo(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isService)) {
					playEpisode(0);
				}
				autoPlayPending = false;
			}
		}

	}
   
	private boolean isCachedFile(AudioCacheService cacheService, String filePath) {
		boolean result = false;
		// The stored file name is resolved to a full path by the cache service; null or empty
		// names count as not cached.
		if (cacheService != null && filePath != null && filePath.length() > 0) {
			String fullPath = cacheService.getFilePath(filePath);
			File file = new File(fullPath);
			result = file.exists();
		}
		return result;
	}
   /**
    * True for a non-null uri that differs from the last failed one. A stream that just failed is
    * therefore not queried again, and a null value is never treated as new.
    */
   private boolean isNewStreamError(String html) {
      return html != null && html.equals(lastBadHtml) == false;
   }
	
	private void setCurrentTimeText(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current); 
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists react. EXPANDED triggers a fresh expand, SAVED a load with a
		// one-day max age, and any other status does nothing.
		if (playlistExpandable) {
		   AdLoader.resume();
		   PlaylistStatus status = Podcast11628_PlaylistManager.readStatus(this);
		   if (status == PlaylistStatus.EXPANDED) {
		      expandPlaylist();
		   } else if (status == PlaylistStatus.SAVED) {
		  		startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
   private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast11628.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast11628_PlaylistManager.class);
		// The manager receives a skeleton playlist carrying the path, source, modes and item class
		// through its static holder, plus the resource ids of the track arrays to expand. It
		// answers with PLAYLIST_EXPANDED or ERROR.
		Playlist.PlaylistExpander profile = new Playlist.PlaylistExpander(this);
  		profile.path = "Podcast11628/podcast_playlist_10";
		profile.source = Playlist.PlaylistSource.MANUAL;
		profile.shuffleMode = getShuffleMode();
		profile.repeatMode = Playlist.RepeatMode.OFF;
		profile.itemClassName = "com.mivorio.dev430593.app453820.Podcast11628_Episode";
		Podcast11628_PlaylistManager.setLoadedPlaylist(profile.build());
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11628_track_files);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11628_track_titles);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11628_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11628_track_types);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast11628_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
   }
   
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder boundService) {
			// The binder hands over the service through its serviceReference.
			audioService = (AudioService) ((ServiceBinder) boundService).serviceReference.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// An empty service receives this playlist. A service holding an equal playlist
				// keeps its own instance, which this activity adopts, so both then share one
				// object for the current index and the playback state.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				} else if (playlist.isEqualTo(audioServicePlaylist)) {
					playlist = audioServicePlaylist;
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioServicePlaylist);
					}
				}
				startCacheSync();
				// The autoplay here does not check whether the service is already playing, unlike
				// refreshList; whichever path runs first consumes autoPlayTrack.
				if (autoPlayTrack >= 0) {
					playEpisode(autoPlayTrack);
			  		autoPlayTrack = -1;
			  		autoPlayPending = false;
				} else if (autoPlayPending) {
			  		playEpisode(0);
			  		autoPlayPending = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			audioServiceBound = false;
		}
	};
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder boundService) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceReference.get();
			audioCacheBound = true;
         // The current file is set before merging the podcast's own cache file. The LOADED
         // broadcast for either name triggers another sync through the receiver.
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.loadAndMerge("Podcast11628_cache.dat");
			if (audioService != null && playlist != null) {
				if (playlist.isEqualTo(audioService.getPlaylist())) {
	            audioService.setAutoPlay(true);
				}
			}
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
	            adapter.setCacheService(audioCacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			cacheProvider = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
			   adapter.setCacheService((AudioCacheApi)null);
			}
		}
	};
	/**
	 * Each run flips the current-time text between visible and invisible; it does nothing while
	 * the view is not found.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Updates the seek bar once and reposts itself every second only while the service is
			// playing, so it stops on its own after pause or stop. A position of -1 shows "0:00".
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
	                  seekBar.setProgress(seekPosition);
	                  setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					} else {
	                  seekBar.setProgress(seekPosition);
	                  setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
	            }
			}
		}
	};
	
	private void showTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
		// The pending task and item are cleared first, so onSaveInstanceState no longer saves a
		// lookup in progress.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			// The handler was created with the activity on the main thread, so the dialog swap
			// runs there even when a lookup callback arrives on another thread.
			handler.post(new Runnable() {

				@Override
				public void run() {
		   		removeDialog(ID_GETTING_TRACK_INFO);
		   		populateTrackInfo(audioItem, streamInfo);
					trackInfoScrollY = 0;
			   	showingTrackInfo = true;
					showDialog(ID_TRACK_INFO);
					isNewStreamError(audioItem.uri);
				}
			});
		}
	}
	
	private void populateTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
		String shoutcast = "";
		String title = "";
		// With stream data, the title gains the current song after a blank line, followed by a
		// block giving online or offline status, current and unique listeners, peak, maximum and
		// bitrate, one per line.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String END_OF_LINE = System.getProperty("line.separator");
			title = audioItem.title;
			if (streamInfo.getSongTitle().length() > 0) {
				title += END_OF_LINE + END_OF_LINE + streamInfo.getSongTitle();
			}
			shoutcast = ((streamInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + END_OF_LINE;
			shoutcast += getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners),
				Integer.valueOf(streamInfo.uniqueListeners)) + END_OF_LINE;
			shoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + END_OF_LINE;
			shoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + END_OF_LINE;
			shoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
		} else {
			title = audioItem.title;
		}
		trackInfoTitle = title;
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are cleared so onPrepareDialog hides those sections for this kind
		// of lookup.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}
	
	/**
	 * The same listener serves both buttons and tells them apart by the button argument; a back
	 * press or outside tap goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
	      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
	   new AlertDialog.Builder(this).setMessage(message)
	       .setPositiveButton(android.R.string.ok, listener)
	       .setNegativeButton(android.R.string.cancel, listener)
	       .setOnCancelListener(onCancelListener)
	       .create().show();
	}
	
   private boolean canWriteSettings() {
      boolean result = true;
      // Before API 23 there is no separate write-settings grant, so access is assumed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         result = Settings.System.canWrite(this);
      }
      return result;
   }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen opened by requestWriteSettings. With access
		// granted, the pending request continues to the storage check; without it, the request is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingSoundType != -1 && pendingTrackIndex != -1) {
					checkPermissionAndApply(pendingSoundType, pendingTrackIndex);
				}
			} else {
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE:
				// The request code is the request kind. Example: RINGTONE_NOTIFICATION (2) granted
				// calls applySound with type 2; a denied or empty result applies nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applySound(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
				}
				break;
			case RINGTONE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applySound(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
				}
				break;
			case RINGTONE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applySound(pendingTrackIndex, RINGTONE_TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared for every request code, including the ones passed to
		// super.
		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}
   
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set just before a configuration change recreates the activity; onPause resets it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog so the restored details dialog reopens at
		// the same place.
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// Every key written here must match the one read in onCreate.
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onDestroy() {
		// A lookup still running is cancelled so its callback does not touch a destroyed
		// activity's dialogs.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Managed dialogs are created once per id and reused until removeDialog. The progress
		// dialog is removed after every lookup, so each request creates it again and
		// onPrepareDialog starts a new task.
		case ID_TRACK_INFO: {
			LayoutInflater mInflater = LayoutInflater.from(this); 
			trackInfoView = mInflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setCancelable(true)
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
			}).create();
			break;
		}
		case ID_GETTING_TRACK_INFO: {
			ProgressDialog pdialog = new ProgressDialog(this);
			dialog = pdialog;
			if (pdialog != null) {
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Backing out of the progress dialog cancels the lookup and removes the
						// dialog, so no details dialog follows.
						if (trackInfoTask != null) {
							// in case someone presses back button
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(ID_GETTING_TRACK_INFO);
						}
					}
				});
			}
			break;
		}
 		default: {
			dialog = super.onCreateDialog(id);
			break;
		 }
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case ID_TRACK_INFO: {
				// Each section's heading, divider line and text are shown together when its field
				// is non-empty and hidden together otherwise; a missing title falls back to
				// track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					String title;
					if (titleText != null) {
						title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						titleText.setText(title);
					}
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The saved scroll offset is applied only when a description is
							// present. It is posted, so it runs after the dialog has been laid
							// out.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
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
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case ID_GETTING_TRACK_INFO: {
				// The info task starts each time this dialog is prepared. Assets use
				// AssetInfoTask, remote files use RemoteInfoTask, and live streams use
				// StreamInfoTask.
				final AudioItem finalAudioItem = trackInfoItem;
				if (finalAudioItem != null) {
					if (!finalAudioItem.isLiveStream()) {
						trackInfoItem = finalAudioItem;
						TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo trackInfo) {
								// A null result takes the failure path, which shows the item's own
								// title and description with no tag data.
								if (trackInfo == null) { onTrackInfoFailed(); return; }
								String title = trackInfo.title, artist = trackInfo.artist, album = trackInfo.album, year = trackInfo.year;
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(ID_GETTING_TRACK_INFO);
								// The file's own title is preferred, with the playlist title as a
								// fallback when the tag is missing or empty.
								trackInfoTitle = title != null && title.length() > 0 ? title : finalAudioItem.title;
								trackInfoArtist = artist;
								trackInfoAlbum = album;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = finalAudioItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(ID_TRACK_INFO);
							}

							public void onTrackInfoFailed() {
								showTrackInfo(finalAudioItem, StreamInfo.empty());
							}
						};
						if (finalAudioItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								String path = finalAudioItem.uri;
								// Asset paths are relative to the playlist folder when one is set.
								// Example: folder "a" and uri "x.mp3" open "a/x.mp3".
								String audioFolder = playlist != null ? playlist.folder : null;
								if (audioFolder != null && !"".equals(audioFolder)) {
									path = audioFolder + "/" + path;
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(finalAudioItem, StreamInfo.empty());
										}
									});
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{finalAudioItem.uri});
						}
					} else {
						// Live streams are queried only when they are not the stream that failed
						// last; otherwise the basic details are shown right away.
						if (isNewStreamError(finalAudioItem.uri)) {
							trackInfoItem = finalAudioItem;
							StreamInfoTask task = new StreamInfoTask(new Downloader.DownloadListener() {
								@Override
								public void onStreamInfo(StreamInfo streamInfo) {
									if (streamInfo == null) {
										// remember the failing stream so it isn't queried again
										lastBadHtml = finalAudioItem.uri;
										streamInfo = StreamInfo.empty();
									}
									showTrackInfo(finalAudioItem, streamInfo);
								}

								@Override
								public void onError(String html, int code) {
									lastBadHtml = html;
								}
							});
							trackInfoTask = task;
							task.execute(new String[]{finalAudioItem.uri});
					   } else {
					  	   showTrackInfo(finalAudioItem, StreamInfo.empty());
					   }
					}
				} else {
					// With no pending item, for example after a restore without the saved item,
					// the progress dialog is removed. The removal is posted so it happens after
					// this prepare call returns.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(ID_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
			}
		}
	}
}
