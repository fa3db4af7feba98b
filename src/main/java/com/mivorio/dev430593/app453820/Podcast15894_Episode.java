/*
 * Shows one episode of the current podcast playlist and controls its playback and offline caching
 * through two bound services: an audio player service and an audio cache service. onStart loads
 * the playlist and track, binds both services and registers three local broadcast receivers.
 * onStop saves the cache, unbinds and unregisters them, so the service references are null while
 * the activity is stopped. trackIndex picks the episode. loadTrack fills the views, and the play,
 * pause, rewind, stop, download, cancel, delete and share commands act on the URI of the item at
 * that index. The receivers change the seek bar, status text, buttons and menu items only when a
 * broadcast concerns the shown episode.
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

/**
 * The overrides below give MivorioActivity the analytics title and type, parent navigation,
 * toolbar and layout choices. The rest of the class manages the two service connections and the
 * broadcast receivers.
 */
public class Podcast15894_Episode extends MivorioActivity {

	// Ids of the items added to the playback context menu
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_STREAM = 14;
	private static final int CONTEXT_PLAY = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_REWIND = 18;
	/**
	 * The context-menu ids run from 11 to 19 and are all distinct. onContextItemSelected switches
	 * on them, and addMenuItem uses them to skip an entry that is already in the menu.
	 */
	private static final int CONTEXT_DELETE = 19;

	/**
	 * Static, so every instance shares one checker. isParentReachable asks it whether the
	 * "material" parent can be reached.
	 */
	private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();
	/**
	 * Static flag that gates the download entries. When it is false, onPrepareOptionsMenu hides
	 * the download, cancel and delete items, and the context menu leaves out both download
	 * entries.
	 */
	private static boolean downloadEnabled;

	/**
	 * Obtained in onCreate. onStart and onStop use it to register and unregister the three
	 * receivers, so it must be set before onStart runs.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * These view fields are filled lazily with findViewById by the helpers that use them. onStop
	 * clears statusText and seekBar, so those two are looked up again after a restart.
	 */
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeText;
	private TextView timeCurrentText;
	private TextView statusText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	/**
	 * Set in audioConnection.onServiceConnected and cleared on disconnect and in onStop. Nearly
	 * every playback helper first checks it for null, because the service is bound asynchronously.
	 */
	private AudioService audioService;
	private int toolbarColor;
	/**
	 * audioConnecting is set before bindService is called, so a second onStart does not bind twice
	 * while the connection is pending. onStop unbinds when either flag is set.
	 */
	private boolean audioServiceBound;
	private AudioServiceReceiver audioReceiver;
	private boolean audioConnecting;
	/**
	 * Comes from Podcast15894_PlaylistManager or from the player service. onServiceConnected swaps
	 * in the service's own list when the two are equal.
	 */
	private Playlist playlist;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private boolean cacheBound;
	private boolean cacheConnecting;
	/**
	 * Each receiver field is non-null only while that receiver is registered. onStart checks for
	 * null before registering, and onStop sets the field back to null after unregistering.
	 */
	private FileDownloaderReceiver downloadReceiver;
	/**
	 * The options menu items are captured in onCreateOptionsMenu and stay null until the menu
	 * exists. Every update method checks them for null before changing visibility.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Flipped on each tick of the blink runnable, so the current-time text alternates between
	 * visible and invisible.
	 */
	private boolean blinkOn;
	private MenuItem gotoTrackItem;

	/**
	 * -1 until onCreate resolves it from the activity index. loadTrack puts it into the analytics
	 * category through AppUtils.getAppName.
	 */
	int podcastId = -1;
	/**
	 * -1 means no episode is shown. loadTrack sets it only after it finds a valid item, and
	 * onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * While this is false, onCreateOptionsMenu removes the share item instead of promoting it to
	 * the toolbar.
	 */
	private boolean showShare = false;
	/**
	 * onStart overwrites this with PodcastPreferences.getDefaultPlayMode on every start. PLAY and
	 * the play button use it, while STREAM ignores it.
	 */
	private PlayMode playMode = PlayMode.STREAM;// Default to streaming

	/**
	 * Used by the cache DELETED handler to restore the normal status text 4.5 seconds after the
	 * "deleted" message is shown.
	 */
	private final Handler handler = new Handler();
	/**
	 * ARGB tint for the player icons and text. applyIconColor replaces it with the toolbar theme's
	 * text color or with the swatch's title color.
	 */
	private int iconColor = 0xdfffffff;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast15894_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent class names come from a string array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// The activity is finished explicitly before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Each case acts on the item at trackIndex through getCurrentFile and returns true. Ids
		// not listed here fall through to the superclass.
		switch (item.getItemId()) {
			case CONTEXT_PAUSE:
				// Pause play back
				if (isCurrentPlaying()) {
					pausePlayback();
				}
				return true;
			case CONTEXT_PLAY: {
				// Play using the preferred play mode
				playEpisode(playMode);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast15894");

				return true;
			}
			case CONTEXT_STREAM: {
				// Forces streaming regardless of the stored preference. playEpisode still plays a
				// downloaded copy or a local item directly.
				playEpisode(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast15894");
				return true;
			}
			case CONTEXT_DOWNLOAD: {
				// When the cache service is bound it is called directly. Otherwise an explicit
				// DOWNLOAD intent carries the URI with AUTOPLAY false, so the request still
				// reaches the service before binding has finished.
				if (cacheService != null) {
					// Queue for downloading without autostart
					cacheService.download(getCurrentFile(), false);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
																getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			}
			case CONTEXT_DOWNLOAD_AND_PLAY: {
				// Download and start playing once the download is complete
				final Playlist currentPlaylist = playlist;
				if (currentPlaylist != null) {
					final AudioItem currentItem = currentPlaylist.getItem(trackIndex);
					if (currentItem != null) {
						// Each request gets a fresh request code. Android treats PendingIntents
						// with equal intents and equal request codes as the same one, so this
						// keeps this play intent separate from earlier ones.
						final int onCompleteRequestCode = RequestCodes.next();
						final PendingIntent onCompleteIntent = Podcast15894.buildPlayPendingIntent(this,
																											  currentPlaylist,
																											  trackIndex,
																											  currentItem.title,
																											  onCompleteRequestCode);
						// The bound path hands the completion PendingIntent straight to
						// startDownload. The unbound path sends it as the AUTOPLAY_INTENT extra
						// with AUTOPLAY set to true.
						if (cacheService != null) {
							cacheService.startDownload(getCurrentFile(), false, true, onCompleteIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
																		getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
							downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", onCompleteIntent);
							startService(downloadIntent);
						}
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast Episode", "Play", "Podcast15894");
					}
				}
				return true;
			}
			case CONTEXT_REWIND: {
				// Rewind if this playlist is active
				if (isPlaylistActive()) {
					// Rewind position to start
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						// Also rewind position in cache
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.uri, 0);
						}
					}
					// And update the seek bar
					if ((getSeekBar() != null && isCurrentPlaying())) {
						// The getSeekBar call in the condition also assigns the seekBar field,
						// which is why seekBar can be used directly here.
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case CONTEXT_STOP: {
				// Stop if current item is playing
				if (isPlaylistActive()) {
					// Stop is sent as a STOP intent to the player service rather than as a direct
					// call. It is sent only when the player holds this activity's playlist.
					Intent startIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null,
															 getApplicationContext(), AudioService.class);
					startService(startIntent);
				}
				return true;
			}
			case CONTEXT_DELETE: {
				// Same two paths as download. A direct deleteFile call is made while bound, and a
				// DELETE intent with the URI is sent otherwise.
				if (cacheService != null) {
					cacheService.deleteFile(getCurrentFile());
				} else {
					Intent deleteIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null,
																getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
				return true;
			}
			case CONTEXT_CANCEL_DOWNLOAD: {
				// Cancel has no intent fallback, so nothing happens while the cache service is
				// unbound.
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast15894_activity_title);

		// Replaces the music_controls stub with the episode_controls layout. Passing NO_ID as the
		// inflated id lets the inflated root keep the id it has in its own layout.
		final ViewStub playerControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (playerControlsStub != null) {
			playerControlsStub.setLayoutResource(R.layout.episode_controls);
			playerControlsStub.setInflatedId(View.NO_ID);
			// If inflation gives no view, the stub is hidden.
			if (playerControlsStub.inflate() == null) {
				playerControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		// Both buttons get click listeners and are registered for the context menu. A long press
		// on them, or on the buttons container, therefore builds the menu in onCreateContextMenu.
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		if (podcastId == -1) {
			podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast15894");
		}
		// Restores the episode index saved under "Track". Bundle.getInt gives 0 when the key is
		// missing.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		// When no track was restored, the launch intent's TRACK_INDEX extra chooses it, after the
		// playlist is replaced by the manager's current one. An extra of -1 leaves the view empty,
		// because loadTrack finds no item.
		if (playlist != null && trackIndex == -1) {
			final Intent intent = getIntent();
			if (intent != null) {
				final int launchTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast15894_PlaylistManager.getCurrentPlaylist();
				loadTrack(launchTrackIndex);
			}
		}

		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// While this activity is in front, the volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Passing opaque white selects the theme branch of applyIconColor, so the initial tint
		// comes from the toolbar theme's text color.
		applyIconColor(0xffffffff);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Entries are added only when both the cache service and the playlist are available.
		// Otherwise the menu has just its header.
		if (cacheService != null && playlist != null) {
			final AudioItem audioItem = playlist.getItem(trackIndex);
			// isLocal is true only for a remote item that the cache does not report as downloaded.
			// That branch offers the download, cancel and stream entries.
			final boolean isLocal = audioItem != null && audioItem.isRemote()
								 && !cacheService.isDownloaded(getCurrentFile());
			if (isLocal) {
				if (downloadEnabled && canDownload(getCurrentFile())) {
					addMenuItem(menu, CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
				final String currentFile = getCurrentFile();
				boolean canStream = false;
				if (cacheService != null) {
					final CacheStatus status = cacheService.getState(currentFile);
					// Stream is offered unless the cache is already streaming, downloading,
					// holding, playing or pausing this file. For example, QUEUED or NONE allows
					// it, while DOWNLOADING does not.
					canStream = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING
								&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING
								&& status != CacheStatus.PAUSED;
				}
				if (canStream) {
					addMenuItem(menu, CONTEXT_STREAM, R.string.audio_context_menu_stream);
				}
				// Pause needs this track to be loaded in the player and actually playing. Stop is
				// also offered while it is paused.
				if (isCurrentPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
				}
			}// if isLocal
			else if (audioService == null) {
				if (!isCurrentPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
				}
			} else {
				if (!isCurrentPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
				}
				if (isCurrentPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
				}
			}
			// Rewind is offered only when the seek bar shows a position past zero.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, CONTEXT_REWIND, R.string.audio_context_menu_rewind);
			}
			// Delete is offered whenever the cache holds this file as downloaded, in any branch
			// above.
			if (cacheService.isDownloaded(getCurrentFile())) {
				addMenuItem(menu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
			}
		}// if cacheService != null
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// The four items are kept in fields so onPrepareOptionsMenu, updateMenuItems and
		// updateGotoTrackItem can toggle their visibility later.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// When sharing is enabled, the share item is always shown in the toolbar with a share
		// icon. Otherwise it is removed from the menu.
		if (showShare) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The delayed ad load repeats the same ad request that onCreate made into contentAdLayout.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(final Intent intent) {
		if (intent != null) {
			// setIntent makes getIntent return the new intent, so a later onStart reads the new
			// TRACK_INDEX extra.
			setIntent(intent);
			final Playlist currentPlaylist = Podcast15894_PlaylistManager.getCurrentPlaylist();
			// The playlist is replaced only when the manager has one, and a track is loaded only
			// when the intent names an index.
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}
			final int launchTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (launchTrackIndex != -1) {
				loadTrack(launchTrackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Intent intent;
		// Cases that only act return true directly. Share and preferences build an intent and
		// break to the shared startActivity at the end.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null) {
					// Jumps to the playlist's current index. A toast reports when there is no
					// current track or no playlist.
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						loadTrack(currentTrack);
					} else {
						Toast.makeText(this,
											  R.string.no_current_track,
											  Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
										  R.string.error_no_playlist,
										  Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.rewind: {
				// Rewind if this playlist is active
				if (isPlaylistActive()) {
					// Rewind position to start
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						// Also rewind position in cache
						final AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.uri, 0);
						}
					}
					// And update the seek bar
					if ((getSeekBar() != null && isCurrentPlaying())) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case R.id.stop: {
				// Stop if current item is playing
				if (isPlaylistActive()) {
					Intent startIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null,
															 getApplicationContext(), AudioService.class);
					startService(startIntent);
				}
				return true;
			}
			case R.id.download:
				// Same as the context-menu download: a direct call while bound, otherwise a
				// DOWNLOAD intent with AUTOPLAY false.
				if (cacheService != null) {
					// Queue for downloading without autostart
					cacheService.download(getCurrentFile(), false);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
																getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteFile(getCurrentFile());
				} else {
					Intent deleteIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null,
																getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
				}
				return true;
			case R.id.share: {
				// Builds "title (author, subtitle, date) uri", leaving out empty parts. For
				// example, title "Episode", author "Host", subtitle "Show" and a parsable date
				// give "Episode (Host, Show, <abbreviated date>) <uri>". With only a date, the
				// result is "Episode (<date>) <uri>".
				String body = "";
				String shareText = getTitle().toString();
				final Playlist currentPlaylist = playlist;
				if (currentPlaylist != null) {
					final AudioItem audioItem = currentPlaylist.getItem(trackIndex);
					if (audioItem != null) {
						String summary = audioItem.title;
						final String author = audioItem.artist;
						final String subtitle = audioItem.album;
						final String date = audioItem.date;

						final boolean hasAuthor = author != null && author.length() > 0;
						final boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
						final boolean hasDate = date != null && date.length() > 0;

						if (hasAuthor || hasSubtitle || hasDate) {
							summary = summary + " (";
							if (hasAuthor) {
								summary = summary + author;
								if (hasSubtitle) {
									summary = summary + ", " + subtitle;
								}
								if (hasDate) {
									// DateParser may return null. The date is then dropped from
									// the summary, but the brackets stay.
									final Date dateObj = DateParser.parse(date);
									if (dateObj != null) {
										summary = summary + ", " + DateUtils.formatDateTime(this,
																							  dateObj.getTime(),
																							  DateUtils.FORMAT_SHOW_DATE
																							  | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasSubtitle) {
								summary = summary + subtitle;
								if (hasDate) {
									final Date dateObj = DateParser.parse(date);
									if (dateObj != null) {
										summary = summary + ", " + DateUtils.formatDateTime(this,
																							  dateObj.getTime(),
																							  DateUtils.FORMAT_SHOW_DATE
																							  | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								final Date dateObj = DateParser.parse(date);
								if (dateObj != null) {
									summary = summary + DateUtils.formatDateTime(this,
																				 dateObj.getTime(),
																				 DateUtils.FORMAT_SHOW_DATE
																				 | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							summary = summary + ")";
						}
						body = summary + " " + audioItem.uri;
					}
					// With a playlist but no item at trackIndex, body is still empty, so the
					// shared text is empty. Without a playlist, the activity title is shared
					// instead.
					shareText = body;
				}

				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The text is wrapped in the listening_to format string and sent as a plain-text
				// ACTION_SEND intent.
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				break;
			}
			// Create and launch the settings intent
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		// Reached only from the share and preferences cases, since every other case returns
		// earlier.
		startActivity(intent);
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		if (gotoTrackItem != null) {
			// "Go to current track" is visible only when the player holds this playlist, the
			// playlist has a current index, and that index differs from the shown episode.
			if (playlist != null && audioService != null) {
				boolean active = playlist.isEqualTo(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(active && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		// Download is shown for a remote episode that is not downloaded and whose cache state
		// allows downloading. Cancel is shown for such an episode while it is queued or
		// downloading. Delete is shown for a remote episode that is downloaded.
		if (downloadEnabled && cacheService != null && playlist != null) {
			final AudioItem audioItem = playlist.getItem(trackIndex);
			final boolean isLocal = audioItem != null && audioItem.isRemote()
								 && !cacheService.isDownloaded(getCurrentFile());
			if (downloadItem != null) {
				downloadItem.setVisible(isLocal && canDownload(getCurrentFile()));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isLocal && isQueuedOrDownloading(getCurrentFile()));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && cacheService.isDownloaded(getCurrentFile()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this key back to restore the shown episode.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The playlist and track are loaded before the services are bound. On a first start,
		// cache-dependent steps in loadTrack are skipped and then redone by the connection
		// callbacks.
		if (playlist == null) {
			playlist = Podcast15894_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				final Intent intent = getIntent();// May be null
				if (intent != null) {
					final int launchTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (launchTrackIndex != -1) {
						loadTrack(launchTrackIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds the player service with a START intent that carries PLAYER_TYPE 2. The connecting
		// flag blocks a second bind until onStop clears it.
		if (!audioServiceBound && !audioConnecting) {
			audioConnecting = true;
			Intent startIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null,
													 getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running after unbinding. The
		// else branch reloads the two cache files only when the service is still bound from an
		// earlier start.
		if (!cacheBound && !cacheConnecting) {
			cacheConnecting = true;
			Intent cacheIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null,
														   getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheBound && cacheService != null) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast15894_cache.dat");
		}

		// Each receiver is created and registered once per start. onStop unregisters it and sets
		// it to null, so the next onStart registers a fresh one.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				localBroadcastManager.registerReceiver(downloadReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		// Called last so the seek bar reflects any track loaded above. It does nothing beyond
		// finding the view until the player service is bound.
		refreshSeekBar();
	}

	@Override
	public void onStop() {
		// Unregister since the activity is no longer visible
		super.onStop();

		// The cache is saved while cacheService is still set, before unbinding clears it.
		AudioCacheService.saveCacheIfChanged(this, cacheService);

		// Unbinding also covers a bind that is still pending. Both flags are reset so the next
		// onStart binds again.
		if (audioServiceBound || audioConnecting) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioConnecting = false;
			audioService = null;
		}
		if (cacheBound || cacheConnecting) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheConnecting = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Dropping these two cached views makes the lazy getters look them up again on the next
		// use.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(final int color, final int titleTextColor) {
		// A color of -1 means no swatch, so the player controls and header keep their backgrounds.
		// The icon color is applied in either case.
		if (color != -1) {
			toolbarColor = color;

			LinearLayout playerControls = (LinearLayout)findViewById(R.id.music_controls);
			if (playerControls != null) {
				playerControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}
		applyIconColor(titleTextColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	private static void addMenuItem(final ContextMenu menu, final int id, final int titleId) {
		// Adds the entry only when no item with this id exists, using group 0 and order 0, so
		// repeated additions of one id give one entry.
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleId);
		}
	}

	private SeekBar getSeekBar() {
		// Lazily finds the seek bar and keeps it in the field. It returns null when the layout has
		// no seek bar.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private CacheStatus resolveCacheStatus(final String file, final CacheStatus defaultStatus) {
		// The cache state wins unless it is NONE or the cache is unbound. For example, with
		// default PLAYING, a NONE state gives PLAYING and a DOWNLOADED state gives DOWNLOADED.
		CacheStatus status = cacheService != null ? cacheService.getState(file) : CacheStatus.NONE;
		if (status == CacheStatus.NONE) {
			status = defaultStatus;
		}
		return status;
	}

	private void applyIconColor(final int titleTextColor) {
		// Opaque white means no specific title color. The toolbar theme's text color is then used
		// if the theme attribute resolves, otherwise iconColor stays as it was. Any other value is
		// used as the color directly.
		if (titleTextColor == 0xffffffff) {
			final int actionBarTheme = ThemeUtils.resolveAttribute(this,
																			R.attr.toolbar_theme);
			if (actionBarTheme != 0) {
				final Context actionBarContext = ThemeUtils.createThemedContext(this, actionBarTheme);
				int actionBarTextColor = ThemeUtils.getTextColor(actionBarContext);
				iconColor = actionBarTextColor;
			}
		} else {
			iconColor = titleTextColor;
		}
		// The color tints the play and pause icons with SRC_IN and colors five text views. A view
		// missing from the layout is skipped.
		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
	}

	private void startAudioService(final Intent intent) {
		// The service is started first, so the command runs even before binding. Binding happens
		// only if it is not bound yet, and an already bound service just has its seek bar state
		// refreshed.
		startService(intent);
		if (!audioServiceBound) {
			// Service has not yet been bound
			audioConnecting = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else {
			// Service already bound: refresh local data
			refreshSeekBar();
		}
	}

	private void setStatusText(final CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			String statusString = "";
			// STOPPED and READY show an empty status. Every other state shows its label from
			// CacheStatus.getLabel.
			if (status != CacheStatus.STOPPED && status != CacheStatus.READY) {
				statusString = status.getLabel(this);
			}
			statusText.setText(statusString);
		}
	}

	private void updatePlayPauseButtons(final boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			// Exactly one of play and pause is visible. The buttons container's click handler
			// follows, so a tap on it toggles between the two actions.
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? ImageButton.GONE : ImageButton.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? ImageButton.VISIBLE : ImageButton.GONE);
		}
	}

	/**
	 * Does nothing unless trackIndex is inside the playlist. Local files and bundled assets are played
	 * directly, and live streams are streamed directly. A remote item that is not a live stream plays
	 * from cache if downloaded, streams in STREAM mode, or is otherwise queued for download with
	 * autostart when canDownload allows it.
	 */
	private void playEpisode(final PlayMode playMode) {
		// An invalid index or missing playlist makes the call do nothing. A bound player is given
		// this playlist, player type 2 and autoplay before the PLAY intent is sent.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			Intent startIntent;
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}
			final AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				// Local files, assets, live streams and non-remote items go straight to the player
				// with a PLAY intent. This is the only branch that does not need the cache
				// service.
				if (currentItem.isLocalFile() || currentItem.isAsset() || currentItem.isLiveStream() || !currentItem.isRemote()) {
					startIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null,
														   getApplicationContext(), AudioService.class);
					startIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
					startIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
					// Tell the player where to start
					final int seekPosition = getSeekPosition();
					startIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPosition);
					if (cacheService != null) {
						cacheService.setProgress(currentItem.uri, seekPosition);
					}
					// Update the status before it starts
					setStatusText(currentItem.isRemote() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
					startAudioService(startIntent);
				} else if (!currentItem.isLiveStream() && currentItem.isRemote()) {
					if (cacheService != null) {
						if (cacheService.isDownloaded(currentItem.uri)) {
							// It's available locally for playing
							startIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null,
																   getApplicationContext(), AudioService.class);
							startIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
							startIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
							// Tell the player where to start if the file is cached
							final int seekPosition = getSeekPosition();
							startIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPosition);
							cacheService.setProgress(currentItem.uri, seekPosition);
							// Update the status before it starts
							setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
												  && audioService.isStreaming() ? CacheStatus.STREAMING
												  : CacheStatus.PLAYING);
							startAudioService(startIntent);
						} else if (playMode == PlayMode.STREAM) {
							// User has requested streaming
							startIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null,
																   getApplicationContext(), AudioService.class);
							startIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
							startIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
							// Tell the player where to start if the file is cached
							final int seekPosition = getSeekPosition();
							startIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPosition);
							cacheService.setProgress(currentItem.uri, seekPosition);
							// Update the status while this streams
							setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
												  && audioService.isCached() ? CacheStatus.PLAYING
												  : CacheStatus.STREAMING);
							startAudioService(startIntent);
						} else if (canDownload(currentItem.uri)) {
							// Download is allowed (status is not DOWNLOADED,
							// etc.)
							final String fromUri = currentItem.uri;
							if (fromUri != null && fromUri.length() > 0) {
								// There is a URI to download from
								if (StorageUtils.isExternalStorageAvailable()) {
									// Has access to external storage
									cacheService.setProgress(currentItem.uri, getSeekPosition());
									if (!cacheService.download(fromUri, true)) {
										Toast.makeText(this,
															  R.string.error_unable_to_start_download,
															  Toast.LENGTH_LONG).show();
									}
								} else {
									// No access to external storage
									Toast.makeText(this,
														  R.string.error_external_storage_not_available,
														  Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						// Unable to access cacheService
						Toast.makeText(this, R.string.error_unable_to_access_cache,
											  Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Query the cacheService to find if the given URI could be downloaded from
	 * its current status (DOWNLOADED, DOWNLOADING, QUEUED and PLAYING return
	 * false; other states return true).
	 */
	private boolean canDownload(final String uri) {
		// An unbound cache service gives false, so every download entry is hidden until binding
		// completes.
		boolean result = false;
		if (cacheService != null) {
			final CacheStatus status = cacheService.getState(uri);
			result = status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
					 && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
		}
		return result;
	}

	private void loadTrack(final int trackIndex) {
		if (playlist != null) {
			// An index with no item leaves the fields and views unchanged, so trackIndex is
			// assigned only after the item is confirmed.
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				String title = "";
				String dateString = "";
				final TextView dateView;
				String trackString = "";
				final TextView trackView;
				this.trackIndex = trackIndex;
				title = item.title;
				final String description = item.description;
				if (item.date != null && item.date.length() > 0) {
					dateString = "";
					final Date itemDate = DateParser.parse(item.date);
					final Date now = new Date();
					if (itemDate != null) {
						// The date is shown relative to now at minute resolution with abbreviated
						// units and months, for example a few minutes or days ago.
						dateString = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), now.getTime(),
																					 DateUtils.MINUTE_IN_MILLIS,
																					 DateUtils.FORMAT_ABBREV_RELATIVE
																					 | DateUtils.FORMAT_ABBREV_MONTH)
												 .toString();
					}
					// In an unlikely case, if date parsing fails,
					// show the string from the PubDate field
					else {
						dateString = item.date;
					}
				}
				TextView textView = (TextView)findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}
				trackView = (TextView)findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// The format takes a one-based position. For index 2 in a playlist of 10
					// items, it receives 3 and 10.
					trackString = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackView != null) {
						trackView.setText(trackString);
						trackView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackView != null) {
						trackView.setVisibility(View.GONE);
					}
				}
				dateView = (TextView)findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0) {
					if (dateView != null) {
						dateView.setText(dateString);
						dateView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateView != null) {
						dateView.setVisibility(View.GONE);
					}
				}
				textView = (TextView)findViewById(R.id.description_text);
				if (textView != null) {
					// A null description shows the no_description string, while an empty one is
					// shown as it is.
					textView.setText(description == null ? getString(R.string.no_description) : description);
				}

				final TextView authorHeadingView = (TextView)findViewById(R.id.artist_heading);
				final View authorLineView = findViewById(R.id.artist_line);
				final TextView authorView = (TextView)findViewById(R.id.artist_text);
				final String artistName = "";
				if (artistName.length() > 0) {
					if (authorHeadingView != null) {
						authorHeadingView.setVisibility(View.VISIBLE);
					}
					if (authorLineView != null) {
						authorLineView.setVisibility(View.VISIBLE);
					}
					if (authorView != null) {
						authorView.setText("");
						authorView.setVisibility(View.VISIBLE);
					}
				} else {
					if (authorHeadingView != null) {
						authorHeadingView.setVisibility(View.GONE);
					}
					if (authorLineView != null) {
						authorLineView.setVisibility(View.GONE);
					}
					if (authorView != null) {
						authorView.setVisibility(View.GONE);
					}
				}

				// The status text and download bar come from the cache state. The bar stays
				// visible only while this episode is downloading.
				updateStatus(item.uri);
				if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}

				// Seconds become seek bar milliseconds: 90 s gives a max of 90000. duration
				// above 2147483 overflows int. A zero or negative duration leaves the total time
				// and max unchanged.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				// Runs after the max is set from the duration, so a saved position beyond that max
				// raises the max instead of being clamped.
				restoreProgress(item.uri);

				updateGotoTrackItem();
				updateMenuItems();
				// The menus are refreshed and the buttons and blink are synced with the player,
				// then a "Show Track" analytics event is sent with the episode title.
				refreshPlaybackState();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")",
											"Show Track",
											title);
			}
		}
	}

	private boolean isPlaylistActive() {
		// True when the player holds a playlist equal to this one, whatever track it is on.
		return audioService != null && playlist != null && playlist.isEqualTo(audioService.getPlaylist());
	}

	private boolean isDownloading(final String uri) {
		boolean result = false;
		if (cacheService != null) {
			result = cacheService.getState(uri) == CacheStatus.DOWNLOADING;
		}
		return result;
	}

	private boolean isCurrentTrack() {
		// Compares against the playlist's own current index, not against the player's
		// currentTrackIndex as isCurrentPlaying does.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isQueuedOrDownloading(final String uri) {
		boolean result = false;
		if (cacheService != null) {
			final CacheStatus status = cacheService.getState(uri);
			result = status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
		}
		return result;
	}

	private boolean isCurrentPlaying() {
		// Requires both the same playlist in the player and the player's currentTrackIndex equal
		// to the shown episode.
		return audioService != null && playlist != null && playlist.isEqualTo(audioService.getPlaylist())
			&& audioService.currentTrackIndex == trackIndex;
	}

	private boolean isCurrentFile(final String fromFilename) {
		// Is the given filename a valid file, and is it currently in use?
		return fromFilename != null && fromFilename.length() > 0 && fromFilename.equals(getCurrentFile());
	}

	private CacheStatus getCacheStatus(final String uri) {
		// Gives NONE while the cache service is unbound.
		CacheStatus result = CacheStatus.NONE;
		if (cacheService != null) {
			result = cacheService.getState(uri);
		}
		return result;
	}

	private void pausePlayback() {
		// If we are playing this, then pause
		if (audioService != null && playlist != null && playlist.isEqualTo(audioService.getPlaylist())
			&& audioService.currentTrackIndex == trackIndex) {
			// The cache state is set to PAUSED before the PAUSE intent is sent, so cache
			// broadcasts and menu checks see the paused state right away.
			if (cacheService != null) {
				// Sync the cache service state
				cacheService.setState(getCurrentFile(), CacheStatus.PAUSED);
			}
			Intent startIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null,
													 getApplicationContext(), AudioService.class);
			startService(startIntent);
		}
	}

	private int getSeekPosition() {
		// Gives 0 when there is no seek bar, so playback then starts from the beginning.
		int result = 0;
		if (getSeekBar() != null) {
			result = seekBar.getProgress();
		}
		return result;
	}

	private void setStatusMessage(final String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private String getCurrentFile() {
		// Gives "" when there is no playlist or no item at trackIndex. Callers pass this value on
		// to the cache service.
		String result = "";
		if (playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				result = item.uri;
			}
		}
		return result;
	}

	private void updateStatus(final String uri) {
		if (cacheService != null) {
			setStatusText(cacheService.getState(uri));
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void restoreProgress(final String uri) {
		// A saved progress above zero is shown with the max widened if needed. For example, a max
		// of 90000 with a saved 120000 becomes 120000. Otherwise the bar and time reset to zero.
		// Nothing happens while the cache is unbound.
		if (cacheService != null) {
			final int progress = cacheService.getProgress(uri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setMax(Math.max(seekBar.getMax(), progress));
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatTime(progress));
			} else if (getSeekBar() != null) {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
		}
	}

	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean oldVisible = gotoTrackItem.isVisible();
			// The options menu is invalidated only when the visibility actually changes, which
			// avoids rebuilding it on every call.
			boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistActive()
								 && !isCurrentTrack();

			if (oldVisible != newVisible) {
				gotoTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(final String totalTime) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(totalTime);
		}
	}

	private void updateMenuItems() {
		boolean needInvalidate = false;
		if (cacheService != null && playlist != null) {
			String uri = getCurrentFile();
			final AudioItem audioItem = playlist.getItem(trackIndex);
			// Same rules as onPrepareOptionsMenu, except cancel appears only while DOWNLOADING and
			// not while QUEUED. A single invalidation at the end covers all three changes.
			final boolean isLocal = audioItem != null && audioItem.isRemote()
								 && !cacheService.isDownloaded(uri);
			if (downloadItem != null) {
				final boolean oldVisible = downloadItem.isVisible();
				final boolean newVisible = isLocal && canDownload(uri);
				if (oldVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					needInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				final boolean oldVisible = cancelDownloadItem.isVisible();
				final boolean newVisible = isLocal && isDownloading(uri);
				if (oldVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					needInvalidate = true;
				}
			}
			if (deleteItem != null) {
				final boolean oldVisible = deleteItem.isVisible();
				final boolean newVisible = audioItem != null && audioItem.isRemote() && cacheService.isDownloaded(getCurrentFile());
				if (oldVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					needInvalidate = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needInvalidate = true;
			}
		}
		if (needInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(final String currentTime) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(currentTime);
		}
	}

	// Update the controls and status from the audio service's current state
	private void refreshPlaybackState() {
		// Mirrors the STATE_CHANGED handling, reading the state from the bound service instead of
		// from a broadcast. Preparing and any other state return before setStatusText, so a
		// "buffering" message or the previous text stays.
		if (audioService != null && isCurrentPlaying()) {
			updatePlayPauseButtons(audioService.isPlaying());
			final PlaybackState state = audioService.getPlaybackState();
			CacheStatus status;
			if (state == PlaybackState.Playing) {
				refreshSeekBar();
				startBlink();
				status = resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING);
			} else if (state == PlaybackState.Paused) {
				stopBlink();
				status = CacheStatus.PAUSED;
			} else if (state == PlaybackState.Stopped) {
				resetProgress();
				startBlink();
				status = resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED);
			} else {
				if (state == PlaybackState.Preparing) {
					startBlink();
					if (playlist != null) {
						final AudioItem item = playlist.getItem(trackIndex);
						if (item != null && item.isRemote()
							&& (cacheService == null || !cacheService.isDownloaded(item.uri))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
				return;
			}
			setStatusText(status);
		} else if (audioService != null) {
			// With a bound player that is not on this track, the play button is shown and blinking
			// stops.
			updatePlayPauseButtons(false);
			stopBlink();
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void refreshSeekBar() {
		// The seek bar is always looked up again, because onStop clears the field and the layout
		// may have changed.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean active = playlist != null && playlist.isEqualTo(audioService.getPlaylist());
			final boolean currentPlayer = active && audioService.currentTrackIndex == trackIndex;
			// When the prepared player is on this track, its position and duration drive the bar.
			// Otherwise the position saved in the cache is shown, or zero when none is saved.
			if (audioService.isPrepared() && currentPlayer) {
				// While the player is on this track, its duration replaces the max set from
				// duration in loadTrack.
				seekBar.setMax(audioService.getDuration());
				final int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				final int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
				// Update the progress every second to reflect playback position
				if (audioService.isPlaying()) {
					// positionUpdater reposts itself every 1000 ms while the player is playing, so
					// one post here starts a chain of updates.
					seekBar.postDelayed(positionUpdater, 1000);
				}
			} else {
				final AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
				if (cacheService != null && currentItem != null) {
					final int progress = cacheService.getProgress(currentItem.uri);
					if (progress > 0) {
						seekBar.setMax(Math.max(seekBar.getMax(), progress));
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

				} else {
					seekBar.setProgress(0);
				}
			}
			// The listener is replaced on each refresh. Only user drags seek the player, and only
			// when it is on this track, but the drag position is always saved to the cache.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(final SeekBar seekBar, final int progress,
												  final boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean active = playlist != null && playlist.isEqualTo(audioService.getPlaylist());
						boolean currentPlayer = active && audioService.currentTrackIndex == trackIndex;
						if (currentPlayer) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));

						if (cacheService != null) {
							// Update the cache service's current position
							cacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(final SeekBar seekBar) {
					// Not needed
				}

				@Override
				public void onStopTrackingTouch(final SeekBar seekBar) {
					// Not needed
				}
			});

			// Shows pause only when the player is playing this episode.
			updatePlayPauseButtons(audioService.isPlaying() && currentPlayer);
		}
	}

	private void stopBlink() {
		if (blinkController != null) {
			blinkController.stop();
		}
	}

	private void startBlink() {
		// Blinking starts only once the current-time view has been found. It is made visible first
		// so the toggling begins from a shown state.
		if (blinkController != null && timeCurrentText != null) {
			blinkController.start();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick sets the visibility from blinkOn and then flips it, so the current-time text
	 * alternates between visible and invisible.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Toggle the current time's visibility
			if (timeCurrentText != null) {
				timeCurrentText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Kept as fields so updatePlayPauseButtons can swap the same two listener instances on the
	 * buttons container.
	 */
	private final PlayClickListener playClickListener = new PlayClickListener();
	private final PauseClickListener pauseClickListener = new PauseClickListener();

	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			playEpisode(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast15894");
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			// If we are playing this track, then pause
			pausePlayback();
		}
	}

	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// Update the seek position if we are playing this track
			if (seekBar != null && audioService != null
				&& (audioService.isPlaying() || audioService.isPaused())) {
				boolean active = playlist != null && playlist.isEqualTo(audioService.getPlaylist());
				final boolean currentPlayer = active && audioService.currentTrackIndex == trackIndex;
				if (currentPlayer) {
					final int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(positionUpdater, 1000);
				}
			}
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
				final int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");
				// A broadcast counts as this episode's only when it comes from player type 2, the
				// playlist's current index equals trackIndex, and the broadcast item matches the
				// playlist's current item.
				final boolean broadcastCurrentTrack = playerType == 2
												   && playlist != null && currentItem != null
												   && playlist.getCurrentIndex() == trackIndex
												   && currentItem.isSameAs(playlist.getCurrentItem());
				if (broadcastCurrentTrack) {
					// Enum valueOf throws if the STATE extra is missing or names no PlaybackState
					// constant.
					final PlaybackState state = PlaybackState.valueOf(stateString);
					updatePlayPauseButtons(state == PlaybackState.Playing);
					CacheStatus status;
					if (state == PlaybackState.Playing) {
						refreshSeekBar();
						startBlink();
						status = resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING);
					} else if (state == PlaybackState.Paused) {
						stopBlink();
						status = CacheStatus.PAUSED;
					} else if (state == PlaybackState.Stopped) {
						resetProgress();
						startBlink();
						status = resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED);
					} else {
						if (state == PlaybackState.Preparing) {
							startBlink();
							if (playlist != null) {
								final AudioItem item = playlist.getItem(trackIndex);
								if (item != null && item.isRemote()) {
									if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
						return;
					}
					setStatusText(status);
					// The goto-track item is rechecked only when playback reaches Playing.
					if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					// Another episode is currently playing
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			}// if STATE_CHANGED
			else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
				// Position updates for other files are ignored. A matching one moves the seek bar
				// and is stored as the cache progress.
				if (isCurrentFile(fileName)) {
					final int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					if (cacheService != null) {
						// Update the cache service's current position
						cacheService.setProgress(fileName, seekPosition);
					}
				}
			}// if POSITION_CHANGED
			else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// no-op
			} else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
				final int newTrack = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
				// A track change is followed only when the player holds this playlist and the new
				// index differs from the one shown. An index of -1 finds no item, so loadTrack
				// does nothing.
				if (isPlaylistActive() && newTrack != trackIndex) {
					loadTrack(newTrack);
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
				// Ignore errors when the service is not bound
				if (audioService != null) {
					setStatusText(CacheStatus.ERROR);
				}
			}// if ERROR
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				// Download broadcasts for other URIs are ignored, and an empty URI never matches.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					final long progressBytes = intent.getLongExtra(
																					  "com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES",
																					  0);
					final long totalBytes = intent.getLongExtra(
																				"com.mivorio.dev430593.app453820.extra.TOTAL_BYTES",
																				0);
					// A positive total gives a bounded progress bar. Both byte counts go through
					// the same toProgressValue call, so progress and max stay comparable. An unknown
					// total of 0 shows only the bytes received so far.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatProgress(
																						  context,
																						  progressBytes,
																						  totalBytes,
																						  context.getString(R.string.downloading_x_of_y_bytesize)));
						final int currentProgress = TimeFormatter.toProgressValue(progressBytes);
						final int maximum = TimeFormatter.toProgressValue(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(maximum);
							downloadProgress.setProgress(currentProgress);
							downloadProgress.setVisibility(currentProgress < maximum ? View.VISIBLE
									: View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatBytes(
																						  context,
																						  progressBytes,
																						  context.getString(R.string.downloading_x_bytesize)));
					}
					// The menus are rechecked on each progress event, so cancel and download
					// follow the cache state during a download.
					updateMenuItems();
				}
			}// if PROGRESS
			else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					setStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}// if CANCELLED
			else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
					// A non-empty error message is shown with the error_message format. Otherwise
					// the generic ERROR label is shown.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}// if ERROR
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
				if (filename != null) {
					// Only the two cache files that cacheConnection and onStart load cause a menu
					// refresh.
					if (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast15894_cache.dat")) {
						updateMenuItems();
					}
				}
			}// if session file LOADED
			else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateMenuItems();
				}
			}// if DOWNLOADING
			else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action)
					 || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the bar is hidden, the menus
				// are refreshed and DOWNLOADED is shown.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheStatus.DOWNLOADED);
					if (cacheService != null && playlist != null) {
						// If we are playing this, track its playback position
						int seekPosition = -1;
						if (isCurrentPlaying()) {
							seekPosition = audioService.getPosition();
						}
						if (seekPosition != -1) {
							cacheService.setProgressWithState(fromUri, seekPosition, CacheStatus.DOWNLOADED);
						} else {
							cacheService.setState(fromUri, CacheStatus.DOWNLOADED);
						}
					}
				}
			}// if DOWNLOADED or ALREADY_IN_CACHE
			else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					// The deleted message stays for 4500 ms. Then the status falls back to
					// playing, paused or the cache's current state, and the menus are refreshed.
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheStatus.PAUSED);
									} else if (cacheService != null) {
										setStatusText(cacheService.getState(getCurrentFile()));
									}
								} else if (cacheService != null) {
									setStatusText(cacheService.getState(getCurrentFile()));
								}
								updateMenuItems();
							}
						}, 4500L);
					}
					Toast.makeText(Podcast15894_Episode.this,
										  context.getString(R.string.downloaded_file_deleted),
										  Toast.LENGTH_LONG).show();
				}
			}// if DELETED
			else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					setStatusText(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			}// if CANCELLED
			else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			}// if ERROR
			else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE carries the file under the FILE extra, not FROM_URI. valueOf
				// throws on a STATUS value that names no CacheStatus.
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					final String statusName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
					if (statusName != null) {
						final CacheStatus status = CacheStatus.valueOf(statusName);
						setStatusText(status);
						updateMenuItems();
					}
				}
			}// if STATUS_CHANGE
		}
	}

	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className,
												 final IBinder iBinder) {
			// If the reference in the binder gives null, the method returns before setting
			// audioServiceBound. audioConnecting then stays true, so onStop still unbinds.
			audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioServiceBound = true;
			refreshSeekBar();

			// Match this activity's playlist with the player's playlist
			if (playlist != null) {
				final Playlist serviceList = audioService.getPlaylist();
				// A player with no playlist or an empty one is given this activity's playlist and
				// player type 2.
				if (serviceList == null || serviceList.size() == 0) {
					// Service is not already active, so initialise it
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					// An equal playlist is replaced by the service's instance, so both share one
					// object and its current index.
					if (playlist.isEqualTo(serviceList)) {
						// Use the service's playlist to
						// ensure it is up-to-date
						playlist = serviceList;
					} else if (serviceList.playbackState != PlaybackState.Preparing
							&& serviceList.playbackState != PlaybackState.Playing
							&& serviceList.playbackState != PlaybackState.Paused) {
						// Replace player's playlist with this activity's playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				supportInvalidateOptionsMenu();
				// A paused player on this same item stops the blink started elsewhere, so the time
				// stays steady.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
					&& audioService.state == PlaybackState.Paused) {
					final AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isSameAs(audioService.getCurrentItem())) {
							stopBlink();
						}
					}
				}
			} else {
				// No current playlist: check the service
				final Playlist serviceList = audioService.getPlaylist();
				// Without a playlist of its own, the activity adopts the player's list when the
				// player type is 2 and the list names this class, or part of its name. It then
				// shows the list's current track.
				if (serviceList != null && serviceList.size() > 0
					&& audioService.getPlayerType() == 2) {
					final String activityName = Podcast15894_Episode.this.getClass().getName();
					if (activityName.equals(serviceList.className)
						|| activityName.contains(serviceList.classNameFragment)) {
						playlist = serviceList;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Only the bound flag and the reference are cleared here. The connecting flag is left
			// for onStop to reset.
			audioServiceBound = false;
			audioService = null;
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className,
												 final IBinder iBinder) {
			cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
			cacheBound = true;
			if (cacheService != null) {
				// Selects audio_cache.dat as the current file and merges Podcast15894_cache.dat
				// into it. onStart repeats this on restarts that keep the binding.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast15894_cache.dat");

				if (playlist != null) {
					final AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						updateStatus(currentItem.uri);
						// When the player is on this track, refreshSeekBar owns the seek bar, so
						// the cached position is restored only otherwise.
						boolean currentPlayer = audioService != null;
						if (currentPlayer) {
							final boolean active = playlist.isEqualTo(audioService.getPlaylist());
							currentPlayer = active && audioService.currentTrackIndex == trackIndex;
						}
						if (!currentPlayer) {
							restoreProgress(currentItem.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};
}
