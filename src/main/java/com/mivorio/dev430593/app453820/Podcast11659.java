/*
 * Shows a list of podcast episodes in a RecyclerView and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. onCreate either builds the
 * playlist at once from resource arrays or asks Podcast11659_PlaylistManager to load or expand it;
 * the manager answers with local broadcasts that PlaylistManagerReceiver turns into a new playlist
 * for the list and the player. onStart binds both services and registers four local receivers, and
 * onStop saves state and undoes those steps. Each time a service connects, or the cache reports a
 * load, a fresh CacheSyncTask checks every item's cache state against the files on disk and the
 * player's current track, then refreshes the list. Context menu and options menu choices become
 * intents to the services; ringtone actions first pass through a write-settings step and then a
 * storage-permission step, with pendingRequestCode and pendingItemId carrying the request between
 * them.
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

import com.mivorio.dev430593.app453820.AudioService.PlaybackState;
import com.mivorio.dev430593.app453820.CacheItem.CacheStatus;
import com.mivorio.dev430593.app453820.Playlist.PlaylistSource;
import com.mivorio.dev430593.app453820.Playlist.RepeatMode;
import com.mivorio.dev430593.app453820.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Implements the adapter's click and context-menu listener interfaces; refreshPlaylistAdapter
 * passes this activity to PlaylistAdapter for each of its listener arguments, so row taps and
 * long-press menus call back here, while onClick handles the player control button ids.
 */
public class Podcast11659 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

	protected RecyclerView recyclerView;

	boolean showingTrackInfo;

	private AudioCacheApi loadingTask;
	private SeekBar progressBar;
	private TextView currentTimeView;

    protected LinearLayoutManager layoutManager;

    /**
     * Nothing in this class assigns it after this initializer; its only use is as the argument to
     * AppUtils.getAppName when a share message would otherwise be empty.
     */
    int currentTrackIndex = -1;
	/**
	 * Ringtone request in progress: 1 ringtone, 2 notification, 3 alarm, matching the context menu
	 * groups and the permission request codes. Both fields hold -1 when nothing is pending, and
	 * every path that finishes or abandons the request resets them.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist position of the item the pending ringtone request applies to, or -1.
	 */
	private int pendingItemId = -1;

	/**
	 * Set when the audio service connects; onServiceDisconnected and onStop leave it as it is, and
	 * only onDestroy clears it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlayMode playerType = PlayMode.STREAM;
	private AudioCacheService audioCacheService;
	/**
	 * One Toast reused by setShuffleMode and setRepeatMode, so a new message replaces the text of
	 * the one already on screen instead of queuing another.
	 */
	private Toast toast = null;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Static, so one value is shared by every instance. It gates the download entries in
	 * onCreateItemContextMenu.
	 */
	private static boolean downloadAllowed;
	private boolean audioCacheBound;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info description, saved while the dialog is open and applied
	 * after the next fill of the dialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the content of the track info dialog. showTrackInfo or the tag
	 * callback fills them on the UI thread, and onSaveInstanceState and onCreate carry them across
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. It is set by the More Info menu entry, cleared when
	 * the fetch ends or is cancelled, and saved so a recreated activity knows a fetch was in
	 * progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Volatile, as it may be read off the UI thread. It is compared with item URIs by isNewHtml
	 * and saved and restored under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	private LocalBroadcastManager broadcastManager;
	private int primaryTextColor = -536870913;
	private int secondaryTextColor = -536870913;
	/**
	 * serviceStarting is set before bindService is called, so onStart and playTrack do not issue a
	 * second bind while one is pending; onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Whether the playlist is built by the manager service at runtime rather than directly from
	 * resource arrays; it decides whether onRestart reloads and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * The playlist shown in the list. onServiceConnected can replace it with the service's own
	 * instance, and the playlist manager receiver replaces it after a load or expansion.
	 */
	private Playlist playlist;
	/**
	 * When set and no autoPlayTrack is given, track 0 plays once the service is available;
	 * onCreate starts it at false.
	 */
	private boolean autoPlayPending;
	/**
	 * Counterpart of serviceStarting for the cache service, which onStart both starts and binds.
	 */
	private boolean audioCacheStarted;
	/**
	 * At most one sync pass is kept; every trigger cancels the previous task before starting a new
	 * one.
	 */
	private CacheSyncTask cacheSyncTask;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = true;
	private boolean shareIconShown = true;
	private int toolbarColor;
	/**
	 * Set when a configuration-change instance is retained and cleared in onPause; nothing else in
	 * this class reads it.
	 */
	private boolean retainingInstance;
	/**
	 * Remembers that the refresh spinner should run while the refresh menu item does not yet
	 * exist, so onCreateOptionsMenu can start it later.
	 */
	private boolean refreshProgressActive;
	/**
	 * Whether the options menu keeps the refresh item; it is set when the playlist is expandable.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshItem;
	private TextView titleView;
	private String statusText;
	/**
	 * Flipped on each run of the blink runnable, so consecutive runs alternate the elapsed-time
	 * view between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the main thread with the activity; callbacks that may arrive on other threads
	 * post their UI work through it.
	 */
	private final Handler handler = new Handler();
	private BlinkController blinkTask = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is used once, in
	 * onServiceConnected or refreshPlaylistAdapter, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Screen rotation recorded in onCreate; nothing else in this class reads it.
	 */
	private int displayRotationValue = -1;

	/**
	 * Creates a PendingIntent for sending a play action to the AudioService.
	 *
	 * @param context The context of the calling activity.
	 * @param pl      The playlist to use.
	 * @param index   The index of the item to play.
	 * @param title   The title of the track.
	 * @param reqCode The request code to use when creating the PendingIntent.
	 * @return The created PendingIntent.
	 */
	static PendingIntent getPlayPendingIntent(Context context, Playlist pl, int index, String title, int reqCode) {
		// The request code is what keeps separate PendingIntents apart, since the platform returns
		// an existing PendingIntent for an intent that matches apart from its extras; the
		// download-and-play entry passes a fresh RequestCodes.next() for this reason.
		Intent intent = buildPlayIntent(context, pl, index, title);

		return PendingIntent.getService(context, reqCode, intent, 0);
	}

	private static Intent buildPlayIntent(Context ctx, Playlist pl, int index, String title) {
		// The play intent names the track index, player type 2, the playlist id when a playlist is
		// given, the manager's action prefix and the title when it is non-empty. It also carries a
		// PendingIntent that asks the playlist manager to load the saved JSON playlist, so the
		// receiving service can reload that playlist itself.
		Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, ctx, AudioService.class);
		intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", index);
		intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

		if (pl != null) {
			intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", pl.id);
		}

		intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX", Podcast11659_PlaylistManager.getActionPrefix());

		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", title);
		}

		// The nested load request gets its own fresh request code for the same reason as the outer
		// one.
		Intent internal = Podcast11659_PlaylistManager.createLoadIntent(ctx, "Podcast11659_playlist.json");
		PendingIntent pending = PendingIntent.getService(ctx, RequestCodes.next(), internal, 0);
		intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT", pending);

		return intent;
	}

	/**
	 * Builds a description of a track, suitable for sharing.
	 *
	 * @param track The track.
	 *
	 * @return The description of the track.
	 */
	private String describeTrack(AudioItem track) {
		// Builds "title (artist, album, date) uri" from the parts that are non-empty and wraps it
		// in the listening_to string. For example, title "Intro" with only an album "Season 2" and
		// a date gives "Intro (Season 2, <date>) <uri>". With no title the text is just the URI,
		// and a null track gives an empty argument.
		String title = "";

		if (track != null) {
			title = track.title;
			if (title != null && title.length() > 0) {
				final String artist = track.artist;
				final String album = track.album;
				final String date = track.date;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasDate = date != null && date.length() > 0;

				if (hasArtist || hasAlbum || hasDate) {
					title += " (";

					if (hasArtist) {
						title += artist;

						if (hasAlbum) {
							title += ", " + album;
						}

						if (hasDate) {
							// The date string is parsed and then formatted for the current locale
							// as an abbreviated date without a time.
							final Date parsedDate = DateParser.parse(date);
							final int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
							final String dateStr = DateUtils.formatDateTime(this, parsedDate.getTime(), flags);
							title += ", " + dateStr;
						}
					} else if (hasAlbum) {
						title += album;

						if (hasDate) {
							final Date parsedDate = DateParser.parse(date);
							final int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
							final String dateStr = DateUtils.formatDateTime(this, parsedDate.getTime(), flags);
							title += ", " + dateStr;
						}
					} else if (hasDate) {
						final Date parsedDate = DateParser.parse(date);
						final int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
						final String dateStr = DateUtils.formatDateTime(this, parsedDate.getTime(), flags);
						title += dateStr;
					}

					title += ")";
				}

				// The title is non-empty on this path, so this always adds the space that
				// separates the text from the URI.
				if (title.length() > 0) {
					title += " ";
				}

				title += track.uri;
			} else {
				title = track.uri;

				if (title == null || title.length() <= 0) {
					title = "";
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * Brings the cache records of the playlist items into line with the disk and the player in the
	 * background, and reports through its result whether anything changed so onPostExecute
	 * refreshes the list only when needed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask() {
		}

		@Override
		protected final Boolean doInBackground(Void[] params) {
			// Read once, so onStop clearing the fields does not affect a running pass.
			final AudioService audioService = Podcast11659.this.audioService;
			final AudioCacheService audioCacheService = Podcast11659.this.audioCacheService;
			final Playlist playlist = Podcast11659.this.playlist;
			boolean changed = false;

			if (playlist != null && audioCacheService != null) {
				// When external storage is unavailable, exists stays false below, so every
				// downloaded item loses its keep flag and every item with DOWNLOADED status is
				// reset to NONE.
				final boolean cacheEnabled = StorageUtils.isExternalStorageAvailable();
				final boolean autoDownload = StorageUtils.isDownloadAllowed();

				if (audioService != null) {
					final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the shown playlist is not the one the service plays, AudioItem.empty()
					// is the comparison target and the current-track block below is skipped.
					final AudioItem track = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					final int count = playlist.size();

					// Checking isCancelled each pass lets cancel(true) from onStop or from a newer
					// sync stop the loop between items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);

						if (item != null) {
							String url = item.uri;
							final boolean isCurrentTrack = item.isSameAs(track);

							if (audioCacheService.isInCache(url)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(url);

								// An item marked as downloaded whose file has gone loses its keep
								// flag.
								if (cacheItem.downloaded) {
									boolean exists = false;

									if (cacheEnabled) {
										exists = audioCacheService != null && cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0
												&& new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									}

									if (!exists) {
										audioCacheService.setKeepFile(url, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheStatus.DOWNLOADED) {
									boolean exists = false;

									if (cacheEnabled) {
										exists = audioCacheService != null && cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0
												&& new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									}

									if (exists) {
										audioCacheService.setKeepFile(url, true);
									} else {
										audioCacheService.setState(url, CacheStatus.NONE);
									}

									changed = true;
								}

								final CacheStatus cacheStatus = cacheItem.status;

								// Restart queued downloads; stop tracks that are no longer playing.
								if (autoDownload && cacheStatus == CacheStatus.QUEUED) {
									if (item.isDownloadable() && !item.isLiveStream()) {
										audioCacheService.download(item.uri, false);
									}
								} else if ((cacheStatus == CacheStatus.PLAYING || cacheStatus == CacheStatus.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentTrack)) {
									audioCacheService.setState(url, CacheStatus.STOPPED);
									changed = true;
								}
							}

							// Update the status of the current track, if playing.
							if (isCurrentPlaylist) {
								// Only a playing or paused current track is updated; a stopped
								// current track keeps whatever status it had.
								if (isCurrentTrack) {
									if (audioService.isPlaying()) {
										audioCacheService.setState(url,
												audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
										changed = true;
									} else if (audioService.isPaused()) {
										audioCacheService.setState(url, CacheStatus.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// The audio service is not bound.
					final int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);

						if (item != null) {
							String url = item.uri;

							if (audioCacheService.isInCache(url)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(url);

								if (cacheItem.downloaded) {
									boolean exists = false;

									if (cacheEnabled) {
										exists = audioCacheService != null && cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0
												&& new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									}

									if (!exists) {
										audioCacheService.setKeepFile(url, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheStatus.DOWNLOADED) {
									boolean exists = false;

									if (cacheEnabled) {
										exists = audioCacheService != null && cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0
												&& new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
									}

									if (exists) {
										audioCacheService.setKeepFile(url, true);
									} else {
										audioCacheService.setState(url, CacheStatus.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// Runs on the UI thread; a cancelled or unchanged pass leaves the list as it is.
			if (!isCancelled() && result && recyclerView != null) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder s) {
			// The service instance comes from the binder's serviceReference; the flag lets onStop
			// know an unbind is needed.
			audioService = (AudioService) ((ServiceBinder) s).serviceReference.get();
			serviceBound = true;

			// If the service has no playlist yet it takes this one. If it already plays the same
			// playlist, the activity adopts the service's instance so the list shows the player's
			// current index and state; a different playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				} else {
					// Adopt the service's copy of the same playlist.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setAutoPlay(true);

						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A new task instance is created each time, because an AsyncTask can be executed
				// only once.
				if (cacheSyncTask != null) {
					cacheSyncTask.cancel(true);
				}
				cacheSyncTask = new CacheSyncTask();

				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}

				// An explicit autoplay track takes precedence over the plain autoplay flag, which
				// plays from track 0; both are consumed here so they run once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Makes onPrepareOptionsMenu run again, since the visibility of goto_current_track
			// depends on audioService.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder s) {
			// Loading the shared cache file and merging the one for this screen is expected to
			// lead to a LOADED broadcast, which AudioCacheServiceReceiver answers with another
			// sync.
			audioCacheService = (AudioCacheService) ((ServiceBinder) s).serviceReference.get();
			audioCacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast11659_cache.dat");

			// When the list shows the service's current playlist, the service is set to autoplay.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setAutoPlay(true);
			}

			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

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

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			// The cache handle and the adapter's link to the cache are both dropped when the
			// connection is lost.
			loadingTask = null;

			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setCacheService((AudioCacheApi) null);
			}
		}
	};

	/**
	 * Updates the seek bar and elapsed time while a track is playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		// Sets the seek bar and elapsed time from the player's position and posts itself again
		// after one second while the service reports playing, so the updates stop by themselves
		// once playback ends or pauses. A position of -1 means none is known, and the text shows
		// 0:00.
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					final int pos = audioService.getPosition();

					if (pos != -1) {
						progressBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.formatTime(pos));
					} else {
						progressBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Looks up the elapsed-time view on first use and keeps it; a missing view leaves the call
	 * without effect.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Shows the metadata of a track.
	 *
	 * @param item Item whose info is to be shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Clearing the fetch state first marks the fetch as finished before the UI update is
		// posted.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			// Posted through the main-thread handler because this is reached from the stream info
			// callback.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Removes the progress dialog before showing the details in dialog 2, which
					// onPrepareDialog fills from the fields set here.
					removeDialog(3);

					// Compared by reference with StreamInfo.empty(), the value onPrepareDialog
					// passes when the URL is not new; in that case only the item's own title and
					// description are shown.
					if (info != null && info != StreamInfo.empty()) {
						final String lineEnd = System.getProperty("line.separator");

						// A non-empty song title is appended under the item title after a blank
						// line; the shoutcast block lists online status, current and unique
						// listeners, peak and max listeners, and bitrate, one per line.
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineEnd + lineEnd + info.getSongTitle() : item.title;
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineEnd
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnd
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnd
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnd
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Stream info carries no tags, so the tag sections are emptied and
					// onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Changes only the shown playlist; the service and preferences are untouched, unlike
	 * setRepeatMode. A null or empty message, as the options menu passes, shows no toast.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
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
	 * Applies the mode to the service and the playlist and stores its enum name under REPEAT_MODE
	 * in the named preferences file, using a synchronous commit. A null or empty message shows no
	 * toast.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app453820.SoundBoardActivity", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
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
	 * The same listener receives both buttons and tells them apart by the which argument;
	 * dismissing by back or outside touch calls the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Checks whether the given HTML differs from the last one whose parsing produced invalid results.
	 *
	 * @param html The HTML to check.
	 *
	 * @return true if new (different from last) otherwise, false.
	 */
	private boolean isNewHtml(String html) {
		// A null URL counts as not new. Any other string counts as new unless it equals
		// lastBadHtml exactly, including when lastBadHtml is null.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * The text is kept in statusText so onSaveInstanceState can restore it; the view is looked up
	 * again after playTrack or onStop clears the cached reference.
	 */
	private void setStatusText(String text) {
		statusText = text;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * First step of the ringtone chain when system settings are not writable. OK opens the system
	 * screen for changing settings for this package with request code 50, and onActivityResult
	 * then continues with the storage step; Cancel or a dismissal abandons the request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
	}

	/**
	 * Second step of the ringtone chain. Without the storage permission it asks for it, after a
	 * confirmation dialog when the platform recommends a rationale, and onRequestPermissionsResult
	 * completes the request. With the permission already granted it sets the sound at once.
	 */
	private void requestStoragePermissionForRingtone(final int requestCode, final int itemId) {
		pendingRequestCode = requestCode;
		pendingItemId = itemId;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why storage access is needed, then request the permission.
				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast11659.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingItemId = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemId = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Request codes 1, 2 and 3 map to the ringtone, notification and alarm types; any
			// other code does nothing, but the pending request is still cleared.
			switch (requestCode) {
				case 1:
					setAsRingtoneType(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtoneType(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtoneType(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Starts loading the saved playlist.
	 *
	 * @param maxAge Maximum age of saved file (milliseconds).
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast11659.PlaylistManager.action.LOAD", null, this, Podcast11659_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast11659_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Saves the list position and the current player state.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listPos = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listPos == RecyclerView.NO_POSITION) {
				listPos = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor state = prefs.edit();

				if (state != null) {
					state.putInt("listIndex", listPos);

					if (playlist != null) {
						state.putString("playerState", playlist.playbackState.name());
						state.putInt("currentTrack", playlist.getCurrentIndex());
					}

					state.commit();
				}
			}
		}
	}

	/**
	 * True when the list shows the playlist the service holds, whether or not it is playing at
	 * that moment.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Ignores every player broadcast unless the shown playlist is the service's. A state change
	 * refreshes the list, a position change moves the seek bar and time, and an error message goes
	 * to the status line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
				intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					final int pos = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);

					progressBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.formatTime(pos));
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

	/**
	 * Handler for audio cache broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Reacts to cache service broadcasts: a status change refreshes the list, a deletion shows
		 * a toast only when the URI belongs to this playlist, a load of either cache file starts a
		 * new sync, and an error message becomes a toast.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						playlist.indexOf(uri);
					}
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						int index = playlist.indexOf(uri);

						if (index != -1) {
							Toast.makeText(Podcast11659.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");

				// Only the two cache files this screen uses trigger a new sync; loads of other
				// files are ignored.
				if (filename != null && (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast11659_cache.dat"))) {
					if (cacheSyncTask != null) {
						cacheSyncTask.cancel(true);
					}
					cacheSyncTask = new CacheSyncTask();

					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");

				if (msg != null && msg.length() > 0) {
					Toast.makeText(Podcast11659.this, msg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Handler for ringtone service broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handler for playlist manager broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev430593.app453820.Podcast11659.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it tests whether the service had no
				// playlist or the one shown until now.
				boolean replaceCurrent = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				// Settings applied to the new playlist.
				RepeatMode repeatMode = RepeatMode.OFF;
				// Read before the playlist is replaced, so the previous shuffle choice carries
				// over to the new playlist.
				ShuffleMode shuffleMode = getPlaybackOrder();
				final Playlist pendingPlaylist = Podcast11659_PlaylistManager.getCurrentPlaylist();

				if (pendingPlaylist != null) {
					playlist = pendingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistToService(playlist);
					refreshPlaylistAdapter();
					Podcast11659.this.savePlaylist();

					if (replaceCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev430593.app453820.Podcast11659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Podcast11659.this.expandPlaylist();
			} else if ("com.mivorio.dev430593.app453820.Podcast11659.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean replaceCurrent = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				// Settings applied to the new playlist.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaybackOrder();
				final Playlist pendingPlaylist = Podcast11659_PlaylistManager.getCurrentPlaylist();

				if (pendingPlaylist != null) {
					playlist = pendingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistToService(playlist);
					refreshPlaylistAdapter();

					if (replaceCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				stopRefreshProgress();
			} else if ("com.mivorio.dev430593.app453820.Podcast11659.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev430593.app453820.Podcast11659.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");

				if (stateStr != null) {
					// valueOf throws IllegalArgumentException for a status name with no matching
					// constant.
					PlaylistStatus status = PlaylistStatus.valueOf(stateStr);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						default:
							// Nothing.
							break;
					}
				}
			}
		}
	}

	/**
	 * Carries the service's current track and playback state over to a new playlist and hands it to the service.
	 */
	private void syncPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's index is kept if it still points at the service's current
					// item; otherwise the current item is searched in the new playlist by item,
					// then by URI. For example, with index -1 and the current item at position 2
					// of the new list, position 2 becomes current. An invalid result leaves the
					// new playlist's index unchanged.
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();

						if (current != null) {
							index = newPlaylist.indexOf(current);

							if (index == -1) {
								index = newPlaylist.indexOf(current.uri);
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

    /**
     * Sets the current index before looking the item up through the adapter, which shows the same
     * playlist. When no item or service is found only the index changes. A saved progress of 0 or
     * more from the cache is sent as SEEK_TO so playback resumes there.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null) {
                int seekPos = audioCacheService.getProgress(item.uri);

                if (seekPos >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPos);
                }
            }

            // The intent is sent with startService before binding, and the bind is made only when
            // none is in place or pending; the cached title view is dropped so setStatusText looks
            // it up again.
            startService(intent);
            titleView = null;

            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the item is not a live stream, and, for the ringtone type only, that the device
	 * has telephony. Passing items go to SetRingtoneService with the item, the playlist folder and
	 * the type; each failure shows one toast.
	 */
	private void setAsRingtoneType(int itemId, int ringtoneType) {
		Toast toast = null;

		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem listItem = null;

				if (playlist.isValidIndex(itemId)) {
					listItem = playlist.getItem(itemId);
				}

				if (listItem != null) {
					if (listItem.isLiveStream()) {
						String typeLabel = getRingtoneTypeLabel(ringtoneType);
						toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG);
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", listItem);
						intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
				}
			} else {
				toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
			}
		} else {
			String typeLabel = getRingtoneTypeLabel(ringtoneType);
			toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG);
		}

		if (toast != null) {
			toast.show();
		}
	}

	/**
	 * Callers pass only the three RingtoneManager types handled here; any other value throws.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_" + "event";
	}

	/**
	 * Hands the manager a new playlist built without tracks, with this screen's path, manual
	 * source, the current shuffle order and repeat off. The manager is then asked to expand it
	 * from the four resource arrays and save the result to the playlist file. The answer arrives
	 * as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast11659.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast11659_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = "Podcast11659/podcast_playlist_37";
		pe.source = PlaylistSource.MANUAL;
		pe.shuffleMode = getPlaybackOrder();
		pe.repeatMode = RepeatMode.OFF;
        pe.itemClassName = "com.mivorio.dev430593.app453820.Podcast11659_Episode";
		Podcast11659_PlaylistManager.setCurrentPlaylist(pe.build());
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11659_track_files);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11659_track_titles);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11659_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11659_track_types);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast11659_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use; afterwards it only swaps in the current playlist and cache
	 * service. It then restores the scroll position. A pending autoplay plays only when the
	 * service is stopped, or is paused with a different playlist, since && binds tighter than
	 * ||.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast11659));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);

				if (audioCacheService != null) {
					adapter.setCacheService(audioCacheService);
				}
			}
		}

        restoreListPosition();

		// Without a playlist and a service the autoplay request is kept for onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isActiveListing = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean playTrack = audioService.isStopped()
						|| audioService.isPaused() && !isActiveListing;

				if (playTrack) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isActiveListing = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean playTrack = audioService.isStopped()
						|| audioService.isPaused() && !isActiveListing;

				if (playTrack) {
					playTrack(0);
				}
			} else {
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * The order comes from the shown playlist, then from the service, and falls back to
	 * SEQUENTIAL.
	 */
	private ShuffleMode getPlaybackOrder() {
		ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the row saved by savePlaybackState, or to row 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int listPos = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listPos);
			}
		}
	}

	/**
	 * Before API 23 this always returns true; from API 23 the app must have been granted write
	 * access to system settings.
	 */
	private boolean canWriteSystemSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager counts as having it.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/* Checks if external storage is available for read and write */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * With the refresh item present its action view is expanded now; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshProgressActive = false;
		} else {
			refreshProgressActive = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshProgressActive = false;
	}

	/**
	 * The playlist is handed over through the manager's static setter, since the intent carries
	 * only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast11659.PlaylistManager.action.SAVE", null, this, Podcast11659_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast11659_playlist.json");
		Podcast11659_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onEpisodeClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0) return;
		Intent intent = new Intent(this, Podcast11659_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		// The static setter gives the episode screen the playlist, as the intent carries only the
		// index. AdLoader.showInterstitial receives the intent wrapped in an IntentLauncher and is
		// left to launch it.
		Podcast11659_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * Creates an item's context menu.
	 *
	 * @param menu     The context menu currently being constructed.
	 * @param position Position of item in the playlist.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);

			if (audioCacheService != null) {
				if (item != null && item.isDownloadable() && !item.isLocalFile()
						&& !audioCacheService.isDownloaded(item.uri)) {
					// The file is not downloaded and can be downloaded.
					if (downloadAllowed) {
						String url = item.uri;
						CacheStatus state;
						// Download entries are offered only when the item is not queued,
						// downloading, downloaded or playing; download-and-play is also hidden
						// while the item streams. For example, a QUEUED item gets neither download
						// entry but still gets Stream below.
						boolean isPossible = audioCacheService != null
								&& (state = audioCacheService.getState(url)) != CacheStatus.QUEUED
								&& state != CacheStatus.DOWNLOADING
								&& state != CacheStatus.DOWNLOADED
								&& state != CacheStatus.PLAYING;

						if (isPossible) {
							if (audioCacheService.getState(item.uri) != CacheStatus.STREAMING) {
								menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
							}

							menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
						}
					}

					String url = item.uri;
					boolean isDownloading = audioCacheService != null && audioCacheService.getState(url) == CacheStatus.DOWNLOADING;

					if (isDownloading) {
						menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}

					String urlStream = item.uri;
					CacheStatus streamState;
					boolean canStream = audioCacheService != null
							&& (streamState = audioCacheService.getState(urlStream)) != CacheStatus.STREAMING
							&& streamState != CacheStatus.DOWNLOADING
							&& streamState != CacheStatus.DOWNLOADED
							&& streamState != CacheStatus.PLAYING;

					if (canStream) {
						menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
					}

					// In this branch pause and stop follow the service's live state; the other
					// branch uses the playlist's playbackState.
					boolean isPlayingTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);

					if (isPlayingTrack && audioService.isPlaying()) {
						menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
					}

					if (isPlayingTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				} else {
					// The file can be streamed, played locally, or is not downloadable.
					boolean isPlayingTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
					PlaybackState state = playlist.playbackState;

					// Play is offered unless this row is the service's current track and is
					// playing.
					if (!isPlayingTrack || state != PlaybackState.Playing) {
						menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
					}

					if (isPlayingTrack) {
						if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
							menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
						}

						if (state != PlaybackState.Stopped) {
							menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
					}

					if (item != null && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Handles all context menu items.
	 *
	 * @param item Item descriptor for the selected menu item.
	 *
	 * @return true if handled and should not be processed further; otherwise, false.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId != -1) {
			switch (item.getGroupId()) {
				case 1:     // Ringtone
					// Groups 1 to 3 are gated by their flags. With writable system settings the
					// storage step comes next; otherwise the write-settings screen comes first,
					// and onActivityResult resumes with the storage step.
					if (ringtoneAllowed) {
						if (canWriteSystemSettings()) {
							requestStoragePermissionForRingtone(1, itemId);
						} else {
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;

				case 2:     // Notification
					if (notificationAllowed) {
						if (canWriteSystemSettings()) {
							requestStoragePermissionForRingtone(2, itemId);
						} else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;

				case 3:     // Alarm
					if (alarmAllowed) {
						if (canWriteSystemSettings()) {
							requestStoragePermissionForRingtone(3, itemId);
						} else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;

				case 4:     // Share
					if (shareEnabled) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem track = playlist.getItem(itemId);

							if (track != null) {
								String title = describeTrack(track);

								// Never send an empty message.
								if (title.length() == 0) {
									title = getString(R.string.listening_to, AppUtils.getAppName(this, currentTrackIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, title);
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
					break;

				case 11:    // Download and listen.
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);

						if (track != null && track.isDownloadable() && !track.isLiveStream()) {
							int reqCode = RequestCodes.next();
							// The PendingIntent lets the cache service start playback of this
							// track when the download ends. With the cache unbound, the same
							// request is sent as a DOWNLOAD intent with AUTOPLAY extras.
							PendingIntent intent = getPlayPendingIntent(this, playlist, itemId, track.title, reqCode);

							if (intent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(track.uri, false, true, intent);
								} else {
									Intent i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", track.uri);
									i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
									i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", intent);
									startService(i);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Podcast", "Play", "Podcast11659");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 12:    // Download.
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);

						if (track != null && track.isDownloadable() && !track.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(track.uri, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case 13:    // Cancel download.
					if (playlist != null && audioCacheService != null) {
						AudioItem track = playlist.getItem(itemId);

						if (track != null) {
							audioCacheService.cancelDownload(track.uri);
						}
					}
					break;

				case 18:    // Rewind (clear playback progress)
					if (audioService != null && playlist != null) {
						// The current track is rewound in the player and its saved progress
						// cleared; any other track only has its saved progress cleared. The whole
						// case needs the audio service even for tracks it is not playing.
						boolean isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId);
						boolean update = false;

						if (isPlayingTrack) {
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(itemId), 0);
							}

							update = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
							update = true;
						}

						if (update) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Stream and play both go through playTrack.
				case 14:
					// Fall through
				case 15:
					playTrack(itemId);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast11659");
					break;

				case 16:
					// Pause and stop act only on the current track of the service's playlist.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

				case 19:    // Delete downloaded file.
					if (playlist != null) {
						final AudioItem track = playlist.getItem(itemId);

						if (track != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFile(track.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", track.uri);
								startService(intent);
							}
						}
					}
					break;

				case 6:     // More Info
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);

						if (track != null) {
							// Showing dialog 3 runs onPrepareDialog, which starts the fetch for
							// pendingTrackItem.
							pendingTrackItem = track;
							showDialog(3);
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast11659_activity_title);
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean trackInfoPending;

		// A track info fetch counts as pending when the dialog was open or an item was still being
		// fetched; this later forces a fresh playlist load.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackItem != null) {
				trackInfoPending = true;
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

			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();

		// The autoplay extra is read only on first creation, so recreation does not play the track
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is already loading or expanding, no new request is made and its broadcast
		// will deliver the playlist; on recreation the saved flags are kept.
		if (Podcast11659_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast11659_track_types, R.array.Podcast11659_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Podcast11659_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast11659_track_types, R.array.Podcast11659_track_files);

			// An expandable playlist is loaded from its saved file if it is less than a day old,
			// or with a maximum age of 0 when a track info dialog was pending.
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxAge = DateUtils.DAY_IN_MILLIS;

				if (showingTrackInfo || trackInfoPending) {
					maxAge = 0L;
				}

				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.path = "Podcast11659/podcast_playlist_37";
				pe = pe.addTracks(this, R.array.Podcast11659_track_files, R.array.Podcast11659_track_titles, R.array.Podcast11659_track_descriptions, R.array.Podcast11659_track_types);
				pe.source = PlaylistSource.MANUAL;
				pe.shuffleMode = getPlaybackOrder();
				pe.repeatMode = RepeatMode.OFF;
                pe.itemClassName = "com.mivorio.dev430593.app453820.Podcast11659_Episode";
				playlist = pe.build();

				refreshPlaylistAdapter();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdLoader.loadAd(this, ad);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null) {
			displayRotationValue = display.getRotation();
		}
	}

	/**
	 * Initializes the options menu.
	 *
	 * @param menu
	 *
	 * @return true
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareIconShown) {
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

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshProgressActive) {
				startRefreshProgress();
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

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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

	/**
	 * Handles options menu selections.
	 *
	 * @param item The menu item selected.
	 *
	 * @return true = event was handled here, false otherwise
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Opens the episode screen for the service's current track of this playlist and
				// returns at once; otherwise a toast reports that there is no current track.
				if (playlist != null && audioService != null) {
					final boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int trackIndex = playlist.getCurrentIndex();

					if (currentPlaylist && trackIndex != -1) {
                        Intent intent = new Intent(this, Podcast11659_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
						Podcast11659_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						handled = true;
						return handled;
					}
				}

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The list position is saved before the playlist is rebuilt.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast11659");
				handled = true;
				break;

			case R.id.share:
				String title = "";

				// While the service is active its now-playing text is used, except the no_track
				// placeholder, followed by the current URI; for example "<listening_to text>
				// <uri>". Without an active service the playlist's current item is described, and
				// an empty result falls back to the app name.
				if (audioService != null && audioService.isActive()) {
					title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, title);
					} else {
						title = "";
					}

					AudioItem track = audioService.getCurrentItem();

					if (track != null) {
						if (title.length() > 0) {
							title += " ";
						}

						title += track.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = describeTrack(playlist.getCurrentItem());
				}

				// Never send an empty message.
				if (title.length() == 0) {
					title = getString(R.string.listening_to, AppUtils.getAppName(this, currentTrackIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.stop:

				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;

			// The shuffle and repeat entries pass a null message, so no toast appears, and they do
			// nothing without a playlist.
			case R.id.shuffle_mode_off: {
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					setShuffleMode(shuffleMode, null);
					handled = true;
				}
				break;
			}

			case R.id.shuffle_mode_on: {
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				if (playlist != null) {
					setShuffleMode(shuffleMode, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off:
				if (playlist != null) {
					RepeatMode mode = RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					RepeatMode mode = RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					RepeatMode mode = RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.preferences:
				Intent prefs = new Intent(Podcast11659.this, PodcastPreferences.class);
				startActivity(prefs);
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Each pause stores the list position for restoreListPosition.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										showingTrackInfo = false;
									}
								}
						)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								}
						)
						.create();

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		switch (dialogId) {
			case 2:     // Track info.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleTv = (TextView) trackInfoView.findViewById(R.id.title_text);

						if (titleTv != null) {
							// An empty title falls back to the track_has_no_title string. Each
							// section below, with its heading and divider, is shown only when its
							// text is non-empty.
							final String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
							titleTv.setText(title);
						}

						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistTv = (TextView) trackInfoView.findViewById(R.id.artist_text);

						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}

							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}

							if (artistTv != null) {
								artistTv.setText(trackInfoArtist);
								artistTv.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}

							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}

							if (artistTv != null) {
								artistTv.setVisibility(View.GONE);
							}
						}

						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumTv = (TextView) trackInfoView.findViewById(R.id.album_text);

						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}

							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}

							if (albumTv != null) {
								albumTv.setText(trackInfoAlbum);
								albumTv.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}

							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}

							if (albumTv != null) {
								albumTv.setVisibility(View.GONE);
							}
						}

						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearTv = (TextView) trackInfoView.findViewById(R.id.year_text);

						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}

							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}

							if (yearTv != null) {
								yearTv.setText(trackInfoYear);
								yearTv.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}

							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}

							if (yearTv != null) {
								yearTv.setVisibility(View.GONE);
							}
						}

						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastTv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}

							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}

							if (shoutcastTv != null) {
								shoutcastTv.setText(trackInfoShoutcast);
								shoutcastTv.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}

							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}

							if (shoutcastTv != null) {
								shoutcastTv.setVisibility(View.GONE);
							}
						}

						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionTv = (TextView) trackInfoView.findViewById(R.id.description_text);

						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}

							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}

							if (descriptionTv != null) {
								descriptionTv.setText(trackInfoDescription);
								descriptionTv.setVisibility(View.VISIBLE);

								final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

								if (scrollview != null) {
									// The scroll is posted so it runs after the dialog lays out
									// the description text.
									scrollview.post(new Runnable() {
										@Override
										public void run() {
											scrollview.scrollTo(0, trackInfoScrollY);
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

							if (descriptionTv != null) {
								descriptionTv.setVisibility(View.GONE);
							}
						}
					}
				}
				break;

			case 3:
				final AudioItem item = pendingTrackItem;

				if (item != null) {
					// Live streams ask StreamInfoTask for server stats unless isNewHtml reports
					// the URL as not new, in which case the dialog opens with only the item's own
					// text.
					if (item.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							pendingTrackItem = item;

							Downloader.DownloadListener streamCallback = new Downloader.DownloadListener() {
								@Override
								public void onStreamInfo(final StreamInfo streamInfo) {
									showTrackInfo(item, streamInfo);
								}

								@Override
								public void onError(String html, int code) {
									// Failure UI is posted to the main thread, and the fetch state
									// is cleared so the item counts as no longer pending.
									handler.post(new Runnable() {
										@Override
										public void run() {
											Podcast11659.this.removeDialog(3);
											Toast.makeText(Podcast11659.this, R.string.track_info_could_not_be_retrieved, Toast.LENGTH_LONG).show();
										}
									});

									trackInfoTask = null;
									pendingTrackItem = null;
								}
							};

							StreamInfoTask task = new StreamInfoTask(streamCallback);
							trackInfoTask = task;
							task.execute(item.uri);

						} else {                // Same url gives same result.
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						pendingTrackItem = item;
						TrackInfoCallback callback = new TrackInfoCallback() {
							public void onException(Exception e) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Podcast11659.this.removeDialog(3);
										Toast.makeText(Podcast11659.this,
												R.string.track_info_could_not_be_retrieved,
												Toast.LENGTH_LONG).show();
									}
								});
								trackInfoTask = null;
								pendingTrackItem = null;
							}

							@Override
							public void onTrackInfo(final TrackInfo info) {
								// A null info means the tags could not be read. Otherwise the tags
								// fill the dialog; the description is the item's own.
								if (info == null) {
									onException(null);
									return;
								}
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										final String lineEnd = System.getProperty("line.separator");
										trackInfoTitle = info.title.length() > 0 ? item.title + lineEnd + lineEnd + info.title : item.title;
										trackInfoArtist = info.artist;
										trackInfoAlbum = info.album;
										trackInfoYear = info.year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
										isNewHtml(item.uri);
										trackInfoTask = null;
										pendingTrackItem = null;
									}
								});
							}
						};

						// Asset items are read from a file descriptor opened in the app's assets.
						// The path is "folder/uri" when the playlist has a non-empty folder, for
						// example "audio" and "ep1.mp3" give "audio/ep1.mp3". Other items are read
						// from their URI.
						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackInfoTask = assetInfoTask;

							try {
								String url = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
								AssetFileDescriptor afd = getAssets().openFd(path);

								assetInfoTask.execute(afd);

							} catch (IOException ex) {
								ex.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											Podcast11659.this.removeDialog(3);
											Toast.makeText(Podcast11659.this, R.string.track_info_could_not_be_retrieved, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(item.uri);
						}
					}
				} else if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Podcast11659.this.removeDialog(3);
							Toast.makeText(Podcast11659.this, R.string.track_info_could_not_be_retrieved, Toast.LENGTH_LONG).show();
						}
					});
				}
				break;
		}
	}

	/**
	 * Prepares to create the options menu.  Disables or enables options as appropriate.
	 *
	 * @param menu Options menu.
	 *
	 * @return true
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// goto_current_track is visible only when the shown playlist is the service's and has a
		// current index.
		MenuItem item = menu.findItem(R.id.goto_current_track);

		if (item != null) {
			boolean currentPlaylist = false;
			int trackIndex = -1;

			if (playlist != null && audioService != null) {

				currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				trackIndex = playlist.getCurrentIndex();
			}

			item.setVisible(currentPlaylist && trackIndex != -1);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Callback for the result from requesting the storage permission.
	 *
	 * @param requestCode  The request code passed to the permission request.
	 * @param permissions  The requested permissions.
	 * @param grantResults The grant results for the corresponding permissions.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 complete the pending ringtone request when the permission was granted, and
		// a denial does nothing. The pending request is cleared in every case.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingItemId, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// When returning to the screen, an expanded playlist is expanded again and a saved one is
		// reloaded if it is less than a day old; other statuses do nothing.
		if (playlistExpandable) {        // Not needed if playlist isn't expandable at runtime.
			AdLoader.resume();
			PlaylistStatus status = Podcast11659_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		retainingInstance = true;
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

		// The live scroll offset is read only while the dialog is open; otherwise no
		// TrackInfoScrollY is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);

			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Rebinds the services and registers the receivers that onStop releases. The null checks
		// on the receivers prevent a second registration.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			// Binding with BIND_AUTO_CREATE creates the audio service without starting it;
			// playTrack and the menu actions start it with startService.
			Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds. When it is already bound, only the cache files are reloaded.
			Intent i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(i);
			bindService(i, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast11659_cache.dat");
		}

		if (audioCacheReceiver == null) {
			IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();

			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
			audioFilter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, audioFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev430593.app453820.Podcast11659.PlaylistManager.broadcast.PLAYLIST_LOADED");
			audioFilter.addAction("com.mivorio.dev430593.app453820.Podcast11659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			audioFilter.addAction("com.mivorio.dev430593.app453820.Podcast11659.PlaylistManager.broadcast.PLAYLIST_SAVED");
			audioFilter.addAction("com.mivorio.dev430593.app453820.Podcast11659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			audioFilter.addAction("com.mivorio.dev430593.app453820.Podcast11659.PlaylistManager.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, audioFilter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Podcast11659_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceStarting) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		// The adapter loses its cache link before the cache is saved and the service reference is
		// cleared, so the list does not read from an unbound cache.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (adapter != null) {
			adapter.setCacheService((AudioCacheApi) null);
		}

		AudioCacheService.saveCacheIfChanged(this, audioCacheService);

		if (audioCacheBound || audioCacheStarted) {
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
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

		// Cached views are dropped so they are looked up again later, and the refresh spinner is
		// stopped.
		titleView = null;
		progressBar = null;
		stopRefreshProgress();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// A background color of -1 leaves the stored toolbar color unchanged.
		if (bgColor != -1) {
			toolbarColor = bgColor;
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast11659_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent screen is checked by the shared checker under the key
		// "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen. The grant is checked with
		// canWriteSystemSettings, not with the result code; if access is now granted the pending
		// request moves on to the storage step, otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSystemSettings()) {
				if (pendingRequestCode != -1 && pendingItemId != -1) {
					requestStoragePermissionForRingtone(pendingRequestCode, pendingItemId);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called when one of the player control buttons is clicked.
	 *
	 * @param button The button that was clicked.
	 */
	@Override
	public void onClick(View button) {
		if (button != null) {
			final int btnId = button.getId();

			// Play hands the shown playlist to the service and plays its current index, or 0 when
			// there is no playlist.
			if (btnId == R.id.play) {
				final AudioService svc = audioService;

				if (svc != null) {
					svc.setPlaylist(playlist);
					svc.playerType = 2;
					Intent intent = new Intent(svc.getPlayAction(), null, this, svc.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
					startService(intent);

					final String event = getAnalyticsEventName();
					final String activity = getActivityTitleForAnalytics();
					Analytics.trackEvent("Podcast", "Play", "Podcast11659");
				}
			} else if (btnId == R.id.pause) {
				final AudioService svc = audioService;

				if (svc != null) {
					Intent intent = new Intent(svc.getPauseAction(), null, this, svc.getClass());
					startService(intent);
				}
			} else if (btnId == R.id.stop) {
				final AudioService svc = audioService;

				if (svc != null) {
					Intent intent = new Intent(svc.getStopAction(), null, this, svc.getClass());
					startService(intent);
				}
			} else if (btnId == R.id.prev) {
				// Previous and next are sent to the service only when it holds the shown playlist;
				// otherwise they just move the playlist's current index and redraw the list
				// without playing.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
			} else if (btnId == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
			} else if (btnId == R.id.indicator_shuffle) {
				ShuffleMode mode = getPlaybackOrder();

				// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
				// switches to SEQUENTIAL.
				if (mode == ShuffleMode.SEQUENTIAL) {
					mode = ShuffleMode.SHUFFLE;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
				} else {
					mode = ShuffleMode.SEQUENTIAL;
					setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (btnId == R.id.indicator_repeat) {
				RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;

				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each step
				// shows a toast.
				switch (mode) {
					case OFF:
						mode = RepeatMode.ONE_TRACK;
						setRepeatMode(mode, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						mode = RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						mode = RepeatMode.OFF;
						setRepeatMode(mode, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

}
