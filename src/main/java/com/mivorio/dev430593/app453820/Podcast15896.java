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
import android.content.res.Resources;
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
 * Acts as the View.OnClickListener for the playback buttons handled in onClick, and is passed to
 * PlaylistAdapter in refreshAdapter for episode clicks and context menus; most members read the
 * playlist, audioService and audioCacheService fields, which the service connections and the
 * playlist-manager receiver fill in asynchronously, so nearly every path checks them for null
 * first.
 */
public class Podcast15896 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Read only by onCreateItemContextMenu: while false, the download and download-and-play
     * entries are left out of the menu for tracks that are not yet downloaded.
     */
    private static boolean offlineCacheEnabled;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu starts the progress when it finds this set, and the flag survives
     * recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes the item
     * when this is false. It is set from the playlist's expandability in onCreate or restored from
     * the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; both dialog buttons reset it. It is saved across
     * recreation, and in onCreate a true value makes the playlist load request use a max age of 0
     * instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings hold the text shown by the info dialog; showTrackInfo and the lookup
     * callbacks write them, onPrepareDialog reads them, and all are saved in the instance state so
     * a recreated dialog shows the same content.
     */
    String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    /**
     * Item whose details are being looked up; set when Track info is chosen and cleared when a
     * lookup ends or is cancelled. onSaveInstanceState stores it, and onCreate treats a restored
     * value as an unfinished lookup.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState while the
     * dialog shows and reapplied by onPrepareDialog after layout; each new result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNewErrorHtml; when they are equal, onPrepareDialog
     * skips the stream lookup and shows empty stream info. It is volatile, so a write from any
     * thread is seen by later reads, and it is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    private LocalBroadcastManager localBroadcastManager;
	private AudioCacheApi adapterData;
    /**
     * Last text put in the track title view, kept so onSaveInstanceState can save it and onCreate
     * can show it again.
     */
    private String statusText;
    /**
     * Set in onCreate from the track resource arrays; when true, onStop saves the playlist and
     * onRestart may expand or reload it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the list and the audio service are ready; onCreate
     * resets it, and refreshAdapter or onServiceConnected clears it after use. autoPlayTrack takes
     * precedence over it.
     */
    private boolean playFirstPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The playlist shown in the list; it is replaced by the manager's playlist on LOADED and
     * EXPANDED broadcasts, and by the service's own instance in onServiceConnected when both
     * describe the same playlist.
     */
    private Playlist playlist;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private int toolbarSwatch;
    /**
     * Ringtone request kept across permission dialogs and the settings screen: type 1, 2 or 3 maps
     * to ringtone, notification or alarm in requestStorageAndSet, and -1 in both fields means
     * nothing is pending. The type also serves as the permission request code.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Taken from the binder in onServiceConnected; null until then and after onDestroy.
     * onServiceDisconnected leaves it set and only clears audioServiceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheServiceStarted is set as soon as onStart starts and binds the cache service, before the
     * connection arrives, so a second onStart does not bind twice; onStop clears both flags.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one sync is kept here; each place that starts one cancels the previous task first.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 until onCreate asks AppUtils for the id; used to name the app in share text.
     */
    int podcastId = -1;
    /**
     * Refreshed from the preferences on every onStart.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * One Toast reused by the mode setters, so quick repeated taps replace the text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    private int primaryTextColor = 0xdfffffff;
    private int secondaryTextColor = 0xdfffffff;
    /**
     * audioServiceBindRequested is set when bindService is called and audioServiceBound when the
     * connection arrives; onStart binds only when both are false, and onStop unbinds when either
     * is true, so a bind still in flight is undone too.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBindRequested = false;
    /**
     * Feature switches: the ringtone, notification, alarm and share context-menu handlers each
     * check theirs, and onCreateOptionsMenu checks shareMenuEnabled; all start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean blinkOn = false;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the main
     * thread; lookup callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();
	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the starting intent's AutoPlayTrack extra, read only on a fresh start;
	 * refreshAdapter or onServiceConnected plays it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	// toggles the visibility of the current time view
	private BlinkController blinkTimer = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null) {
				// blinkOn is applied before it is flipped: with its initial false the first tick
				// hides the view, the second shows it, and so on. Nothing happens while the view
				// has not been looked up.
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Wraps buildPlayIntent in a service PendingIntent. With flags 0 an existing PendingIntent
	 * that matches is returned unchanged, and extras do not take part in that match, so the
	 * caller's request code is what keeps intents for different tracks apart.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int position, String text, int requestId)
	{
		Intent playIntent = buildPlayIntent(context, playlist, position, text);
		return PendingIntent.getService(context, requestId, playIntent, 0);
	}

    private static Intent buildPlayIntent(Context context, Playlist playlist, int position, String text)
    {
        // The intent carries the track index, player type 2, the playlist id when a playlist is
        // given, the manager's action prefix and, when non-empty, the title.
        Intent playIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", position);
        playIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX", Podcast15896_PlaylistManager.getActionPrefix());
        if (text != null && !text.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", text);
        }

        // Load playlist from file
        Intent podcast15896Intent = Podcast15896_PlaylistManager.createLoadIntent(context, "Podcast15896_playlist.json");
        // The nested load PendingIntent gets its own request code from RequestCodes.next(), so it
        // does not match earlier ones; it asks the playlist manager to load the saved JSON file.
        int requestCode = RequestCodes.next();
        PendingIntent podcast15896PendingIntent = PendingIntent.getService(context, requestCode, podcast15896Intent, 0);
        playIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT", podcast15896PendingIntent);
        return playIntent;
    }

    /**
     * Builds the share text for an item: the title, then album, artist and a short date inside
     * parentheses, then a space and the uri, all passed through the listening_to string. For title
     * Ep 3, album Show, artist Ann and a date, the inner text is Ep 3 (Show, Ann, date) followed
     * by the uri; with only a date it is Ep 3 (date). A titled item with no album, artist or date
     * gives Ep 3 and the uri; an untitled item gives just the uri; a null item gives an empty
     * inner text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String albumTitle = item.album;
                String artistName = item.artist;
                String pubDate = item.date;

                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasDate = false;

                if (albumTitle != null && albumTitle.length() > 0) {
                    hasAlbum = true;
                }
                if (artistName != null && artistName.length() > 0) {
                    hasArtist = true;
                }
                if (pubDate != null && pubDate.length() > 0) {
                    hasDate = true;
                }
                // The parenthesised part lists only the fields that exist, separated by commas,
                // with the album first, then the artist, then the date.
                if (hasAlbum || hasArtist || hasDate) {
                    title += " (";
                    if (hasAlbum) {
                        title += albumTitle;
                        if (hasArtist) {
                            title += ", " + artistName;
                        }
                        if (hasDate) {
                            // The date is parsed and then formatted with the abbreviated month, so
                            // its wording follows the device locale.
                            Date date = DateParser.parse(pubDate);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasArtist) {
                        title += artistName;
                        if (hasDate) {
                            Date date = DateParser.parse(pubDate);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasDate) {
                        Date date = DateParser.parse(pubDate);
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                nowPlaying = title + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Runs the ringtone request once storage permission is there. The type and index are stored
     * first; if the permission is missing the method returns after asking for it, and
     * onRequestPermissionsResult finishes the job with the stored index. With the permission
     * granted it sets the track at once and clears the pending request. A type other than 1, 2 or
     * 3 just clears it.
     */
    private void requestStorageAndSet(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the explanation dialog comes first
            // and the real request is made only from its positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String explanation = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast15896.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            // The negative button shares this listener, so any button other than
                            // positive drops the pending request.
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(explanation, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            // The pending fields stay set here because the permission result arrives later and
            // needs pendingTrackIndex.
            return;
        }
        switch (type) {
            case 1:
                setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAs(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the given maximum
     * age; onCreate passes 0 when a track info dialog or lookup is being restored and one day
     * otherwise, and onRestart passes one day. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent podcast15896Intent = new Intent("com.mivorio.dev430593.app453820.Podcast15896.PlaylistManager.action.LOAD", null, this, Podcast15896_PlaylistManager.class);
        podcast15896Intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast15896_playlist.json");
        podcast15896Intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(podcast15896Intent);
    }

    /**
     * On connection the activity's playlist and the service's are reconciled. If the service holds
     * a non-empty playlist that isSamePlaylist with ours, the activity switches to the service's
     * instance and gives it to the adapter; if the service's playlist is null or empty, ours is
     * handed over; if it holds a different non-empty playlist, it is left alone. A fresh
     * CacheSyncTask then runs and a pending autoplay is served.
     */
    private final ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Podcast15896.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // set the pending playlist and player type
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }
                // The previous sync is cancelled before a new one starts, so the older loop stops
                // at its next isCancelled check instead of writing states alongside the new one.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // Unlike refreshAdapter, this path plays the pending track whatever the player's
                // state; autoPlayTrack wins over playFirstPending, and both are cleared. The block
                // runs only when the activity already has a playlist and the service reference is
                // non-null.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
            // Rebuilding the menu lets onPrepareOptionsMenu show or hide the go-to-current-track
            // item for the new service state.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            audioServiceBound = false;
        }
    };

    /**
     * On connection the cache service is pointed at the shared cache file and then told to merge
     * this podcast's cache file, in that order. The adapter gets the service so rows can show
     * cache state, and a new CacheSyncTask reconciles entries; a LOADED broadcast naming either
     * file also starts a new sync in AudioCacheServiceReceiver.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Podcast15896.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast15896_cache.dat");

            // Autoplay is re-enabled on the audio service only when it already holds this
            // activity's playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }

            // cache service is needed to refresh adapter
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheService(audioCacheService);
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
        public void onServiceDisconnected(ComponentName className)
        {
            // The adapter is given null so it no longer holds the disconnected service.
            cacheServiceBound = false;

            // remove adapter data
            adapterData = null;
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheService(null);
            }
        }
    };

    /**
     * Applies a repeat mode to the audio service and the local playlist, each only if present, and
     * stores the mode name under REPEAT_MODE with commit, which writes synchronously. A toast is
     * shown only for non-empty text, so the options-menu paths, which pass null, change the mode
     * silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app453820.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(Podcast15896.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Sets the shuffle mode on the local playlist only, without telling the service or storing it;
     * the toast works as in setRepeatMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Podcast15896.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Stores the text for onSaveInstanceState and shows it in the track title view, looking the
     * view up again whenever the cached reference was cleared, as playTrackAt and onStop do.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts a track: it marks the index current in the playlist, takes the item from the adapter
     * and, if both the item and the service exist, hands the playlist to the service and sends a
     * play intent with the track index. Nothing plays when the adapter, item or service is absent,
     * though the index has already been set. The service is also bound when it is not yet.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (playlistAdapter != null)? playlistAdapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				// A saved position from the cache service resumes playback there; a progress of 0
				// is sent too, while a negative value leaves the SEEK_TO extra out.
				int progress = audioCacheService.getProgress(item.uri);
				if (progress >= 0) {
					intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", progress);
				}
			}
            startService(intent);

			// Cleared so the next setStatusText finds the view again.
			trackTitleView = null;
			if (! audioServiceBound) {
				audioServiceBindRequested = true;
				// The play intent doubles as the bind intent; audioServiceBindRequested marks it
				// so onStop unbinds it.
				this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
    }

	/**
	 * Updates the seek bar and time label from the service's position and reposts itself every
	 * second while the service is playing; once playback stops, or the service or seek bar is
	 * null, the loop ends until something posts it again. A position of -1 sets the bar to -1 and
	 * the label to 0:00.
	 */
	private final Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null) {
                return;
            }
			if (seekBar == null) {
				return;
			}
			int pos = audioService.getPosition();
			if (pos != -1) {
				seekBar.setProgress(pos);
				if (currentTimeView == null) {
					currentTimeView = (TextView) findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText(TimeFormatter.formatTime(pos));
				}
			} else {
				seekBar.setProgress(pos);
				if (currentTimeView == null) {
					currentTimeView = (TextView) findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText("0:00");
				}
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, 1000L);
			}
		}
	};

    /**
     * Fills the track info fields for an item and opens the info dialog. The task and item are
     * cleared at once, before the posted work, so a state save in between no longer records a
     * pending lookup. All UI work goes through the main-thread handler, so this can be called from
     * a background callback.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 dismisses the progress dialog and drops it, so the next
                    // Track info request builds a new one.
                    removeDialog(3);
                    String streamInfoText = "";
                    // Stream details are added only for a non-null StreamInfo that is not the very
                    // object StreamInfo.empty() returns, as the check is by reference. The status
                    // line says online for any non-zero status, followed by current and unique
                    // listeners, peak, maximum and bitrate, one per line.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // When a song title is present it goes two line separators below the
                        // title, for example "Ep 3", a blank line, then "Song".
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ?
                                item.title + lineSep + lineSep + streamInfo.getSongTitle() :
                                item.title;
                        streamInfoText = getString(streamInfo.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners,
                                        streamInfo.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners,
                                        streamInfo.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate,
                                        streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for streams.
                    trackInfoShoutcast = streamInfoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which reads the fields just set.
                    showDialog(2);
                    setStatusText(item.uri);
                }
            });
        }
    }

    /**
     * Builds a two-button confirmation dialog; one listener serves both buttons and tells them
     * apart by the which value, and the cancel listener covers the back key.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        Dialog dialog = dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * True for a non-null value that differs from lastBadHtml. For example, with lastBadHtml null
     * any stream uri gives true; once lastBadHtml equals that uri it gives false, and a null uri
     * also gives false.
     */
    private boolean isNewErrorHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the pending request and asks the user to open the system screen that grants
     * write-settings access for this package. The screen is started with request code 50, which
     * onActivityResult matches to go on to the storage step; the negative button and cancel drop
     * the request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        String explanation = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(explanation, onClickListener, onCancelListener);
    }

    /**
	 * This class will handle refreshing the cache status ASYNCHRONOUSLY.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{

		public CacheSyncTask()
		{
		}

		/**
		 * Works on local copies of the three fields, taken at the start, so later changes on the
		 * main thread do not affect this pass, and returns false at once without a playlist or
		 * cache service. It returns true when at least one cache state or keep flag was written,
		 * which makes onPostExecute refresh the list. With no audio service only file checks run;
		 * with one, queued downloads are also started and playing states reconciled. Each loop
		 * stops as soon as the task is cancelled.
		 */
		@Override
		protected Boolean doInBackground(Void... params)
		{
			final AudioCacheService audioCacheService = Podcast15896.this.audioCacheService;
			final Playlist playlist = Podcast15896.this.playlist;
			final AudioService audioService = Podcast15896.this.audioService;
			boolean ret = false;
			if (playlist != null && audioCacheService != null) {
				boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
				boolean autoSyncEnabled = StorageUtils.isDownloadAllowed();
				if (audioService != null) {
					// isCurrentPlaylist limits the playback-state changes below to the playlist
					// the service holds.
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// For a different playlist AudioItem.empty() becomes the item each track is
					// compared against in place of the service's current one.
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);

							// determine if item is in cache
							if (audioCacheService.isInCache(uri)) {
								boolean fileExists = false;
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								// An entry marked downloaded loses the mark when its file is missing
								// or storage is unavailable. A DOWNLOADED entry gains the mark
								// when its file exists and is reset to NONE otherwise. This also
								// happens when storage is merely unmounted, because fileExists
								// then stays false.
								if (cacheItem.downloaded) {
									if (storageAvailable) {
										if (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                            fileExists = file.exists();
										}
									}
									if (!fileExists) {
										audioCacheService.setKeepFile(uri, false);
										ret = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (storageAvailable) {
										if (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                            fileExists = file.exists();
										}
									}
									if (fileExists) {
										audioCacheService.setKeepFile(uri, true);
									} else {
										audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
									}
									ret = true;
								}
								// The state is read from the CacheItem fetched before the setState
								// calls above.
								CacheItem.CacheStatus state = cacheItem.status;

								// force start or stop
								if (autoSyncEnabled && state == CacheItem.CacheStatus.QUEUED) {
									// Queued items start downloading only while downloads are
									// allowed, and only when the item is downloadable and not a
									// live stream.
									if (item.isDownloadable() && !item.isLiveStream()) {
										audioCacheService.download(item.uri, false);
									}
								} else if (state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING) {
									// A PLAYING or STREAMING mark on anything other than the
									// service's current track of this playlist is changed to
									// STOPPED.
									if (!(isCurrentPlaylist && isCurrent)) {
										audioCacheService.setState(uri, CacheItem.CacheStatus.STOPPED);
										ret = true;
									}
								}
							}

							// mark the playback state of the current item
							if (isCurrentPlaylist && isCurrent) {
								// This runs for each non-null item, cached or not; a current item
								// that is neither playing nor paused keeps its state.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setState(uri, CacheItem.CacheStatus.STREAMING);
									} else {
										audioCacheService.setState(uri, CacheItem.CacheStatus.PLAYING);
									}
									ret = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setState(uri, CacheItem.CacheStatus.PAUSED);
									ret = true;
								}
							}
						}
					}
				} else {
					// Without the service only the file checks run. Entries that need no change
					// skip to the next item with continue, so ret is set only when a keep flag or
					// state was written: a downloaded entry whose file exists, or an entry that is
					// neither downloaded nor DOWNLOADED, changes nothing.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.isInCache(uri)) {
								boolean fileExists = false;
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (storageAvailable) {
										if (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                            fileExists = file.exists();
										}
									}
									if (fileExists) {
										continue;
									} else {
										audioCacheService.setKeepFile(uri, false);
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (storageAvailable) {
										if (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                            fileExists = file.exists();
										}
									}
									if (fileExists) {
										audioCacheService.setKeepFile(uri, true);
									} else {
										audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
									}
								} else {
									continue;
								}
								ret = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = audioCacheService;
			}
			return ret;
		}

		/**
		 * The list is refreshed only for a task that was not cancelled and reported a change;
		 * notifyDataSetChanged redraws every row.
		 */
		@Override
		protected void onPostExecute(Boolean result)
		{
			if (!isCancelled() && result && recyclerView != null) {
				final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * States written before cancellation stay in the cache service; the list is just not
		 * refreshed for them here.
		 */
		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Sets a playlist track as ringtone, notification or alarm sound by starting
	 * SetRingtoneService with the item, the playlist folder and the type. The request is refused
	 * with a toast when external storage is not mounted, the playlist or item is absent, or the
	 * item is a live stream. A device without telephony can still set notification and alarm
	 * sounds, but not a ringtone.
	 */
	private void setTrackAs(final int trackIndex, final int ringtoneType)
	{
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem trackItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (trackItem != null) {
					if (trackItem.isLiveStream()) {
						String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
						String prompt = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
						Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
					} else if (hasPhoneService()) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", trackItem);
						intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", trackItem);
							intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			String prompt = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
			Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display strings; any other value throws
	 * IllegalArgumentException, so callers pass only those constants.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String ret;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ret = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ret = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ret = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ret;
	}

	/**
	 * Lower-cases Podcast and appends _event, giving podcast_event.
	 */
	private static String getEventName()
	{
		return ("" + "Podcast").toLowerCase() + "_event";
	}

	/**
	 * Repeat mode applied by both playlist-manager branches when a playlist arrives.
	 */
	private static Playlist.RepeatMode getRepeatModeDefault()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Looks for a shuffle mode in the local playlist first, then in the audio service, and falls
	 * back to SEQUENTIAL when neither exists; a playlist whose mode is null yields null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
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
	 * Hands the given playlist to the audio service, keeping the current track
	 * if the service is already playing the same playlist.
	 */
	private void selectPlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new playlist. When the service's playlist is not
		// equal to the activity's field and is a different playlist from the new one, the method
		// returns without handing it over. For the same playlist it carries the current track
		// across: it keeps the service's index if that entry is still the service's current item,
		// and otherwise searches the new list by item and then by uri. A service with no playlist
		// just receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (! servicePlaylist.isEqualTo(playlist)) {
					if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// For example, if the service's index is -1 but its current item sits at index
					// 2 of the new list, indexOf finds 2 and the new list's current index becomes
					// 2; if neither search finds it, the index stays -1 and isValidIndex decides
					// whether anything is set.
					if (trackIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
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
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's playback state is copied onto the new playlist whenever this point
				// is reached with a service playlist, including the equal case.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

    /**
     * Rebuilds the playlist from the resource arrays through the manager service: a template with
     * path, MANUAL source, the current shuffle mode, repeat OFF and the episode item class is
     * published with setCurrentPlaylist before the EXPAND request goes out. The request names the
     * four resource arrays and the JSON file and asks the manager to save after expanding. Refresh
     * progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
		Intent podcast15896Intent = new Intent("com.mivorio.dev430593.app453820.Podcast15896.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast15896_PlaylistManager.class);
        Playlist.PlaylistExpander loader = new Playlist.PlaylistExpander(this);
        loader.path = "Podcast15896/podcast_playlist_34";
        loader.source = Playlist.PlaylistSource.MANUAL;
        loader.shuffleMode = getShuffleMode();
        loader.repeatMode = Playlist.RepeatMode.OFF;
		loader.itemClassName = "com.mivorio.dev430593.app453820.Podcast15896_Episode";
		Podcast15896_PlaylistManager.setCurrentPlaylist(loader.build());

		// Expand playlist
        podcast15896Intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast15896_track_files);
        podcast15896Intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast15896_track_titles);
        podcast15896Intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast15896_track_descriptions);
        podcast15896Intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast15896_track_types);
        podcast15896Intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast15896_playlist.json");
        podcast15896Intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(podcast15896Intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, passing the activity for its three leading arguments, and
     * later just swaps in the current playlist and, when bound, the cache service. The saved
     * scroll position is reapplied on each call, and then a pending autoplay is handled.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // update track list
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast15896);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    playlistAdapter.setCacheService(audioCacheService);
                }
            }
        }

        // restore last ListView row position
        restoreScrollPosition();

        // A pending autoplay starts only while the service is stopped, or while it is paused on
        // a different playlist. In any other state the request is dropped, and both flags are
        // cleared either way.
        if (playlist != null && audioService != null) {
            // autoPlayTrack is checked before playFirstPending; for example, with autoPlayTrack 4
            // and a stopped service, track 4 plays and both requests are cleared, while with a
            // service already playing the request is dropped.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(autoPlayTrack);
                } else if (audioService.isPaused() && !isCurrentPlaylist) {
                    // different playlist
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused() && !isCurrentPlaylist) {
                    // different playlist
                    playTrackAt(0);
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * Scrolls to the row index stored under listIndex in the activity's own preferences, or to row
     * 0 when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        int currentPosition = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(currentPosition);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, as listIndex, and the
     * playlist's playback state name and current index when a playlist exists. getPreferences uses
     * a file private to this activity, and commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (currentPosition == RecyclerView.NO_POSITION) {
            currentPosition = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor edit = prefs.edit();
        if (edit == null) {
            return;
        }
        edit.putInt("listIndex", currentPosition);
        if (playlist != null) {
            edit.putString("playerState", playlist.playbackState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
        }
        edit.commit();
    }

	/**
	 * True only when the service holds the same playlist as the activity; it says nothing about
	 * whether audio is playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

    /**
     * Before API 23 write access to system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Assumes a phone when the telephony service is unavailable; otherwise a phone type of
     * PHONE_TYPE_NONE, as on devices without a cellular radio, gives false.
     */
    private boolean hasPhoneService()
    {
        boolean ret = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            ret = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return ret;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount gives false.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it records the
	 * request in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
	}

	/**
	 * Also clears the deferred request so a later menu creation does not start the progress again.
	 */
	private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
	}

    /**
     * Saves the playlist state to a JSON file.
     */
    private void savePlaylist() {
        // The playlist is published to the manager before the SAVE request is sent; a
        // PLAYLIST_SAVED broadcast is matched by the receiver but does nothing.
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast15896.PlaylistManager.action.SAVE", null, this, Podcast15896_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast15896_playlist.json");
        Podcast15896_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reacts to the cache service broadcasts registered in onStart; LocalBroadcastManager delivers
     * them on the main thread, so views can be touched directly. Status changes and reloads of
     * either cache file refresh the list, a deleted file for a track in this playlist shows a
     * toast, and errors with text are toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// refresh adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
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
						int trackIndex = playlist.indexOf(fromUri);
						if (trackIndex != -1) {
							Toast.makeText(Podcast15896.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
				if (filename != null) {
					// A reload of the shared or the podcast's cache file restarts the sync so
					// entries are checked against the newly loaded data.
					if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast15896_cache.dat")) {
						if (cacheSyncTask != null) {
							cacheSyncTask.cancel(true);
						}
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null) {
							cacheSyncTask.execute();
						}

						// refresh adapter
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast15896.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Reacts to audio service broadcasts, but ignores every one, errors included, while the
	 * service holds a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (! isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
				int playerType;
				String state = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
				playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek bar and time label follow the reported position; a missing extra
					// counts as 0.
					int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
					}
				}
			} else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
				// Error text replaces the status text and is saved with it.
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * Both SetRingtoneService actions registered in onStart are matched, but neither changes
	 * anything here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

    /**
     * Applies the manager's results. On LOADED and EXPANDED it takes the manager's current
     * playlist, sets repeat to the default and keeps the shuffle mode read from the previous
     * playlist, selects it for the service and refreshes the list. NOT_LOADED starts an expansion,
     * and the ERROR branch ends refresh progress only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.Podcast15896.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old playlist; a service with no playlist counts as current, while an
                // absent service does not.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                // getShuffleMode is called before the assignment below, so the mode comes from the
                // previous playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Podcast15896_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    selectPlaylist(playlist);
                    refreshAdapter();
                    // Only a loaded playlist is saved here; the expand request already asks the
                    // manager to save.
                    savePlaylist();
                    // set the pending playlist and player type
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app453820.Podcast15896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app453820.Podcast15896.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Podcast15896_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    selectPlaylist(playlist);
                    refreshAdapter();
                    // set the pending playlist and player type
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
				// Progress is hidden even when the manager has no current playlist.
				hideRefreshProgress();
            } else if ("com.mivorio.dev430593.app453820.Podcast15896.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.Podcast15896.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status travels as an enum name; a name not in PlaylistStatus makes
                    // valueOf throw IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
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

	// ----------------------------------------
	// Menu processing
	// ----------------------------------------

	/**
	 * Opens the episode screen for the selected track.
	 */
	@Override
	public final void onEpisodeClick(int trackIndex)
	{
		// Negative indexes are ignored. The playlist is published to the manager before the
		// episode activity starts, and the intent is handed to AdLoader.showInterstitial inside an
		// IntentLauncher rather than started directly.
		if (trackIndex < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast15896_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast15896_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
	}

	/**
	 * Fills the context menu of a track.
	 *
	 * @param menu
	 *            Context menu that items will be added to.
	 * @param trackIndex
	 *            index of the item being selected
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		// protect against empty playlist or null item
		if (playlist == null || ! playlist.isValidIndex(trackIndex)) {
			return;
		}
		// Each entry's item id is the track index and its group id the action, which
		// onContextItemSelected switches on. Track info is offered for every valid index and share
		// whenever shareEnabled is set; the other entries need the cache service.
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		if (audioCacheService != null) {
			// Downloadable remote tracks that are not yet downloaded get download and stream
			// choices with controls driven by the live player; downloaded ones get play controls
			// driven by playlist.playbackState plus delete.
			if (item != null && item.isDownloadable() && ! item.isLocalFile()) {
				boolean showCache = false;
				if (! audioCacheService.isDownloaded(item.uri)) {
					showCache = true;
				}
				if (showCache) {
					if (offlineCacheEnabled) {
						boolean showDownload = false;
						String uri = item.uri;
						if (audioCacheService != null) {
							CacheItem.CacheStatus state = audioCacheService.getState(uri);
							// Download is offered unless the track is queued, downloading,
							// downloaded or playing; download-and-play is also left out while it
							// streams.
							showDownload = state != CacheItem.CacheStatus.QUEUED &&
									state != CacheItem.CacheStatus.DOWNLOADING &&
									state != CacheItem.CacheStatus.DOWNLOADED &&
									state != CacheItem.CacheStatus.PLAYING;
						}
						if (showDownload) {
							if (audioCacheService.getState(item.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
						}
					}

					String uri = item.uri;
					// Cancel appears only while the track downloads.
					boolean showCancelDownload = audioCacheService != null ? audioCacheService.getState(uri) == CacheItem.CacheStatus.DOWNLOADING : false;
					if (showCancelDownload) {
						menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
					}

					String itemUri = item.uri;
                    CacheItem.CacheStatus cacheState;
					// Stream is offered unless the track is streaming, downloading, downloaded or
					// playing; cacheState is assigned inside the condition so getState runs once.
					boolean showStream = audioCacheService != null ? (cacheState = audioCacheService.getState(itemUri)) != CacheItem.CacheStatus.STREAMING &&
							cacheState != CacheItem.CacheStatus.DOWNLOADING &&
							cacheState != CacheItem.CacheStatus.DOWNLOADED &&
							cacheState != CacheItem.CacheStatus.PLAYING : false;
					if (showStream) {
						menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
					}
					boolean isCurrentPlaylist = audioService != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
					boolean isCurrent = isCurrentPlaylist && playlist.isCurrent(trackIndex);
					// Pause needs this track to be current in the service's playlist and playing;
					// stop also covers paused. Rewind appears for the current track when its
					// position is past 0, and for other tracks when the cache holds saved progress
					// above 0.
					if (isCurrent && audioService.isPlaying()) {
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						if (audioCacheService.getProgress(item.uri) > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
				} else {
					boolean isCurrent = audioService != null ? playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex) : false;
					AudioService.PlaybackState state = playlist.playbackState;
					// For example, for the current track in state Playing the menu has pause and
					// stop but no play; in state Paused it has play and stop; for another track it
					// has play.
					if (! isCurrent || state != AudioService.PlaybackState.Playing) {
						menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
							menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						if (audioCacheService.getProgress(item.uri) > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
					if (item != null) {
						if (audioCacheService.isDownloaded(item.uri)) {
							menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
						}
					}
				}
			} else {
				// Local files and tracks that are not downloadable use the same play, pause, stop,
				// rewind and delete rules as downloaded tracks.
				boolean isCurrent = audioService != null ? playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex) : false;
				AudioService.PlaybackState state = playlist.playbackState;
				if (! isCurrent || state != AudioService.PlaybackState.Playing) {
					menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
				}
				if (isCurrent) {
					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					}
					if (state != AudioService.PlaybackState.Stopped) {
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					if (audioCacheService.getProgress(item.uri) > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
				if (item != null) {
					if (audioCacheService.isDownloaded(item.uri)) {
						menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
					}
				}
			}
		}
		if (shareEnabled) {
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Handles the selection of a track context menu item.
	 *
	 * @param item
	 *            The context menu item that was selected.
	 * @return true if the item was handled here
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// The item id carries the track index (see onCreateItemContextMenu). An id of -1 comes from a
		// menu this class did not build, so it goes to super, as do unknown groups.
		final int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
            // Track info stores the item and shows the progress dialog; onPrepareDialog for dialog
            // 3 starts the lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
				break;
			// Each ringtone kind first needs write-settings access, then storage permission;
			// either step may leave the request pending until a system result comes back. A
			// disabled switch consumes the selection without doing anything.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
					    requestStorageAndSet(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
                        requestStorageAndSet(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
                        requestStorageAndSet(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // The share text is built from the item with buildNowPlayingText and
                            // sent as plain text through ACTION_SEND.
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
            // Stream and play both start the track through playTrackAt and log a Play event.
            case 15:
            case 14:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast15896");
                break;
            case 16:
                {
                    // Pause and stop apply only to the track the service is on in this playlist;
                    // other selections are consumed silently.
                    boolean isCurrentPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrent = isCurrentPlaylist && playlist.isCurrent(trackIndex);
                    if (isCurrent) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                {
                    boolean isCurrentPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrent = isCurrentPlaylist && playlist.isCurrent(trackIndex);
                    if (isCurrent) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                {
                    // Rewind seeks the current track to 0 and clears its saved progress; for
                    // another track it only clears the saved progress, which needs the cache
                    // service. The list is refreshed when either happened.
                    boolean success = false;
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrent = isCurrentPlaylist && playlist.isCurrent(trackIndex);
                        if (isCurrent) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            success = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            success = true;
                        }
                        if (success) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            case 12:
                // Downloads go straight to the bound cache service, or as a DOWNLOAD intent that
                // starts it when it is not bound; live streams and non-downloadable items are
                // skipped.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
			case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.isLiveStream()) {
                        // Download-and-play builds a play PendingIntent with a fresh request code
                        // and gives it to the cache service along with the download, directly or
                        // through the AUTOPLAY_INTENT extra.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingPlayIntent = buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (pendingPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent podcast15896Intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                podcast15896Intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                                podcast15896Intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                                podcast15896Intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(podcast15896Intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast15896");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; without it the selection
                // does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 19:
                // Deletion uses the bound service or starts it with a DELETE intent, as downloads
                // do.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent podcast15896Intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            podcast15896Intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                            startService(podcast15896Intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
		// Every known group reports the selection as handled, even when a switch or null field
		// made it do nothing.
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		Resources resources = getResources();
		return resources.getString(R.string.Podcast15896_activity_title);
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
	 * Parent activity class names come from a string array resource.
	 */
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
		// One static ParentChecker is shared by all instances of this activity.
		return parentChecker.isReachable(this, "material");
	}

    @Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Supplies the audio_main layout, in which onCreate looks up the recycler and ad layout.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Continues setting a track as ringtone after the write settings screen returns.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final android.content.Intent data)
	{
        // Request code 50 comes from requestWriteSettingsPermission. If access is now granted and
        // a request is pending, it continues with the storage step; otherwise the pending request
        // is dropped. The result code is not consulted, only canWriteSettings.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSet(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called when the activity has detected the user's press of the back key.
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

    /**
     * Handles clicks on the playback control buttons.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        // Play hands the activity's playlist to the service and plays its current index, or 0
        // without a playlist; a playlist with no current track sends -1. Nothing happens before
        // the service is bound.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast15896");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go to the service when it holds this playlist; otherwise only the
            // local playlist's cursor moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Any mode other than SEQUENTIAL, null included, toggles to SEQUENTIAL.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String toastText = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(shuffleMode, toastText);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String toastText = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(shuffleMode, toastText);
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist or no
            // mode the cycle starts from OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * Sets up the list, restores dialog and menu state, reads a one-time autoplay request and
     * obtains the playlist; the services are bound later in onStart, so playback requests made
     * here wait for onServiceConnected or refreshAdapter.
     */
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast15896_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(Podcast15896.this);
		recyclerView.setLayoutManager(layoutManager);

		if (podcastId == -1) {
			podcastId = AppUtils.getPodcastId(this);
		}
		boolean retaining = false;
		if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored trackInfoItem means a lookup was interrupted; like a visible info dialog
            // it makes the playlist load below skip the one-day age.
            retaining = trackInfoItem != null;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // read the auto-play track from the starting intent, if present
        Intent startingIntent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation after a rotation does
        // not replay the track.
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // While the manager is already loading or expanding, no new request is sent; the running
        // one reports through the receiver registered in onStart. Expandability is recomputed only
        // on a fresh start, and refresh progress is shown again for an expansion.
        boolean isLoadingOrExpanding = Podcast15896_PlaylistManager.isLoadingOrExpanding(this);
        if (! isLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15896_track_types, R.array.Podcast15896_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean skipDelay = showingTrackInfo || retaining;
                // For example, a normal start passes one day as the maximum age, while a restored
                // info dialog passes 0.
                loadPlaylistIfStale(skipDelay ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // create an album playlist from resources
                Playlist.PlaylistExpander loader = new Playlist.PlaylistExpander(this);
                // A playlist that cannot be expanded is built here directly from the four resource
                // arrays and shown at once; no manager request is sent and needRefreshAction is
                // not set.
                loader.path = "Podcast15896/podcast_playlist_34";
                loader = loader.addTracks(this,
                        R.array.Podcast15896_track_files,
                        R.array.Podcast15896_track_titles,
                        R.array.Podcast15896_track_descriptions,
                        R.array.Podcast15896_track_types);
                loader.source = Playlist.PlaylistSource.MANUAL;
                loader.shuffleMode = getShuffleMode();
                loader.repeatMode = Playlist.RepeatMode.OFF;
                loader.itemClassName = "com.mivorio.dev430593.app453820.Podcast15896_Episode";

                // create the playlist
                playlist = loader.build();

                // fill the track list
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15896_track_types, R.array.Podcast15896_track_files);
            }
            if (Podcast15896_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

		// route the volume keys to the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// show banner ad
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The banner ad goes into contentAdLayout; onDelayedAdLoad loads it there again.
		AdLoader.loadAd(this, contentAdLayout);

		// get the device rotation
		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			// The rotation is read only if the default display is available.
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds the two managed dialogs once per id until removeDialog drops them; content is filled
	 * each time in onPrepareDialog. Dialog 2 inflates the track info layout into trackInfoView,
	 * which onPrepareDialog and onSaveInstanceState search for child views; its OK button and
	 * cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id) {
			case 2:
				final LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                Dialog trackInfoDialog = dialogBuilder
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface aDialog, final int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
					dialog = trackInfoDialog;
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(Podcast15896.this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(final DialogInterface dialog) {
							// Cancel stops the running lookup and drops the dialog; with no task
							// running it just closes.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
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
		MenuInflater inflater = getMenuInflater();

        // Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share item is kept as an always-visible action with its icon when shareMenuEnabled
		// is set, and removed otherwise.
		if (shareMenuEnabled) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int iconId = R.drawable.ic_share_black_24dp;
                    shareMenuItem.setIcon(iconId);
                }
			}
		} else {
			menu.removeItem(R.id.share);
		}

        // The refresh item is kept only when needRefreshAction is set, and a deferred progress
        // request starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// reload ads
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);
	}

	@Override
	public void onDestroy()
	{
        // Cancels a running lookup and clears the pending item before teardown; the audioService
        // reference is dropped here, while the binding itself is released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

		super.onDestroy();
	}

	/*
	 * Called when an item in the options menu is selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		int itemId = item.getItemId();
		switch (itemId) {
			// Stop sends the service's stop action when bound.
			case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
				break;
            case R.id.refresh:
                {
                    // The list position and playback state are saved before expandPlaylist
                    // rebuilds the playlist, so refreshAdapter can return to the same row.
                    savePlaybackState();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Refresh", "Podcast15896");
                    break;
                }
			case R.id.preferences:
				Intent prefsIntent = new android.content.Intent(this, PodcastPreferences.class);
				startActivity(prefsIntent);
				break;
			case R.id.goto_current_track:
                Intent episodeIntent = null;
                // Go to current track opens the episode screen only when the service holds this
                // playlist and it has a current index; otherwise a toast says there is none.
                if (playlist != null && audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (isCurrentPlaylist && trackIndex != -1) {
                        episodeIntent = new Intent(this, Podcast15896_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast15896_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (episodeIntent != null) {
                    startActivity(episodeIntent);
                } else {
                    Toast.makeText(Podcast15896.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
				break;
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    // The shuffle and repeat items need a playlist; without one they report not
                    // handled and fall through to super.
                    if (playlist != null) {
                        setShuffleMode(shuffleMode, null);
                    } else {
                        handled = false;
                    }
                    break;
                }
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    if (playlist != null) {
                        setShuffleMode(shuffleMode, null);
                    } else {
                        handled = false;
                    }
                    break;
                }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                {
                    // Share text comes from the active service's now-playing text, unless it
                    // equals the no_track string, followed by the current item's uri; otherwise
                    // from the playlist's current item; failing both, from the app name. For
                    // example, now-playing Ep 3 with uri U gives the listening_to text for Ep 3, a
                    // space and U.
                    String nowPlaying = "";
                    if (audioService != null && audioService.isActive()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += audioItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(audioItem);
                    } else {
                        nowPlaying = "";
                    }
                    if (nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    startActivity(shareIntent);
                    break;
                }
			default:
				handled = false;
				break;
		}

		// super is consulted only for items not handled above.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position and the playback state.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		savePlaybackState();
		// Cleared on each pause; onRetainCustomNonConfigurationInstance sets it again during a
		// configuration change.
		retainingInstance = false;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields and, for dialog 3, starts the lookup that later
	 * opens dialog 2. In dialog 2 the title falls back to track_has_no_title, and each of the
	 * artist, album, year, stream and description sections shows its heading, divider and text
	 * only when the text is non-empty, and is hidden otherwise. Nothing is filled unless
	 * showingTrackInfo is set and the view exists.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					String title;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					titleTextView.setText(title);
				}
				final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						String artist;
						artist = trackInfoArtist;
						artistTextView.setText(artist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				final View albumLineView = trackInfoView.findViewById(R.id.album_line);
				final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				final View yearLineView = trackInfoView.findViewById(R.id.year_line);
				final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						String shoutcast;
						shoutcast = trackInfoShoutcast;
						shoutcastTextView.setText(shoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						String description;
						description = trackInfoDescription;
						descriptionTextView.setText(description);
						descriptionTextView.setVisibility(View.VISIBLE);

						// restore the scroll position once the layout is done
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
            // Dialog 3 picks a lookup by the item's kind: live streams query stream info, assets
            // are read through a file descriptor, and anything else is fetched remotely. Each task
            // is stored in trackInfoTask so cancel can stop it. A null item just dismisses the
            // dialog.
            final AudioItem itemToQuery = trackInfoItem;
            if (itemToQuery != null) {
                if (itemToQuery.isLiveStream()) {
                    // A stream uri equal to lastBadHtml skips the query and shows the dialog with
                    // empty stream info.
                    if (isNewErrorHtml(itemToQuery.uri)) {
                        trackInfoItem = itemToQuery;
                        final Downloader.DownloadListener listener = new StreamInfoListener(this, itemToQuery);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{itemToQuery.uri});
                        return;
                    }
                    showTrackInfo(itemToQuery, StreamInfo.empty());
                    return;
                }
                trackInfoItem = itemToQuery;
                final TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // The callback clears the task and item on whatever thread it is called on
                        // and posts the UI work; a null info leaves artist, album and year null,
                        // which the dialog treats as empty.
                        final String artist = info != null ? info.artist : null, album = info != null ? info.album : null,
                            year = info != null ? info.year : null;
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Podcast15896.this.trackInfoTitle = itemToQuery.title;
                                    Podcast15896.this.trackInfoArtist = artist;
                                    Podcast15896.this.trackInfoAlbum = album;
                                    Podcast15896.this.trackInfoYear = year;
                                    Podcast15896.this.trackInfoShoutcast = "";
                                    Podcast15896.this.trackInfoDescription = itemToQuery.description;
                                    Podcast15896.this.trackInfoScrollY = 0;
                                    Podcast15896.this.showingTrackInfo = true;
                                    Podcast15896.this.showDialog(2);
                                    Podcast15896.this.setStatusText(itemToQuery.uri);
                                }
                            });
                        }
                    }
                };
                if (itemToQuery.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String fileName = itemToQuery.uri;
                        String playlistFolder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder, a slash and the uri, or the uri
                        // alone when there is no folder; for example folder Shows and uri ep1.mp3
                        // give Shows/ep1.mp3.
                        String path = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + fileName : fileName;
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                        assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog still opens with just the
                        // item's own fields.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(itemToQuery, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{itemToQuery.uri});
                return;
            }
            // Without an item there is nothing to look up, so the progress dialog is removed
            // through the handler.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
        // Shows go-to-current-track only when the service holds this playlist and it has a current
        // index; the supportInvalidateOptionsMenu calls elsewhere make this run again.
        MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackItem != null) {
            boolean isCurrentPlaylist = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : -1;
            currentTrackItem.setVisible(isCurrentPlaylist && trackIndex != -1);
        }
        return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 are the ringtone types that requestStorageAndSet uses as request codes.
        // A grant sets the stored track; an empty result array, as when the request was
        // interrupted, or a denial does nothing. The pending request is cleared afterwards for
        // every code, including those passed to super.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
	protected void onRestart()
	{
		super.onRestart();
        // Only an expandable playlist is touched on restart, and other statuses leave it as it is;
        // the ad loader is resumed only on this path.
        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus status = Podcast15896_PlaylistManager.readStatus(this);

            // if the list was expanded but not loaded, expand it again
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // reload the playlist if it is more than one day old
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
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
		// Marks that the instance is being kept through a configuration change; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saves the track info state under the same keys onCreate reads, so renaming a key here
		// means renaming it there too. The pending item is stored only when a lookup is running,
		// and the scroll position only while the info dialog is up.
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio and cache services and registers the broadcast receivers.
	 *
	 * @see #onStop()
	 */
	@Override
	public void onStart()
	{
		super.onStart();

        // Re-read on each start, so a change made in PodcastPreferences is picked up on return
        // from it.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is bound, not started, with a START intent carrying player type 2.
		if (! audioServiceBound && ! audioServiceBindRequested) {
            audioServiceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started and then bound with BIND_IMPORTANT; being started keeps it
		// alive after onStop unbinds. When it is already bound, the two cache files are merged
		// again as in cacheConnection.
		if (! cacheServiceBound && ! cacheServiceStarted) {
			cacheServiceStarted = true;
			Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast15896_cache.dat");
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and nulls the field, so start and stop stay paired. Adding CATEGORY_DEFAULT lets
		// broadcasts that carry that category match.
		if (audioCacheReceiver == null) {
			IntentFilter statusFilter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
			statusFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
			statusFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
			statusFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
			statusFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
			statusFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
			statusFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, statusFilter);
            }
		}
		if (audioServiceReceiver == null) {
			IntentFilter statusFilter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
			statusFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
			statusFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
			statusFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, statusFilter);
            }
		}
		if (setRingtoneReceiver == null) {
			IntentFilter statusFilter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
			statusFilter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, statusFilter);
            }
		}
		if (playlistManagerReceiver == null) {
			IntentFilter statusFilter = new IntentFilter("com.mivorio.dev430593.app453820.Podcast15896.PlaylistManager.broadcast.PLAYLIST_LOADED");
			statusFilter.addAction("com.mivorio.dev430593.app453820.Podcast15896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			statusFilter.addAction("com.mivorio.dev430593.app453820.Podcast15896.PlaylistManager.broadcast.PLAYLIST_SAVED");
			statusFilter.addAction("com.mivorio.dev430593.app453820.Podcast15896.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			statusFilter.addAction("com.mivorio.dev430593.app453820.Podcast15896.PlaylistManager.broadcast.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, statusFilter);
            }
		}
	}

	/**
	 * Saves the playlist, unbinds the services and unregisters the broadcast receivers.
	 *
	 * @see #onStart()
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved unless the manager is busy saving or expanding it.
		if (playlistExpandable) {
            if (! Podcast15896_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

		// The sync is cancelled before the cache service is released, because its loop reads that
		// service.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind still waiting for its connection.
		if (audioServiceBound || audioServiceBindRequested) {
			unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
		}

		// The adapter lets go of the cache service before the reference is dropped.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (playlistAdapter != null) {
			playlistAdapter.setCacheService(null);
		}

        // The cache is saved before the service is unbound and the field cleared, as the call
        // takes the service reference.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        if (cacheServiceBound || cacheServiceStarted) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
            cacheServiceStarted = false;
			audioCacheService = null;
		}
        if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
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

		// Clearing the seek bar ends progressRunnable's loop at its next run; setStatusText looks
		// the title view up again when needed.
		trackTitleView = null;
		seekBar = null;

		// Progress is hidden so the refresh item does not stay expanded while stopped.
		hideRefreshProgress();
	}

    @Override
	protected void onToolbarSwatchReady(int primaryDarkColor, int primaryColor)
	{
		// A primary dark color of -1 leaves the stored swatch unchanged.
		if (primaryDarkColor != -1) {
			toolbarSwatch = primaryDarkColor;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

/**
 * Removes the progress dialog and shows a failure toast for a given activity; as it touches
 * dialogs and Toast it has to run on the main thread. It holds the activity explicitly because a
 * static nested class has no outer instance.
 */
static final class TrackInfoFailedRunnable implements Runnable {
	final Podcast15896 podcast;

	TrackInfoFailedRunnable(Podcast15896 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}

/**
 * Fills the info fields for an item from a lookup result and shows dialog 2 directly, so it must
 * be called on the main thread. A null result gives empty artist, album and year; unlike the
 * callback in onPrepareDialog it does not set the status text.
 */
static final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Podcast15896 podcast;
	final AudioItem item;

	TrackInfoLoadedCallback(Podcast15896 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		podcast.trackInfoTitle = item.title;
		if (null != trackInfo) {
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.trackInfoItem = null;
		podcast.showDialog(2);
	}
}
}
