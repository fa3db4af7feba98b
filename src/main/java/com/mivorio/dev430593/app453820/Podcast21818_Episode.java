/*
 * Displays one podcast episode from a shared playlist and lets the user play, pause, seek,
 * download, cancel or delete it. onStart binds an audio playback service and an audio cache
 * service and registers three local broadcast receivers, and onStop undoes all of this, so every
 * service reference must be null-checked. trackIndex picks the playlist item on screen. loadTrack
 * fills the views for that item, then refreshes the status text, the seek position, the menus and
 * the play/pause state. Broadcasts from the audio service, the file downloader and the cache
 * service keep those views current while the activity is started. Per-URI progress and status live
 * in the cache service, and the seek bar falls back to that saved progress whenever the audio
 * service is not on the shown track.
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

import com.mivorio.dev430593.app453820.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast21818_Episode extends MivorioActivity {
	/**
	 * Index of this activity's app entry, used only to build the analytics label in loadTrack; -1
	 * means it has not been looked up yet, and onCreate fills it through
	 * AppUtils.getActivityIndex.
	 */
	int podcastId = -1;

	/**
	 * Playlist whose item at trackIndex is on screen. It comes from Podcast21818_PlaylistManager
	 * or is adopted from the audio service, stays null until one of those supplies it, and most
	 * helpers return early while it is null.
	 */
	private Playlist playlist;
	/**
	 * Index of the shown item in playlist, with -1 meaning nothing is loaded. Only loadTrack
	 * changes it, and only when the index resolves to an item, so a bad index leaves the previous
	 * track on screen.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean showShare = false; // Within Episode, always disable share

	/**
	 * Set as soon as onStart starts and binds the cache service, before the connection callback
	 * arrives. It stops a second bind on a later onStart and lets onStop unbind even if the
	 * connection never completed.
	 */
	private boolean cacheServiceStarted;
	/**
	 * Set in the connection callback even when the service reference inside the binder turns out
	 * to be null.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Non-null only while registered with broadcastManager: onStart registers a receiver only when
	 * the field is null, and onStop unregisters it and nulls the field, so each start/stop pair
	 * registers exactly once.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	/**
	 * True from the bindService call in onStart or startAndBindAudio until onStop. Together with
	 * audioServiceBound it keeps onStart from binding twice, and it tells onStop to unbind even if
	 * onServiceConnected never ran.
	 */
	private boolean audioServiceBinding;
	private boolean audioServiceBound;
	private AudioService audioService;

	/**
	 * Gates the download entries: when false, onPrepareOptionsMenu hides the download, cancel and
	 * delete items, and the context menu skips the two download choices.
	 */
	private static boolean downloadEnabled;

	/**
	 * Mode used by the play button and by context item 15. It is overwritten from
	 * PodcastPreferences on every onStart, so the STREAM default applies only until the first
	 * start.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Created while the activity is constructed, so it posts to the main thread; it delays
	 * restoring the status text after a deletion notice.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;

	/**
	 * Swatch background colour, painted on both header layouts by onToolbarSwatchReady.
	 */
	private int toolbarColor;

	/**
	 * Starting tint for icons and header texts. applyTintColor replaces it with the theme's
	 * toolbar text colour or a swatch text colour, and keeps it when the theme gives no toolbar
	 * theme id.
	 */
	private int toolbarTint = 0xDFFFFFFF;

	/**
	 * View references are looked up lazily by their setters, and onStop clears statusText and
	 * seekBar so they are looked up again after a restart.
	 */
	private TextView totalTimeText;
	private TextView currentTimeText, statusText;
	private View buttonsView;
	private ImageButton playButton, pauseButton;
	/**
	 * Created once so updatePlayPauseButtons can switch the buttons container between the two
	 * listeners without allocating new ones.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();
	private ProgressBar downloadProgress;

	/**
	 * Captured in onCreateOptionsMenu. They stay null until the menu exists, so every visibility
	 * updater checks them first.
	 */
	private MenuItem downloadItem, cancelDownloadItem, deleteItem, gotoTrackItem;

	/**
	 * Visibility the next blink tick applies; it flips on every tick, so the time text alternates
	 * between shown and hidden.
	 */
	private boolean blinkVisible;
	// Toggles the current time text on and off while playback is paused
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Does nothing until one of the setters has looked up the current time view.
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * On connect, reconciles the activity's playlist with the one the service holds. A playlist
	 * the service is actively using is never replaced, and the activity adopts the service's
	 * playlist when it has none and the service's list was made by this activity class.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName comp, IBinder binder) {
			// The binder carries a reference to the service. A null result returns before the
			// bound flag is set, so the rest of the activity keeps treating the service as absent.
			audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
			if (audioService == null) return;
			audioServiceBound = true;

			// After binding to the audio service, sync the display
			syncSeekBar();
			if (playlist != null) {
				Playlist oldPlaylist = playlist;
				Playlist newPlaylist = audioService.getPlaylist();
				// An empty service playlist counts as no playlist, so the activity's own list is
				// installed.
				if (newPlaylist != null && newPlaylist.size() != 0) {
					// The audio service has an active playlist
					if (oldPlaylist.isEqualTo(newPlaylist)) {
						// Same playlist
						playlist = newPlaylist;
					} else {
						// Preparing, Playing and Paused count as active. In those states the
						// service keeps its own list, and the activity shows its track without
						// taking over playback.
						if (newPlaylist.playbackState == AudioService.PlaybackState.Preparing ||
							newPlaylist.playbackState == AudioService.PlaybackState.Playing ||
							newPlaylist.playbackState == AudioService.PlaybackState.Paused) {
							// A different playlist is playing, don't change it here
						} else {
							// A different playlist is not playing, so use the activity's playlist
							audioService.setPlaylist(playlist);
							// Player type 2 marks the service's playlist as this player's.
							// Adoption on a later connect requires it, and STATE_CHANGED
							// broadcasts with any other type are treated as belonging to someone
							// else.
							audioService.playerType = 2;
						}
					}
				} else {
					// The audio service has no playlist, use the activity's playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Rebuilds the options menu so the go-to-track and download items reflect the
				// reconciled playlist.
				supportInvalidateOptionsMenu();
				// If the service is paused on the item being viewed, start blinking the current time
				if (audioService != null &&
					playlist.getCurrentIndex() == trackIndex &&
					audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem serviceItem = playlist.getCurrentItem();
					// A matching index is not enough: the item must also be the same as the
					// service's current item before the paused time starts blinking.
					if (serviceItem != null && serviceItem.isSameAs(audioService.getCurrentItem())) {
						startBlinking();
					}
				}
			} else {
				// This activity doesn't have a playlist, see if it should
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist != null &&
					newPlaylist.size() > 0 &&
					audioService.getPlayerType() == 2) {
					// Take over the service's playlist if it belongs to this activity
					String className = Podcast21818_Episode.this.getClass().getName();
					// Adoption happens when the playlist's stored class name equals this class's
					// name, or when this class's name contains the stored fragment; for example, a
					// fragment "Podcast21818" matches this class.
					if (className.equals(newPlaylist.className) ||
						className.contains(newPlaylist.classNameFragment)) {
						playlist = newPlaylist;
						// Shows whichever track the service's playlist currently points at.
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName comp) {
			// Clears the reference so the null checks elsewhere treat the service as gone.
			// audioServiceBinding is left as it was, so onStart does not bind again until onStop
			// has reset it.
			audioServiceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName comp, IBinder binder) {
			// The bound flag is set before the null check, so onStop still unbinds when the binder
			// holds no service.
			cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;
			if (cacheService != null) {
				// Selects the shared cache file as current and then merges this podcast's own
				// cache file into it. onStart repeats the same pair when already bound, and a
				// LOADED broadcast for either file name refreshes the menu.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast21818_cache.dat");
				// Update the things that depend on the final loaded cache
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						updateStatusFor(trackItem.uri);
						// If the audio service is not playing this track, restore
						// this track's seek position from the cache
						boolean restoreSeekPosition = true;
						if (audioService != null &&
							playlist.isEqualTo(audioService.getPlaylist()) &&
							audioService.currentTrackIndex == trackIndex) {
							restoreSeekPosition = false;
						}
						if (restoreSeekPosition) {
							restoreSeekProgress(trackItem.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName comp) {
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast21818_activity_title);
        // The layout holds a ViewStub at music_controls, which is pointed at the episode controls
        // layout before it is inflated, so the play, pause and seek views exist only after
        // inflation.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
        	// Set the ViewStub to the real control layout before inflating
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of being given
            // the stub's id.
            stub.setInflatedId(android.view.View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
            	// inflation failed...
                stub.setVisibility(android.view.View.GONE);
            }
        }
		// Looked up after inflation because the buttons live in the inflated controls. All three
		// views are registered for the context menu, so a long press on any of them opens the
		// audio menu.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
    	if (podcastId == -1) {
    		podcastId = AppUtils.getActivityIndex(
    			this, "com.mivorio.dev430593.app453820.Podcast21818");
    	}
    	// If we have restored state, restore the current track too
    	if (savedInstanceState != null) {
            // The restored index stays in the field even when no playlist exists yet, so onStart's
            // loadTrack(trackIndex) brings the same track back.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
            	if (trackIndex != -1) {
            		loadTrack(trackIndex);
            	}
            }
        }
    	if (playlist != null) {
    		// If we have a playlist but no saved state, take the track from the intent
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
					int intentIndex = intent.getIntExtra("TRACK_INDEX", -1);
					// Replaces the playlist with the manager's current one before the intent's
					// index is applied to it.
					playlist = Podcast21818_PlaylistManager.getCurrentPlaylist();
                    loadTrack(intentIndex);
                }
            }
        }
    	// onDelayedAdLoad loads into the same layout again later.
    	AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	// -1 asks applyTintColor to resolve the theme colour; onToolbarSwatchReady later replaces
    	// it with the swatch text colour.
    	applyTintColor(-1); // Do pre-slide tint
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast21818_activity_title);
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
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the possible parent activities
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// Checks whether a Material parent activity is reachable for navigation
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int bg, int txt) {
		// -1 means no background colour was found: the headers keep their background, but the text
		// tint is still applied, and a txt of -1 falls back to the theme colour.
		if (bg != -1) {
			toolbarColor = bg;
			LinearLayout trackHeader = (LinearLayout)findViewById(R.id.music_controls);
			if (trackHeader != null) {
				trackHeader.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		applyTintColor(txt);
	}

	/**
	 * Any value other than -1 is used as the tint directly. -1 resolves the text colour of the
	 * theme named by the toolbar_theme attribute, and a zero theme id leaves the previous tint in
	 * place.
	 */
	private void applyTintColor(int tint) {
		if (tint == -1) {
			// Resolve theme's custom app bar content color
			int toolbarThemeID = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeID != 0) {
				toolbarTint = ThemeUtils.getTextColor(
					ThemeUtils.createThemedContext(this, toolbarThemeID));
			}
		} else {
			toolbarTint = tint;
		}
		// SRC_IN keeps the icon's shape and alpha but replaces its colour with the tint.
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(toolbarTint);
		}
		TextView status = (TextView)findViewById(R.id.status_text);
		if (status != null) {
			status.setTextColor(toolbarTint);
		}
		TextView duration = (TextView)findViewById(R.id.time_total);
		if (duration != null) {
			duration.setTextColor(toolbarTint);
		}
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(toolbarTint);
		}
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(toolbarTint);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Update playlist now if it's missing
		if (playlist == null) {
			playlist = Podcast21818_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// Now make sure we have the current track loaded too
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int intentIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (intentIndex != -1) {
						loadTrack(intentIndex);
					}
				}
			}
		}

		// Read on every start, so a play-mode change made in PodcastPreferences applies on return.
		PlayMode prefsPlayMode = PodcastPreferences.getDefaultPlayMode(this);
		playMode = prefsPlayMode;

		// Attach the audio service
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent(
				"com.mivorio.dev430593.app453820.audio.action.START",
				null,
				getApplicationContext(),
				AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Attach the cache service
		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;
			Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
		} else if (cacheServiceBound) {
			// Update existing cacheService and load different cache file
			if (cacheService != null) {
				// Already bound: only select the shared file again and merge this podcast's file
				// into it.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.loadAndMerge("Podcast21818_cache.dat");
			}
		}

		// Attach the local receiver to listen for audio feedback directly
		if (audioReceiver == null) {
			// These are the actions AudioServiceReceiver handles. Receivers registered through
			// LocalBroadcastManager only see broadcasts sent inside this app.
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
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

		// Attach the local receiver to listen for download events directly
		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				broadcastManager.registerReceiver(downloadReceiver, filter);
			}
		}

		// Attach the cache receiver to listen for cache events
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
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
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		// Returns early while audioService is still null; onServiceConnected calls it again once
		// the bind completes.
		syncSeekBar();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Runs before unbinding, while the cacheService reference is still set.
		AudioCacheService.saveCacheIfChanged(this, cacheService);

		// Unbinds whenever a bind was requested, even if the connection never arrived, and resets
		// both flags so the next onStart binds afresh.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheServiceStarted) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Dropped so the lazy getters look these views up again after a restart.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// Replaces the stored intent, so a later onStart that reads getIntent sees the new
			// TRACK_INDEX.
			setIntent(intent);
			Playlist currentPlaylist = Podcast21818_PlaylistManager.getCurrentPlaylist();
			// The existing playlist is kept when the manager has none.
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}
			int intentIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (intentIndex != -1) {
				loadTrack(intentIndex);
			}
		}
	}

	/**
	 * Fills every view for the item at trackIndex and then refreshes status, download progress,
	 * seek position, menus and playback state. If the index has no item, nothing changes,
	 * including the trackIndex field.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist == null) return;
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			this.trackIndex = trackIndex;
			String name = item.title;
			String desc = item.description;
			String elapsed = "";
			// A parsable date becomes a relative span measured at minute resolution, such as a few
			// hours ago shown in abbreviated form. An unparsable date is shown as the raw string,
			// and an empty or missing date hides the date text.
			if (item.date != null && item.date.length() > 0) {
				Date date = DateParser.parse(item.date);
				Date now = new Date();
				if (date != null) {
					elapsed = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				} else {
					elapsed = item.date;
				}
			}
			TextView titleText = (TextView)findViewById(R.id.title_text);
			if (titleText != null) {
				titleText.setText(name);
			}
			TextView trackText = (TextView)findViewById(R.id.track_text);
			if (this.trackIndex != -1 && playlist != null) {
				// The position is shown 1-based: trackIndex 0 in a 12-item playlist gives the
				// arguments 1 and 12.
				String elapsedText = getString(R.string.x_of_y, (this.trackIndex + 1), playlist.size());
				if (trackText != null) {
					trackText.setText(elapsedText);
					trackText.setVisibility(View.VISIBLE);
				}
			} else {
				if (trackText != null) {
					trackText.setVisibility(View.GONE);
				}
			}
			TextView dateText = (TextView)findViewById(R.id.date_text);
			// The track date can be an elapsed time or a date
			if (elapsed != null && elapsed.length() > 0) {
				if (dateText != null) {
					dateText.setText(elapsed);
					dateText.setVisibility(View.VISIBLE);
				}
			} else {
				if (dateText != null) {
					dateText.setVisibility(View.GONE);
				}
			}
			TextView descriptionText = (TextView)findViewById(R.id.description_text);
			if (descriptionText != null) {
				// A null description shows the no_description string instead of leaving stale text
				// from the previous track.
				descriptionText.setText(desc != null ? desc : getString(R.string.no_description));
			}
			String artist = "";
			TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
			View artistLine = findViewById(R.id.artist_line);
			TextView artistText = (TextView)findViewById(R.id.artist_text);
			if (artist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(artist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			updateStatusFor(item.uri);
			// The download bar stays visible only while the cache reports DOWNLOADING for this
			// URI; FileDownloaderReceiver then keeps updating it.
			boolean isDownloading = isDownloading(item.uri);
			if (!isDownloading) {
				hideDownloadProgress();
			}
			// Set total time for new track even if streaming...
			int duration = item.duration;
			// The item's duration is scaled by 1000 into the seek bar's units, so a duration of 90
			// sets the max to 90000. A zero or negative duration leaves the previous max and total
			// time in place.
			if (duration > 0) {
				setTotalTimeText(TimeFormatter.formatDuration(duration));
				if (getSeekBar() != null) {
					seekBar.setMax(duration * 1000);
				}
			}
			// Update the progress in the seek bar for the newly-loaded track
			restoreSeekProgress(item.uri);
			updateGotoTrackItem();
			updateMenuItems();
			// Brings the buttons, blinking and status into line with the service when it is
			// already on this track.
			syncPlaybackState();
			getActivityTitleForAnalytics();
			// The event category carries the app name looked up by podcastId, and the label is the
			// track title.
			Analytics.trackEvent("Podcast" + " (" + AppUtils.getAppName(this, podcastId) + ")", "Show Track", name);
		}
	}

	/**
	 * Compares each item's current visibility with the wanted one and invalidates the menu only
	 * when something changed, so frequent broadcasts such as download progress do not rebuild the
	 * menu every time.
	 */
	private void updateMenuItems() {
		// Without a cache service or a playlist, all three cache items are hidden.
		if (cacheService == null || playlist == null) {
			boolean invalidate = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
			if (invalidate) supportInvalidateOptionsMenu();
			return;
		}
		String uri = getCurrentFileUri();
		AudioItem trackItem = playlist.getItem(trackIndex);
		boolean downloadable = trackItem != null && trackItem.isDownloadable();
		// An already downloaded file is not downloadable; the delete item shows for it.
		downloadable = downloadable && !cacheService.isDownloaded(uri);
		boolean invalidate = false;
		if (downloadItem != null) {
			boolean in = downloadItem.isVisible();
			boolean out = downloadable && canDownload(uri);
			if (in != out) {
				downloadItem.setVisible(out);
				invalidate = true;
			}
		}
		if (cancelDownloadItem != null) {
			boolean in = cancelDownloadItem.isVisible();
			boolean out = downloadable && isDownloading(uri);
			if (in != out) {
				cancelDownloadItem.setVisible(out);
				invalidate = true;
			}
		}
		if (deleteItem != null) {
			boolean in = deleteItem.isVisible();
			boolean out = trackItem != null && trackItem.isDownloadable() && cacheService.isDownloaded(getCurrentFileUri());
			if (in != out) {
				deleteItem.setVisible(out);
				invalidate = true;
			}
		}
		if (invalidate) supportInvalidateOptionsMenu();
	}

	/**
	 * Shows go-to-track when the service holds an equal playlist but its current index differs
	 * from the shown track, so the user can jump to the track that is playing.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem == null) return;
		boolean in = gotoTrackItem.isVisible();
		boolean out = audioService != null &&
					  trackIndex != -1 &&
					  isPlaylistPlaying() &&
					  !isCurrentTrack();
		if (in != out) {
			gotoTrackItem.setVisible(out);
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Reads in seek bar units; returns 0 when no seek bar exists, so playback then starts from the
	 * beginning.
	 */
	private int getSeekPosition() {
		SeekBar seek = getSeekBar();
		if (seek != null) {
			return seek.getProgress();
		} else {
			return 0;
		}
	}

	/**
	 * Returns an empty string when nothing is loaded. isCurrentFile rejects empty URIs, so no
	 * broadcast can match while no track is shown.
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) return item.uri;
		}
		return "";
	}

	/**
	 * Compares the playlist's own current index, which after adoption is the service's playlist
	 * object.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True whenever the service holds an equal playlist, whatever its playback state.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isEqualTo(audioService.getPlaylist());
	}

	/**
	 * Adds the check that the service's current track index is the shown track.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.isEqualTo(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	private boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
	}

	/**
	 * Used for the cancel entry in the context menu and the options menu: a queued download can be
	 * cancelled too.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (cacheService == null) return false;
		CacheStatus status = cacheService.getState(uri);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}

	private boolean isDownloading(String uri) {
		if (cacheService == null) return false;
		CacheStatus status = cacheService.getState(uri);
		return status == CacheStatus.DOWNLOADING;
	}

	/**
	 * Any status outside these four, NONE included, allows a download; without a cache service
	 * nothing can be downloaded.
	 */
	private boolean canDownload(String uri) {
		if (cacheService == null) return false;
		CacheStatus status = cacheService.getState(uri);
		return status != CacheStatus.QUEUED &&
			   status != CacheStatus.DOWNLOADING &&
			   status != CacheStatus.DOWNLOADED &&
			   status != CacheStatus.PLAYING;
	}

	/**
	 * NONE stands in for every status while the cache service is unbound.
	 */
	private CacheStatus getCacheStatus(String uri) {
		if (cacheService != null) {
			return cacheService.getState(uri);
		}
		return CacheStatus.NONE;
	}

	/**
	 * Leaves the status text untouched while the cache service is unbound.
	 */
	private void updateStatusFor(String uri) {
		if (cacheService != null) {
			CacheStatus status = cacheService.getState(uri);
			updateStatusText(status);
		}
	}

	/**
	 * STOPPED and READY clear the text; every other status shows its own label.
	 */
	private void updateStatusText(CacheStatus status) {
		if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Used for free text such as buffering, error and download-progress messages that have no
	 * cache status.
	 */
	private void setStatusText(String text) {
		if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setText(text);
		}
	}

    private void setTotalTimeText(String text) {
    	if (totalTimeText == null) totalTimeText = (TextView)findViewById(R.id.time_total);
    	if (totalTimeText != null) {
    		totalTimeText.setText(text);
    	}
    }

    private void setCurrentTimeText(String text) {
    	if (currentTimeText == null) currentTimeText = (TextView)findViewById(R.id.time_current);
    	if (currentTimeText != null) {
    		currentTimeText.setText(text);
    	}
    }

    /**
     * Raises the seek bar max to at least the saved position so setProgress is not clamped: a max
     * of 60000 with a saved 75000 becomes 75000. A saved position of 0 or less resets the bar and
     * shows 0:00.
     */
    private void restoreSeekProgress(String uri) {
		if (cacheService != null) {
			int position = cacheService.getProgress(uri);
			// A saved position of 0 or less resets the seek bar and time text to 0.
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setMax(Math.max(seekBar.getMax(), position));
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
			} else if (getSeekBar() != null) {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Lazy lookup; onStop nulls the field so the next call finds the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private SeekBar seekBar;
	/**
	 * Runs on the UI thread through seekBar.postDelayed and reposts itself every 1000 ms while the
	 * service plays. A paused service gets one update and no repost, and it stops once onStop has
	 * nulled seekBar or the service is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null || audioService == null) return;
			// Only update the current time if we're playing or paused
			if (audioService.isPlaying() || audioService.isPaused()) {
				// Position updates apply only when the service is on this track; otherwise the
				// loop keeps ticking without touching the bar.
				boolean isTrackActive = playlist != null && playlist.isEqualTo(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
				if (isTrackActive) {
					int seekPosition = audioService.getPosition();
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// Refreshes the seek bar and time texts from the audio service or the cache
	private void syncSeekBar() {
		// Always looks the view up again, unlike getSeekBar, so a replaced view is picked up.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) return;

		boolean currentTrackIsActive =
			playlist != null &&
			playlist.isEqualTo(audioService.getPlaylist()) &&
			audioService.currentTrackIndex == trackIndex;

		// Service data is used only when the player is prepared and on this track; example: with
		// 125000 of 300000 played, the bar max becomes 300000 and the progress 125000.
		if (audioService.isPrepared() && currentTrackIsActive) {
			// It's playing or paused, so use data from audio service
			seekBar.setMax(audioService.getDuration());
			int seekPosition = audioService.getPosition();
			String currentTime;
			if (seekPosition > 0) {
				seekBar.setProgress(seekPosition);
				currentTime = TimeFormatter.formatTime(seekPosition);
			} else {
				seekBar.setProgress(0);
				currentTime = "0:00";
			}
			setCurrentTimeText(currentTime);
			int duration = audioService.getDuration();
			setTotalTimeText(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			// Not playing this track, so use the saved position
			AudioItem item = null;
			if (playlist != null) item = playlist.getItem(trackIndex);
			if (cacheService != null && item != null) {
				int seekPosition = cacheService.getProgress(item.uri);
				String currentTime;
				if (seekPosition > 0) {
					seekBar.setMax(Math.max(seekBar.getMax(), seekPosition));
					seekBar.setProgress(seekPosition);
					currentTime = TimeFormatter.formatTime(seekPosition);
				} else {
					seekBar.setProgress(0);
					currentTime = "0:00";
				}
				setCurrentTimeText(currentTime);
			} else {
				seekBar.setProgress(0);
			}
		}

		// A new listener is set on every sync. Only user drags act on it: the service seeks only
		// when it plays this track, but the cache progress is always written, so a drag while
		// stopped sets the resume point that startPlayback later reads through getSeekPosition.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromuser) {
				if (fromuser && audioService != null) {
					if (playlist != null && playlist.isEqualTo(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
						audioService.seekTo(progress);
					}
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                    if (cacheService != null) {
						cacheService.setProgress(getCurrentFileUri(), progress);
					}
				}
			}
		});
		// Shows pause only while the service plays this track; in every other case, play is shown.
		updatePlayPauseButtons(audioService.isPlaying() && currentTrackIsActive);
	}

	private void resetSeekBar() {
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		// The time text is reset even when no seek bar exists.
		setCurrentTimeText("0:00");
	}

	/**
	 * Applies the service's current state to this screen the same way a STATE_CHANGED broadcast
	 * does, for use after loading a track. When the service is on another track, play is shown and
	 * blinking stops.
	 */
	private void syncPlaybackState() {
		if (audioService == null) return;
		if (!isCurrentTrackActive()) {
			updatePlayPauseButtons(false);
			stopBlinking();
			return;
		}
		updatePlayPauseButtons(audioService.isPlaying());
		AudioService.PlaybackState state = audioService.getPlaybackState();
		if (state == AudioService.PlaybackState.Playing) {
			syncSeekBar();
			stopBlinking();
			// The cache's own status wins over PLAYING when it has one, for example DOWNLOADED for
			// a cached file.
			updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING));
		} else if (state == AudioService.PlaybackState.Paused) {
			startBlinking();
			updateStatusText(CacheStatus.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			stopBlinking();
			updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED));
		} else if (state == AudioService.PlaybackState.Preparing) {
			stopBlinking();
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(trackIndex);
				// Show buffering only for items that are not in the cache
				if (trackItem != null && trackItem.isDownloadable() &&
					(cacheService == null || !cacheService.isDownloaded(trackItem.uri))) {
					setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	private void startBlinking() {
		if (blinkController != null) blinkController.start();
	}

	private void stopBlinking() {
		// Only stops while the time view is known, and then forces it visible, because a blink may
		// have left it hidden.
		if (blinkController != null && currentTimeText != null) {
			blinkController.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * startService delivers the play command either way. A bind is made only when not already
	 * bound; otherwise onServiceConnected will not fire again, so the display is synced at once.
	 */
	private void startAndBindAudio(Intent intent) {
		startService(intent);
		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			// Update UI
			syncSeekBar();
		}
	}

	private void pausePlayback() {
		// Only pauses when the service plays this playlist on the shown track. The cache is marked
		// PAUSED before the PAUSE command is sent.
		if (isPlaylistPlaying() && audioService.currentTrackIndex == trackIndex) {
			if (cacheService != null) cacheService.setState(getCurrentFileUri(), CacheStatus.PAUSED);
			startService(new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}

	/**
	 * Exactly one of play and pause is visible, and a click on the buttons container does whatever
	 * the visible button would do.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

    /**
     * Follows the audio service's broadcasts. State changes update buttons, blinking and status
     * only for this screen's track; positions are mirrored into the seek bar and the cache; track
     * changes make the screen follow the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
        public void onReceive(Context context, Intent receivedIntent) {
    		String action = receivedIntent.getAction();
			if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
				String newState = receivedIntent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
				int playerType = receivedIntent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem)receivedIntent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");
				// Any state change that is not for player type 2, this playlist's current item and
				// the shown track resets the controls to stopped.
				if (playerType != 2 || playlist == null || item == null || playlist.getCurrentIndex() != trackIndex || !item.isSameAs(playlist.getCurrentItem())) {
					// Only handle state changes for the selected item of the selected playlist
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
				} else {
					// Enum.valueOf needs the extra to hold an exact constant name; a null or
					// unknown name throws.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
					boolean isPlaying = state == AudioService.PlaybackState.Playing;
					updatePlayPauseButtons(isPlaying);
					if (state == AudioService.PlaybackState.Playing) {
						syncSeekBar();
						stopBlinking();
						// Prefer the cache's own status if it has one
						CacheStatus status = resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING);
						updateStatusText(status);
					} else if (state == AudioService.PlaybackState.Paused) {
						startBlinking();
						updateStatusText(CacheStatus.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlinking();
						// Prefer the cache's own status if it has one
						CacheStatus status = resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED);
						updateStatusText(status);
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						// Show buffering only for items that are not in the cache
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(trackIndex);
							if (trackItem != null && trackItem.isDownloadable()) {
								if (cacheService != null && cacheService.isDownloaded(trackItem.uri)) {
									// Cached files load instantly, skip the buffering message
								} else {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
					// Only Playing can newly make go-to-track visible, so the item is refreshed
					// then.
					if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
				String file = receivedIntent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
				if (isCurrentFile(file)) {
					// Defaults to 0 when the extra is missing. The position is written to the
					// cache too, so it is the resume point after playback stops.
					int position = receivedIntent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					if (cacheService != null) {
						cacheService.setProgress(file, position);
					}
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
				// This local shadows the field, so the comparison is with the qualified field; the
				// screen follows only while the service holds an equal playlist.
				int trackIndex = receivedIntent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast21818_Episode.this.trackIndex && isPlaylistPlaying()) {
					// Follow the audio service to its new track
					loadTrack(trackIndex);
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Not used
			} else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
				// The error status is shown only while the audio service is bound.
				if (audioService != null) updateStatusText(CacheStatus.ERROR);
			}
		}
    }

    /**
     * Follows the cache service's broadcasts for the shown file and keeps the status text,
     * download bar and menu items in step with its cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
        public void onReceive(Context context, Intent receivedIntent) {
    		String action = receivedIntent.getAction();
			if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = receivedIntent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
				// Only loads of the shared cache file or this podcast's own file refresh the menu.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast21818_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = receivedIntent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && isCurrentFile(fromUri)) {
					// If we are viewing the downloading file, switch the menu to display cancel download
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = receivedIntent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && isCurrentFile(fromUri)) {
					hideDownloadProgress();
					updateMenuItems();
					updateStatusText(CacheStatus.DOWNLOADED);
					// Store the downloaded state, with the current position if the audio service is on this track
					if (fromUri != null && cacheService != null && playlist != null) {
						// -1 marks that no live position is available. Only when the service is on
						// this track is its position stored with the DOWNLOADED state; otherwise
						// only the state is set.
						int seekPosition = -1;
						if (isCurrentTrackActive()) {
							seekPosition = audioService.getPosition();
						}
						if (seekPosition != -1) {
							cacheService.setProgressWithState(fromUri, seekPosition, CacheStatus.DOWNLOADED);
						} else {
							cacheService.setState(fromUri, CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
				// Something deleted our file
				String fromUri = receivedIntent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && isCurrentFile(fromUri)) {
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
						// The deleted notice stays for 4500 ms. After that the status is restored
						// from the service's play state or the cache's state for whatever track is
						// then shown.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Restore correct cache status after displaying deleted status
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatusText(CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										updateStatusText(CacheStatus.PAUSED);
									} else if (cacheService != null) {
										updateStatusText(cacheService.getState(getCurrentFileUri()));
									}
								} else if (cacheService != null) {
									updateStatusText(cacheService.getState(getCurrentFileUri()));
								}
								updateMenuItems();
							}
						}, 4500L);
					}
					Toast.makeText(
						Podcast21818_Episode.this,
						context.getString(R.string.downloaded_file_deleted),
						Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Something cancelled our download, so show cancelled status for the player and menu items for downloading
				String fromUri = receivedIntent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && isCurrentFile(fromUri)) {
					updateStatusText(CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
				// Got an error downloading -- show the message in the status text
				String fromUri = receivedIntent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && isCurrentFile(fromUri)) {
					String errorMessage = receivedIntent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						updateStatusText(CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String changedUri = receivedIntent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
				if (changedUri != null && changedUri.length() > 0 && isCurrentFile(changedUri)) {
					String statusName = receivedIntent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
					if (statusName != null) {
						// The STATUS extra must hold an exact CacheStatus constant name, or
						// valueOf throws.
						CacheStatus status = CacheStatus.valueOf(statusName);
						updateStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
    }

    /**
     * Follows downloader broadcasts for the shown file, driving the progress text, the download
     * bar and the menu.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
    	@Override
        public void onReceive(Context context, Intent receivedIntent) {
    		String action = receivedIntent.getAction();
			if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = receivedIntent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && isCurrentFile(fromUri)) {
					long progress = receivedIntent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
					long total = receivedIntent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);
					// With a known total, both text and bar are shown. A total of 0, meaning
					// unknown, shows only the byte count and leaves the bar as it was.
					if (total > 0) {
						setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both counts are converted by the same function before reaching the
						// ProgressBar's int range. The bar is hidden once progress reaches the
						// total.
						int progressK = TimeFormatter.toProgressValue(progress);
						int totalK = TimeFormatter.toProgressValue(total);
						if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(totalK);
							downloadProgress.setProgress(progressK);
							downloadProgress.setVisibility(progressK < totalK ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					// Ensure menu items are visible
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Something cancelled our download, so show cancelled status for the player and menu items for downloading
				String fromUri = receivedIntent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && isCurrentFile(fromUri)) {
					updateStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
				// Got an error downloading -- show the message in the status text
				String fromUri = receivedIntent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && isCurrentFile(fromUri)) {
					String errorMessage = receivedIntent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						updateStatusText(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
    }

    /**
     * Example: the cache reports DOWNLOADED for the playing file, so DOWNLOADED is shown instead
     * of PLAYING. NONE, or an unbound cache service, gives the fallback.
     */
    private CacheStatus resolveCacheStatus(String fileUri, CacheStatus fallback) {
		CacheStatus status = CacheStatus.NONE;
		if (cacheService != null) {
			status = cacheService.getState(fileUri);
		}
		if (status != CacheStatus.NONE) {
			return status;
		} else {
			return fallback;
		}
	}

	/**
	 * Starts playback in the preference-driven play mode.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast21818");
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

    /**
     * Ids 11 to 19 added here are handled in onContextItemSelected. Only the header is set while
     * the cache service or playlist is missing.
     */
    @Override
    public void onCreateContextMenu(android.view.ContextMenu menu, View view, android.view.ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, view, menuInfo);
    	if (menu == null) return;
    	menu.setHeaderTitle(R.string.audio_context_menu_title);
    	if (cacheService != null && playlist != null) {
    		AudioItem trackItem = playlist.getItem(trackIndex);
    		boolean downloadable = trackItem != null && trackItem.isDownloadable() && !cacheService.isDownloaded(getCurrentFileUri());
			if (downloadable) {
    			if (downloadEnabled && canDownload(getCurrentFileUri())) {
		    		addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
    			}
				if (isQueuedOrDownloading(getCurrentFileUri())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				CacheStatus status = getCacheStatus(getCurrentFileUri());
				// Stream is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				boolean offerStream =
					status != CacheStatus.STREAMING &&
					status != CacheStatus.DOWNLOADING &&
					status != CacheStatus.DOWNLOADED &&
					status != CacheStatus.PLAYING &&
					status != CacheStatus.PAUSED;
				if (offerStream) addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				if (audioService == null) {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind appears once the seek bar is past zero, whether or not the service is
			// playing.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (cacheService.isDownloaded(getCurrentFileUri())) {
	    		addMenuItem(menu, 19, R.string.audio_context_menu_delete);
	    	}
		}
    }

    /**
     * A duplicate id is ignored, so more than one branch may ask for the same entry without it
     * showing twice.
     */
    private static void addMenuItem(android.view.ContextMenu menu, int menuItemId, int labelId) {
    	// Avoid adding the same item twice
    	if (menu.findItem(menuItemId) == null) {
    		menu.add(0, menuItemId, 0, labelId);
    	}
    }

    @Override
    public void onBackPressed() {
		finish();
        super.onBackPressed();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// These references let updateMenuItems and updateGotoTrackItem toggle visibility later
		// without another lookup.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShare) {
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
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The service's track index is read from the playlist's current index once the playlists
		// are known to be equal; go-to-track shows when it is set and differs from the shown
		// track.
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean bind =
					playlist != null &&
					playlist.isEqualTo(audioService.getPlaylist());
				int serviceTrackIndex = playlist.getCurrentIndex();
				boolean show = bind && serviceTrackIndex != -1 && serviceTrackIndex != trackIndex;
				gotoTrackItem.setVisible(show);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}
		// Recomputed on every menu invalidation. Cancel here also covers queued downloads.
		if (downloadEnabled && cacheService != null && playlist != null) {
			String uri = getCurrentFileUri();
			AudioItem trackItem = playlist.getItem(trackIndex);
			boolean downloadable = trackItem != null && trackItem.isDownloadable() && !cacheService.isDownloaded(uri);
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(trackItem != null && trackItem.isDownloadable() && cacheService.isDownloaded(getCurrentFileUri()));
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
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Jumps the screen to the playlist's current index. A toast explains why nothing
			// happened when there is no playlist or no current index.
			case R.id.goto_current_track: {
				String errorMessage = null;
				if (playlist != null) {
					int serviceTrackIndex = playlist.getCurrentIndex();
					if (serviceTrackIndex != -1) {
						loadTrack(serviceTrackIndex);
						return true;
					} else {
						errorMessage = getString(R.string.no_current_track);
					}
				} else {
					errorMessage = getString(R.string.error_no_playlist);
				}
				Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				return true;
			}
			// When unbound, the same request goes to the cache service as a DOWNLOAD intent with
			// the URI and autoplay off.
			case R.id.download:
				if (cacheService != null) {
					cacheService.download(getCurrentFileUri(), false);
				} else {
					Intent download = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					download.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUri());
					download.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
					startService(download);
				}
	    		return true;
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteFile(getCurrentFileUri());
				} else {
					Intent download = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					download.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUri());
					startService(download);
				}
				return true;
			// The cache progress reset goes to the playlist's current item, and the seek bar is
			// reset only when that item is the shown track.
			case R.id.rewind:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem trackItem = playlist.getCurrentItem();
						if (trackItem != null) {
							cacheService.setProgress(trackItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case R.id.stop:
				if (isPlaylistPlaying()) {
					startService(new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				return true;
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;
			// Sends the text listening_to with a summary built as name, then album, artist and
			// formatted date in parentheses, then the URI; for example a title and album with an
			// unparsable date give "title (album) uri". With no playlist, the activity title is
			// used instead.
			case R.id.share: {
				String trackText = "";
				String title = getTitle().toString();
				if (playlist != null) {
		    		AudioItem trackItem = playlist.getItem(trackIndex);
		    		if (trackItem != null) {
		    			String name = trackItem.title;
		    			String album = trackItem.album;
		    			String author = trackItem.artist;
		    			String date = trackItem.date;
		    			boolean hasAlbum = album != null && album.length() > 0;
		    			boolean hasArtist = author != null && author.length() > 0;
		    			boolean hasLength = date != null && date.length() > 0;
		    			if (hasAlbum || hasArtist || hasLength) {
		    				String details = name + " (";
	    					if (hasAlbum) {
		    					details += album;
		    					if (hasArtist) {
		    						details += ", " + author;
		    					}
			    				if (hasLength) {
			    					Date parsed = DateParser.parse(date);
			    					if (parsed != null) details += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
			    				}
	    					} else if (hasArtist) {
			    				details += author;
			    				if (hasLength) {
			    					Date parsed = DateParser.parse(date);
			    					if (parsed != null) details += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
			    				}
	    					} else if (hasLength) {
		    					Date parsed = DateParser.parse(date);
		    					if (parsed != null) details += DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
		    				}
		    				name = details + ")";
		    			}
	    				trackText = name + " " + trackItem.uri;
		    		}
		    		title = trackText;
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
    			sendIntent.setType("text/plain");
    			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
    			startActivity(sendIntent);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Handles the ids added in onCreateContextMenu; any other id goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		// Item ids as added in onCreateContextMenu
		switch (item.getItemId()) {
			case 11:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						// A fresh token is passed to the builder for the playback PendingIntent.
						// That intent is handed to the cache service so playback can start when
						// the download finishes.
						int token = RequestCodes.next();
						PendingIntent autoplayIntent = Podcast21818.buildPlaybackPendingIntent(
								this,
								playlist,
								trackIndex,
								trackItem.title,
								token);
						if (cacheService != null) {
							cacheService.startDownload(getCurrentFileUri(), false, true, autoplayIntent);
						} else {
							Intent download = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							download.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUri());
							download.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
							download.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(download);
						}
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast Episode", "Play", "Podcast21818");
						return true;
					}
				}
				return true;
			case 12:
				if (cacheService != null) {
					cacheService.download(getCurrentFileUri(), false);
					return true;
				} else {
					Intent download = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					download.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUri());
					download.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
					startService(download);
				}
				return true;
			case 13:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			case 19:
				if (cacheService != null) {
					cacheService.deleteFile(getCurrentFileUri());
					return true;
				} else {
					Intent download = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					download.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUri());
					startService(download);
				}
				return true;
			case 14:
				// Forces streaming whatever the preferred play mode.
				startPlayback(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast21818");
				return true;
			case 15:
				startPlayback(playMode);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast21818");
				return true;
			case 16:
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				return true;
			case 17:
				if (isPlaylistPlaying()) {
					intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 18:
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem trackItem = playlist.getCurrentItem();
						if (trackItem != null) {
							cacheService.setProgress(trackItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle saveState) {
		super.onSaveInstanceState(saveState);
		// Saves -1 when nothing is loaded; onCreate reads it back under the same key.
		saveState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Chooses how to play the viewed track. Local or already cached items play at once.
	 * Downloadable items that are not stream-only play from the cache if downloaded, stream in
	 * STREAM mode, or otherwise download with autoplay. Stream-only or non-downloadable remote
	 * items stream at once. An invalid track index or a missing playlist returns early.
	 */
	private void startPlayback(PlayMode playMode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
		// Installs this playlist in the service before the PLAY intent is sent, so TRACK_INDEX
		// refers to it, and enables autoplay with player type 2.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) return;
		boolean shouldStream = item.isLocalFile() || item.isAsset() || item.isLiveStream() || !item.isDownloadable();
		if (shouldStream) {
			Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
			// The start point is the seek bar's position, and it is also saved to the cache so the
			// stored resume point matches where playback begins.
			int position = getSeekPosition();
			intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);
			if (cacheService != null) cacheService.setProgress(item.uri, position);
			// Remote items show STREAMING and local ones show PLAYING.
			updateStatusText(item.isRemote() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
			startAndBindAudio(intent);
			return;
		}
		if (!item.isLiveStream() && item.isDownloadable()) {
			if (cacheService != null) {
				boolean isCached = cacheService.isDownloaded(item.uri);
				if (isCached) {
					Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);
					cacheService.setProgress(item.uri, position);
					// Keep showing streaming if the service is already streaming this file
					CacheStatus status;
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
						status = CacheStatus.STREAMING;
					} else {
						status = CacheStatus.PLAYING;
					}
					updateStatusText(status);
					startAndBindAudio(intent);
					return;
				} else if (playMode == PlayMode.STREAM) {
					Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);
					cacheService.setProgress(item.uri, position);
					// Keep showing playing if the service already plays this file from the cache
					CacheStatus status;
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCached()) {
						status = CacheStatus.PLAYING;
					} else {
						status = CacheStatus.STREAMING;
					}
					updateStatusText(status);
					startAndBindAudio(intent);
					return;
				} else if (canDownload(item.uri)) {
					// Download first; the cache service starts playback when the download completes
					String fromUri = item.uri;
					if (fromUri != null && fromUri.length() > 0) {
						if (StorageUtils.isExternalStorageAvailable()) {
							cacheService.setProgress(item.uri, getSeekPosition());
							// Saves the current position first, then queues the download with
							// autoplay on; a false result means it was not queued, and a toast
							// says so.
							boolean queued = cacheService.download(fromUri, true);
							if (!queued) {
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
					return;
				}
			} else {
				// Reached with the cache service unbound, so nothing can be played from the cache
				// or downloaded.
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

}
