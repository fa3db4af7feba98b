/*
 * Shows a playlist of audio episodes in a RecyclerView and drives playback, downloads and ringtone
 * setting for it through three services: AudioService plays tracks, AudioCacheService tracks
 * downloads and saved positions, and Podcast13659_PlaylistManager loads, expands and saves the
 * playlist as JSON. onCreate either builds the playlist straight from resource arrays or asks the
 * manager to load it. onStart binds both services and registers four local broadcast receivers,
 * and onStop saves the playlist, cancels the cache sync, unbinds and unregisters them. The
 * playlist, audioService and audioCacheService fields are shared by the connection callbacks, the
 * receivers, the menus and the background CacheSyncTask, and each of them may be null at any time.
 * The ringtone flow keeps its state in pendingRequestCode and pendingRequestValue across a dialog,
 * the system settings screen and the permission result.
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

/**
 * The activity is its own click listener for the player buttons and its own episode-click and
 * context-menu listener for the PlaylistAdapter rows, so all user actions arrive as methods of
 * this class.
 */
public class Podcast13659 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Set only when audioConnection connects and cleared in onDestroy; every use is guarded by a
	 * null check or by isPlayingThisPlaylist.
	 */
	private AudioService audioService;
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop; playTrack uses it to
	 * decide whether it still has to bind.
	 */
	private boolean audioServiceBound = false;
	/**
	 * Set just before each bindService call for the audio service and reset only in onStop, so
	 * onStart does not bind twice while a connection is still pending and onStop unbinds even if
	 * the connection never arrived.
	 */
	private boolean audioServiceBinding = false;
	/**
	 * Set when cacheConnection connects and set back to null in onStop after unbinding; the
	 * adapter receives the same reference so its rows can query it.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Works like audioServiceBinding for the cache service: set before binding in onStart and
	 * cleared in onStop together with cacheServiceBound.
	 */
	private boolean cacheServiceBinding;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Obtained in onCreate; onStart registers all four receivers through it and onStop unregisters
	 * them, so the receivers only run while the activity is started.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one sync task is kept here; each restart cancels the old task before replacing it,
	 * and onStop cancels the last one and clears the field.
	 */
	private CacheSyncTask cacheSyncTask;

	private int toolbarColor;
	/**
	 * Static and read only when building the context menu, where it decides whether the download
	 * and download-and-play entries (groups 11 and 12) are offered.
	 */
	private static boolean offlineEnabled = false;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreate builds it or a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers
	 * it; it may be replaced by the service's own instance when both describe the same list.
	 */
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayMode preferredPlayerMode = PlayMode.STREAM;
	/**
	 * Passed to AppUtils.getAppName to build the fallback share text when no track details are
	 * available.
	 */
	int shareSourceId = -1;

	/**
	 * Both fields hold -1 when nothing is pending; otherwise the code is 1, 2 or 3 (ringtone,
	 * notification sound, alarm sound) and the value is the playlist index of the track, kept
	 * while the user is away on a dialog, the permission prompt or the system settings screen.
	 */
	private int pendingRequestCode = -1; // for permission dialogs and request permissions result
	private int pendingRequestValue = -1; // for permission dialogs and request permissions result

	private TextView trackTitleView;
	private String statusText;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable is
	 * its only user here.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig; // true while the configuration is being retained (onRetainCustomNonConfigurationInstance)

	/**
	 * Inflated by onCreateDialog for dialog 2 and kept so onPrepareDialog can fill its views and
	 * onSaveInstanceState can read its scroll offset; the trackInfo strings below are its content
	 * and are saved and restored with the instance state.
	 */
	private View infoView; // info dialog view and supporting variables
	int infoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Saved as a parcelable under "GettingTrackInfo", so a lookup that was running when the
	 * activity was recreated can be started again; cleared as soon as the info is shown or the
	 * lookup is cancelled.
	 */
	AudioItem pendingTrack; // track whose info is being looked up
	/**
	 * Cancelled when the progress dialog is cancelled and in onDestroy; showTrackInfo sets it to
	 * null once a result arrives.
	 */
	TrackInfoTask metadataTask; // task looking up the track info while the progress dialog is shown
	private AudioCacheApi cacheSnapshot;
	boolean showingTrackInfo; // whether the track info dialog is showing
	/**
	 * Compared by isDifferentFromLastHtml so a stream whose info could not be read is not fetched
	 * again; it is declared volatile, so a value written on a background thread becomes visible to
	 * the main thread.
	 */
	volatile String lastBadHtml; // last stream whose info could not be read

	/**
	 * A single Toast is created on first use and its text is replaced on each later message from
	 * setShuffleMode and setRepeatMode.
	 */
	private Toast toast = null; // reused when needed

	private int primaryTextColor = -536870913;
	private int secondaryTextColor = -536870913;

	/**
	 * Saved as "StartProgressWhenActionReady": true means showRefreshProgress was asked for before
	 * the refresh menu item existed, so onCreateOptionsMenu has to start the progress display
	 * later.
	 */
	private boolean progressActive; // for playlist refresh progress icon
	private boolean needRefreshAction; // for playlist refresh menu icon
	private boolean playlistExpandable; // if true, we need a playlist refresh menu icon
	/**
	 * Set false in onCreate and cleared again after setupAdapter or the audio connection consumes
	 * it; when set, track 0 is played.
	 */
	private boolean autoPlayFirst; // if true, start playing first track if available
	/**
	 * Read from the "AutoPlayTrack" launch extra only on a fresh start; whichever of setupAdapter
	 * and onServiceConnected first sees both a playlist and a service consumes it and resets it to
	 * -1, so the track is started once.
	 */
	private int autoPlayTrack = -1; // if >= 0, start playing this track if available

	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareOptionVisible = false;
	private boolean blinkVisible = false;

	/**
	 * Created with no Looper argument while the activity is being constructed, so runnables posted
	 * from the info lookup callbacks run on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Recorded from the default display in onCreate.
	 */
	private int initialRotation = -1;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null whenever that item was
	 * removed; showRefreshProgress and hideRefreshProgress check it before touching the action
	 * view.
	 */
	private MenuItem refreshItem; // to access icon when animating


	/**
	 * On connect it reconciles playlists: if the service already plays the same list, the
	 * service's instance replaces this activity's list so both share the current index and state;
	 * if the service has no list or an empty one, this activity's list is handed over. It then
	 * restarts the cache sync and honours a pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service)
		{
			// The service instance comes from the binder's serviceReference, and the next check
			// also covers a null result from get().
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			audioServiceBound = true;

			if(playlist != null && audioService != null)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// The adapter is repointed as well, otherwise it would keep showing the
					// instance that was just replaced.
					if(playlist.isSamePlaylist(servicePlaylist))
					{
						// If our saved playlist matches the one that's playing then fix up our reference.
						playlist = servicePlaylist;
						// The same player type 2 is set on every hand-over in this class and is
						// sent as the PLAYER_TYPE extra in the play and start intents.
						audioService.playerType = 2;
						audioService.setAutoPlay(true);

						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}

				// A sync runs on each audio connection, each cache connection and each cache
				// LOADED broadcast. Each run cancels the previous one and replaces the field, so
				// onStop cancels whichever is still running.
				if(cacheSyncTask != null)
				{
					cacheSyncTask.cancel(true);
				}
				cacheSyncTask = new CacheSyncTask();
				if(cacheSyncTask != null)
				{
					cacheSyncTask.execute();
				}

				// A specific track takes priority over the first track, and both flags are cleared
				// so a later reconnect does not start playback again; for example a launch extra
				// of 3 plays track 3 and leaves autoPlayTrack at -1. Unlike setupAdapter, this
				// path does not check whether the service is already busy.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if(autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			supportInvalidateOptionsMenu(); // state of audio may have changed control availability
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			// Only the bound flag is cleared here; audioServiceBinding keeps its value, so onStop
			// still unbinds.
			audioServiceBound = false;
		}
	};

	/**
	 * On connect the service is switched to the shared cache file with this playlist's own cache
	 * file merged in, the adapter is given the service, and a fresh CacheSyncTask reconciles cache
	 * states with storage and the player.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;

			// Switch to the main cache file and merge in the cache file of this playlist
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast13659_cache.dat");

			// Auto-play is switched on only when the service is playing this playlist, so another
			// list's playback is left as it is.
			if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setAutoPlay(true);
			}

			// recyclerView is assigned in onCreate, before onStart binds, so it is set whenever
			// this callback runs.
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setCacheService(audioCacheService);
			}

			if(cacheSyncTask != null)
			{
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			if(cacheSyncTask != null)
			{
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			cacheServiceBound = false;
			// The snapshot and the adapter's service reference are dropped together, so the rows
			// no longer receive the disconnected service.
			cacheSnapshot = null;

			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setCacheService(null);
			}
		}
	};

	/**
	 * Each run flips the visibility of the current-time label: the view is shown when blinkVisible
	 * is true and the flag is then inverted, so runs alternate between visible and invisible;
	 * nothing happens until the label has been found.
	 */
	private BlinkController blinkTask = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service's position into the seek bar and the time label, showing "0:00" when the
	 * position is -1, and posts itself again after 1000 ms only while the service reports playing,
	 * so the updates stop by themselves once playback stops or pauses; without a seek bar it does
	 * nothing and is not rescheduled.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					final int position = audioService.getPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						if(currentTimeView == null)
						{
							// The label is looked up lazily and cached, since it may not exist
							// until the player controls are shown.
							currentTimeView = (TextView)Podcast13659.this.findViewById(R.id.time_current);
						}
						if(currentTimeView != null)
						{
							currentTimeView.setText(formatTime(position));
						}
					}
					else
					{
						seekBar.setProgress(position);
						if(currentTimeView == null)
						{
							currentTimeView = (TextView)Podcast13659.this.findViewById(R.id.time_current);
						}
						if(currentTimeView != null)
						{
							currentTimeView.setText("0:00");
						}
					}
					// Keep updating the display while playing
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Builds a pending intent that plays the given track of the playlist through the AudioService.
	static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist, final int selectedTrack, final String title, final int requestCode)
	{
		// The caller supplies a fresh requestCode (RequestCodes.next() in the download-and-play
		// path) so this PendingIntent does not match an earlier one with an equal intent, which
		// with flags 0 would return the old intent and its old extras.
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, selectedTrack, title), 0);
	}

	/**
	 * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist id
	 * when a list is given, the manager's action prefix and an optional title, plus a nested
	 * PendingIntent that starts the playlist manager's load of "Podcast13659_playlist.json".
	 */
	private static Intent createPlayIntent(final Context context, final Playlist playlist, final int selectedTrack, final String title)
	{
		final Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", selectedTrack); // track
		intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2); // player_type
		if(playlist != null)
		{
			intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id); // playlist
		}
		intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX", Podcast13659_PlaylistManager.getActionPrefix()); // prefix
		// An empty or null title is left out, so the extra is present only when there is text to
		// show.
		if(title != null && !title.isEmpty())
		{
			intent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", title);
		}
		final Intent loadIntent = Podcast13659_PlaylistManager.createLoadIntent(context, "Podcast13659_playlist.json");
		// Each call takes a new request code, so load PendingIntents created for different play
		// intents stay distinct.
		final PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent); // loadPendingIntent

		return intent;
	}

	// Used to get details about a track for sharing
	private String describeTrack(final AudioItem track)
	{
		// Builds "title (artist, album, date) uri" from whichever parts are present and wraps the
		// whole in the listening_to string; for title "Ep 1", artist "Host", album "Show", no date
		// and uri "u" the inner text is "Ep 1 (Host, Show) u". Without a title only the uri is
		// used, and with neither the empty string is still passed through listening_to.
		String result = "";

		if(track != null)
		{
			final String title = track.title;
			if(title != null && title.length() > 0)
			{
				String info = title;
				// ARTIST, ALBUM, YEAR
				final String artist = track.artist;
				final boolean haveArtist = artist != null && artist.length() > 0;
				final String album = track.album;
				final boolean haveAlbum = album != null && album.length() > 0;
				final String year = track.date;
				final boolean haveYear = year != null && year.length() > 0;
				if(haveArtist || haveAlbum || haveYear)
				{
					info += " (";
					if(haveArtist)
					{
						info += artist;
						if(haveAlbum)
						{
							info += ", " + album;
						}
						if(haveYear)
						{
							// The date field is parsed by DateParser and formatted for the device
							// locale as an abbreviated date without a time.
							info += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if(haveAlbum)
					{
						info += album;
						if(haveYear)
						{
							info += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if(haveYear)
					{
						info += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}

					info += ")";
				}

				// info always starts with the non-empty title at this point, so a space always
				// separates it from the uri.
				result = (info.length() > 0 ? info + " " : info) + track.uri;
			}
			else
			{
				final String uri = track.uri;
				if(uri != null && uri.length() > 0)
				{
					result = track.uri;
				}
			}
		}

		result = this.getString(R.string.listening_to, result);

		return result;
	}

	/**
	 * Used to set a file as a ringtone of a particular type, once the storage permission is granted.
	 *
	 * @param requestCode   1 for ringtone, 2 for notification sound, 3 for alarm sound
	 * @param selectedTrack index of the track in the playlist
	 */
	private void setRingtoneWhenPermitted(final int requestCode, final int selectedTrack)
	{
		// Saved in case permission needs to be requested.
		pendingRequestCode = requestCode;
		pendingRequestValue = selectedTrack;

		// Without storage permission the request is deferred: a rationale dialog or the system
		// prompt is shown, and the result comes back to onRequestPermissionsResult, which reads
		// pendingRequestValue to find the track. With permission already granted the ringtone is
		// set at once and the pending values are cleared.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// True when the user has declined the permission before; the dialog's OK button then
			// makes the real request, while cancel, back or any other button clears the pending
			// values so the next request starts clean.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						switch(which)
						{
							case Dialog.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRequestValue = -1;
								break;
							case Dialog.BUTTON_POSITIVE:
								// The request code sent to the system is the saved 1, 2 or 3,
								// which onRequestPermissionsResult maps back to the ringtone type.
								ActivityCompat.requestPermissions(Podcast13659.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestValue = -1;
								break;
						}
					}
				};

				final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestValue = -1;
					}
				};

				showPermissionDialog(this.getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// A code other than 1, 2 or 3 sets nothing, but the pending values are still cleared
			// below.
			switch(requestCode)
			{
				case 1:
					setAsRingtone(selectedTrack, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(selectedTrack, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(selectedTrack, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1; // prepare for next request...
			pendingRequestValue = -1; // prepare for next request...
		}
	}

	// On Android 6+ the app needs the special permission to change system settings
	private boolean canWriteSettings()
	{
		// Before Android 6 there is no separate write-settings permission, so the result stays
		// true.
		boolean result = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Stores the pending request, then explains why settings access is needed; OK opens the system
	 * write-settings screen with request code 50, and onActivityResult resumes the ringtone flow
	 * with the saved values if access was granted. The values stay set while that screen is open.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int selectedTrack)
	{
		pendingRequestCode = requestCode;
		pendingRequestValue = selectedTrack;

		final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				switch(which)
				{
					case Dialog.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRequestValue = -1;
						break;
					case Dialog.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings screen open directly on this app's
						// own entry.
						intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingRequestValue = -1;
						break;
				}
			}
		};

		final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(final DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}
		};

		showPermissionDialog(this.getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
	}

	// Show permission request dialog as part of a user scenario
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener)
	{
		// Both buttons share one click listener, which tells them apart by the which argument;
		// dismissing the dialog with back calls the cancel listener instead.
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create();

		dialog.show();
	}

	/**
	 * The text is also stored in statusText so onSaveInstanceState can carry it across recreation;
	 * the view is looked up lazily because playTrack and onStop clear the cached reference.
	 */
	private void setStatusText(final String newText)
	{
		statusText = newText;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}

		if(trackTitleView != null)
		{
			trackTitleView.setText(newText);
		}
	}

	/**
	 * Sets the playlist's current index first, so the list shows the selection even when nothing
	 * can be played, then starts the service with the track index and any saved resume position
	 * and binds to it if not yet bound. No intent is sent when the adapter has no item at that
	 * index or the service is not connected.
	 */
	private void playTrack(final int selectedTrack)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(selectedTrack);
		}
		// recyclerView is assigned in onCreate, so the adapter lookup does not need a null check
		// for the view itself.
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;

		if(adapter != null)
		{
			item = adapter.getItem(selectedTrack);
		}
		if(item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", selectedTrack);
			// Resume from the position saved in the cache
			if(audioCacheService != null)
			{
				// The cache keeps the last position per uri; a negative value means none was
				// saved, and only a non-negative one is sent as SEEK_TO so playback resumes there.
				final int currentPosition = audioCacheService.getProgress(item.uri);
				if(currentPosition >= 0)
				{
					intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", currentPosition);
				}
			}

			startService(intent);

			// Cleared so the next setStatusText finds the title view again.
			trackTitleView = null;
			// startService keeps the service running on its own; binding with the same intent is
			// done only when not already bound, and the binding flag stops onStart from binding a
			// second time.
			if(!audioServiceBound)
			{
				audioServiceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream and, for the ringtone type only, that the device has telephony;
	 * any failed check shows a toast. Otherwise SetRingtoneService receives the item, the playlist
	 * folder and the type, and reports back through SetRingtoneReceiver broadcasts.
	 */
	private void setAsRingtone(final int selectedTrack, final int ringtoneType)
	{
		if(isExternalStorageMounted())
		{
			if(playlist != null)
			{
				AudioItem item = null;

				if(playlist.isValidIndex(selectedTrack))
				{
					item = playlist.getItem(selectedTrack);
				}
				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// Only the ringtone type needs telephony; notification and alarm sounds
						// are still allowed on devices without it.
						if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	static String formatTime(final int milliseconds)
	{
		return TimeFormatter.formatTime(milliseconds);
	}

	/**
	 * Maps the three RingtoneManager types to their display names and throws
	 * IllegalArgumentException for anything else; the callers in this class only pass those three
	 * types.
	 */
	private String getRingtoneTypeName(final int ringtoneType)
	{
		int resourceId;
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return this.getString(resourceId);
	}

	/**
	 * Asks the playlist manager to load the saved JSON, passing the maximum age it may accept; the
	 * outcome comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
	 * expand the list from resources instead.
	 */
	private void loadPlaylist(final long maxAgeMilliseconds)
	{
		final Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast13659.PlaylistManager.action.LOAD", null, this, Podcast13659_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast13659_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
	{
		// Clearing the task and track first means the info is not looked up again after recreation
		// once a result has arrived.
		metadataTask = null;
		pendingTrack = null;

		if(handler != null)
		{
			// Called from the lookup callbacks, so the dialog work is posted to the main-thread
			// handler: the progress dialog 3 is removed, the fields are filled and dialog 2 is
			// shown.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					String shoutcastInfo;
					// The empty StreamInfo is compared by reference, so only the instance returned
					// by StreamInfo.empty() counts as no stream data.
					if(streamInfo != null && streamInfo != StreamInfo.empty())
					{
						final String line = System.getProperty("line.separator");
						if(streamInfo.getSongTitle().length() > 0)
						{
							// The stream's song title is appended after the item title, separated
							// by a blank line.
							trackInfoTitle = item.title + line + line + streamInfo.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						shoutcastInfo =
								Podcast13659.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
										Podcast13659.this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + line +
										Podcast13659.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + line +
										Podcast13659.this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + line +
										Podcast13659.this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
					}
					else
					{
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are cleared on this path, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A fresh dialog starts scrolled to the top; only a restored dialog uses a
					// saved offset.
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Changes only the playlist's mode, not the service's; a null or empty message shows no toast,
	 * which is how the options menu calls it.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		if(message != null && message.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Updates the service and the playlist, then stores the mode name under "REPEAT_MODE" in the
	 * named preferences file; commit writes it synchronously before the toast is shown. A null
	 * message, as used by the options menu, shows no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		// Remember the repeat mode
		final SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev430593.app453820.SoundBoardActivity", Context.MODE_PRIVATE);
		if(preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
		{
			if(message != null && message.length() > 0)
			{
				if(toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if(toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	// Adopts the current track and playback state of the service's playlist and hands the playlist to the service
	private void syncPlaylistWithService(final Playlist newPlaylist)
	{
		// When the service already has a list, a different list is taken over only if it is the
		// same playlist; the index of the service's current track is then found in the new list,
		// first by item and then by uri, for example moving from 4 to 5 if an item was inserted
		// before it. The playback state is copied in either case, and the new list is finally
		// handed to the service; with no service list it is handed over directly.
		if(audioService != null && newPlaylist != null)
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepare();
				if(!servicePlaylist.isEqualTo(playlist))
				{
					if(!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when it still points at the item the
					// service reports as current.
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						final AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
							{
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// When the track cannot be found (index -1), the new list keeps its own
					// current index.
					if(newPlaylist.isValidIndex(index))
					{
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
	 * Returns true only for a non-null url that differs from the stream whose info failed last
	 * time; a null url gives false.
	 */
	private boolean isDifferentFromLastHtml(final String url)
	{
		boolean result = false;

		if(url != null)
		{
			result = !url.equals(lastBadHtml);
		}

		return result;
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String getEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	private void refreshPlaylist()
	{
		// Builds an empty template playlist with the storage path, manual source, current play
		// order, repeat off and the episode item class, hands it to the manager through
		// setCurrentPlaylist, then starts EXPAND with the four resource array ids and asks for the
		// result to be saved; progress is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING
		// broadcast hides it.
		final Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast13659.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast13659_PlaylistManager.class);

		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Podcast13659/podcast_playlist_16";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getPlayOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.mivorio.dev430593.app453820.Podcast13659_Episode";
		Podcast13659_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast13659_track_files);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast13659_track_titles);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast13659_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast13659_track_types);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast13659_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter once and afterwards only repoints it to the current playlist and cache
	 * service, then restores the saved scroll position. A pending auto-play starts only when the
	 * service is stopped, or paused on a different list, so playback already under way is left
	 * alone; for example with the service paused on this same list nothing plays, but
	 * autoPlayTrack is still cleared.
	 */
	private void setupAdapter()
	{
		if(recyclerView == null) return;

		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast13659));
		}
		else
		{
			// Get an existing PlaylistAdapter
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
				// If the cache service is already up and running, push it to the adapter
				if(audioCacheService != null)
				{
					adapter.setCacheService(audioCacheService);
				}
			}
		}

		restoreScrollPosition();

		if(playlist != null && audioService != null)
		{
			// Play the requested track, or else the first track if autoplay is on, unless something else is playing
			boolean playThisList;
			if(autoPlayTrack >= 0)
			{
				playThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !playThisList))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if(autoPlayFirst)
			{
				playThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !playThisList))
				{
					playTrack(0);
				}
			}

			// autoPlayFirst is cleared whenever both a playlist and a service exist, whether or
			// not it played anything.
			autoPlayFirst = false;
		}
	}

	private Playlist.ShuffleMode getPlayOrder()
	{
		// The mode comes from the playlist if there is one, else from the service, else it
		// defaults to SEQUENTIAL.
		Playlist.ShuffleMode result = null;
		if(result == null)
		{
			if(playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private void restoreScrollPosition()
	{
		int index = 0;
		// The index comes from this activity's private preferences under "listIndex", defaulting
		// to 0, the same key saveListState writes.
		final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if(prefs != null)
		{
			index = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListState()
	{
		// Stores the first fully visible row together with the playlist's playback state and
		// current index; when no row is fully visible the layout manager returns NO_POSITION,
		// which is saved as 0. Runs in onPause and before a refresh.
		if(layoutManager != null)
		{
			// Save the scroll position so we can return to it
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == RecyclerView.NO_POSITION) index = 0;
			final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", index);
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// Gates the prev and next buttons and every broadcast handled by AudioServiceReceiver.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean hasTelephony()
	{
		final TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		// Only MEDIA_MOUNTED counts; a read-only mount reports a different state and fails this
		// check.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void showRefreshProgress()
	{
		// Without the menu item the request is remembered in progressActive, and
		// onCreateOptionsMenu calls this again once the item exists.
		if(refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			progressActive = false;
		}
		else
		{
			// Show the progress once the menu item is available
			progressActive = true;
		}
	}

	private void hideRefreshProgress()
	{
		if(refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressActive = false;
	}

	/**
	 * The SAVE intent carries only the file name, so the playlist itself is handed to the manager
	 * through setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast13659.PlaylistManager.action.SAVE", null, this, Podcast13659_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast13659_playlist.json");
		Podcast13659_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Dialogs: 2 shows the track info, 3 shows progress while the track info is looked up
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		// Dialog 2 keeps its inflated view in infoView so onPrepareDialog and onSaveInstanceState
		// can reach it, and both ways of closing it clear showingTrackInfo; cancelling dialog 3
		// stops the running lookup.
		Dialog result = null;

		switch(id)
		{
			case 2:
			{
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				infoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(infoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(final DialogInterface dialog, final int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(final DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3:
			{
				final ProgressDialog dialog = new ProgressDialog(this);

				dialog.setMessage(this.getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						// The cancel path acts only while a lookup is running; the task is
						// cancelled and references dropped so no info dialog follows.
						if(metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrack = null; // nothing will be shown so we don't need to persist this reference
							removeDialog(3);
						}
					}
				});

				result = dialog;
				break;
			}
			default:
			{
				result = super.onCreateDialog(id);
				break;
			}
		}
		return result;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields, and each section's heading, divider and text
	 * are shown only when its text is non-empty. Dialog 3 starts the lookup for pendingTrack:
	 * stream info for live streams, asset metadata for bundled tracks and remote metadata
	 * otherwise.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case 2:
				if(showingTrackInfo && infoView != null)
				{
					final TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
					if(titleText != null)
					{
						// A null or empty title shows the track_has_no_title text instead.
						titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : this.getString(R.string.track_has_no_title));
					}
					final View artistHeading = infoView.findViewById(R.id.artist_heading);
					final View artistLine = infoView.findViewById(R.id.artist_line);
					final TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if(artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(artistHeading != null) artistHeading.setVisibility(View.GONE);
						if(artistLine != null) artistLine.setVisibility(View.GONE);
						if(artistText != null) artistText.setVisibility(View.GONE);
					}
					final View albumHeading = infoView.findViewById(R.id.album_heading);
					final View albumLine = infoView.findViewById(R.id.album_line);
					final TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if(albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(albumHeading != null) albumHeading.setVisibility(View.GONE);
						if(albumLine != null) albumLine.setVisibility(View.GONE);
						if(albumText != null) albumText.setVisibility(View.GONE);
					}
					final View yearHeading = infoView.findViewById(R.id.year_heading);
					final View yearLine = infoView.findViewById(R.id.year_line);
					final TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if(yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(yearHeading != null) yearHeading.setVisibility(View.GONE);
						if(yearLine != null) yearLine.setVisibility(View.GONE);
						if(yearText != null) yearText.setVisibility(View.GONE);
					}
					final View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if(shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if(shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}
					final View descriptionHeading = infoView.findViewById(R.id.description_heading);
					final View descriptionLine = infoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if(descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll is posted to the view's queue so it runs after the new
							// text has been set, restoring the offset saved in infoScrollY.
							final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, infoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if(descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				// Without a pending track there is nothing to look up, so removal of the progress
				// dialog is posted rather than done during its preparation.
				if(pendingTrack != null)
				{
					final AudioItem item = pendingTrack;
					if(item.type.isLiveStream())
					{
						// A stream whose info failed before is not fetched again; its item info is
						// shown with the empty StreamInfo instead.
						if(isDifferentFromLastHtml(item.uri))
						{
							pendingTrack = item; // in case we need to redisplay this
							final StreamInfoTask callback = new StreamInfoTask(new Podcast13659DownloadListener(this, item));
							metadataTask = callback;
							callback.execute(item.uri);
						}
						else
						{
							// the stream info could not be read before, so go with the item info
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else
					{
						pendingTrack = item; // in case we need to redisplay this
						final TrackInfoCallback callback = new Podcast13659TrackInfoCallback(this, item);

						// Bundled tracks are opened from the app assets, prefixed with the
						// playlist folder when it is set, for example folder "audio" and uri
						// "ep1.mp3" give "audio/ep1.mp3".
						if(item.isAsset())
						{
							final AssetInfoTask task = new AssetInfoTask(callback);
							metadataTask = task;
							try
							{
								String uri = item.uri;
								final String folder = playlist != null ? playlist.folder : null;
								if(folder != null && !"".equals(folder))
								{
									uri = folder + "/" + uri;
								}
								final AssetFileDescriptor descriptor = this.getAssets().openFd(uri);
								task.execute(descriptor);
							}
							catch(final IOException e)
							{
								// When the asset cannot be opened, the lookup is dropped and the
								// item's own info is shown through a posted runnable.
								e.printStackTrace();

								metadataTask = null;
								pendingTrack = null; // nothing will be shown so we don't need to persist this reference
								if(handler != null)
								{
									handler.post(new Podcast13659ShowTrackInfoRunnable(this, item));
								}
							}
						}
						else
						{
							// Any other track has its metadata read from its uri by a
							// RemoteInfoTask, which reports through the same callback.
							final RemoteInfoTask task = new RemoteInfoTask(callback);
							metadataTask = task;
							task.execute(item.uri);
						}
					}
				}
				else if(handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
				break;
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent activity class names come from a string array resource.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Podcast13659_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Play gives this playlist to the service and plays its current index, or 0 without a
	 * playlist; pause and stop send the service's own actions. Prev and next go to the service
	 * only while it plays this list, otherwise they move the playlist's own index and redraw the
	 * rows.
	 */
	@Override
	public void onClick(final View v)
	{
		if(v != null)
		{
			switch(v.getId())
			{
				case R.id.play:
				{
					if(audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						final int selectedTrack = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", selectedTrack);
						intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast", "Play", "Podcast13659");
					}
					break;
				}
				case R.id.pause:
				{
					if(audioService != null)
					{
						final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.stop:
				{
					if(audioService != null)
					{
						final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.prev:
				{
					if(isPlayingThisPlaylist())
					{
						final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					{
						// Not playing, so update the playlist so the UI state stays consistent
						if(playlist != null)
						{
							playlist.previous();
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.next:
				{
					if(isPlayingThisPlaylist())
					{
						final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else
					{
						// Not playing, so update the playlist so the UI state stays consistent
						if(playlist != null)
						{
							playlist.next(Playlist.AdvanceMode.MANUAL);
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.indicator_shuffle:
				{
					// Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, any other mode
					// becomes SEQUENTIAL.
					if(this.getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat:
				{
					// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
					// null mode counts as OFF.
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					if(playlist != null && playlist.repeatMode != null) repeatMode = playlist.repeatMode;

					switch(repeatMode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
							break;
					}
					break;
				}
			}
		}
	}

	/**
	 * Negative positions are ignored; the episode screen gets the index as "TRACK_INDEX" and the
	 * playlist through the manager's static slot, and is launched via AdLoader.showInterstitial
	 * wrapped in an IntentLauncher.
	 */
	@Override
	public void onEpisodeClick(final int position)
	{
		if(position < 0) return;

		final Intent intent = new Intent(this, Podcast13659_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.putExtra("TRACK_INDEX", position);
		Podcast13659_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position, which
	 * onContextItemSelected decodes: 6 info, 11 download and play, 12 download, 13 cancel
	 * download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. Without a
	 * cache service only info and share can appear.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position)
	{
		if(playlist != null && playlist.isValidIndex(position))
		{
			final AudioItem item = playlist.getItem(position);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			if(audioCacheService != null)
			{
				// Remote tracks that are neither local files nor downloaded get the download and
				// stream entries; every other track, including a null item, takes the play-control
				// branch.
				if(item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri))
				{
					if(offlineEnabled)
					{
						boolean canDownload = false;
						if(audioCacheService != null)
						{
							final CacheItem.CacheStatus state = audioCacheService.getState(item.uri);
							// Downloading is offered unless the track is QUEUED, DOWNLOADING,
							// DOWNLOADED or PLAYING, and download-and-play is also hidden while it
							// is STREAMING.
							canDownload = state != CacheItem.CacheStatus.QUEUED && state != CacheItem.CacheStatus.DOWNLOADING
									&& state != CacheItem.CacheStatus.DOWNLOADED && state != CacheItem.CacheStatus.PLAYING;
						}
						if(canDownload)
						{
							if(audioCacheService.getState(item.uri) != CacheItem.CacheStatus.STREAMING)
							{
								menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, position, 0, R.string.audio_context_menu_download);
						}
					}
					if(audioCacheService != null && audioCacheService.getState(item.uri) == CacheItem.CacheStatus.DOWNLOADING)
					{
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					}
					boolean canStream = false;
					if(audioCacheService != null)
					{
						final CacheItem.CacheStatus state = audioCacheService.getState(item.uri);
						// Streaming is offered unless the track is already STREAMING, DOWNLOADING,
						// DOWNLOADED or PLAYING.
						canStream = state != CacheItem.CacheStatus.STREAMING && state != CacheItem.CacheStatus.DOWNLOADING
								&& state != CacheItem.CacheStatus.DOWNLOADED && state != CacheItem.CacheStatus.PLAYING;
					}
					if(canStream)
					{
						menu.add(14, position, 0, R.string.audio_context_menu_stream);
					}
					// A row is current only when the service plays this same list and the row is
					// the list's current index.
					final boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
					if(current && audioService.isPlaying())
					{
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					}
					if(current && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
						if(audioService != null && audioService.getPosition() > 0)
						{
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if(audioCacheService.getProgress(item.uri) > 0)
					{
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					final boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
					// This branch reads the playlist's stored playback state rather than asking
					// the service.
					AudioService.PlaybackState state = playlist.playbackState;
					if(!current || state != AudioService.PlaybackState.Playing)
					{
						menu.add(15, position, 0, R.string.audio_context_menu_play);
					}
					if(current)
					{
						if(state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
						{
							menu.add(16, position, 0, R.string.audio_context_menu_pause);
						}
						if(state != AudioService.PlaybackState.Stopped)
						{
							menu.add(17, position, 0, R.string.audio_context_menu_stop);
						}
						if(audioService != null && audioService.getPosition() > 0)
						{
							menu.add(18, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if(audioCacheService.getProgress(item.uri) > 0)
					{
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					}
					if(item != null && audioCacheService.isDownloaded(item.uri))
					{
						menu.add(19, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if(shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Item id -1 and any unknown group go to the superclass; every handled group returns true, and
	 * groups 11, 14 and 15 also log a play event.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		boolean result = false;

		final int selectedTrack = item.getItemId();

		if(selectedTrack != -1)
		{
			boolean logPlay = false;
			final int groupId = item.getGroupId();
			switch(groupId)
			{
				case 6:
				{
					if(playlist != null)
					{
						final AudioItem track = playlist.getItem(selectedTrack);
						if(track != null)
						{
							pendingTrack = track; // remember the track we're getting info about in case screen orientation changes
							showDialog(3);
						}
					}
					break;
				}
				case 1:
				{
					if(ringtoneMenuEnabled)
					{
						// Setting a sound needs two permissions in turn: write-settings access
						// first, then storage, which setRingtoneWhenPermitted handles.
						if(canWriteSettings())
						{
							setRingtoneWhenPermitted(1, selectedTrack);
						}
						else
						{
							requestWriteSettingsPermission(1, selectedTrack);
						}
					}
					break;
				}
				case 2:
				{
					if(notificationMenuEnabled)
					{
						if(canWriteSettings())
						{
							setRingtoneWhenPermitted(2, selectedTrack);
						}
						else
						{
							requestWriteSettingsPermission(2, selectedTrack);
						}
					}
					break;
				}
				case 3:
				{
					if(alarmMenuEnabled)
					{
						if(canWriteSettings())
						{
							setRingtoneWhenPermitted(3, selectedTrack);
						}
						else
						{
							requestWriteSettingsPermission(3, selectedTrack);
						}
					}
					break;
				}
				case 4:
				{
					if(shareEnabled)
					{
						Intent intent = null;
						Playlist list = playlist;
						if(list != null)
						{
							final AudioItem selectedItem = list.getItem(selectedTrack);
							if(selectedItem != null)
							{
								String details = describeTrack(selectedItem);
								if(details.length() == 0)
								{
									details = this.getString(R.string.listening_to, AppUtils.getAppName(this, shareSourceId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, details);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if(intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}
				case 11:
				{
					if(playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(selectedTrack);
						if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							// The PendingIntent plays this track once the download finishes; it
							// goes to the bound cache service or, if that is not connected, rides
							// on a DOWNLOAD intent with AUTOPLAY set.
							final int requestCode = RequestCodes.next();
							final PendingIntent pendingIntent = Podcast13659.createPlayPendingIntent(this, playlist, selectedTrack, audioItem.title, requestCode);
							if(pendingIntent != null)
							{
								if(audioCacheService != null)
								{
									audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
								}
								else
								{
									final Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								logPlay = true;
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case 12:
				{
					if(playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(selectedTrack);
						if(audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
						{
							if(audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false);
							}
							else
							{
								final Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case 13:
				{
					if(playlist != null && audioCacheService != null)
					{
						final AudioItem audioItem = playlist.getItem(selectedTrack);
						if(audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case 14:
				// Streaming and playing both go through playTrack, which resumes from the cached
				// position.
				case 15:
				{
					playTrack(selectedTrack);
					logPlay = true;
					break;
				}
				case 16:
				{
					if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(selectedTrack))
					{
						// Pause and stop act only on the row the service is currently playing from
						// this list.
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 17:
				{
					if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(selectedTrack))
					{
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 18:
				{
					if(audioService != null && playlist != null)
					{
						boolean rewound = false;

						// For the current track the service seeks to 0 and the saved position is
						// cleared; for any other track only the saved position is reset, which
						// needs the cache service. Rows are redrawn so the progress display
						// clears.
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(selectedTrack))
						{
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							audioService.seekTo(0);
							if(audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(selectedTrack), 0);
							}
							rewound = true;
						}
						else if(audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(selectedTrack), 0);
							rewound = true;
						}

						if(rewound)
						{
							// Clear the progress display after rewinding to the beginning
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19:
				{
					if(playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(selectedTrack);
						if(audioItem != null)
						{
							// Deletion goes through the bound service or, when not connected,
							// through a DELETE intent.
							if(audioCacheService != null)
							{
								audioCacheService.deleteFile(audioItem.uri);
							}
							else
							{
								final Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			if(logPlay)
			{
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast13659");
			}
			result = true;
		}
		else
		{
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Request 50 returns from the write-settings screen; if access is now granted the storage step
	 * follows with the saved values, otherwise the pending values are dropped. The superclass
	 * still sees every result.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		switch(requestCode)
		{
			case 50:
				if(canWriteSettings())
				{
					if(pendingRequestCode != -1 && pendingRequestValue != -1)
					{
						setRingtoneWhenPermitted(pendingRequestCode, pendingRequestValue);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingRequestValue = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Restores the info-dialog state, status text and refresh flags, reads the auto-play track
	 * only on a fresh start so recreation does not replay it, then builds or requests the
	 * playlist, unless the manager is already loading or expanding, in which case only the flags
	 * and the refresh progress are set up.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Podcast13659_activity_title);

		recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showingInfo = false;
		boolean gettingInfo = false;
		if(savedInstanceState != null)
		{
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			// This key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingInfo = pendingTrack != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setStatusText(statusText);
			}
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent launchIntent = this.getIntent();
		if(launchIntent != null && savedInstanceState == null)
		{
			// The "fromNotification" extra is read but its value is not kept.
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		if(!Podcast13659_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast13659_track_types, R.array.Podcast13659_track_files);
			if(playlistExpandable)
			{
				// A max age of 0 is passed instead of a day when the info dialog or a lookup is
				// being restored.
				needRefreshAction = true;
				// Load the saved playlist unless it is older than a day
				loadPlaylist(!showingInfo && !gettingInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Podcast13659/podcast_playlist_16";
				// Lists that need no expansion are built directly from the four resource arrays
				// and shown at once, without a trip through the manager.
				final Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Podcast13659_track_files, R.array.Podcast13659_track_titles, R.array.Podcast13659_track_descriptions, R.array.Podcast13659_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = this.getPlayOrder();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.itemClassName = "com.mivorio.dev430593.app453820.Podcast13659_Episode";
				playlist = resourceBuilder.build();
				setupAdapter();
			}
		}
		else
		{
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast13659_track_types, R.array.Podcast13659_track_files);
				needRefreshAction = playlistExpandable;
			}

			if(Podcast13659_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);

		final WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if(display != null)
		{
			initialRotation = display.getRotation();
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		final LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);
	}

	/**
	 * Cancels any running info lookup and drops the service reference; unbinding already happened
	 * in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if(metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrack = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * The share item is forced into the action bar when shareOptionVisible, otherwise removed; the
	 * refresh item is kept only while needRefreshAction, and a progress request that arrived
	 * before the menu existed is applied now that refreshItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if(shareOptionVisible)
		{
			final MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if(needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(progressActive)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Share uses the service's now-playing text and current uri while it is active, else
	 * describeTrack on the playlist's current item, else an app-name fallback. Refresh saves the
	 * list state before expanding, and unhandled items fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean result = false;

		switch(item.getItemId())
		{
			case R.id.preferences:
			{
				result = true;
				final Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
				this.startActivity(preferencesIntent);
				break;
			}
			case R.id.share:
			{
				result = true;
				String details = "";

				if(audioService != null && audioService.isActive())
				{
					final String title = audioService.getNowPlayingText();
					// The no_track placeholder text is not treated as a title.
					if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track)))
					{
						details = this.getString(R.string.listening_to, title);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null)
					{
						if(details.length() > 0)
						{
							details += " ";
						}
						details = details + currentItem.uri;
					}
				}
				else if(playlist != null)
				{
					if(playlist.getCurrentIndex() != -1)
					{
						details = this.describeTrack(playlist.getCurrentItem());
					}
				}
				if(details.length() == 0)
				{
					details = this.getString(R.string.listening_to, AppUtils.getAppName(this, shareSourceId));
				}
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, details);
				startActivity(intent);

				break;
			}
			case R.id.goto_current_track:
			{
				result = true;
				boolean hasCurrentTrack = false;
				if(playlist != null && audioService != null)
				{
					final boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
					final int position = playlist.getCurrentIndex();
					if(active && position != -1)
					{
						hasCurrentTrack = true;

						final Intent intent = new Intent(this, Podcast13659_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						intent.putExtra("TRACK_INDEX", position);
						Podcast13659_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					}
				}
				if(!hasCurrentTrack)
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.shuffle_mode_off:
			case R.id.shuffle_mode_on:
			{
				if(playlist != null)
				{
					this.setShuffleMode(item.getItemId() == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if(playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if(playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case R.id.refresh:
			{
				saveListState(); // in case no state has been recorded yet
				this.refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Refresh", "Podcast13659");
				result = true;
				break;
			}
			case R.id.stop:
			{
				result = true;
				if(audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Saving here records the scroll position every time the activity leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListState();
		retainingConfig = false;
	}

	/**
	 * The go-to-current-track item is visible only while the service plays this list and a current
	 * index is set; supportInvalidateOptionsMenu calls elsewhere make this run again.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		final MenuItem item = menu.findItem(R.id.goto_current_track);
		if(item != null)
		{
			boolean enabled = false;

			if(playlist != null && audioService != null)
			{
				final boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
				final int position = playlist.getCurrentIndex();
				if(active && position != -1)
				{
					// Can only view details if we know exactly what is/was playing
					enabled = true;
				}
			}

			item.setVisible(enabled);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 are the ones setRingtoneWhenPermitted sends, and a grant sets that sound
	 * type for the saved track; a denial does nothing. The pending values are cleared for every
	 * result, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1; // prepare to be ready next request...
		pendingRequestValue = -1; // prepare to be ready next request...
	}

	/**
	 * Only expandable lists are checked: an EXPANDED status from the manager starts a new
	 * expansion and skips the rest, while SAVED reloads the saved file with a one-day maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(playlistExpandable)
		{
			AdLoader.resume();

			final PlaylistStatus status = Podcast13659_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The info dialog's scroll offset is read from its live view, so a restored dialog returns to
	 * the same place.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(pendingTrack != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && infoView != null)
		{
			final View scrollView = infoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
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

	/**
	 * Binds the audio service with a START intent and the cache service after also starting it;
	 * when the cache service is still bound its cache files are switched and merged again. Each
	 * receiver is created and registered only if the field is null, since onStop clears the
	 * fields.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		preferredPlayerMode = PodcastPreferences.getDefaultPlayMode(this);

		if(!audioServiceBound && !audioServiceBinding)
		{
			audioServiceBinding = true;
			final Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if(!cacheServiceBound && !cacheServiceBinding)
		{
			cacheServiceBinding = true;
			// Call startService so the service will not get killed if all clients unbind.
			final Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// BIND_IMPORTANT together with BIND_AUTO_CREATE creates the service if needed and
			// raises its priority while this activity is bound.
			bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		}
		else if(cacheServiceBound && audioCacheService != null)
		{
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast13659_cache.dat");
		}

		if(cacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if(cacheServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
			}
		}

		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.Podcast13659.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev430593.app453820.Podcast13659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev430593.app453820.Podcast13659.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev430593.app453820.Podcast13659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev430593.app453820.Podcast13659.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync, unbinds the audio service, detaches the cache service from the adapter, saves the
	 * cache while the reference is still set, then unbinds the cache service and unregisters all
	 * four receivers.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if(playlistExpandable && !Podcast13659_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if(audioServiceBound || audioServiceBinding)
		{
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if(adapter != null)
		{
			adapter.setCacheService(null);
		}

		// Runs before audioCacheService is cleared below; it receives null when the cache service
		// never connected.
		AudioCacheService.saveCacheIfChanged(this, audioCacheService);

		if(cacheServiceBound || cacheServiceBinding)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}

		if(cacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached view references are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(final int color, final int textColor)
	{
		// A color of -1 is ignored and the previous toolbar color is kept.
		if(color != -1)
		{
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist with repeat reset to OFF and
	 * the current play order kept, reconcile it with the service and rebuild the adapter; only
	 * LOADED saves it again, since the expand request already asks for a save, and only EXPANDED
	 * hides the refresh progress. NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if("com.mivorio.dev430593.app453820.Podcast13659.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Hand the new playlist to the service if the service has no playlist or is using this one
				final boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// updateService is computed before the field is replaced, so it compares the
				// service's list with the previous playlist.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// The play order is read before the playlist is replaced, so the new list inherits
				// the old list's shuffle mode.
				final Playlist.ShuffleMode shuffleMode = getPlayOrder();
				final Playlist thePlaylist = Podcast13659_PlaylistManager.getCurrentPlaylist();
				if(thePlaylist != null)
				{
					playlist = thePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					setupAdapter();
					savePlaylist();
					if(updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if("com.mivorio.dev430593.app453820.Podcast13659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				refreshPlaylist();
			}
			else if("com.mivorio.dev430593.app453820.Podcast13659.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlayOrder();
				final Playlist thePlaylist = Podcast13659_PlaylistManager.getCurrentPlaylist();
				if(thePlaylist != null)
				{
					playlist = thePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					setupAdapter();
					if(updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				hideRefreshProgress();
			}
			else if("com.mivorio.dev430593.app453820.Podcast13659.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.mivorio.dev430593.app453820.Podcast13659.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String statusName = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
				if(statusName != null)
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING leads to an action.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status)
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Listens for broadcasts relating to the AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Redraws the rows on status changes, shows a toast when a deleted file belongs to
			// this list, restarts the sync and redraws when either of the two cache files has
			// loaded, and toasts cache errors that carry a message.
			final String action = intent.getAction();

			if("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(playlist != null)
					{
						playlist.indexOf(fromUri);
					}
				}
			}
			else if("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(playlist != null)
					{
						final int index = playlist.indexOf(fromUri);
						if(index != -1)
						{
							Toast.makeText(Podcast13659.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else if("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
				// Only the shared cache file and this playlist's own file start a sync; loads of
				// other cache files are ignored.
				if(filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast13659_cache.dat")))
				{
					if(cacheSyncTask != null)
					{
						cacheSyncTask.cancel(true);
					}
					cacheSyncTask = new CacheSyncTask();
					if(cacheSyncTask != null)
					{
						cacheSyncTask.execute();
					}

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action))
			{
				final String message = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
				if(message != null && message.length() > 0)
				{
					Toast.makeText(Podcast13659.this, message, Toast.LENGTH_LONG).show();
				}
			}

		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Every broadcast is ignored unless the service is playing this list; state changes
			// redraw the rows, position changes move the seek bar and time label, and errors
			// replace the status text.
			final String action = intent.getAction();

			if(!isPlayingThisPlaylist())
			{
				// Not playing this playlist
				return;
			}
			else if("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
				intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					// A missing position extra counts as 0.
					final int progress = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					if(currentTimeView == null)
					{
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if(currentTimeView != null)
					{
						currentTimeView.setText(formatTime(progress));
					}
				}
			}
			else if("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{

			}
			else if("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action))
			{
				final String message = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
				if(message != null)
				{
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * Brings the cache state of the playlist's tracks up to date with the files on storage and with the player state.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		public CacheSyncTask()
		{
		}

		@Override
		protected Object doInBackground(final Object[] params)
		{
			// Runs off the main thread on copies of the shared playlist, audioService and
			// audioCacheService fields taken at its start. It checks for cancellation before each track, so
			// onStop can stop it partway through the list. It returns true when any cache entry
			// changed, so the list is redrawn only when needed.
			boolean playlistChanged = false;
			// For each cached track, a file marked downloaded but missing loses its keep flag, and
			// a DOWNLOADED entry is either marked kept or reset to NONE depending on whether its
			// file exists. QUEUED downloads of remote, non-live tracks restart when downloads are
			// allowed, and PLAYING or STREAMING marks on tracks that are not current become
			// STOPPED. For example an item left PLAYING while the service plays another item of
			// this list is set to STOPPED and the result becomes true.
			final Playlist currentPlaylist = playlist;
			final Playlist playlist = currentPlaylist;
			final AudioService audioService = Podcast13659.this.audioService;
			final AudioCacheService audioCacheService = Podcast13659.this.audioCacheService;
			if(currentPlaylist != null && audioCacheService != null)
			{
				final boolean externalStorageWriteAvailable = StorageUtils.isExternalStorageAvailable();
				final boolean externalStorageAvailable = StorageUtils.isDownloadAllowed();
				if(audioService != null)
				{
					final boolean active = (playlist.isSamePlaylist(audioService.getPlaylist()));
					// When the service plays another list, the comparison uses AudioItem.empty()
					// instead of the service's current item.
					final AudioItem streamTrack = active ? audioService.getCurrentItem() : AudioItem.empty();

					final int count = playlist.size();
					for(int index = 0; index < count; index++)
					{
						if(isCancelled()) break;
						final AudioItem item = playlist.getItem(index);
						if(item != null)
						{
							final String fromUri = item.uri;
							final boolean current = item.isSameAs(streamTrack);

							if(audioCacheService.isInCache(fromUri))
							{
								final CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
								if(cacheItem.downloaded)
								{
									boolean fileExists = false;
									// When external storage is not writable the file counts as
									// missing, so the keep flag is cleared.
									if(externalStorageWriteAvailable)
									{
										if(audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											final File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
											fileExists = file.exists();
										}
									}
									if(!fileExists)
									{
										audioCacheService.setKeepFile(fromUri, false);
										playlistChanged = true;
									}
								}
								else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									boolean fileExists = false;
									if(externalStorageWriteAvailable)
									{
										if(audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											final File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
											fileExists = file.exists();
										}
									}
									if(fileExists)
									{
										// Flag as downloaded
										audioCacheService.setKeepFile(fromUri, true);
									}
									else
									{
										// the file no longer exists, so reset the state
										audioCacheService.setState(fromUri, CacheItem.CacheStatus.NONE);
									}

									playlistChanged = true; // since state change
								}

								final CacheItem.CacheStatus state = cacheItem.status;
								if(externalStorageAvailable && state == CacheItem.CacheStatus.QUEUED)
								{
									// Restart the queued download
									if(item.isRemote() && !item.type.isLiveStream())
									{
										audioCacheService.download(item.uri, false);
									}
								}
								else if(state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING)
								{
									if(!active || !current)
									{
										// Not currently playing
										audioCacheService.setState(fromUri, CacheItem.CacheStatus.STOPPED);
										playlistChanged = true;
									}
								}
							}

							// PLAYING, STREAMING and PAUSED states
							if(active && current)
							{
								if(audioService.isPlaying())
								{
									if(audioService.isStreaming())
									{
										audioCacheService.setState(fromUri, CacheItem.CacheStatus.STREAMING);
									}
									else
									{
										audioCacheService.setState(fromUri, CacheItem.CacheStatus.PLAYING);
									}
									playlistChanged = true;
								}
								else if(audioService.isPaused())
								{
									audioCacheService.setState(fromUri, CacheItem.CacheStatus.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Same as above, without the player state
					final int count = playlist.size();
					for(int index = 0; index < count; index++)
					{
						if(isCancelled()) break;
						final AudioItem item = playlist.getItem(index);
						if(item != null)
						{
							final String fromUri = item.uri;
							if(audioCacheService.isInCache(fromUri))
							{
								final CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);

								if(cacheItem.downloaded)
								{
									boolean fileExists = false;
									if(externalStorageWriteAvailable)
									{
										if(audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											final File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
											fileExists = file.exists();
										}
									}
									if(!fileExists)
									{
										audioCacheService.setKeepFile(fromUri, false);
										playlistChanged = true; // since state change
									}
								}
								else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									final boolean fileExists;
									if(externalStorageWriteAvailable)
									{
										if(audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											final File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
											fileExists = file.exists();
										}
										else
										{
											fileExists = false;
										}
									}
									else
									{
										fileExists = false;
									}

									if(fileExists)
									{
										// Flag as downloaded
										audioCacheService.setKeepFile(fromUri, true);
									}
									else
									{
										// the file no longer exists, so reset the state
										audioCacheService.setState(fromUri, CacheItem.CacheStatus.NONE);
									}

									playlistChanged = true; // since state change
								}
							}
						}
					}
				}
			}
			else if(playlist != null)
			{
			}

			return playlistChanged;
		}


		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(final Object result)
		{
			// Runs on the main thread and redraws the list only when the task was not cancelled
			// and some cache entry changed.
			Boolean resultValue = (Boolean)result;

			if(!isCancelled() && resultValue)
			{
				if(recyclerView != null)
				{
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
