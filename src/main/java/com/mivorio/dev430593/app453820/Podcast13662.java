/*
 * Shows a podcast episode list in a RecyclerView and keeps it in step with a bound playback
 * service and a bound audio cache service. On creation the playlist is either built directly from
 * resource arrays or requested from a playlist manager service. The manager's results come back as
 * local broadcasts, handled by receivers that onStart registers and onStop removes. When either
 * service connects, the playlist is handed over or adopted, and a CacheSyncTask reconciles every
 * track's cache state off the main thread. Row context menu entries are routed by group id to
 * play, download, stream, rewind, delete, share, ringtone and track info actions; track info uses
 * managed dialogs 3 (progress) and 2 (details), whose state survives recreation through the saved
 * instance bundle.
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

/**
 * The adapter reports row taps through onEpisodeClick and row long-presses through
 * onCreateItemContextMenu, while onClick serves the player buttons, which it tells apart by view
 * id.
 */
public class Podcast13662
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Gates the download entries in the row context menu; being static, one value is shared by
	 * every instance of this screen.
	 */
	private static boolean downloadsEnabled;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
	 * passing the literal "material".
	 */
	private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();

	protected RecyclerView recyclerView;
	private View trackInfoView;
	/**
	 * Track whose details are being fetched while progress dialog 3 is up. onSaveInstanceState
	 * writes it under "GettingTrackInfo", and a non-null value after restore makes onCreate treat
	 * the info dialog as still in progress.
	 */
	AudioItem pendingTrack;
	protected LinearLayoutManager layoutManager;
	/**
	 * Vertical scroll offset of the info dialog's description area. It is reset to 0 for each new
	 * result, read from the live view in onSaveInstanceState and reapplied by onPrepareDialog.
	 */
	int trackInfoScrollY;
	private int toolbarColor;
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * Compared against a live stream uri by isNewBadHtml: when they match, onPrepareDialog skips
	 * the stream info download and shows empty stream details. Kept across recreation under
	 * "LastBad7Html"; being volatile, a write from any thread is visible to the next read.
	 */
	volatile String lastBadHtml;
	private int primaryTextColor = 0xdfffffff;
	private TextView currentTimeView;
	private AudioCacheService cacheService;
	private Toast toast = null;
	private SeekBar seekBar;
	private AudioCacheApi playlistSource;
	private int secondaryTextColor = 0xdfffffff;
	private TextView trackTitleView;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) kept while a write-settings or storage
	 * permission step is outstanding; -1 means nothing is pending. The dialog, result and cancel
	 * exits of those flows reset it together with pendingItemId.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist position the pending ringtone request applies to. onRequestPermissionsResult reads
	 * it back instead of taking it from the callback, so it has to be set before the request is
	 * made.
	 */
	private int pendingItemId = -1;
	/**
	 * True while details dialog 2 should be showing. Its OK button or a cancel clears it; it is
	 * saved as "ShowingTrackInfo", and onPrepareDialog checks it before filling the view.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private boolean notificationEnabled = false;
	/**
	 * When set, track 0 starts once both the playlist and the service are available.
	 * refreshAdapter and the audio connection clear it after one attempt, and onCreate starts it
	 * at false.
	 */
	private boolean playOnConnect;
	private boolean configRetained;
	private PlayMode playbackMode = PlayMode.STREAM;
	private MenuItem refreshItem;
	/**
	 * Remembers that the refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu starts the spinner once the refresh item is found, and the flag survives
	 * recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is set only when the playlist comes from the
	 * manager service and can be expanded.
	 */
	private boolean refreshNeeded;
	/**
	 * True when the track resource arrays describe a playlist that the manager service must
	 * expand; it switches onCreate, onRestart and onStop onto the load, expand and save path.
	 */
	private boolean playlistExpandable;
	private boolean audioBound = false;
	private boolean ringtoneEnabled = false;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It
	 * takes precedence over playOnConnect and is reset to -1 after the first attempt to play it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set when bindService is called for the cache service, before the connection arrives.
	 * Together with cacheConnected it stops onStart from binding twice and tells onStop that an
	 * unbind is owed.
	 */
	private boolean cacheBindRequested;
	/**
	 * Same role as cacheBindRequested, for the playback service; playTrack also sets it when it
	 * binds, so onStop unbinds whichever path did the binding.
	 */
	private boolean audioBindRequested = false;
	private boolean cacheConnected;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareActionShown = false;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread, so Runnables posted to it run there; the info
	 * callbacks use it to reach the dialogs.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotation = -1;
	/**
	 * Last status or error text shown in the title view, saved as "StatusText" so that onCreate
	 * can show it again.
	 */
	private String statusText;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Passed to AppUtils.getAppName to build the fallback share text when no track description is
	 * available.
	 */
	int shareTrackIndex = -1;
	/**
	 * The info fetch currently running. Cancelling progress dialog 3 or destroying the activity
	 * cancels it, and the completion paths set it back to null.
	 */
	TrackInfoTask metadataTask;

	/**
	 * Binding flow for the playback service: onServiceConnected decides whose playlist wins, then
	 * starts a cache sync and any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service instance; holding it lets this screen
			// call service methods directly instead of sending intents.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			audioBound = true;
			hasPlayerControls();
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases. If the service holds a non-empty copy of this same playlist, that
				// instance is adopted and the adapter rebound to it. If the service holds nothing,
				// this playlist is handed over. If it holds a different non-empty playlist, that
				// playlist is left playing untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Sharing one instance means the index and playback state changes the
						// service makes are seen by the adapter without copying.
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setAutoPlay(isListMode());
						isListMode();
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(isListMode());
				}
				isListMode();
				startCacheSync();
				// autoPlayTrack wins over playOnConnect: an "AutoPlayTrack" extra of 4 plays track
				// 4 and clears both flags, so track 0 is not started as well.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playOnConnect = false;
				} else
				if (playOnConnect)
				{
					playTrack(0);
					playOnConnect = false;
				}
			}
			// Rebuilding the menu lets onPrepareOptionsMenu re-evaluate the go-to-current-track
			// item now that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy
			// nulls it.
			audioBound = false;
		}

	};

	/**
	 * Binding flow for the cache service; the adapter and CacheSyncTask read download state
	 * through it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheConnected = true;
			// Selects the shared cache file first and then merges this screen's own cache file
			// into it; a LOADED broadcast for either name triggers another sync in
			// AudioCacheServiceReceiver.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast13662_cache.dat");
			isListMode();
			// With cache data present, the playback service is switched to auto-play if it is
			// already on this playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				audioService.setAutoPlay(true);
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheService(cacheService);
			// A sync started before this connection could not see this cache service, so a fresh
			// one is run; startCacheSync cancels the older task first.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// The adapter is detached from the cache service so rows stop reading state from a
			// service that is gone.
			cacheConnected = false;
			playlistSource = null;
			isListMode();
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheService(null);
		}

	};

	// Toggles the current time label on and off.
	private BlinkController blinkTimer = new BlinkController(new Runnable() {

		@Override
		public final void run()
		{
			// Each tick flips blinkOn after using it, so the label alternates between visible and
			// invisible on successive runs; nothing happens until the label has been looked up.
			if (currentTimeView != null)
			{
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}

	});

	/**
	 * Seek bar updater that re-posts itself every 1000 ms, but only while the service reports
	 * playing; once playback stops, the chain ends and must be posted again to resume.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the bar is still set to that
					// value and the label shows "0:00" instead of a formatted time.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(formatPosition(position));
					} else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(Podcast13662.this.progressUpdater, 1000L);
					return;
				}
				// Reached only when the seek bar view is absent; the runnable then ends without
				// re-posting.
				hasPlayerControls();
			}
		}

	};

	/**
	 * requestCode is the request code of the PendingIntent. Callers pass a fresh value from
	 * RequestCodes.next() for each download.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		Intent intent;
		PendingIntent pendingIntent;
		intent = buildPlayIntent(context, playlist, trackIndex, title);
		// PendingIntents are matched on request code and intent, not on extras. Reusing a code for
		// a different track would return an existing PendingIntent carrying the old track's
		// extras, because flags 0 keeps a matching one as it is.
		pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
		return pendingIntent;
	}

	/**
	 * Builds the PLAY command for AudioService: track index, player type 2, the playlist id when
	 * known, the manager prefix, an optional title, and a nested PendingIntent that asks the
	 * manager to load the saved playlist JSON.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
	{
		Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
		if (playlist != null)
		{
			intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX", Podcast13662_PlaylistManager.getPrefix());
		if (title != null && !title.isEmpty())
		{
			intent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", title);
		}
		Intent loadIntent = Podcast13662_PlaylistManager.createLoadIntent(context, "Podcast13662_playlist.json");
		// Each call takes a new request code so that the nested load PendingIntents of different
		// downloads do not collapse into one.
		intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
		return intent;
	}

	/**
	 * Builds share text for a track. With a title, details go in brackets in the order artist,
	 * album, date, followed by the uri: title "Ep 1", artist "Ann", a date and no album give "Ep 1
	 * (Ann, <short date>) <uri>", and a date alone gives "Ep 1 (<short date>) <uri>". Without a
	 * title only the uri is used, and with neither an empty string is formatted into listening_to.
	 */
	private String describeTrack(AudioItem track)
	{
		String description = "";
		if (track != null)
		{
			String title = track.title;
			if (title != null && title.length() > 0)
			{
				String artist = track.artist;
				String album = track.album;
				String date = track.date;
				boolean hasArtist;
				boolean hasAlbum;
				boolean hasDate;
				if (artist != null && artist.length() > 0)
					hasArtist = true;
				else
					hasArtist = false;
				if (album != null && album.length() > 0)
					hasAlbum = true;
				else
					hasAlbum = false;
				if (date != null && date.length() > 0)
					hasDate = true;
				else
					hasDate = false;
				if (hasArtist || hasAlbum || hasDate)
				{
					String titleWithDetails = title + " (";
					if (hasArtist)
					{
						String withArtist = titleWithDetails + artist;
						titleWithDetails = hasAlbum ? withArtist + ", " + album : withArtist;
						// The date string is parsed by DateParser and shown as an abbreviated date
						// only, formatted for the device locale by DateUtils.
						if (hasDate)
							titleWithDetails = titleWithDetails + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					else
					if (!hasAlbum)
					{
						if (hasDate)
							titleWithDetails = titleWithDetails + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					else
					{
						titleWithDetails = titleWithDetails + album;
						if (hasDate)
							titleWithDetails = titleWithDetails + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title = titleWithDetails + ")";
				}
				// title is never empty here, so a space always separates the title part from the uri.
				description = (title.length() > 0 ? title + " " : title) + track.uri;
			} else
			{
				String uri = track.uri;
				if (uri != null && uri.length() > 0)
					description = track.uri;
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * requestCode is the request code (1, 2 or 3) and trackIndex the track index. Both are kept in fields until the
	 * permission result arrives, and -1 in either means nothing is pending.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex)
	{
		// Both values are stored before any branch so that the dialog listeners and
		// onRequestPermissionsResult can read them later.
		pendingRequestCode = requestCode;
		pendingItemId = trackIndex;
		// If permission is already held, the ringtone is set at once and the pending fields are
		// cleared below.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog defers the real request to its OK button, which uses the stored
			// code; declining or cancelling clears both pending fields.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Podcast13662.this, new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE
							}, pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingItemId = -1;
					}

				});
			} else
			{
				ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, requestCode);
			}
			return;
		}
		// Maps request code to ringtone type: 1 gives type 1 (ringtone), 2 gives type 2
		// (notification), 3 gives type 4 (alarm). onRequestPermissionsResult uses the same table,
		// so the two must change together.
		switch (requestCode)
		{
		case 1:
			setRingtone(trackIndex, 1);
			break;

		case 2:
			setRingtone(trackIndex, 2);
			break;

		case 3:
			setRingtone(trackIndex, 4);
			break;

		default:
			break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * Asks the manager service to load the saved playlist JSON, passing the maximum age accepted
	 * for the saved copy. The answer comes back as PLAYLIST_LOADED, which installs the playlist,
	 * or as PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast13662.PlaylistManager.action.LOAD", null, this, Podcast13662_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast13662_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Clears the task and pending track at once, then does the dialog work through uiHandler so
	 * that it runs on the main thread whatever thread called this.
	 */
	void showTrackInfo(final AudioItem track, final StreamInfo info)
	{
		metadataTask = null;
		pendingTrack = null;
		if (uiHandler != null)
			uiHandler.post(new Runnable() {

				@Override
				public final void run()
				{
					// Progress dialog 3 is removed rather than dismissed, so the next info request
					// builds it fresh; dialog 2 is shown only after the fields it displays have
					// been filled.
					removeDialog(3);
					applyStreamInfo(track, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(track.uri);
				}

			});
	}

	/**
	 * Changes only the in-memory playlist; unlike setRepeatMode, nothing is written to preferences
	 * or sent to the service. A null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		if (message != null && message.length() > 0)
		{
			// One Toast is reused so that rapid taps replace the visible text instead of queuing
			// several toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the repeat mode in three places, in order: the service, the playlist, and the
	 * REPEAT_MODE preference, stored by enum name.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev430593.app453820.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously on the calling thread, so the preference is stored
				// before the toast appears.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0 && message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Fills the info fields for a live stream. A real result, meaning not the shared
	 * StreamInfo.empty() instance, adds the current song below a blank line: title "Radio" with
	 * song "Jazz" becomes "Radio", two line separators, then "Jazz". It also builds a five-line
	 * block of status, current and unique listeners, peak, maximum and bitrate.
	 */
	private void applyStreamInfo(AudioItem track, StreamInfo info)
	{
		String shoutcastText;
		if (info != null && info != StreamInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? track.title + lineSeparator + lineSeparator + info.getSongTitle() : track.title;
			shoutcastText = new StringBuilder()
				.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		} else
		{
			trackInfoTitle = track.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are blanked so that onPrepareDialog hides those sections for
		// streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * The same click listener receives both buttons, so callers switch on which button was
	 * pressed; back or a touch outside the dialog goes only to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		(new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private static boolean hasPlayerControls()
	{
		return false;
	}

	/**
	 * A null service or an empty name returns false before any disk check; otherwise the service
	 * maps the name to a path, whose existence is then checked.
	 */
	private boolean cachedFileExists(AudioCacheService cacheService, String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True when html is non-null and differs from lastBadHtml; while lastBadHtml is still null,
	 * every non-null uri counts as new.
	 */
	private boolean isNewBadHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	private static String formatPosition(int position)
	{
		return TimeFormatter.formatTime(position);
	}

	/**
	 * On API 23 and later, writing system settings needs the user to allow it in the system
	 * settings screen. The OK button opens that screen for this package with request code 50, and
	 * onActivityResult resumes the flow from the stored pending values.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemId = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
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

		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemId = -1;
			}

		});
	}

	// Hands the new playlist to the audio service, keeping the service's current track if it is the same playlist.
	private void adoptPlaylist(Playlist newPlaylist)
	{
		// Nothing happens until the service is bound; a service with no playlist simply receives
		// the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.prepare();
				// The comparison uses the field playlist. The receivers assign the new playlist to
				// that field before calling, so an equal playlist skips the index work and only
				// the playback state is copied.
				if (!oldPlaylist.isEqualTo(playlist))
				{
					// A service busy with an unrelated playlist keeps it, and the new playlist is
					// not handed over.
					if (!oldPlaylist.isSamePlaylist(newPlaylist))
						return;
					// The service's own index is kept when the item there still matches what the
					// service is playing. Otherwise the playing item is looked up in the new
					// playlist, first as an item and then by uri. If the episode moved from
					// position 3 to 5 after a refresh, the new cursor becomes 5; if it is gone,
					// the index is -1 and the cursor is left alone.
					int index = oldPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOf(item.uri);
						} else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new playlist inherits the service's playback state, so rows show the right
				// play or pause state straight away.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * The title view is looked up lazily and cached; playTrack and onStop drop the cached view, so
	 * the next call finds the current one.
	 */
	private void showStatus(String status)
	{
		statusText = status;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(status);
	}

	private static boolean showsNowPlayingText()
	{
		return false;
	}

	/**
	 * Moves the cursor, then reads the track through the adapter; with no adapter or no bound
	 * service, nothing is started.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track;
		if (adapter != null)
			track = adapter.getItem(trackIndex);
		else
			track = null;
		if (track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
			if (cacheService != null)
			{
				// A saved progress of 0 or more is passed as SEEK_TO, so playback resumes where
				// this episode was left.
				int progress = cacheService.getProgress(track.uri);
				if (progress >= 0)
				{
					intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", progress);
				}
			}
			startService(intent);
			trackTitleView = null;
			// startService keeps the service running beyond the binding. Binding only when not
			// already bound avoids a second connection, and the flag makes onStop unbind it.
			if (!audioBound)
			{
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Runs these checks in order, each ending with a toast on failure: storage mounted, playlist
	 * present, index valid, not a live stream, and for type 1 only, a voice-capable device.
	 * Notification and alarm sounds skip the last check.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		if (!isStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem track = null;
		if (playlist.isValidIndex(trackIndex))
			track = playlist.getItem(trackIndex);
		if (track == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (track.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!isVoiceCapable() && ringtoneType == 1)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		} else
		{
			// The ringtone service receives the item, the playlist folder and the type; its result
			// arrives as a broadcast to SetRingtoneReceiver.
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", track);
			intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
			return;
		}
	}

	private static boolean isListMode()
	{
		return true;
	}

	private static Playlist.RepeatMode defaultRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Maps the ringtone types used in this class (1, 2 and 4) to their labels; any other value
	 * throws IllegalArgumentException, so a new type needs a case here first.
	 */
	private String getRingtoneLabel(int ringtoneType)
	{
		int labelId;
		switch (ringtoneType)
		{
		case 1:
			labelId = R.string.ringtone;
			break;

		case 2:
			labelId = R.string.notification_sound;
			break;

		case 4:
			labelId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(labelId);
	}

	private static boolean isAutoPlayEnabled()
	{
		return false;
	}

	/**
	 * Evaluates to "podcast_event".
	 */
	private static String buildEventName()
	{
		return ("Podcast").toLowerCase() +
		"_event";
	}

	/**
	 * Publishes a playlist shell through the manager's static current playlist, then asks the
	 * manager to fill it from the four track resource arrays and save the result to the JSON file.
	 * The refresh spinner runs until PLAYLIST_EXPANDED, or an ERROR broadcast with status
	 * ERROR_EXPANDING, stops it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast13662.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast13662_PlaylistManager.class);
		Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
		playlistexpander.path = "Podcast13662/podcast_playlist_42";
		playlistexpander.source = Playlist.PlaylistSource.MANUAL;
		playlistexpander.shuffleMode = getShuffleMode();
		// Repeat mode starts at OFF here, and the receivers reset it to the default again when the
		// expanded playlist arrives.
		playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistexpander.itemClassName = "com.mivorio.dev430593.app453820.Podcast13662_Episode";
		Podcast13662_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast13662_track_files);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast13662_track_titles);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast13662_track_descriptions);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast13662_track_types);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast13662_playlist.json");
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and updates it afterwards. A null cache service is not
	 * passed to an existing adapter, which keeps whatever it had.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast13662));
		} else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (cacheService != null)
					adapter.setCacheService(cacheService);
			}
		}
		// The scroll position comes from preferences, so a reloaded list returns to the row stored
		// by saveScrollState.
		restoreScrollPosition();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on a different
				// playlist. The requested track is cleared either way.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else
			{
				// Without auto-play or playOnConnect there is nothing more to do. Even with
				// playOnConnect set, a service paused on this same playlist is not restarted at
				// track 0, so its paused position is kept.
				if (!playOnConnect)
					return;
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
					playTrack(0);
			}
			playOnConnect = false;
		}
	}

	/**
	 * Picks the shuffle mode by precedence: the local playlist first, then the service, then
	 * SEQUENTIAL. The local playlist's value is returned as it is.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null)
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			} else
			if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			} else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		return shuffleMode;
	}

	/**
	 * Reads "listIndex" from this activity's private preferences, defaulting to row 0.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Stores the first fully visible row, or row 0 when none is fully visible, together with the
	 * playlist's playback state and current index.
	 */
	private void saveScrollState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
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
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no separate settings permission, so writing is treated as allowed.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Cancels any running sync first so that only one task works at a time. A new instance is
	 * created because an AsyncTask can be executed only once.
	 */
	private void startCacheSync()
	{
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null)
			cacheSyncTask.execute(new Void[0]);
	}

	private boolean isVoiceCapable()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as voice capable. Only PHONE_TYPE_NONE blocks
		// setting a ringtone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * When the refresh item does not exist yet, the request is recorded in progressWhenReady, and
	 * onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshProgress()
	{
		boolean startWhenReady;
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startWhenReady = false;
		} else
		{
			startWhenReady = true;
		}
		progressWhenReady = startWhenReady;
	}

	private void stopRefreshProgress()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		progressWhenReady = false;
	}

	/**
	 * The playlist is published through the manager's static slot before the service starts, since
	 * the SAVE intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast13662.PlaylistManager.action.SAVE", null, this, Podcast13662_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast13662_playlist.json");
		Podcast13662_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative positions are ignored. CLEAR_TOP brings back an existing episode screen instead of
	 * stacking a new one, and the playlist is handed over through the manager's static slot; an
	 * interstitial ad may be shown before the launch.
	 */
	@Override
	public final void onEpisodeClick(int position)
	{
		if (position < 0)
			return;
		Intent intent = new Intent(this, Podcast13662_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast13662_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * The group id encodes the action and the item id the row position, and onContextItemSelected
	 * switches on the group. Groups added here: 4 share, 6 info, 11 download and play, 12
	 * download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem track = playlist.getItem(position);
		if (track != null)
			menu.setHeaderTitle(track.title);
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		if (cacheService != null)
		{
			boolean isCurrent = true;
			// The first branch covers a remote track that is neither a local file nor downloaded
			// yet. Every other track falls to the second branch, where the menu follows the
			// playlist's stored playback state.
			if (track != null && track.isRemote() && !track.isLocalFile() && !cacheService.isDownloaded(track.uri))
			{
				if (downloadsEnabled)
				{
					String uri = track.uri;
					CacheItem.CacheStatus status;
					boolean canDownload;
					// Download is offered only when the cache state is none of QUEUED,
					// DOWNLOADING, DOWNLOADED or PLAYING; download-and-play is also hidden while
					// the track is STREAMING.
					if (cacheService != null && (status = cacheService.getState(uri)) != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING)
						canDownload = true;
					else
						canDownload = false;
					if (canDownload)
					{
						if (cacheService.getState(track.uri) != CacheItem.CacheStatus.STREAMING)
							menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
				}
				if (cacheService != null && cacheService.getState(track.uri) == CacheItem.CacheStatus.DOWNLOADING)
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				String streamUri = track.uri;
				CacheItem.CacheStatus streamStatus;
				boolean canStream;
				// Stream is offered unless the track is already STREAMING, DOWNLOADING, DOWNLOADED
				// or PLAYING.
				if (cacheService != null && (streamStatus = cacheService.getState(streamUri)) != CacheItem.CacheStatus.STREAMING && streamStatus != CacheItem.CacheStatus.DOWNLOADING && streamStatus != CacheItem.CacheStatus.DOWNLOADED && streamStatus != CacheItem.CacheStatus.PLAYING)
					canStream = true;
				else
					canStream = false;
				if (canStream)
					menu.add(14, position, 0, R.string.audio_context_menu_stream);
				// isCurrent holds only when the service is on this playlist and this row is its
				// current track; the audioService calls that follow rely on this to avoid a null
				// service.
				if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(position))
					isCurrent = false;
				if (isCurrent && audioService.isPlaying())
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
				{
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0)
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				} else
				if (cacheService.getProgress(track.uri) > 0)
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
			}
			else
			{
				if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(position))
					isCurrent = false;
				// Here the playlist's stored state drives the menu: play unless this row is
				// current and Playing, pause while Playing or Preparing, and stop unless Stopped.
				AudioService.PlaybackState playbackState = playlist.playbackState;
				if (!isCurrent || playbackState != AudioService.PlaybackState.Playing)
					menu.add(15, position, 0, R.string.audio_context_menu_play);
				if (isCurrent)
				{
					if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
					if (playbackState != AudioService.PlaybackState.Stopped)
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0)
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				} else
				if (cacheService.getProgress(track.uri) > 0)
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				// Delete appears only for a track whose file the cache reports as downloaded.
				if (track != null && cacheService.isDownloaded(track.uri))
					menu.add(19, position, 0, R.string.audio_context_menu_delete);
			}
		}
		if (shareEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast13662_activity_title);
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

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Code 50 comes from the write-settings screen opened by requestWriteSettings. If writing
		// is now allowed and a request is pending, the flow continues to the storage permission
		// step with the saved values; otherwise the pending values are dropped.
		if (requestCode == 50)
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingItemId != -1)
					requestStoragePermission(pendingRequestCode, pendingItemId);
			} else
			{
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play restarts at the playlist's cursor, or at track 0 when there is no playlist.
				intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
				startService(intent);
				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast13662");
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
			// While the service is on this playlist, previous and next go to the service;
			// otherwise only the local cursor moves and the list is redrawn.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles between
			// the two modes.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// A missing playlist or repeat mode counts as OFF, and the button cycles OFF,
			// ONE_TRACK, ALL_TRACKS, then back to OFF.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : defaultRepeatMode();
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
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// An item id of -1 is not one of this screen's row entries, so it goes to the base class.
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Group 6 shows the track info dialog.
		if (groupId == 6)
		{
			// The track is stored first because onPrepareDialog for dialog 3 reads pendingTrack to
			// start the fetch.
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(itemId);
				if (track != null)
				{
					pendingTrack = track;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId)
		{
		// Ringtone groups 1 to 3 each need their feature flag. The write-settings step comes
		// first, then the storage permission, then setRingtone.
		case 1:
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
					requestStoragePermission(1, itemId);
				else
					requestWriteSettings(1, itemId);
			}
			break;

		case 2:
			if (notificationEnabled)
			{
				if (canWriteSettings())
					requestStoragePermission(2, itemId);
				else
					requestWriteSettings(2, itemId);
			}
			break;

		case 3:
			if (alarmEnabled)
			{
				if (canWriteSettings())
					requestStoragePermission(3, itemId);
				else
					requestWriteSettings(3, itemId);
			}
			break;

		case 4:
			if (shareEnabled)
			{
				Intent intent = null;
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemId);
					if (track != null)
					{
						String description = describeTrack(track);
						// If the description is empty, the share text falls back to listening_to
						// with the app name.
						String shareText = description.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, shareTrackIndex)) : description;
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null)
					startActivity(intent);
			}
			break;

		case 11:
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(itemId);
				if (track != null && track.isRemote() && !track.isLiveStream())
				{
					// A fresh request code per download keeps each download's play PendingIntent
					// separate.
					int requestCode = RequestCodes.next();
					PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, itemId, track.title, requestCode);
					if (pendingIntent != null)
					{
						// With the cache service bound, the download starts directly; otherwise a
						// DOWNLOAD intent carrying the uri, AUTOPLAY true and the play
						// PendingIntent starts the service.
						if (cacheService != null)
						{
							cacheService.startDownload(track.uri, false, true, pendingIntent);
						} else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}
						buildEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast", "Play", "Podcast13662");
					} else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// Same as download-and-play, but with autoplay off and no play PendingIntent.
		case 12:
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(itemId);
				if (track != null && track.isRemote() && !track.isLiveStream())
				{
					if (cacheService == null)
					{
						Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", track.uri);
						intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
						startService(intent);
					} else
					{
						cacheService.download(track.uri, false);
					}
				}
			}
			break;

		case 13:
			if (playlist != null && cacheService != null)
			{
				AudioItem track = playlist.getItem(itemId);
				if (track != null)
					cacheService.cancelDownload(track.uri);
			}
			break;

		case 14:
		case 15:
			playTrack(itemId);
			buildEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Play", "Podcast13662");
			break;

		// Pause and stop act only when this row is the service's current track on this playlist;
		// other rows are ignored.
		case 16:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId))
			{
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;

		case 17:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId))
			{
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		// On the playing row, rewind seeks the service to 0 and clears the saved progress. On
		// another row only the saved progress is reset, which needs the cache service. The list is
		// redrawn only when one of these happened.
		case 18:
			if (audioService != null && playlist != null)
			{
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId))
				{
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setProgress(playlist.getUri(itemId), 0);
					changed = true;
				} else
				if (cacheService != null)
				{
					cacheService.setProgress(playlist.getUri(itemId), 0);
					changed = true;
				}
				if (changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		case 19:
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(itemId);
				if (track != null)
				{
					if (cacheService == null)
					{
						Intent deleteIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", track.uri);
						startService(deleteIntent);
					} else
					{
						cacheService.deleteFile(track.uri);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		// Every handled group returns true, even when its guard let nothing happen.
		return true;
	}

	/**
	 * Restores the saved fields, reads the launching intent on a fresh start, then picks one of
	 * three playlist paths depending on whether the manager is busy and whether the playlist needs
	 * expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast13662_activity_title);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// True when the details dialog was showing or a fetch was still pending at save time.
		boolean restoringDialog;
		if (savedInstanceState != null)
		{
			restoringDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringDialog;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
				restoringDialog = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				showStatus(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
		{
			restoringDialog = false;
		}
		Intent intent = getIntent();
		// The intent is read only on a fresh start, so a rotation does not request the same
		// auto-play again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playOnConnect = false;
		// If the manager is already loading or expanding, no new request is made here; the
		// playlist arrives through the manager's broadcast instead.
		if (!Podcast13662_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast13662_track_types, R.array.Podcast13662_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// When restoring with the info dialog shown or an info fetch pending, the load asks
				// for a max age of 0 instead.
				loadPlaylist(!showingTrackInfo && !restoringDialog ? DateUtils.DAY_IN_MILLIS : 0L);
			} else
			{
				// A non-expandable playlist is built straight from the four resource arrays and
				// shown at once, without the manager.
				Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
				playlistexpander.path = "Podcast13662/podcast_playlist_42";
				Playlist.PlaylistExpander builder = playlistexpander.addTracks(this, R.array.Podcast13662_track_files, R.array.Podcast13662_track_titles, R.array.Podcast13662_track_descriptions, R.array.Podcast13662_track_types);
				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.itemClassName = "com.mivorio.dev430593.app453820.Podcast13662_Episode";
				playlist = builder.build();
				refreshAdapter();
			}
		} else
		{
			// The flags are recomputed only on a fresh start; after recreation, the restored
			// values stand.
			if (savedInstanceState == null)
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast13662_track_types, R.array.Podcast13662_track_files);
			if (Podcast13662_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}

	/**
	 * Builds the managed dialogs: 2 shows track details, and 3 is the progress shown while they
	 * are fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case 2:
			// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = (new AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialogInterface, int which)
				{
					showingTrackInfo = false;
				}

			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialogInterface)
				{
					showingTrackInfo = false;
				}

			}).create();
			break;

		case 3:
			ProgressDialog progressdialog = new ProgressDialog(this);
			dialog = progressdialog;
			progressdialog.setMessage(getString(R.string.getting_track_info));
			progressdialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and removes the dialog, so a later
			// request creates it again; without a running task, the cancel does nothing further.
			progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialogInterface)
				{
					if (metadataTask != null)
					{
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrack = null;
						removeDialog(3);
					}
				}

			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The share action is kept only when shareActionShown is set, pinned to the app bar with a
		// share icon; otherwise it is removed.
		if (shareActionShown)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. Keeping its reference lets
		// startRefreshProgress and stopRefreshProgress drive it, and a spinner requested earlier
		// starts here.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				startRefreshProgress();
			}
		} else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuinflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Stops any info fetch and drops the pending track and the service reference before the
		// base class tears down.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
		// Opens the episode screen at the current track only when the service is on this playlist
		// and a current index exists; otherwise a toast says there is no current track.
		case R.id.goto_current_track:
			if (playlist != null && audioService != null)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (isSamePlaylist && currentIndex != -1)
				{
					Intent intent = new Intent(this, Podcast13662_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentIndex);
					Podcast13662_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					handled = true;
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;

		// The scroll position is saved before expanding, so the refreshed list returns to the same
		// row.
		case R.id.refresh:
			saveScrollState();
			expandPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast13662");
			handled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else
			{
				handled = false;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else
			{
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else
			{
				handled = false;
			}
			break;

		// With an active service, the share text is its now-playing text (unless it is the
		// no_track placeholder) followed by the current item's uri. Otherwise the playlist's
		// current track is described. Empty text falls back to the app name.
		case R.id.share:
			String shareText = "";
			if (audioService != null && audioService.isActive())
			{
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					shareText = getString(R.string.listening_to, nowPlaying);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null)
				{
					if (shareText.length() > 0)
						shareText = shareText + " ";
					shareText = shareText + currentItem.uri;
				}
			} else
			if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				shareText = describeTrack(playlist.getCurrentItem());
			}
			String text = shareText.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, shareTrackIndex)) : shareText;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;

		case R.id.shuffle_mode_off:
		case R.id.shuffle_mode_on:
			handled = playlist != null;
			if (handled)
				setShuffleMode(item.getItemId() == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		default:
			handled = false;
			break;
		}
		// Unhandled items, and repeat or shuffle items when there is no playlist, go to the base
		// class.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		saveScrollState();
		// configRetained is set by onRetainCustomNonConfigurationInstance and cleared again on
		// each pause.
		configRetained = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For dialog 2 it fills the view from the stored
	 * fields; for dialog 3 it starts the fetch for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				// Artist, album, year, stream details and description all follow one rule: the
				// heading, divider line and text are shown when the text is non-empty and set to
				// GONE otherwise.
				View view = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (view != null)
						view.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				view = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (view != null)
						view.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				view = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (view != null)
						view.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (view != null)
						view.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				view = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (view != null)
						view.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so that it runs after the description text has been
						// laid out and its height is known.
						if (scrollView != null)
							scrollView.post(new Runnable() {

								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}

							});
					}
				} else
				{
					if (view != null)
						view.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		} else
		if (id == 3)
		{
			final AudioItem track = pendingTrack;
			if (track != null)
			{
				// For live streams, stream statistics are downloaded unless the uri matches
				// lastBadHtml; in that case the dialog opens with empty statistics.
				if (track.isLiveStream())
				{
					if (isNewBadHtml(track.uri))
					{
						pendingTrack = track;
						Downloader.DownloadListener listener = new StreamInfoDownloadListener(this, track);
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						metadataTask = streamInfoTask;
						streamInfoTask.execute(new String[] {
							track.uri
						});
						return;
					}
					showTrackInfo(track, StreamInfo.empty());
					return;
				}
				pendingTrack = track;
				// The callback copies the values and clears the task fields where it is called,
				// then posts the dialog switch to uiHandler so that part runs on the main thread.
				// A missing or empty title falls back to the track's own title.
				TrackInfoCallback trackInfoListener = new TrackInfoCallback() {

					@Override
					public final void onTrackInfo(TrackInfo info)
					{
						final String title = info != null ? info.title : null, album = info != null ? info.album : null,
								artist = info != null ? info.artist : null, year = info != null ? info.year : null;
						metadataTask = null;
						pendingTrack = null;
						if (uiHandler != null)
							uiHandler.post(new Runnable() {

								@Override
								public final void run()
								{
									removeDialog(3);
									trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = track.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}

							});
					}

				};
				if (track.isAsset())
				{
					AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
					metadataTask = assetInfoTask;
					try
					{
						String uri = track.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path is "folder/uri" when the playlist has a non-empty folder,
						// and the uri alone otherwise.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetInfoTask.execute(new AssetFileDescriptor[] {
							getAssets().openFd(path)
						});
						return;
					}
					catch (IOException ioexception)
					{
						// If the asset cannot be opened, the stack trace is printed, the task
						// dropped and ShowCachedTrackInfo posted in its place.
						ioexception.printStackTrace();
						metadataTask = null;
						pendingTrack = null;
						if (uiHandler != null)
							uiHandler.post(new ShowCachedTrackInfo(this, track));
						return;
					}
				}
				// Tracks that are neither live streams nor assets are read from their uri by a
				// remote task.
				RemoteInfoTask remoteinfotask = new RemoteInfoTask(trackInfoListener);
				metadataTask = remoteinfotask;
				remoteinfotask.execute(new String[] {
					track.uri
				});
				return;
			}
			// With no pending track, for example after a restore that saved none, the progress
			// dialog is removed and the failure reported.
			if (uiHandler != null)
			{
				uiHandler.post(new Runnable() {

					@Override
					public final void run()
					{
						removeDialog(3);
						Toast.makeText(Podcast13662.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}

				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Uses the same condition as the handler in onOptionsItemSelected, so the item appears
		// only when it can act.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean visible = false;
			if (playlist != null && audioService != null)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (isSamePlaylist && currentIndex != -1)
					visible = true;
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
	{
		// Codes 1 to 3 map to ringtone types 1, 2 and 4, as in requestStoragePermission, and use
		// the stored pendingItemId. A denied or empty result sets nothing.
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingItemId, 1);
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingItemId, 2);
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(pendingItemId, 4);
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Pending values are cleared after every result, including denials and codes passed to the
		// base class.
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed on restart: an EXPANDED manager status triggers
		// a new expansion, and a SAVED one a reload that accepts a copy up to a day old.
		if (playlistExpandable)
		{
			AdLoader.resume();
			PlaylistStatus status = Podcast13662_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Keys written here must match those read in onCreate. The scroll offset is taken from the
		// live view only while the details dialog is showing.
		if (pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The default play mode is read again on each start, so a changed preference applies on
		// return.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		// The playback service is bound here but not started; the play paths start it with
		// startService.
		if (!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound. When it is already connected, its cache
		// files are reloaded instead.
		if (!cacheConnected && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else
		if (cacheConnected && cacheService != null)
		{
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Podcast13662_cache.dat");
		}
		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and nulls the field, so the next start registers it again.
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		if (audioReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev430593.app453820.Podcast13662.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev430593.app453820.Podcast13662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev430593.app453820.Podcast13662.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev430593.app453820.Podcast13662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev430593.app453820.Podcast13662.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Podcast13662_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioBound || audioBindRequested)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		// The adapter is detached from the cache service, and the cache is saved if changed,
		// before unbinding, so rows stop reading from the service before it goes away.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCacheService(null);
		AudioCacheService.saveCacheIfChanged(this, cacheService);
		if (cacheConnected || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheConnected = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// View references are dropped so the next lookups find current views, and the spinner is
		// stopped because the receiver that would end it is gone.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 means no color was produced, in which case the last color is kept.
		if (color != -1)
			toolbarColor = color;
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

	public class SetRingtoneReceiver
	  extends BroadcastReceiver
	{

	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
		       String action = intent.getAction();
		       if (!"com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET".equals(action))
		       {
		           "com.mivorio.dev430593.app453820.SetRingtoneService.ERROR".equals(action);
		       }
	    }

	}

	/**
	 * Turns manager broadcasts into playlist changes: LOADED and EXPANDED install the new
	 * playlist, NOT_LOADED falls back to expansion, and ERROR with ERROR_EXPANDING stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver
	  extends BroadcastReceiver
	{

	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();
	        if ("com.mivorio.dev430593.app453820.Podcast13662.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
	        {
	            // Decided before the playlist is replaced: false when there is no service or it
	            // holds a different playlist, true when it holds this one or none.
	            boolean wasPlaying = true;
	            if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
	                wasPlaying = false;

	            Playlist.RepeatMode rpMode = defaultRepeatMode();
	            // The shuffle mode is read from the old playlist before replacement, so it carries
	            // over, while the repeat mode is reset to OFF.
	            Playlist.ShuffleMode shuffleMode = getShuffleMode();
	            Playlist newPlaylist = Podcast13662_PlaylistManager.getCurrentPlaylist();

	            if (newPlaylist != null) {
	                playlist = newPlaylist;
	                playlist.repeatMode = rpMode;
	                playlist.shuffleMode = shuffleMode;
	                adoptPlaylist(playlist);
	                refreshAdapter();
	                // LOADED saves the playlist again; EXPANDED does not, because the expand
	                // request already asked the manager to save after expanding.
	                savePlaylist();

	                if (wasPlaying) {
	                    audioService.setPlaylist(playlist);
	                    audioService.playerType = 2;
	                }

	                isAutoPlayEnabled();
	                hasPlayerControls();
	                isListMode();
	                supportInvalidateOptionsMenu();
	            }
	        }
	        else if ("com.mivorio.dev430593.app453820.Podcast13662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
	        {
	            expandPlaylist();
	        }
	        else if ("com.mivorio.dev430593.app453820.Podcast13662.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            boolean wasPlaying = true;
	            if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
	                wasPlaying = false;

	            Playlist.RepeatMode rpMode = defaultRepeatMode();
	            Playlist.ShuffleMode shuffleMode = getShuffleMode();
	            Playlist newPlaylist = Podcast13662_PlaylistManager.getCurrentPlaylist();

	            if (newPlaylist != null) {
	                playlist = newPlaylist;
	                playlist.repeatMode = rpMode;
	                playlist.shuffleMode = shuffleMode;
	                adoptPlaylist(playlist);
	                refreshAdapter();

	                if (wasPlaying) {
	                    audioService.setPlaylist(playlist);
	                    audioService.playerType = 2;
	                }

	                isListMode();
	                supportInvalidateOptionsMenu();
	            }

	            stopRefreshProgress();
	        }
	        else if (!"com.mivorio.dev430593.app453820.Podcast13662.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
	                && "com.mivorio.dev430593.app453820.Podcast13662.PlaylistManager.broadcast.ERROR".equals(action)) {

	            // The status extra is parsed with valueOf, so it must be an exact PlaylistStatus
	            // name.
	            String statusString = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
	            if (statusString != null) {
	                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
	                switch (status) {
	                    case ERROR_EXPANDING:
	                        stopRefreshProgress();
	                        break;
	                    default:
	                        break;
	                }
	            }
	        }
	    }
	}

	/**
	 * Reacts to cache broadcasts by redrawing rows, reporting deletions and errors, and resyncing
	 * after a cache file loads.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isListMode();
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null)
					playlist.indexOf(uri);
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
				// A deletion toast appears only when the deleted uri belongs to this playlist.
				String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOf(uri) != -1)
					Toast.makeText(Podcast13662.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
				// Only the two cache files this screen uses trigger a resync and redraw.
				String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast13662_cache.dat"))) {
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			} else if (!"com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)
					&& "com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
				if (error != null && error.length() > 0)
					Toast.makeText(Podcast13662.this, error, Toast.LENGTH_LONG).show();
			}
		}

	}

	public class AudioServiceReceiver
	  extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Playback broadcasts are ignored unless the service is on this playlist.
			if (!isPlayingThisPlaylist())
				return;
			if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
				intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek bar and time label follow POSITION_CHANGED only when the bar view
				// exists.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(formatPosition(position));
					return;
				}
				hasPlayerControls();
			}
			else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				showsNowPlayingText();
			}
			else if (!"com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title view text through showStatus.
				String error = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
				if (error != null)
					showStatus(error);
			}
		}
	}

	// Brings the cached state of every track in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask
	{

		public CacheSyncTask()
		{
		}

		/**
		 * Runs off the main thread on copies of the activity's playlist and both services, taken
		 * at its start. Rules per track found in the cache: a kept file loses keepFile when storage is
		 * unavailable or the file is gone. A DOWNLOADED entry without keepFile gains it if the
		 * file exists, otherwise it drops to NONE. A QUEUED remote, non-live track is downloaded
		 * again when downloads are allowed. PLAYING or STREAMING on any track other than the
		 * service's current one becomes STOPPED. The loop stops early once the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object aobj[])
		{
			// The fields are copied once at the start, so the loop works on a fixed playlist and
			// fixed services even if the activity replaces them meanwhile.
			Playlist mPlaylist = playlist;
			Playlist playlist = mPlaylist;
			AudioCacheService cacheService = Podcast13662.this.cacheService;
			AudioService audioService = Podcast13662.this.audioService;
			boolean modified = false;
			if (mPlaylist != null && cacheService != null)
			{
				// Storage availability and download permission are checked once per run, not once
				// per track.
				boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
				boolean downloadAllowed = StorageUtils.isDownloadAllowed();
				if (audioService != null)
				{
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service is on another playlist, the empty item is compared instead,
					// so no track matches sameTrack.
					AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem trackItem = playlist.getItem(i);
						if (trackItem != null)
						{
							String uri = trackItem.uri;
							boolean sameTrack = trackItem.isSameAs(currentItem);
							if (cacheService.isInCache(uri))
							{
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									if (!(storageAvailable && cachedFileExists(cacheService, cacheItem.fileName)))
									{
										cacheService.setKeepFile(uri, false);
										modified = true;
									}
								} else
								if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									if (storageAvailable && cachedFileExists(cacheService, cacheItem.fileName))
										cacheService.setKeepFile(uri, true);
									else
										cacheService.setState(uri, CacheItem.CacheStatus.NONE);
									modified = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// A QUEUED track is downloaded again only when downloads are
								// allowed and the track is remote and not live. Otherwise, a
								// PLAYING or STREAMING state is reset to STOPPED on any track that
								// is not the service's current one.
								if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED)
								{
									if (trackItem.isRemote() && !trackItem.isLiveStream())
										cacheService.download(trackItem.uri, false);
								} else
								if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!samePlaylist || !sameTrack))
								{
									cacheService.setState(uri, CacheItem.CacheStatus.STOPPED);
									modified = true;
								}
							}
							// The current track's state is then taken from the service (streaming,
							// playing or paused) after the rules above, so it overrides them. A
							// stopped service leaves the state as the rules set it.
							if (samePlaylist && sameTrack)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
										cacheService.setState(uri, CacheItem.CacheStatus.STREAMING);
									else
										cacheService.setState(uri, CacheItem.CacheStatus.PLAYING);
									modified = true;
								} else
								if (audioService.isPaused())
								{
									cacheService.setState(uri, CacheItem.CacheStatus.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else
				{
					// Without a playback service only the file rules apply, and QUEUED and playing
					// states are left as they are.
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem trackItem = playlist.getItem(i);
						if (trackItem != null)
						{
							String uri = trackItem.uri;
							if (cacheService.isInCache(uri))
							{
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									// An entry whose file is still present is skipped without
									// marking the run as modified.
									if (storageAvailable && cachedFileExists(cacheService, cacheItem.fileName))
										continue;
									cacheService.setKeepFile(uri, false);
								} else
								{
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
										continue;
									if (storageAvailable && cachedFileExists(cacheService, cacheItem.fileName))
										cacheService.setKeepFile(uri, true);
									else
										cacheService.setState(uri, CacheItem.CacheStatus.NONE);
								}
								modified = true;
							}
						}
					}
				}
			}
			return modified;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The result is true when any entry changed; the list is redrawn only then, and only
			// if the task was not cancelled.
			Boolean loaded = (Boolean)result;
			if (!isCancelled() && loaded && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

/**
 * Meant to be posted to the main thread when details cannot be fetched: it removes progress dialog
 * 3 and shows a failure toast.
 */
static final class TrackInfoFailedRunnable implements Runnable {
	
	final Podcast13662 owner;
	
	TrackInfoFailedRunnable(Podcast13662 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/**
 * Fills the details fields from a track info result and opens dialog 2. It calls the dialogs
 * directly, so it has to be invoked on the main thread. The title is always the item's own title,
 * and a null result blanks artist, album and year.
 */
static final class TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Podcast13662 owner;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Podcast13662 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrack = null;
		owner.showDialog(2);
	}
}
}
