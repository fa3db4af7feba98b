/*
 * Shows one podcast episode from a shared playlist and drives its playback and download through
 * two bound services, an audio player and an audio cache. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves the cache, unbinds and unregisters
 * them, so the screen follows the services only between those two calls. Each receiver matches the
 * URI carried by a broadcast against getCurrentFile, the URI of the item at trackIndex, and then
 * updates the status line, seek bar, download bar and menu items. showTrack is the path by which a
 * track becomes the one shown, and startPlayback chooses between direct play, cached play,
 * streaming and download with autoplay. The audioService and audioCacheService fields are null
 * whenever the matching service is unbound, so nearly every method checks them before use.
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

import java.util.Date;

public class Podcast13662_Episode extends MivorioActivity {

	// Player type used by this activity when talking to the AudioService.
	private static final int PLAYER_PODCAST = 2;

	// Receives the broadcasts of the AudioCacheService.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Dispatches on the action. LOADED is matched on the cache file name, STATUS_CHANGE on the
		 * FILE extra, and every other branch on the FROM_URI extra, which must be non-empty and
		 * equal to the shown episode's URI.
		 */
		@Override
		public void onReceive ( Context context, Intent intent ) {
			String action = intent.getAction ();
			// LOADED names a cache file rather than an episode, so only the two files this
			// activity selects and merges when the cache service connects or on onStart trigger a
			// menu refresh.
			if ( "com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals ( action ) ) {
				String filename = intent.getStringExtra ( "com.mivorio.dev430593.app453820.extra.FILENAME" );
				if ( filename != null ) {
					if ( filename.equals ( "audio_cache.dat" ) || filename.equals ( "Podcast13662_cache.dat" ) ) {
						updateMenuItems ();
					}
				}
			}
			else if ( "com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals ( action ) ) {
				String fromUri = intent.getStringExtra ( "com.mivorio.dev430593.app453820.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length () > 0 ) {
					// Broadcasts about other episodes are ignored, so downloads running in the
					// background for other tracks never touch this screen.
					if ( fromUri.equals ( getCurrentFile () ) ) {
						updateMenuItems ();
					}
				}
			}
			else if ( "com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals ( action ) || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals ( action ) ) {
				String fromUri = intent.getStringExtra ( "com.mivorio.dev430593.app453820.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length () > 0 ) {
					if ( fromUri.equals ( getCurrentFile () ) ) {
						hideDownloadProgress ();
						updateMenuItems ();
						// The DOWNLOADED label is set right away, even if the episode is playing
						// at that moment.
						updateStatus ( CacheItem.CacheStatus.DOWNLOADED );

						// A position of -1 means the AudioService is not on this track. In that case only
						// the state is stored, so any saved position is left as it was.
						if ( fromUri != null && audioCacheService != null && playlist != null ) {
							int progress = -1;
							// The position is read only while the service is on this playlist and
							// on the shown track; otherwise progress stays -1.
							if ( isPlayingCurrent () ) {
								progress = audioService.getPosition ();
							}
							if ( progress != -1 ) {
								audioCacheService.setProgressWithState ( fromUri, progress, CacheItem.CacheStatus.DOWNLOADED );
							}
							else {
								audioCacheService.setState ( fromUri, CacheItem.CacheStatus.DOWNLOADED );
							}
						}
					}
				}
			}
			else if ( "com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals ( action ) ) {
				String fromUri = intent.getStringExtra ( "com.mivorio.dev430593.app453820.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length () > 0 ) {
					if ( fromUri.equals ( getCurrentFile () ) ) {
						// The deleted message stays visible until the delayed runnable below
						// replaces it with the playback or cache state 4.5 seconds later.
						setStatusMessage ( context.getString ( R.string.status_deleted ) );

						if ( uiHandler != null ) {
							// The runnable runs later on the main thread, after a service may have
							// been unbound, so it checks both service references again instead of
							// relying on the checks made here.
							uiHandler.postDelayed ( new Runnable () {
								@Override
								public void run () {
									if ( audioService != null ) {
										if ( audioService.isPlaying () ) {
											updateStatus ( CacheItem.CacheStatus.PLAYING );
										}
										else if ( audioService.isPaused () ) {
											updateStatus ( CacheItem.CacheStatus.PAUSED );
										}
										else if ( audioCacheService != null ) {
											updateStatus ( audioCacheService.getState ( getCurrentFile () ) );
										}
									}
									else {
										if ( audioCacheService != null ) {
											updateStatus ( audioCacheService.getState ( getCurrentFile () ) );
										}
									}
									updateMenuItems ();
								}
							}, 4500 );
						}

						// The literal 1 passed as the duration is the value of Toast.LENGTH_LONG.
						Toast.makeText ( Podcast13662_Episode.this, context.getString ( R.string.downloaded_file_deleted ), 1 ).show ();
					}
				}
			}
			else if ( "com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals ( action ) ) {
				String fromUri = intent.getStringExtra ( "com.mivorio.dev430593.app453820.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length () > 0 ) {
					if ( fromUri.equals ( getCurrentFile () ) ) {
						updateStatus ( CacheItem.CacheStatus.CANCELLED );
						updateMenuItems ();
					}
				}
			}
			else if ( "com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals ( action ) ) {
				String fromUri = intent.getStringExtra ( "com.mivorio.dev430593.app453820.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length () > 0 ) {
					if ( fromUri.equals ( getCurrentFile () ) ) {
						String errorMessage = intent.getStringExtra ( "com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE" );
						// When the error has text, the formatted error_message string is shown; a
						// missing or empty message falls back to the generic ERROR label.
						if ( errorMessage != null && errorMessage.length () > 0 ) {
							String text = context.getString ( R.string.error_message, errorMessage );
							setStatusMessage ( text );
						}
						else {
							updateStatus ( CacheItem.CacheStatus.ERROR );
						}
						updateMenuItems ();
					}
				}
			}
			else if ( "com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals ( action ) ) {
				String file = intent.getStringExtra ( "com.mivorio.dev430593.app453820.extra.FILE" );
				if ( file != null && file.length () > 0 ) {
					// STATUS_CHANGE carries the URI in the FILE extra, not in FROM_URI as the
					// other cache broadcasts do.
					if ( file.equals ( getCurrentFile () ) ) {
						String statusString = intent.getStringExtra ( "com.mivorio.dev430593.app453820.extra.STATUS" );
						if ( statusString != null ) {
							// valueOf needs the extra to be the exact name of a CacheStatus
							// constant; any other string throws IllegalArgumentException.
							CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf ( statusString );
							updateStatus ( status );
							updateMenuItems ();
						}
					}
				}
			}
		}
	}

	// Receives the broadcasts of the file downloader.
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive ( Context context, Intent intent ) {
			// Handles progress, cancel and error reports for the shown episode only; the two early
			// returns in the PROGRESS branch drop broadcasts with no URI or with another episode's
			// URI.
			String action = intent.getAction ();
			if ( "com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals ( action ) ) {
				String fromUri = intent.getStringExtra ( "com.mivorio.dev430593.app453820.extra.FROM_URI" );
				if ( fromUri == null || fromUri.length () == 0 ) {
					return;
				}
				if ( !fromUri.equals ( getCurrentFile () ) ) {
					return;
				}

				// Both sizes default to 0 when the extra is missing, so a download of unknown size
				// goes to the bytes-only message in the else branch.
				long progressBytes = intent.getLongExtra ( "com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0 );
				long totalBytes = intent.getLongExtra ( "com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0 );

				if ( totalBytes > 0 ) {
					// A known total gives an "x of y" message and also drives the progress bar
					// below.
					String message = TimeFormatter.formatProgress ( context, progressBytes, totalBytes,
							context.getString ( R.string.downloading_x_of_y_bytesize ) );
					setStatusMessage ( message );

					// Convert down to int, to fit the progress bar.
					int iProgressBytes = TimeFormatter.toProgressValue ( progressBytes );
					// ProgressBar takes only int values, so both long byte counts pass through
					// toProgressValue before reaching setMax and setProgress.
					int iTotalBytes = TimeFormatter.toProgressValue ( totalBytes );

					if ( downloadProgressBar == null ) {
						downloadProgressBar = ( ProgressBar ) findViewById ( R.id.download_progress );
					}
					if ( downloadProgressBar != null ) {
						downloadProgressBar.setMax ( iTotalBytes );
						downloadProgressBar.setProgress ( iProgressBytes );
						// The bar hides itself once progress reaches the total: 500 of 1000 keeps
						// it visible, 1000 of 1000 hides it.
						downloadProgressBar.setVisibility ( ( iProgressBytes < iTotalBytes ? View.VISIBLE : View.GONE ) );
					}
				}
				else {
					// Unknown total: only the bytes received so far are shown, and the progress
					// bar is left as it was.
					String message = TimeFormatter.formatBytes ( context, progressBytes,
							context.getString ( R.string.downloading_x_bytesize ) );
					setStatusMessage ( message );
				}
				updateMenuItems ();
			}
			else if ( "com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals ( action ) ) {
				String fromUri = intent.getStringExtra ( "com.mivorio.dev430593.app453820.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length () > 0 ) {
					if ( fromUri.equals ( getCurrentFile () ) ) {
						// A cancel from the downloader also hides the progress bar, which the
						// cache service's cancel branch does not do.
						updateStatus ( CacheItem.CacheStatus.CANCELLED );
						hideDownloadProgress ();
						updateMenuItems ();
					}
				}
			}
			else if ( "com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals ( action ) ) {
				String fromUri = intent.getStringExtra ( "com.mivorio.dev430593.app453820.extra.FROM_URI" );
				if ( fromUri != null && fromUri.length () > 0 ) {
					if ( fromUri.equals ( getCurrentFile () ) ) {
						String errorMessage = intent.getStringExtra ( "com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE" );
						if ( errorMessage != null && errorMessage.length () > 0 ) {
							String text = context.getString ( R.string.error_message, errorMessage );
							setStatusMessage ( text );
						}
						else {
							updateStatus ( CacheItem.CacheStatus.ERROR );
						}
						hideDownloadProgress ();
						updateMenuItems ();
					}
				}
			}
		}
	}

	// Receives the broadcasts of the AudioService.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive ( Context context, Intent intent ) {
			// STATE_CHANGED is applied only when the broadcast is from the podcast player type,
			// this playlist's current index is the shown track, and the broadcast item equals the
			// playlist's current item. Any other case falls through to the reset after the inner
			// block.
			String action = intent.getAction ();
			if ( "com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals ( action ) ) {
				String stateString = intent.getStringExtra ( "com.mivorio.dev430593.app453820.extra.STATE" );
				int playerType = intent.getIntExtra ( "com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0 );
				AudioItem currentItem = intent.getParcelableExtra ( "com.mivorio.dev430593.app453820.extra.CURRENT_ITEM" );
				if ( playerType == PLAYER_PODCAST && playlist != null && currentItem != null ) {
					if ( playlist.getCurrentIndex () == trackIndex ) {
						if ( currentItem.isSameAs ( playlist.getCurrentItem () ) ) {
							// The state string must name a PlaybackState constant exactly; null or
							// an unknown name throws from valueOf.
							AudioService.PlaybackState state = AudioService.PlaybackState.valueOf ( stateString );
							// The pause button is shown only for Playing; Paused, Stopped and
							// Preparing all show the play button.
							setControlsPlaying ( state == AudioService.PlaybackState.Playing );

							if ( state == AudioService.PlaybackState.Playing ) {
								refreshProgressUi ();
								startBlink ();
								// resolveCacheState prefers the cache's own state, so a downloaded
								// file shows its cache label rather than PLAYING; PLAYING is shown
								// only when the cache reports NONE.
								updateStatus ( resolveCacheState ( getCurrentFile (), CacheItem.CacheStatus.PLAYING ) );
							}
							else if ( state == AudioService.PlaybackState.Paused ) {
								stopBlink ();
								updateStatus ( CacheItem.CacheStatus.PAUSED );
							}
							else if ( state == AudioService.PlaybackState.Stopped ) {
								resetProgress ();
								startBlink ();
								updateStatus ( resolveCacheState ( getCurrentFile (), CacheItem.CacheStatus.STOPPED ) );
							}
							else if ( state == AudioService.PlaybackState.Preparing ) {
								startBlink ();
								if ( playlist != null ) {
									AudioItem audioItem = playlist.getItem ( trackIndex );
									if ( audioItem != null ) {
										// Buffering is reported only for downloadable items that
										// are not yet in the cache; assets, local files and cached
										// episodes show no buffering text while preparing.
										if ( audioItem.isDownloadable () && ( audioCacheService == null || !audioCacheService.isDownloaded ( audioItem.uri ) ) ) {
											String message = getString ( R.string.buffering );
											setStatusMessage ( message );
										}
									}
								}
							}

							// The goto-track menu item is re-evaluated only when the new state is
							// Playing.
							if ( AudioService.PlaybackState.valueOf ( stateString ) == AudioService.PlaybackState.Playing ) {
								updateGotoTrackItem ();
							}

							// Returning here skips the reset below, which is meant only for state
							// changes that do not concern the shown track.
							return;
						}
					}
				}

				// A state change for another player type, playlist or track leaves this screen
				// looking stopped: progress at zero, play button shown and the time blinking.
				resetProgress ();
				setControlsPlaying ( false );
				startBlink ();
			}
			else if ( "com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals ( action ) ) {
				String file = intent.getStringExtra ( "com.mivorio.dev430593.app453820.extra.FILE" );
				// isCurrentFile rejects null and empty names, so positions reported without a file
				// are ignored.
				if ( isCurrentFile ( file ) ) {
					int seekPosition = intent.getIntExtra ( "com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0 );
					if ( getSeekBar () != null ) {
						// getSeekBar has just confirmed the field is non-null, so seekBar can be
						// used directly.
						seekBar.setProgress ( seekPosition );
						setCurrentTimeText ( TimeFormatter.formatTime ( seekPosition ) );
					}
					if ( audioCacheService != null ) {
						// Every reported position is written to the cache, which is what
						// restoreProgress and refreshProgressUi read back when the service is not
						// on this track.
						audioCacheService.setProgress ( file, seekPosition );
					}
				}
			}
			else if ( "com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals ( action ) ) {
				// Nothing to update for this broadcast.
			}
			else if ( "com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals ( action ) ) {
				int trackIndex = intent.getIntExtra ( "com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1 );
				// The local trackIndex shadows the field, hence the qualified this. The screen
				// follows the service to a new track only while the service holds this playlist.
				if ( trackIndex != Podcast13662_Episode.this.trackIndex && isPlaylistPlaying () ) {
					showTrack ( trackIndex );
				}
			}
			else if ( "com.mivorio.dev430593.app453820.broadcast.ERROR".equals ( action ) ) {
				// The error label is shown only while the audio service is bound.
				if ( audioService != null ) {
					updateStatus ( CacheItem.CacheStatus.ERROR );
				}
			}
		}
	}

	// Constructs a PlayClickListener, used in the onCreate method.
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick ( View view ) {
			// playMode is the preference value read in onStart, so the button uses stream or
			// download as configured.
			startPlayback ( playMode );

			// Only called here; its returned title is not used.
			getActivityTitleForAnalytics ();
			Analytics.trackEvent ( "Podcast Episode", "Play", "Podcast13662" );
		}
	}

	// Constructs a PauseClickListener, used in the onCreate method.
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick ( View view ) {
			// pausePlayback acts only when the service is on the shown track; otherwise the click
			// does nothing.
			pausePlayback ();
		}
	}

	// Context menu item ids.
	private final static int MENU_DOWNLOAD_AND_PLAY = 11;
	/**
	 * These ids live only in the context menu; the options menu uses resource ids instead.
	 */
	private final static int MENU_DOWNLOAD = 12;
	private final static int MENU_CANCEL_DOWNLOAD = 13;
	private final static int MENU_STREAM = 14;
	private final static int MENU_PLAY = 15;
	private final static int MENU_PAUSE = 16;
	private final static int MENU_STOP = 17;
	private final static int MENU_REWIND = 18;
	private final static int MENU_DELETE = 19;

	// A reference to the AudioService.
	// May be null if the service is not bound.
	private AudioService audioService;

	// True if this activity is bound to the AudioService.
	private boolean serviceBound;

	// A reference to the AudioCacheService.
	// May be null if the service is not bound.
	private AudioCacheService audioCacheService;

	// True if this activity is bound to the AudioCacheService.
	private boolean cacheServiceBound;

	// True once binding to the AudioService has been requested.
	private boolean serviceStarting;

	// Whether the download entries are offered in the menus.
	private static boolean downloadAllowed = false;

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker ();

	/**
	 * Set when the cache service is started and bound in onStart, and cleared in onStop, so
	 * onStart never requests a second binding while one is pending.
	 */
	private boolean cacheServiceBindRequested;

	/**
	 * Stays -1 until onCreate looks up this activity's index; it is then used to name the
	 * analytics category in showTrack.
	 */
	int podcastId = -1;

	// Used to schedule delayed UI updates.
	private final Handler uiHandler = new Handler ();

	// Toggles the visibility of the current time view.
	private BlinkController blinkController = new BlinkController ( new Runnable () {
		// Each run flips the current time view between visible and invisible, so repeated runs
		// make it blink. Nothing changes while the view has not been looked up yet.
		@Override
		public void run () {
			if ( currentTimeView != null ) {
				currentTimeView.setVisibility ( ( blinkVisible ? View.VISIBLE : View.INVISIBLE ) );
				blinkVisible = !blinkVisible;
			}
		}
	} );

	/**
	 * Starts false, so the first run after startBlink, which forces the view visible, hides it and
	 * sets the flag to true.
	 */
	private boolean blinkVisible;

	// A controller that will update the seekBar with the current time.
	private Runnable progressUpdater = new Runnable () {
		@Override
		public void run () {
			// Updates the seek bar and time text from the live position only when the service
			// holds this playlist and is on the shown track.
			if ( seekBar != null && audioService != null ) {
				if ( audioService.isPlaying () || audioService.isPaused () ) {
					boolean isSamePlaylist = ( playlist != null && playlist.isSamePlaylist ( audioService.getPlaylist () ) );
					boolean isSameTrack = ( isSamePlaylist && audioService.currentTrackIndex == trackIndex );
					if ( isSameTrack ) {
						int seekPosition = audioService.getPosition ();
						// A position of zero or less is shown as 0:00 with the bar at its start.
						if ( seekPosition > 0 ) {
							seekBar.setProgress ( seekPosition );
							setCurrentTimeText ( TimeFormatter.formatTime ( seekPosition ) );
						}
						else {
							seekBar.setProgress ( 0 );
							setCurrentTimeText ( "0:00" );
						}
					}

					// The runnable reposts itself only while playing, so a pause leads to one last
					// update and then the loop ends.
					if ( audioService.isPlaying () ) {
						// Check the progress again in 1 second.
						seekBar.postDelayed ( this, 1000 );
					}
				}
			}
		}
	};

	// The play mode from the preferences.
	private PlayMode playMode = PlayMode.STREAM;

	// Our button listeners.
	private PlayClickListener playListener = new PlayClickListener ();
	private PauseClickListener pauseListener = new PauseClickListener ();

	// playlist, trackIndex: Our current data.
	private Playlist playlist;
	/**
	 * -1 means no track is shown; showTrack sets it only for an index that yields an item.
	 */
	private int trackIndex = -1;

	@Override
	protected void setContentView () {
		setContentView ( R.layout.audio_episode_main );
	}

	// The tint color for the controls.
	private int tintColor = -536870913;
	/**
	 * Set from the toolbar swatch and used as the background of the controls and the episode
	 * header.
	 */
	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady ( int wantedColorRGBAlpha, int suggestedTitleColor ) {
		// -1 means no color was suggested, so both backgrounds keep their layout colors; the tint
		// is still applied below either way.
		if ( wantedColorRGBAlpha != -1 ) {
			toolbarColor = wantedColorRGBAlpha;

			LinearLayout controls = ( LinearLayout ) findViewById ( R.id.music_controls );
			if ( controls != null ) {
				controls.setBackgroundColor ( toolbarColor );
			}

			LinearLayout header = ( LinearLayout ) findViewById ( R.id.episode_header );
			if ( header != null ) {
				header.setBackgroundColor ( toolbarColor );
			}
		}

		applyTint ( suggestedTitleColor );
	}

	private void applyTint ( int tintColor ) {
		// -1 asks for the text color of the toolbar theme. If the theme attribute resolves to 0,
		// the field keeps its previous tint, which at first is its initial value.
		if ( tintColor == -1 ) {

			int toolbarTheme = ThemeUtils.resolveAttribute ( this, R.attr.toolbar_theme );

			if ( toolbarTheme != 0 ) {
				tintColor = ThemeUtils.getTextColor ( ThemeUtils.createThemedContext ( this, toolbarTheme ) );

				this.tintColor = tintColor;
			}
		}
		else {
			this.tintColor = tintColor;
		}

		ImageView playButton = ( ImageView ) findViewById ( R.id.play );
		if ( playButton != null ) {
			// SRC_IN replaces the icon's color with the tint and keeps the icon's alpha. The same
			// tint is also applied to five text views below.
			playButton.setColorFilter ( this.tintColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView pauseButton = ( ImageView ) findViewById ( R.id.pause );
		if ( pauseButton != null ) {
			pauseButton.setColorFilter ( this.tintColor, PorterDuff.Mode.SRC_IN );
		}

		TextView currentTimeText = ( TextView ) findViewById ( R.id.time_current );
		if ( currentTimeText != null ) {
			currentTimeText.setTextColor ( this.tintColor );
		}

		TextView statusText = ( TextView ) findViewById ( R.id.status_text );
		if ( statusText != null ) {
			statusText.setTextColor ( this.tintColor );
		}

		TextView totalTimeText = ( TextView ) findViewById ( R.id.time_total );
		if ( totalTimeText != null ) {
			totalTimeText.setTextColor ( this.tintColor );
		}

		TextView trackText = ( TextView ) findViewById ( R.id.track_text );
		if ( trackText != null ) {
			trackText.setTextColor ( this.tintColor );
		}

		TextView dateText = ( TextView ) findViewById ( R.id.date_text );
		if ( dateText != null ) {
			dateText.setTextColor ( this.tintColor );
		}
	}

	// Cached views.
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusTextView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View controlsView;
	private SeekBar seekBar;
	private ProgressBar downloadProgressBar;

	// These call findViewById on the controls, as needed.
	private SeekBar getSeekBar () {
		// Looked up lazily because onStop clears the field, and after a restart it must be found
		// again.
		if ( seekBar == null ) {
			seekBar = ( SeekBar ) findViewById ( R.id.seekbar );
		}
		return seekBar;
	}

	// Create our service connectors.
	private ServiceConnection audioConnection = new ServiceConnection () {
		@Override
		public void onServiceConnected ( ComponentName name, IBinder binder ) {
			// The binder carries a reference to the service; if it yields null, the connection
			// returns early and the activity stays marked unbound.
			ServiceBinder serviceBinder = ( ServiceBinder ) binder;
			audioService = ( AudioService ) serviceBinder.serviceReference.get ();
			if ( audioService == null ) {
				return;
			}

			serviceBound = true;

			// Runs before the playlist is reconciled, so it uses whatever playlist this activity
			// held at the moment it connected.
			refreshProgressUi ();

			if ( playlist != null ) {
				Playlist servicePlaylist = audioService.getPlaylist ();
				// Reconciliation has three cases. An empty service takes our playlist; a service
				// holding the same playlist lends us its own object, so the current index and
				// state are shared; a service with a different idle playlist has it replaced.
				// While a different playlist is preparing, playing or paused, the service keeps
				// it.
				if ( servicePlaylist == null || servicePlaylist.size () == 0 ) {
					// The service has no playlist yet.
					audioService.setPlaylist ( playlist );
					audioService.playerType = PLAYER_PODCAST;
				}
				else if ( playlist.isSamePlaylist ( servicePlaylist ) ) {
					// The playlist is the same
					playlist = servicePlaylist;
				}
				else if ( servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
						servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
						servicePlaylist.playbackState != AudioService.PlaybackState.Paused ) {
					// The playlist is different and not in use
					audioService.setPlaylist ( playlist );
					audioService.playerType = PLAYER_PODCAST;
				}

				// The options menu is rebuilt so the goto-track item reflects the service's
				// playlist.
				supportInvalidateOptionsMenu ();

				boolean isCurrentTrack = ( audioService != null && playlist.getCurrentIndex () == trackIndex );
				if ( isCurrentTrack ) {
					// A paused service on the shown track keeps the time display steady instead of
					// blinking.
					if ( audioService.state == AudioService.PlaybackState.Paused ) {
						AudioItem audioItem = playlist.getCurrentItem ();
						if ( audioItem != null ) {
							if ( audioItem.isSameAs ( audioService.getCurrentItem () ) ) {
								stopBlink ();
							}
						}
					}
				}
			}
			else {
				// No playlist of our own: take over the service's podcast playlist if it belongs to this activity.
				Playlist servicePlaylist = audioService.getPlaylist ();
				// Without a playlist of its own, the activity adopts the service's playlist only
				// when it is a podcast playlist whose class name equals this class's name, or is
				// contained in it as a fragment, and then shows the service's current track.
				if ( servicePlaylist != null && servicePlaylist.size () > 0 ) {
					if ( audioService.getPlayerType () == PLAYER_PODCAST ) {
						String thisActivityClassName = Podcast13662_Episode.this.getClass ().getName ();
						if ( thisActivityClassName.equals ( servicePlaylist.className ) || thisActivityClassName.contains ( servicePlaylist.classNameFragment ) ) {
							playlist = servicePlaylist;
							showTrack ( playlist.getCurrentIndex () );
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected ( ComponentName name ) {
			// serviceStarting is left as it is, so onStart does not request another binding until
			// onStop resets both flags.
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection () {
		@Override
		public void onServiceConnected ( ComponentName name, IBinder binder ) {
			// The bound flag is set even when the reference yields null, so onStart will not bind
			// again until onStop clears it.
			ServiceBinder serviceBinder = ( ServiceBinder ) binder;
			audioCacheService = ( AudioCacheService ) serviceBinder.serviceReference.get ();
			cacheServiceBound = true;
			if ( audioCacheService != null ) {
				// The base cache file is selected first and the podcast's file is merged into it;
				// onStart repeats the same two steps in the same order.
				audioCacheService.setCurrentFile ( "audio_cache.dat" );
				audioCacheService.loadAndMerge ( "Podcast13662_cache.dat" );

				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem ( trackIndex );
					if ( audioItem != null ) {
						// Sets the status line from the cache state of the shown episode as soon
						// as the cache is available.
						updateCacheStatus ( audioItem.uri );

						boolean isPlaylistCurrent = ( audioService != null && playlist.isSamePlaylist ( audioService.getPlaylist () ) );
						boolean isTrackCurrent = ( isPlaylistCurrent && audioService.currentTrackIndex == trackIndex );
						// The saved position is restored only when the service is not on this
						// track, because a live position comes from the audio service instead.
						if ( !isTrackCurrent ) {
							restoreProgress ( audioItem.uri );
						}
					}
					updateMenuItems ();
				}
			}
		}

		@Override
		public void onServiceDisconnected ( ComponentName name ) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

	/*
	 *  Android Lifecycle.
	 */

	// onCreate.
	@Override
	public void onCreate ( Bundle savedInstanceState ) {
		// The order matters: the broadcast manager must exist before onStart registers receivers,
		// and the control stub must be inflated before the buttons are looked up.
		super.onCreate ( savedInstanceState );

		broadcastManager = LocalBroadcastManager.getInstance ( this );
		setToolbarTitle ( R.string.Podcast13662_activity_title );

		// The play, pause and buttons views live in the episode_controls layout, so the stub is
		// replaced by it before any of them are looked up.
		ViewStub stub = ( ViewStub ) findViewById ( R.id.music_controls );
		if ( stub != null ) {
			stub.setLayoutResource ( R.layout.episode_controls );
			// The inflated root keeps the id from its own layout.
			stub.setInflatedId ( View.NO_ID );
			// If inflation yields no view, the stub is hidden so no empty space is reserved.
			if ( stub.inflate () == null ) {
				stub.setVisibility ( View.GONE );
			}
		}

		if ( playButton == null ) {
			playButton = ( ImageButton ) findViewById ( R.id.play );
		}
		if ( playButton != null ) {
			playButton.setOnClickListener ( playListener );
			// The play button, pause button and their container all open the context menu built in
			// onCreateContextMenu on a long press.
			registerForContextMenu ( playButton );
		}
		if ( pauseButton == null ) {
			pauseButton = ( ImageButton ) findViewById ( R.id.pause );
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener ( pauseListener );
			registerForContextMenu ( pauseButton );
		}
		if ( controlsView == null ) {
			controlsView = findViewById ( R.id.buttons );
		}
		if ( controlsView != null ) {
			registerForContextMenu ( controlsView );
		}
		if ( podcastId == -1 ) {
			// Looked up once per instance; the -1 check keeps a found index.
			podcastId = AppUtils.getActivityIndex ( Podcast13662_Episode.this, "com.mivorio.dev430593.app453820.Podcast13662" );
		}

		if ( savedInstanceState != null ) {
			// Bundle.getInt returns 0 when the key is missing; a saved state with no shown track
			// holds -1.
			trackIndex = savedInstanceState.getInt ( "Track" );
			// When no playlist is set yet, showing the track waits for onStart, which uses the
			// index restored here.
			if ( playlist != null && trackIndex != -1 ) {
				showTrack ( trackIndex );
			}
		}

		if ( playlist != null && trackIndex == -1 ) {
			Intent intent = getIntent ();
			if ( intent != null ) {
				int newTrackIndex = intent.getIntExtra ( "TRACK_INDEX", -1 );

				// The playlist comes from the shared playlist manager and replaces the current
				// reference before the track from the intent is shown.
				playlist = Podcast13662_PlaylistManager.getCurrentPlaylist ();

				// Display this track for the given playlist.
				showTrack ( newTrackIndex );
			}
		}

		// Load ads into the layout
		LinearLayout adsLayout = ( LinearLayout ) findViewById ( R.id.contentAdLayout );
		// The ad layout may be null here, which is passed on to the loader unchanged.
		AdLoader.loadAd ( this, adsLayout );

		// Volume keys control the music stream.
		setVolumeControlStream ( AudioManager.STREAM_MUSIC );

		// -1 asks applyTint to use the toolbar theme's text color until onToolbarSwatchReady
		// supplies one.
		applyTint ( -1 );
	}

	@Override
	public void onResume () {
		super.onResume ();
	}

	@Override
	protected boolean isDetailActivity () {
		return true;
	}

	@Override
	public void onSaveInstanceState ( Bundle outState ) {
		super.onSaveInstanceState ( outState );
		// Read back in onCreate; -1 is saved when no track is shown.
		outState.putInt ( "Track", trackIndex );
	}

	@Override
	protected void onRestoreInstanceState ( Bundle savedInstanceState ) {
		super.onRestoreInstanceState ( savedInstanceState );
	}

	@Override
	public void onNewIntent ( Intent intent ) {
		if ( intent != null ) {
			// setIntent should always be called, as the onStart method will fetch intent data from it. 
			setIntent ( intent );

			// Use the current playlist, if one is set.
			Playlist currentPlaylist = Podcast13662_PlaylistManager.getCurrentPlaylist ();
			// A null playlist from the manager keeps the playlist already held.
			if ( currentPlaylist != null ) {
				playlist = currentPlaylist;
			}

			// Next, check for an updated track index and show it, if necessary.
			int newTrackIndex = intent.getIntExtra ( "TRACK_INDEX", -1 );
			// An intent without TRACK_INDEX leaves the shown track unchanged.
			if ( newTrackIndex != -1 ) {
				showTrack ( newTrackIndex );
			}

		}
	}

	// onStart
	@Override
	public void onStart () {
		super.onStart ();

		if ( playlist == null ) {
			playlist = Podcast13662_PlaylistManager.getCurrentPlaylist ();
		}

		if ( playlist != null ) {
			// A track index already set, for example from saved state, takes priority over the
			// TRACK_INDEX in the intent.
			if ( trackIndex != -1 ) {
				showTrack ( trackIndex );
			}
			else {
				Intent intent = getIntent ();
				if ( intent != null ) {
					int newTrackIndex = intent.getIntExtra ( "TRACK_INDEX", -1 );
					if ( newTrackIndex != -1 ) {
						showTrack ( newTrackIndex );
					}
				}
			}
		}

		// Reread on every start, so a change made on the preferences screen applies when the user
		// comes back.
		playMode = PodcastPreferences.getDefaultPlayMode ( this );

		// If this service is not bound, and we have not requested audio service connecting, let's try to connect now.
		if ( !serviceBound && !serviceStarting ) {
			// The flag is set before binding so a second onStart before the connection arrives
			// does not bind twice; onStop clears it.
			serviceStarting = true;
			Intent serviceIntent = new Intent ( "com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext (), AudioService.class );
			serviceIntent.putExtra ( "com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", PLAYER_PODCAST );
			bindService ( serviceIntent, audioConnection, Context.BIND_AUTO_CREATE );
		}

		if ( !cacheServiceBound && !cacheServiceBindRequested ) {
			cacheServiceBindRequested = true;
			Intent serviceIntent = new Intent ( "com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext (), AudioCacheService.class );
			// Started as well as bound, so the cache service keeps running after onStop unbinds,
			// and downloads can carry on.
			startService ( serviceIntent );
			bindService ( serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT );
		}
		else if ( cacheServiceBound ) {
			if ( audioCacheService != null ) {
				audioCacheService.setCurrentFile ( "audio_cache.dat" );
				audioCacheService.loadAndMerge ( "Podcast13662_cache.dat" );
			}
		}

		// onStop sets each receiver field to null, so every onStart registers a fresh receiver
		// with its filter.
		if ( audioServiceReceiver == null ) {
			IntentFilter audioIntentFilter = new IntentFilter ( "com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED" );
			audioIntentFilter.addAction ( "com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			audioIntentFilter.addAction ( "com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED" );
			audioIntentFilter.addAction ( "com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED" );
			audioIntentFilter.addAction ( "com.mivorio.dev430593.app453820.broadcast.ERROR" );
			// Intents sent without any category still match a filter that declares
			// CATEGORY_DEFAULT.
			audioIntentFilter.addCategory ( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver ();
			if ( audioServiceReceiver != null ) {
				broadcastManager.registerReceiver ( audioServiceReceiver, audioIntentFilter );
			}
		}

		if ( fileDownloaderReceiver == null ) {
			IntentFilter downloadedIntentFilter = new IntentFilter ( "com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED" );
			downloadedIntentFilter.addAction ( "com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS" );
			downloadedIntentFilter.addAction ( "com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED" );
			downloadedIntentFilter.addAction ( "com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR" );
			downloadedIntentFilter.addCategory ( Intent.CATEGORY_DEFAULT );
			fileDownloaderReceiver = new FileDownloaderReceiver ();
			if ( fileDownloaderReceiver != null ) {
				broadcastManager.registerReceiver ( fileDownloaderReceiver, downloadedIntentFilter );
			}
		}

		if ( audioCacheServiceReceiver == null ) {
			IntentFilter downloadedIntentFilter = new IntentFilter ( "com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED" );
			downloadedIntentFilter.addAction ( "com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE" );
			downloadedIntentFilter.addAction ( "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE" );
			downloadedIntentFilter.addAction ( "com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED" );
			downloadedIntentFilter.addAction ( "com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED" );
			downloadedIntentFilter.addAction ( "com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR" );
			downloadedIntentFilter.addAction ( "com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED" );
			downloadedIntentFilter.addAction ( "com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING" );
			downloadedIntentFilter.addCategory ( Intent.CATEGORY_DEFAULT );
			audioCacheServiceReceiver = new AudioCacheServiceReceiver ();
			if ( audioCacheServiceReceiver != null ) {
				broadcastManager.registerReceiver ( audioCacheServiceReceiver, downloadedIntentFilter );
			}
		}

		// audioService is usually still null at this point, in which case this does nothing;
		// onServiceConnected refreshes again once bound.
		refreshProgressUi ();
	}

	// onPause
	@Override
	public void onPause () {
		super.onPause ();
	}

	// onStop
	@Override
	public void onStop () {
		super.onStop ();

		// The cache is saved while the reference is still set, before it is cleared below.
		AudioCacheService.saveCacheIfChanged ( this, audioCacheService );

		// serviceStarting is included so a binding that was requested but has not connected yet is
		// released too.
		if ( serviceBound || serviceStarting ) {
			unbindService ( audioConnection );
			serviceBound = false;
			serviceStarting = false;
			audioService = null;
		}
		if ( cacheServiceBound || cacheServiceBindRequested ) {
			unbindService ( cacheConnection );
			cacheServiceBound = false;
			cacheServiceBindRequested = false;
			audioCacheService = null;
		}

		if ( audioServiceReceiver != null ) {
			broadcastManager.unregisterReceiver ( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if ( fileDownloaderReceiver != null ) {
			broadcastManager.unregisterReceiver ( fileDownloaderReceiver );
			fileDownloaderReceiver = null;
		}
		if ( audioCacheServiceReceiver != null ) {
			broadcastManager.unregisterReceiver ( audioCacheServiceReceiver );
			audioCacheServiceReceiver = null;
		}

		// Clear our GUI references.
		statusTextView = null;
		seekBar = null;
	}

	@Override
	public void onDestroy () {
		super.onDestroy ();
	}

	/*
	 * Broadcast components (filters, events) and methods to work with the service.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private void startBlink () {
		// Does nothing until currentTimeView has been found by setCurrentTimeText, so blinking
		// starts only after a time has been shown.
		if ( blinkController != null && currentTimeView != null ) {
			blinkController.start ();
			// Forces the view visible so each blink cycle starts from a shown time.
			currentTimeView.setVisibility ( View.VISIBLE );
		}
	}

	private void stopBlink () {
		if ( blinkController != null ) {
			blinkController.stop ();
		}
	}

	private void startAudioService ( Intent intent ) {
		// The intent is always delivered by startService; binding happens only when unbound, and
		// an already bound service gets an immediate UI refresh.
		startService ( intent );
		if ( !serviceBound ) {
			serviceStarting = true;
			bindService ( intent, audioConnection, Context.BIND_AUTO_CREATE );
		}
		else {
			refreshProgressUi ();
		}
	}

	private void refreshProgressUi () {
		// Looked up again on every call, replacing the cached reference.
		seekBar = ( SeekBar ) findViewById ( R.id.seekbar );

		if ( seekBar != null && audioService != null ) {
			boolean isSameTrack; // true if the service is on this playlist and on the track shown here
			boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist ( audioService.getPlaylist () );
			if ( isSamePlaylist ) {
				isSameTrack = ( audioService.currentTrackIndex == trackIndex );
			}
			else {
				isSameTrack = false;
			}

			// The live duration and position are used only when the service is prepared and on the
			// shown track; otherwise the position saved in the cache is shown.
			if ( audioService.isPrepared () && isSameTrack ) {
				seekBar.setMax ( audioService.getDuration () );

				int seekPosition = audioService.getPosition ();
				if ( seekPosition > 0 ) {
					seekBar.setProgress ( seekPosition );
					setCurrentTimeText ( TimeFormatter.formatTime ( seekPosition ) );
				}
				else {
					seekBar.setProgress ( 0 );
					setCurrentTimeText ( "0:00" );
				}

				int totalTime = audioService.getDuration ();
				// A duration of zero or less shows 0:00 as the total time.
				setTotalTimeText ( ( totalTime > 0 ? TimeFormatter.formatTime ( totalTime ) : "0:00" ) );

				if ( audioService.isPlaying () ) {
					// Starts the one-second update loop only while playing.
					seekBar.postDelayed ( progressUpdater, 1000 );
				}
			}
			else {
				AudioItem audioItem = null;
				if ( playlist != null ) {
					audioItem = playlist.getItem ( trackIndex );
				}
				if ( audioCacheService != null && audioItem != null ) {
					int savedSeekPosition = audioCacheService.getProgress ( audioItem.uri );
					if ( savedSeekPosition > 0 ) {
						// The max is raised so the saved position is not clamped: a max of 100
						// with a saved 5000 becomes 5000.
						seekBar.setMax ( Math.max ( seekBar.getMax (), savedSeekPosition ) );
						seekBar.setProgress ( savedSeekPosition );
						setCurrentTimeText ( TimeFormatter.formatTime ( savedSeekPosition ) );
					}
					else {
						seekBar.setProgress ( 0 );
						setCurrentTimeText ( "0:00" );
					}
				}
				else {
					// Without a cache or an item, the bar goes to 0 but the time text is left as
					// it was.
					seekBar.setProgress ( 0 );
				}
			}
			// The listener is replaced on every refresh and holds no state of its own.
			seekBar.setOnSeekBarChangeListener ( new SeekBar.OnSeekBarChangeListener () {
				@Override
				public void onStartTrackingTouch ( SeekBar seekBar ) {
				}

				@Override
				public void onStopTrackingTouch ( SeekBar seekBar ) {
				}

				@Override
				public void onProgressChanged ( SeekBar seekBar, int progress, boolean fromUser ) {
					// Only drags by the user count; setProgress calls from this class report
					// fromUser false, so they never cause a seek.
					if ( fromUser ) {
						if ( audioService != null ) {
							boolean isSamePlaylist = ( playlist != null && playlist.isSamePlaylist ( audioService.getPlaylist () ) );
							boolean isSameTrack = ( isSamePlaylist && audioService.currentTrackIndex == trackIndex );
							if ( isSameTrack ) {
								// Seeks the player only when it is on the shown track; otherwise
								// the dragged position is only stored in the cache for the next
								// play.
								audioService.seekTo ( progress );
							}

							setCurrentTimeText ( TimeFormatter.formatTime ( progress ) );
							if ( audioCacheService != null ) {
								audioCacheService.setProgress ( getCurrentFile (), progress );
							}
						}
					}
				}
			} );

			// The pause button appears only when the service is playing this exact track.
			boolean showPause = ( audioService.isPlaying () && isSameTrack );
			setControlsPlaying ( showPause );
		}
	}

	private void setControlsPlaying ( boolean isPlaying ) {
		if ( playButton == null ) {
			playButton = ( ImageButton ) findViewById ( R.id.play );
		}
		if ( pauseButton == null ) {
			pauseButton = ( ImageButton ) findViewById ( R.id.pause );
		}
		if ( controlsView == null ) {
			controlsView = findViewById ( R.id.buttons );
		}

		if ( controlsView != null ) {
			// A click anywhere on the container does the same as the visible button.
			controlsView.setOnClickListener ( isPlaying ? pauseListener : playListener );
		}

		if ( playButton != null ) {
			playButton.setVisibility ( ( isPlaying ? View.GONE : View.VISIBLE ) );
		}
		if ( pauseButton != null ) {
			pauseButton.setVisibility ( ( isPlaying ? View.VISIBLE : View.GONE ) );
		}

	}

	@Override
	public boolean onContextItemSelected ( MenuItem item ) {
		AudioItem audioItem;
		switch ( item.getItemId () ) {
			case MENU_DOWNLOAD_AND_PLAY:
				if ( playlist != null ) {
					audioItem = playlist.getItem ( trackIndex );
					if ( audioItem != null ) {
						// A new request code keeps this PendingIntent from matching one created
						// earlier with the same intent.
						int playIntentRequestCode = RequestCodes.next ();
						PendingIntent playIntent = Podcast13662.buildPlayPendingIntent ( this, playlist, trackIndex, audioItem.title, playIntentRequestCode );
						if ( audioCacheService != null ) {
							// The third argument requests autoplay.
							audioCacheService.startDownload ( getCurrentFile (), false, true, playIntent );
						}
						else {
							// With the cache unbound, the same request is sent to the cache
							// service as a DOWNLOAD intent with autoplay and the play intent
							// attached.
							Intent intent = new Intent ( "com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class );
							intent.putExtra ( "com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile () );
							intent.putExtra ( "com.mivorio.dev430593.app453820.extra.AUTOPLAY", true );
							intent.putExtra ( "com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", playIntent );
							startService ( intent );
						}
						break;
					}
				}
				return true;
			case MENU_DOWNLOAD:
				if ( audioCacheService != null ) {
					audioCacheService.download ( getCurrentFile (), false );
				}
				else {
					Intent intent = new Intent ( "com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class );
					intent.putExtra ( "com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile () );
					intent.putExtra ( "com.mivorio.dev430593.app453820.extra.AUTOPLAY", false );
					startService ( intent );
				}
				return true;
			case MENU_CANCEL_DOWNLOAD:
				if ( audioCacheService != null ) {
					audioCacheService.cancelDownload ( getCurrentFile () );
				}
				return true;
			case MENU_REWIND:
				// The seek goes to whatever track the service is on, and the saved progress is
				// reset for the playlist's current item; the seek bar is zeroed only when that is
				// the shown track.
				if ( isPlaylistPlaying () ) {
					audioService.seekTo ( 0 );
					if ( audioCacheService != null && playlist != null ) {
						audioItem = playlist.getCurrentItem ();
						if ( audioItem != null ) {
							audioCacheService.setProgress ( audioItem.uri, 0 );
						}
					}
					if ( getSeekBar () != null ) {
						if ( isPlayingCurrent () ) {
							seekBar.setProgress ( 0 );
							setCurrentTimeText ( "0:00" );
						}
					}
				}
				return true;
			case MENU_DELETE:
				if ( audioCacheService != null ) {
					audioCacheService.deleteFile ( getCurrentFile () );
				}
				else {
					Intent intent = new Intent ( "com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext (), AudioCacheService.class );
					intent.putExtra ( "com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile () );
					startService ( intent );
				}
				return true;
			case MENU_STREAM:
				startPlayback ( PlayMode.STREAM );
				break;
			case MENU_STOP:
				if ( isPlaylistPlaying () ) {
					// Stopping is sent as a STOP intent through startService rather than a call on
					// the bound service.
					Intent intent = new Intent ( "com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext (), AudioService.class );
					startService ( intent );
				}
				return true;
			case MENU_PLAY:
				startPlayback ( playMode );
				break;
			case MENU_PAUSE:
				// Pause is applied only when the service is on the shown track.
				if ( isPlayingCurrent () ) {
					pausePlayback ();
				}
				return true;
			default:
				return super.onContextItemSelected ( item );
		}

		getActivityTitleForAnalytics ();
		Analytics.trackEvent ( "Podcast Episode", "Play", "Podcast13662" );
		return true;
	}

	@Override
	public void onCreateContextMenu ( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
		super.onCreateContextMenu ( menu, v, menuInfo );
		if ( menu == null ) {
			return;
		}

		menu.setHeaderTitle ( R.string.audio_context_menu_title );

		if ( audioCacheService == null || playlist == null ) {
			return;
		}

		AudioItem audioItem = playlist.getItem ( trackIndex );
		// A downloadable episode not yet downloaded gets download, cancel, stream, pause and stop
		// entries; every other episode gets play, pause and stop.
		if ( audioItem != null && audioItem.isDownloadable () && !audioCacheService.isDownloaded ( getCurrentFile () ) ) {
			if ( downloadAllowed ) {
				// Download entries need downloadAllowed and an episode that is not queued,
				// downloading, downloaded or playing.
				if ( isNotQueuedOrActive ( getCurrentFile () ) ) {
					addMenuItem ( menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play );
					addMenuItem ( menu, MENU_DOWNLOAD, R.string.audio_context_menu_download );
				}
			}
			if ( isQueuedOrDownloading ( getCurrentFile () ) ) {
				addMenuItem ( menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download );
			}

			boolean canStream;
			String currentFile = getCurrentFile ();
			if ( audioCacheService != null ) {
				CacheItem.CacheStatus status = audioCacheService.getState ( currentFile );
				// Streaming is offered only when the cache state is none of streaming,
				// downloading, downloaded, playing or paused; NONE or QUEUED allow it.
				canStream = ( status != CacheItem.CacheStatus.STREAMING &&
						status != CacheItem.CacheStatus.DOWNLOADING &&
						status != CacheItem.CacheStatus.DOWNLOADED &&
						status != CacheItem.CacheStatus.PLAYING &&
						status != CacheItem.CacheStatus.PAUSED );
			}
			else {
				canStream = false;
			}
			if ( canStream ) {
				addMenuItem ( menu, MENU_STREAM, R.string.audio_context_menu_stream );
			}

			if ( isPlayingCurrent () && audioService.isPlaying () ) {
				addMenuItem ( menu, MENU_PAUSE, R.string.audio_context_menu_pause );
			}
			if ( isPlayingCurrent () && ( audioService.isPlaying () || audioService.isPaused () ) ) {
				addMenuItem ( menu, MENU_STOP, R.string.audio_context_menu_stop );
			}
		}
		else {
			if ( audioService == null ) {
				// With the service unbound, isPlayingCurrent is false, so the check stops there
				// and play is added.
				if ( !isPlayingCurrent () || !audioService.isPlaying () ) {
					addMenuItem ( menu, MENU_PLAY, R.string.audio_context_menu_play );
				}
			}
			else {
				if ( !isPlayingCurrent () || !audioService.isPlaying () ) {
					addMenuItem ( menu, MENU_PLAY, R.string.audio_context_menu_play );
				}
				if ( isPlayingCurrent () && audioService.isPlaying () ) {
					addMenuItem ( menu, MENU_PAUSE, R.string.audio_context_menu_pause );
				}
				if ( isPlayingCurrent () && ( audioService.isPlaying () || audioService.isPaused () ) ) {
					addMenuItem ( menu, MENU_STOP, R.string.audio_context_menu_stop );
				}
			}
		}

		if ( seekBar != null ) {
			// Rewind is offered whenever the bar is past zero, and its handler also checks that
			// the service holds this playlist.
			if ( seekBar.getProgress () > 0 ) {
				addMenuItem ( menu, MENU_REWIND, R.string.audio_context_menu_rewind );
			}
		}

		// audioCacheService is known to be non-null here because of the early return above.
		if ( audioCacheService.isDownloaded ( getCurrentFile () ) ) {
			addMenuItem ( menu, MENU_DELETE, R.string.audio_context_menu_delete );
		}
	}

	private static void addMenuItem ( ContextMenu menu, int menuId, int titleId ) {
		// Adding is skipped when an item with the id already exists, so repeated calls cannot
		// duplicate entries.
		if ( menu.findItem ( menuId ) == null ) {
			menu.add ( Menu.NONE, menuId, 0, titleId );
		}
	}

	private boolean isNotQueuedOrActive ( String fromUri ) {
		// With the cache unbound, this returns false, so download entries stay hidden. PAUSED and
		// STREAMING count as not active.
		if ( audioCacheService == null ) {
			return false;
		}
		CacheItem.CacheStatus state = audioCacheService.getState ( fromUri );
		return ( state != CacheItem.CacheStatus.QUEUED &&
				state != CacheItem.CacheStatus.DOWNLOADING &&
				state != CacheItem.CacheStatus.DOWNLOADED &&
				state != CacheItem.CacheStatus.PLAYING );
	}

	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * While false, the share item is removed from the options menu when it is created.
	 */
	private boolean shareEnabled = false;

	/*
	 * option menu callbacks 
	 */

	@Override
	public boolean onCreateOptionsMenu ( Menu menu ) {
		MenuInflater inflater = getMenuInflater ();
		inflater.inflate ( R.menu.podcast_episode_options_menu, menu );

		// These references are cached for onPrepareOptionsMenu and updateMenuItems; until the menu
		// is created they are null and those updates skip them.
		gotoTrackItem = menu.findItem ( R.id.goto_current_track );

		downloadItem = menu.findItem ( R.id.download );
		cancelDownloadItem = menu.findItem ( R.id.cancel_download );
		deleteItem = menu.findItem ( R.id.delete );

		if ( shareEnabled ) {
			MenuItem shareMenuItem = menu.findItem ( R.id.share );
			if ( shareMenuItem != null ) {
				shareMenuItem.setShowAsAction ( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareMenuItem != null ) {
					shareMenuItem.setShowAsAction ( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareMenuItem.setIcon ( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else {
			menu.removeItem ( R.id.share );
		}
		// Delegates to the superclass variant that takes the inflater.
		return super.onCreateOptionsMenu ( inflater, menu, true );
	}

	@Override
	public boolean onPrepareOptionsMenu ( Menu menu ) {
		// Fix any menu items.
		if ( gotoTrackItem != null ) {
			if ( playlist != null && audioService != null ) {
				boolean isSamePlaylist = playlist.isSamePlaylist ( audioService.getPlaylist () );
				int currentPlaylistIndex = playlist.getCurrentIndex ();
				boolean isDifferentTrack = ( currentPlaylistIndex != trackIndex );
				// Goto-track is shown when the service holds this playlist and its current index
				// is set and differs from the shown track.
				boolean isVisible = ( isSamePlaylist && isDifferentTrack && currentPlaylistIndex != -1 );
				gotoTrackItem.setVisible ( isVisible );
			}
			else {
				gotoTrackItem.setVisible ( false );
			}
		}

		if ( downloadAllowed && audioCacheService != null && playlist != null ) {
			String currentFile = getCurrentFile ();
			AudioItem audioItem = playlist.getItem ( trackIndex );
			boolean enable = ( audioItem != null && audioItem.isDownloadable () && !audioCacheService.isDownloaded ( currentFile ) );
			if ( downloadItem != null ) {
				downloadItem.setVisible ( enable && isNotQueuedOrActive ( currentFile ) );
			}
			if ( cancelDownloadItem != null ) {
				// In this menu, cancel is shown for queued as well as downloading episodes.
				cancelDownloadItem.setVisible ( enable && isQueuedOrDownloading ( currentFile ) );
			}
			if ( deleteItem != null ) {
				// Delete does not depend on enable: it needs only a downloadable item that is
				// already in the cache.
				deleteItem.setVisible ( audioItem != null && audioItem.isDownloadable () && audioCacheService.isDownloaded ( getCurrentFile () ) );
			}
		}
		else {
			if ( downloadItem != null ) {
				downloadItem.setVisible ( false );
			}
			if ( cancelDownloadItem != null ) {
				cancelDownloadItem.setVisible ( false );
			}
			if ( deleteItem != null ) {
				deleteItem.setVisible ( false );
			}
		}

		return super.onPrepareOptionsMenu ( menu );
	}

	@Override
	public boolean onOptionsItemSelected ( MenuItem item ) {
		switch ( item.getItemId () ) {
			case R.id.rewind:
				// Same behaviour as the rewind entry of the context menu.
				if ( isPlaylistPlaying () ) {
					audioService.seekTo ( 0 );
					if ( audioCacheService != null && playlist != null ) {
						AudioItem audioItem = playlist.getCurrentItem ();
						if ( audioItem != null ) {
							audioCacheService.setProgress ( audioItem.uri, 0 );
						}
					}
					if ( getSeekBar () != null ) {
						if ( isPlayingCurrent () ) {
							seekBar.setProgress ( 0 );
							setCurrentTimeText ( "0:00" );
						}
					}
				}
				return true;
			case R.id.stop:
				if ( isPlaylistPlaying () ) {
					Intent intent = new Intent ( "com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext (), AudioService.class );
					startService ( intent );
				}
				return true;
			case R.id.goto_current_track:
				int message = 0;
				if ( playlist != null ) {
					int currentTrack = playlist.getCurrentIndex ();
					// -1 means the playlist has no current track, which leads to the
					// no_current_track toast.
					if ( currentTrack != -1 ) {
						showTrack ( currentTrack );
						return true;
					}
					message = R.string.no_current_track;
				}
				else {
					message = R.string.error_no_playlist;
				}
				Toast.makeText ( this, message, Toast.LENGTH_LONG ).show ();
				return true;
			case R.id.preferences:
				// Launch the Preferences activity
				Intent preferencesIntent = new Intent ( Podcast13662_Episode.this, PodcastPreferences.class );
				startActivity ( preferencesIntent );
				return true;
			case R.id.share: {
				// The activity title is shared when there is no playlist.
				String title = getTitle ().toString ();
				if ( playlist != null ) {
					String shareText = "";
					AudioItem audioItem = playlist.getItem ( trackIndex );
					if ( audioItem != null ) {
						shareText = audioItem.title;

						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;

						boolean hasArtist = ( artist != null && artist.length () > 0 );
						boolean hasAlbum = ( album != null && album.length () > 0 );
						boolean hasDate = ( date != null && date.length () > 0 );

						// Builds "title (artist, album, date) uri" with only the parts present,
						// for example "Ep 5 (Ann, Talks) uri" when there is no date. A date that
						// fails to parse is left out.
						if ( hasArtist || hasAlbum || hasDate ) {
							shareText += " (";
							if ( hasArtist ) {
								shareText += artist;
							}
							if ( hasArtist ) {
								if ( hasAlbum ) {
									shareText += ", " + album;
								}
								if ( hasDate ) {
									Date parsed = DateParser.parse ( date );
									if ( parsed != null ) {
										shareText += ", " + DateUtils.formatDateTime ( this, parsed.getTime (), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
									}
								}
							}
							else if ( hasAlbum ) {
								shareText += album;
								if ( hasDate ) {
									Date parsed = DateParser.parse ( date );
									if ( parsed != null ) {
										shareText += ", " + DateUtils.formatDateTime ( this, parsed.getTime (), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
									}
								}
							}
							else if ( hasDate ) {
								Date parsed = DateParser.parse ( date );
								if ( parsed != null ) {
									shareText += DateUtils.formatDateTime ( this, parsed.getTime (), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
								}
							}

							shareText += ")";
						}
						// The URI is appended whenever an item exists.
						shareText += " " + audioItem.uri;
					}
					title = shareText;
				}

				Intent shareIntent = new Intent ( Intent.ACTION_SEND );
				shareIntent.setType ( "text/plain" );
				// The text is wrapped in the listening_to string before it goes to ACTION_SEND.
				shareIntent.putExtra ( Intent.EXTRA_TEXT, getString ( R.string.listening_to, title ) );

				startActivity ( shareIntent );
			}
			return true;
			case R.id.download:
				if ( audioCacheService != null ) {
					// Same download path as the context menu, without autoplay.
					audioCacheService.download ( getCurrentFile (), false );
				}
				else {
					Intent intent = new Intent ( "com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class );
					intent.putExtra ( "com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile () );
					intent.putExtra ( "com.mivorio.dev430593.app453820.extra.AUTOPLAY", false );
					startService ( intent );
				}
				return true;
			case R.id.cancel_download:
				if ( audioCacheService != null ) {
					audioCacheService.cancelDownload ( getCurrentFile () );
				}
				return true;
			case R.id.delete:
				if ( audioCacheService != null ) {
					audioCacheService.deleteFile ( getCurrentFile () );
				}
				else {
					Intent intent = new Intent ( "com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext (), AudioCacheService.class );
					intent.putExtra ( "com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile () );
					startService ( intent );
				}
				return true;
		}
		return super.onOptionsItemSelected ( item );
	}

	private void updateGotoTrackItem () {
		if ( gotoTrackItem != null ) {
			boolean currentVisible = gotoTrackItem.isVisible ();
			// Visible only while the service holds this playlist and the playlist's current index
			// differs from the shown track.
			boolean newVisible = ( audioService != null && trackIndex != -1 && isPlaylistPlaying () && !isCurrentTrack () );
			// Invalidates the menu only on a real change, so repeated calls from broadcasts do not
			// rebuild it needlessly.
			if ( currentVisible != newVisible ) {
				gotoTrackItem.setVisible ( newVisible );
				supportInvalidateOptionsMenu ();
			}
		}
	}

	private void updateMenuItems () {
		// Called from many broadcast handlers; each item is updated only when its visibility would
		// change, and the menu is invalidated once at the end.
		boolean needInvalidate = false;
		if ( audioCacheService != null && playlist != null ) {
			String currentFile = getCurrentFile ();
			AudioItem audioItem = playlist.getItem ( trackIndex );
			boolean enable = ( audioItem != null && audioItem.isDownloadable () && !audioCacheService.isDownloaded ( currentFile ) );

			if ( downloadItem != null ) {
				boolean newVisible = ( enable && isNotQueuedOrActive ( currentFile ) );
				boolean currentVisible = downloadItem.isVisible ();
				if ( currentVisible != newVisible ) {
					downloadItem.setVisible ( newVisible );
					needInvalidate = true;
				}
			}
			if ( cancelDownloadItem != null ) {
				// Here cancel depends on DOWNLOADING alone, so a queued episode has no cancel item
				// until this method next runs after it starts downloading.
				boolean newVisible = ( enable && isDownloading ( currentFile ) );
				boolean currentVisible = cancelDownloadItem.isVisible ();
				if ( currentVisible != newVisible ) {
					cancelDownloadItem.setVisible ( newVisible );
					needInvalidate = true;
				}
			}
			if ( deleteItem != null ) {
				boolean newVisible = audioItem != null && audioItem.isDownloadable () && audioCacheService.isDownloaded ( getCurrentFile () );
				boolean currentVisible = deleteItem.isVisible ();
				if ( currentVisible != newVisible ) {
					deleteItem.setVisible ( newVisible );
					needInvalidate = true;
				}
			}
		}
		else {
			// Without the cache or a playlist, all three items are hidden.
			if ( downloadItem != null ) {
				boolean newVisible = false;
				boolean currentVisible = downloadItem.isVisible ();
				if ( currentVisible ) {
					downloadItem.setVisible ( newVisible );
					needInvalidate = true;
				}
			}
			if ( cancelDownloadItem != null ) {
				boolean newVisible = false;
				boolean currentVisible = cancelDownloadItem.isVisible ();
				if ( currentVisible != newVisible ) {
					cancelDownloadItem.setVisible ( newVisible );
					needInvalidate = true;
				}
			}
			if ( deleteItem != null ) {
				boolean newVisible = false;
				boolean currentVisible = deleteItem.isVisible ();
				if ( currentVisible != newVisible ) {
					deleteItem.setVisible ( newVisible );
					needInvalidate = true;
				}
			}
		}

		if ( needInvalidate ) {
			supportInvalidateOptionsMenu ();
		}
	}

	private String getCurrentFile () {
		// Returns an empty string when there is no playlist or no item at trackIndex.
		if ( playlist != null ) {
			AudioItem audioItem = playlist.getItem ( trackIndex );
			if ( audioItem != null ) {
				return audioItem.uri;
			}
		}
		return "";
	}

	/*
	 * Display methods
	 */

	private void updateCacheStatus ( String file ) {
		// Does nothing while the cache is unbound.
		if ( audioCacheService != null ) {
			updateStatus ( audioCacheService.getState ( file ) );
		}
	}

	private void resetProgress () {
		// Only the position is reset; the bar's max is kept.
		if ( seekBar == null ) {
			seekBar = ( SeekBar ) findViewById ( R.id.seekbar );
		}
		if ( seekBar != null ) {
			seekBar.setProgress ( 0 );
		}
		setCurrentTimeText ( "0:00" );
	}

	private void setCurrentTimeText ( String text ) {
		if ( currentTimeView == null ) {
			currentTimeView = ( TextView ) findViewById ( R.id.time_current );
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText ( text );
		}
	}

	private void setTotalTimeText ( String text ) {
		if ( totalTimeView == null ) {
			totalTimeView = ( TextView ) findViewById ( R.id.time_total );
		}
		if ( totalTimeView != null ) {
			totalTimeView.setText ( text );
		}
	}

	private void restoreProgress ( String file ) {
		// Raises the max so the saved position fits, as refreshProgressUi does, and shows 0:00
		// when nothing is saved.
		if ( audioCacheService != null ) {
			int savedSeekPosition = audioCacheService.getProgress ( file );
			if ( savedSeekPosition > 0 && getSeekBar () != null ) {
				seekBar.setMax ( Math.max ( seekBar.getMax (), savedSeekPosition ) );
				seekBar.setProgress ( savedSeekPosition );
				setCurrentTimeText ( TimeFormatter.formatTime ( savedSeekPosition ) );
			} else if ( getSeekBar () != null ) {
				seekBar.setProgress ( 0 );
				setCurrentTimeText ( "0:00" );
			}
		}
	}

	private void updateStatus ( CacheItem.CacheStatus status ) {
		if ( statusTextView == null ) {
			statusTextView = ( TextView ) findViewById ( R.id.status_text );
		}
		if ( statusTextView != null ) {
			// STOPPED and READY clear the status line; every other state shows its label.
			if ( status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY ) {
				statusTextView.setText ( status.getLabel ( this ) );
			}
			else {
				statusTextView.setText ( "" );
			}
		}
	}

	private CacheItem.CacheStatus resolveCacheState ( String file, CacheItem.CacheStatus state ) {
		// For example, a cache state of DOWNLOADED with PLAYING passed in returns DOWNLOADED, and
		// NONE returns PLAYING. An unbound cache counts as NONE.
		CacheItem.CacheStatus cacheStatus = ( audioCacheService != null ? audioCacheService.getState ( file ) : CacheItem.CacheStatus.NONE );
		return ( cacheStatus == CacheItem.CacheStatus.NONE ? state : cacheStatus );
	}

	private void setStatusMessage ( String message ) {
		if ( statusTextView == null ) {
			statusTextView = ( TextView ) findViewById ( R.id.status_text );
		}
		if ( statusTextView != null ) {
			statusTextView.setText ( message );
		}
	}

	// Hides the download progress bar.
	private void hideDownloadProgress () {
		// Looked up lazily, like the other cached views.
		if ( downloadProgressBar == null ) {
			downloadProgressBar = ( ProgressBar ) findViewById ( R.id.download_progress );
		}
		if ( downloadProgressBar != null ) {
			downloadProgressBar.setVisibility ( View.GONE );
		}
	}

	private void pausePlayback () {
		// Acts only when the service is on the shown track. The cache is marked PAUSED before the
		// PAUSE intent is sent.
		boolean isSamePlaylist = ( audioService != null && playlist != null && playlist.isSamePlaylist ( audioService.getPlaylist () ) );
		boolean isSameTrack = ( isSamePlaylist && audioService.currentTrackIndex == trackIndex );
		if ( isSameTrack ) {
			if ( audioCacheService != null ) {
				audioCacheService.setState ( getCurrentFile (), CacheItem.CacheStatus.PAUSED );
			}
			Intent intent = new Intent ( "com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext (), AudioService.class );
			startService ( intent );
		}
	}

	private int getSeekPosition () {
		// Returns 0 without a seek bar. The value becomes SEEK_TO, so playback resumes from the
		// position shown on screen.
		if ( getSeekBar () != null ) {
			return seekBar.getProgress ();
		}
		return 0;
	}

	private boolean isCurrentFile ( String file ) {
		return ( file != null && file.length () > 0 && file.equals ( getCurrentFile () ) );
	}

	private CacheItem.CacheStatus getCacheStatus ( String fromUri ) {
		return ( audioCacheService != null ? audioCacheService.getState ( fromUri ) : CacheItem.CacheStatus.NONE );
	}

	private boolean isQueuedOrDownloading ( String fromUri ) {
		if ( audioCacheService == null ) {
			return false;
		}
		CacheItem.CacheStatus state = audioCacheService.getState ( fromUri );
		return ( state == CacheItem.CacheStatus.QUEUED || state == CacheItem.CacheStatus.DOWNLOADING );
	}

	private boolean isPlayingCurrent () {
		// Compares the service's own track index with the shown track.
		boolean isSamePlaylist = ( audioService != null && playlist != null && playlist.isSamePlaylist ( audioService.getPlaylist () ) );
		boolean isSameTrack = ( isSamePlaylist && audioService.currentTrackIndex == trackIndex );
		return isSameTrack;
	}

	private boolean isCurrentTrack () {
		// Compares the playlist's current index, which is the service's index only when the
		// playlist object was taken from the service.
		return ( playlist != null && playlist.getCurrentIndex () == trackIndex );
	}

	private boolean isDownloading ( String fromUri ) {
		if ( audioCacheService == null ) {
			return false;
		}
		return ( audioCacheService.getState ( fromUri ) == CacheItem.CacheStatus.DOWNLOADING );
	}

	private void startPlayback ( PlayMode playMode ) {
		// Nothing happens without a playlist or with an index outside it.
		if ( playlist == null || !playlist.isValidIndex ( trackIndex ) ) {
			return;
		}

		if ( audioService != null ) {
			audioService.setPlaylist ( playlist );
			audioService.playerType = PLAYER_PODCAST;
			// The service gets this playlist and autoplay before any PLAY intent is sent.
			audioService.setAutoPlay ( true );
		}
		AudioItem audioItem = playlist.getItem ( trackIndex );
		if ( audioItem == null ) {
			return;
		}

		// Direct, stream-only and not downloadable items skip the cache and the play mode entirely.
		if ( audioItem.isAsset () || audioItem.isLocalFile () || audioItem.isLiveStream () || !audioItem.isDownloadable () ) {
			// Play directly, regardless of the play mode.
			Intent intent = new Intent ( "com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext (), AudioService.class );
			intent.putExtra ( "com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex );
			intent.putExtra ( "com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", PLAYER_PODCAST );
			// The shown position is saved to the cache and passed as the start position.
			int saveSeekPosition = getSeekPosition ();
			intent.putExtra ( "com.mivorio.dev430593.app453820.extra.SEEK_TO", saveSeekPosition );
			if ( audioCacheService != null ) {
				audioCacheService.setProgress ( audioItem.uri, saveSeekPosition );
			}

			updateStatus ( CacheItem.CacheStatus.PLAYING );
			startAudioService ( intent );
			return;
		}

		// Items reaching here are downloadable and not live streams.
		if ( !audioItem.isLiveStream () && audioItem.isDownloadable () ) {
			if ( audioCacheService != null ) {
				// If the file has already been downloaded, play it now.
				if ( audioCacheService.isDownloaded ( audioItem.uri ) ) {
					Intent intent = new Intent ( "com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext (), AudioService.class );
					intent.putExtra ( "com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex );
					intent.putExtra ( "com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", PLAYER_PODCAST );
					int saveSeekPosition = getSeekPosition ();
					intent.putExtra ( "com.mivorio.dev430593.app453820.extra.SEEK_TO", saveSeekPosition );
					audioCacheService.setProgress ( audioItem.uri, saveSeekPosition );

					boolean isStreaming = ( audioService != null && isCurrentFile ( audioService.getCurrentItem ().uri ) && audioService.isStreaming () );
					// STREAMING is shown if the service is already streaming this same file,
					// otherwise PLAYING.
					updateStatus ( isStreaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING );
					startAudioService ( intent );
					return;
				}

				// In stream mode, playback starts from the network right away, with no download.
				if ( playMode == PlayMode.STREAM ) {
					// Launch playback of the media.
					Intent intent = new Intent ( "com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext (), AudioService.class );
					intent.putExtra ( "com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex );
					intent.putExtra ( "com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", PLAYER_PODCAST );
					int saveSeekPosition = getSeekPosition ();
					intent.putExtra ( "com.mivorio.dev430593.app453820.extra.SEEK_TO", saveSeekPosition );
					audioCacheService.setProgress ( audioItem.uri, saveSeekPosition );

					// PLAYING is shown when the service reports a cached copy of this file,
					// otherwise STREAMING.
					boolean isPlaying = ( audioService != null && isCurrentFile ( audioService.getCurrentItem ().uri ) && audioService.isCached () );
					updateStatus ( isPlaying ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING );
					startAudioService ( intent );
					return;
				}

				// Any mode other than stream downloads with autoplay, but only when the episode is
				// not already queued, downloading or playing.
				if ( isNotQueuedOrActive ( audioItem.uri ) ) {
					String fromUri = audioItem.uri;
					if ( fromUri != null && fromUri.length () > 0 ) {
						// Downloads need external storage; without it the user is told and nothing
						// starts.
						if ( StorageUtils.isExternalStorageAvailable () ) {
							// The file is downloaded with autoplay.
							audioCacheService.setProgress ( audioItem.uri, getSeekPosition () );
							// The second argument true asks for autoplay; a false result is
							// reported with a toast.
							boolean ok = audioCacheService.download ( fromUri, true );
							if ( !ok ) {
								Toast.makeText ( this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG ).show ();
							}
						}
						else {
							Toast.makeText ( this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG ).show ();
						}
					}
				}
			}
			else {
				// With the cache unbound, downloadable episodes can be neither streamed nor
				// downloaded from here.
				Toast.makeText ( this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG ).show ();
			}
		}
	}

	private boolean isPlaylistPlaying () {
		// Checks only that the service holds this playlist, not whether anything is playing.
		return ( audioService != null && playlist != null && playlist.isSamePlaylist ( audioService.getPlaylist () ) );
	}

	private void showTrack ( int trackIndex ) {
		// The single path that changes the shown track; it fills every view, then status, progress
		// and menus, and syncs the controls last.
		if ( playlist == null ) {
			return;
		}

		AudioItem audioItem = playlist.getItem ( trackIndex );
		if ( audioItem == null ) {
			return;
		}

		// The field changes only after the item is found, so an invalid index leaves the current
		// track shown.
		this.trackIndex = trackIndex;

		String title = audioItem.title;
		String description = audioItem.description;

		String date = "";
		if ( audioItem.date != null && audioItem.date.length () > 0 ) {
			Date parsed = DateParser.parse ( audioItem.date );
			Date now = new Date ();
			if ( parsed != null ) {
				// A parsed date is shown relative to now with abbreviations; a date that cannot be
				// parsed is shown as the raw text.
				date = DateUtils.getRelativeTimeSpanString ( parsed.getTime (), now.getTime (), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH ).toString ();
			}
			else {
				date = audioItem.date;
			}
		}

		TextView headerTextView = ( TextView ) findViewById ( R.id.title_text );
		if ( headerTextView != null ) {
			headerTextView.setText ( title );
		}

		TextView trackTextView = ( TextView ) findViewById ( R.id.track_text );
		if ( trackIndex != -1 && playlist != null ) {
			// The index is zero-based, so index 0 in a playlist of 5 shows 1 of 5.
			String trackText = getString ( R.string.x_of_y, ( trackIndex + 1 ), playlist.size () );
			if ( trackTextView != null ) {
				trackTextView.setText ( trackText );
				trackTextView.setVisibility ( View.VISIBLE );
			}
		}
		else {
			if ( trackTextView != null ) {
				trackTextView.setVisibility ( View.GONE );
			}
		}

		TextView dateTextView = ( TextView ) findViewById ( R.id.date_text );
		if ( date != null && date.length () > 0 ) {
			if ( dateTextView != null ) {
				dateTextView.setText ( date );
				dateTextView.setVisibility ( View.VISIBLE );
			}
		}
		else {
			if ( dateTextView != null ) {
				dateTextView.setVisibility ( View.GONE );
			}
		}

		TextView descriptionTextView = ( TextView ) findViewById ( R.id.description_text );
		if ( descriptionTextView != null ) {
			// Only null is replaced by no_description; an empty description is shown as empty.
			if ( description == null ) {
				description = getString ( R.string.no_description );
			}
			descriptionTextView.setText ( description );
		}

		TextView artistHeadingTextView = ( TextView ) findViewById ( R.id.artist_heading );
		View artistEdgeView = findViewById ( R.id.artist_line );
		TextView artistTextView = ( TextView ) findViewById ( R.id.artist_text );
		if ( "".length () > 0 ) {
			if ( artistHeadingTextView != null ) {
				artistHeadingTextView.setVisibility ( View.VISIBLE );
			}
			if ( artistEdgeView != null ) {
				artistEdgeView.setVisibility ( View.VISIBLE );
			}
			if ( artistTextView != null ) {
				artistTextView.setText ( "" );
				artistTextView.setVisibility ( View.VISIBLE );
			}
		}
		else {
			if ( artistHeadingTextView != null ) {
				artistHeadingTextView.setVisibility ( View.GONE );
			}
			if ( artistEdgeView != null ) {
				artistEdgeView.setVisibility ( View.GONE );
			}
			if ( artistTextView != null ) {
				artistTextView.setVisibility ( View.GONE );
			}
		}

		updateCacheStatus ( audioItem.uri );

		// The download bar stays only while the episode is downloading.
		if ( getCacheStatus ( audioItem.uri ) != CacheItem.CacheStatus.DOWNLOADING ) {
			hideDownloadProgress ();
		}

		if ( audioItem.duration > 0 ) {
			String durationText = TimeFormatter.formatDuration ( audioItem.duration );
			setTotalTimeText ( durationText );
			if ( getSeekBar () != null ) {
				// The duration is multiplied by 1000, so 90 gives a max of 90000.
				seekBar.setMax ( audioItem.duration * 1000 );
			}
		}
		restoreProgress ( audioItem.uri ); // okay to call, if audioCacheService is null, it won't do anything.

		updateGotoTrackItem ();
		updateMenuItems ();

		// Runs after the menus and views are filled, so the controls match the service's current
		// state.
		syncPlaybackState ();

		getActivityTitleForAnalytics ();
		// The category includes the app name for podcastId, and the label is the track title.
		Analytics.trackEvent ( "Podcast (" + AppUtils.getAppName ( this, podcastId ) + ")", "Show Track", title );
	}

	/**
	 * Mirrors the STATE_CHANGED handling for the state the service is in now. It does nothing
	 * while the service is unbound, and shows the controls as stopped while it is on another track.
	 */
	private void syncPlaybackState () {
		if ( audioService == null ) {
			return;
		}
		// A service on another track leaves these controls stopped, with the time blinking.
		if ( !isPlayingCurrent () ) {
			setControlsPlaying ( false );
			startBlink ();
			return;
		}

		// The pause button shows only while playing; the branches below match the STATE_CHANGED
		// handling state by state.
		setControlsPlaying ( audioService.isPlaying () );

		AudioService.PlaybackState state = audioService.getPlaybackState ();
		if ( state == AudioService.PlaybackState.Playing ) {
			refreshProgressUi ();
			startBlink ();
			updateStatus ( resolveCacheState ( getCurrentFile (), CacheItem.CacheStatus.PLAYING ) );
		}
		else if ( state == AudioService.PlaybackState.Paused ) {
			stopBlink ();
			updateStatus ( CacheItem.CacheStatus.PAUSED );
		}
		else if ( state == AudioService.PlaybackState.Stopped ) {
			resetProgress ();
			startBlink ();
			updateStatus ( resolveCacheState ( getCurrentFile (), CacheItem.CacheStatus.STOPPED ) );
		}
		else if ( state == AudioService.PlaybackState.Preparing ) {
			startBlink ();
			if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem ( trackIndex );
				if ( audioItem != null ) {
					if ( audioItem.isDownloadable () && ( audioCacheService == null || !audioCacheService.isDownloaded ( audioItem.uri ) ) ) {
						String message = getString ( R.string.buffering );
						setStatusMessage ( message );
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics () {
		return getString ( R.string.Podcast13662_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics () {
		return "Podcast Episode";
	}

	@Override
	protected boolean isToolbarEnabled () {
		return true;
	}

	@Override
	protected boolean isParentReachable () {
		// The check uses this activity together with the "material" argument.
		return parentChecker.isReachable ( this, "material" );
	}

	@Override
	public void onDelayedAdLoad () {
		super.onDelayedAdLoad ();

		// Load ads into the layout
		LinearLayout adsLayout = ( LinearLayout ) findViewById ( R.id.contentAdLayout );
		AdLoader.loadAd ( this, adsLayout );
	}

	/**
	 * Returns the class names of the parent activities.
	 */
	@Override
	public String[] getParentClassNamesArray () {
		// The parent class names come from a string array resource.
		return getResources ().getStringArray ( R.array.activity_000_classes );
	}

	@Override
	public void onBackPressed () {
		// finish is called before the superclass handles the back press.
		finish ();

		super.onBackPressed ();
	}

	@Override
	protected boolean getHandleCustomWindowColor () {
		return false;
	}

}
