/*
 * Shows a podcast's episode list in a RecyclerView, drives playback through a bound AudioService,
 * and tracks download state through a bound AudioCacheService. onStart binds both services and
 * registers four local broadcast receivers; onStop saves the playlist, cancels the cache refresh
 * task, unbinds and unregisters them. The playlist is built from array resources in onCreate, or
 * it comes from Podcast25407_PlaylistManager. That service loads it from a JSON file or expands
 * the resources, reports back by broadcast, and hands the result over through its static current
 * playlist. When the audio service is already playing the same playlist, the activity adopts the
 * service's Playlist object, so both share the current index and playback state; CacheRefreshTask
 * then reconciles each track's cache status with storage and playback. Context menu items carry
 * the track index as item id and the action as group id.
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

public class Podcast25407 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Gates the Download and Download and play entries that onCreateItemContextMenu offers for
     * remote tracks that are not yet downloaded; the Cancel download and Stream entries do not
     * depend on it.
     */
    private static boolean downloadEnabled;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent activity
     * can be reached, passing the string "material".
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
	private LocalBroadcastManager localBroadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    // Settings
    /*package*/ int podcastId = -1;
	/**
	 * The same file name goes into the LOAD, EXPAND and SAVE intents and into the load intent
	 * carried by play intents, so every path reads and writes one saved playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Podcast25407_playlist.json";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; sent as the max age with LOAD from onCreate
     * and onRestart, while onCreate sends 0 instead when a track info dialog was open or pending.
     */
    private static final long DATA_EXPIRATION_MILLISECS = 24L * 60 * 60 * 1000;
	private static final String ANALYTICS_ACTIVITY_TYPE = "Podcast";
    /**
     * Written into audioService.playerType and put in the play intents each time this activity
     * hands its playlist to the service.
     */
    private static final int PLAYER_TYPE = 2;

    // Dialogs
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    // Permission requests
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int SET_RINGTONE_GROUP = 1;
    private static final int SET_NOTIFICATION_GROUP = 2;
    private static final int SET_ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int INFO_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int STREAM_GROUP = 14;
    private static final int PLAY_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int REWIND_GROUP = 18;
    private static final int DELETE_GROUP = 19;
	
	// State
	private View trackInfoView;
	/*package*/ int trackInfoScrollY;
	/*package*/ String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /*package*/ AudioItem pendingTrackItem;
	/*package*/ TrackInfoTask trackInfoTask;
	/*package*/ volatile String lastBadHtml;
    /**
     * True when the track resources need expanding through the playlist manager; it decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service are ready; onServiceConnected and
     * refreshList act on it and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configRetained;

    /**
     * Request code and track index kept while a permission dialog or the system settings screen is
     * open; -1 means nothing is pending, and every outcome path resets both.
     */
    private int pendingRequestGroup = -1;
    private int pendingItemId = -1;
    /**
     * Display rotation read in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is read only on
     * a fresh start, so a recreation after rotation does not start playback again.
     */
    private int autoPlayTrack = -1;

	// Menus
	private MenuItem refreshMenuItem;
    /**
     * Flags gating the ringtone, notification, alarm and share context menu groups and the share
     * options item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

	// Media
    private PlayMode playMode = PlayMode.STREAM;
	/**
	 * One Toast reused by setRepeatMode and setShuffleMode, so a new message replaces the text of
	 * the one on screen instead of queuing another.
	 */
	private Toast toast = null;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
	
	/*package*/ AudioService audioService;
	
	/*package*/ boolean audioBound = false;
    /*package*/ boolean audioBinding = false;
    /**
     * Records that refreshing was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the indicator then, and the flag is saved in the instance state.
     */
    private boolean progressWhenReady;
	/**
	 * The cache service's current file and a per-podcast file merged into it on each connect or
	 * start; a LOADED broadcast naming either one triggers a cache refresh.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String CACHE_LOG_FILENAME = "Podcast25407_cache.dat";
    /*package*/ AudioCacheService audioCacheService;
	/*package*/ boolean cacheBound, cacheBinding;
	/**
	 * Each receiver field is created and registered in onStart only while it is null, and it is
	 * unregistered and set back to null in onStop, so a receiver is registered at most once per
	 * start.
	 */
	private AudioCacheServiceReceiver audioCacheReceiver;
	private CacheRefreshTask cacheRefreshTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheStatusProvider;
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
	
	/*package*/ Playlist playlist;

    // Views
    /*package*/ boolean showingTrackInfo;
	/*package*/ String statusText;
	/**
	 * Set from the toolbar swatch unless the reported color is -1.
	 */
	private int toolbarColor;
	/**
	 * Views looked up lazily by id; onStop drops titleView and seekBar, and playTrack drops
	 * titleView so the next setStatusText finds it again.
	 */
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable and is saved
     * in the instance state.
     */
    private boolean needRefresh;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread.
     */
    private final Handler handler = new Handler();

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to a local service, so the binder gives direct access to it
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;

            // If currently playing this player type, sync with audio service state
            if ((playlist != null) && (audioService != null)) {
                // The service's playlist is adopted only when it is non-empty and the same as this
                // one; when it is a different playlist, nothing is changed and the service keeps
                // playing it.
                Playlist activePlaylist = audioService.getPlaylist();
                if ((activePlaylist != null) && (activePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(activePlaylist)) {
                        // From here on the list and the service share one Playlist object, so
                        // index and playback state changes made by either side are visible to
                        // both.
                        playlist = activePlaylist;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                } else {
                    // No playlist. Load new playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(true);
                }

                // Runs now because CacheRefreshTask reads audioService to sync the current track's
                // playing, streaming or paused state.
                startCacheRefresh();

                // Play specified track right away
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Makes onPrepareOptionsMenu recompute the goto-current-track item now that the
            // service is available.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The current file is set before the per-podcast file is merged; the LOADED broadcast
            // handled in AudioCacheServiceReceiver refreshes again when either file finishes
            // loading.
            audioCacheService.setCurrentFile(CACHE_FILENAME);
            audioCacheService.loadAndMerge(CACHE_LOG_FILENAME);

            // Share playlist state
            if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                audioService.setAutoPlay(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Lets the adapter's rows show each track's download state.
                adapter.setCacheService(audioCacheService);
            }

            // Cache states can now be checked against storage and the player.
            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropped together with the adapter's reference, so no rows read a disconnected
            // service.
            cacheStatusProvider = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };

    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current time text between visible and invisible, giving a blink.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible? View.VISIBLE: View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once per second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // A position of -1 means the service has none; the bar is set to -1 and the time shows
            // 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // It reschedules itself one second later only while the service reports
                    // playing, so the loop ends on its own when playback pauses or stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri counts as not new.
	 */
	private boolean isNewHtml(final String trackId) {
		return ((trackId != null) && (!trackId.equals(lastBadHtml)));
	}

	/**
	 * The fetch task and pending item are cleared at once so a recreation after this point does
	 * not restart the fetch; the dialog work is posted to the handler, so it runs on the UI thread
	 * whatever thread calls this.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
        pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Make sure progress dialog has been removed
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// onPrepareDialog fills the dialog from the fields setTrackInfo has just set,
					// so the order of these calls matters.
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

    /**
     * StreamInfo.empty() is compared by identity. With stream info, a title of Ep 1 and a song
     * title of Live set give "Ep 1", two line separators, then "Live set"; the shoutcast text is
     * status, listeners, peak, max and bitrate lines joined by the line separator. Artist, album
     * and year are set empty, so the dialog hides those sections.
     */
    private void setTrackInfo(final AudioItem item, final StreamInfo info) {
        String shoutcast;
        // Might have shoutcast metadata too
        if ((info != null) && (info != StreamInfo.empty())) {
            String newline = System.getProperty("line.separator");
            trackTitle = info.getSongTitle().length() > 0? item.title + newline + newline + info.getSongTitle(): item.title;
            shoutcast = getString(info.status != 0? R.string.metadata_status_online: R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

	/**
	 * Applies the mode to the service and the playlist and persists it under REPEAT_MODE in
	 * preferences named after SoundBoardActivity; commit writes synchronously before returning.
	 * Menu paths pass a null message, so they change the mode without a toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Save repeat mode
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev430593.app453820.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        // Display toast to inform user
        if ((message != null) && (message.length() > 0)) {
            if (message != null) {
                if (message.length() > 0) {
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
    }

    /**
     * Unlike repeat mode, the choice is stored only on the playlist object and not in preferences;
     * a null or empty message suppresses the toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Builds share text from an item. With title Ep 1, album Show, artist Host and a date, it
     * gives "Ep 1 (Show, Host, <abbreviated date>) <uri>". Date-only items get no comma inside the
     * parentheses, items without a title give just the uri, and a null item gives an empty string.
     * The result is then wrapped in the listening_to string.
     */
    private String describeNowPlaying(final AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                String listenedTo = title;
                if (hasAlbum || hasArtist || hasYear) {
                    listenedTo = title + " (";
                    if (hasAlbum) {
                        listenedTo += album;
                        if (hasArtist) {
                            listenedTo += ", " + artist;
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            listenedTo += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasArtist) {
                        listenedTo += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            listenedTo += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        listenedTo += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    listenedTo += ")";
                }
                // The title is non-empty on this path, so a space always separates the text from
                // the uri.
                nowPlaying = (listenedTo.length() > 0? listenedTo + " ": listenedTo) + item.uri;
            } else {
                String trackUriString = item.uri;
                if ((trackUriString != null) && (trackUriString.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Stores the request before checking, because both the dialog callbacks and
     * onRequestPermissionsResult read the pending values. When write access is already granted,
     * the action runs at once and the pending values are cleared. Otherwise a rationale dialog is
     * shown first when the platform asks for one, or the permission is requested directly.
     */
    private void checkStoragePermission(final int requestCode, int pendingPlaylistItemId) {
        pendingRequestGroup = requestCode;
        pendingItemId = pendingPlaylistItemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Already has permission
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsRingtone(pendingPlaylistItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsRingtone(pendingPlaylistItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsRingtone(pendingPlaylistItemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestGroup = -1;
            pendingItemId = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast25407.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRationale = getString(R.string.file_save_permission_request);
                showPermissionDialog(permissionRationale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission
                                ActivityCompat.requestPermissions(Podcast25407.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Ignore permission request
                                pendingRequestGroup = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel permission request
                        pendingRequestGroup = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                // Request permission
                ActivityCompat.requestPermissions(Podcast25407.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * OK opens the system write settings screen for this package; onActivityResult with
     * REQUEST_WRITE_SETTINGS then continues with the storage check if access was granted, and any
     * other answer clears the pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, int pendingPlaylistItemId) {
        pendingRequestGroup = requestCode;
        pendingItemId = pendingPlaylistItemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestGroup = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestGroup = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by which; the cancel listener covers
     * back and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager service to load the saved playlist if it is no older than the
     * given age; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter leads to refreshPlaylist.
     */
    private void loadPlaylist(long overrideMaxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev430593.app453820.Podcast25407.PlaylistManager.action.LOAD", null, this, Podcast25407_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", overrideMaxAge);
        startService(loadIntent);
    }

    // Checks that the cached file for an item is still on storage
    private static boolean isCachedFileAvailable(AudioCacheService service, String fileName) {
        // False when there is no cache service or the name is null or empty; otherwise the
        // file's presence on disk decides.
        return (service != null) && (fileName != null) && (fileName.length() > 0) && (new File(service.getFilePath(fileName)).exists());
    }

    // Ensure the current track is still current after the playlist was reloaded
    private void syncPlaylist(final Playlist newPlaylist) {
        // The service's current position is carried onto the reloaded list, and the reloaded list
        // is then handed to the service.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                // If the service is still on the old playlist, only its playback state is copied.
                // If the service's playlist matches neither the old nor the new list, another
                // player owns it and the method returns without touching the service.
                if (!activePlaylist.isSamePlaylist(playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = activePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the service's current
                    // item; otherwise the item is looked up in the new list, first as an item and
                    // then by uri, and -1 is used when nothing is found. Example: index 3 holding
                    // the playing item is kept as 3 on the new list.
                    if ((index == -1) || (!AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem()))) {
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
                    // An index that is -1 or out of range leaves the new list's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied so context menu entries, which read playlist.playbackState, match the
                // service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, which then receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * The text is stored even when the view cannot be found, so onSaveInstanceState still saves
     * it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts a new task on every call after cancelling any earlier one; only the most recent one
     * is kept in cacheRefreshTask for onStop to cancel.
     */
    private void startCacheRefresh() {
        if (cacheRefreshTask != null) {
            // cancel(true) makes isCancelled true, which stops the old task's track loop and stops
            // its onPostExecute from redrawing.
            cacheRefreshTask.cancel(true);
        }
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null) {
            cacheRefreshTask.execute();
        }
    }

    /**
     * The current index is set first, even when nothing is played. The item comes from the
     * adapter, so the list must have been built; without an adapter item or a service, the method
     * stops there. The service gets this playlist and a play intent with the index, plus SEEK_TO
     * when the cache holds saved progress.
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
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(item.uri);
                // A negative value means there is no saved position, and the extra is left out;
                // after a rewind the value is 0, so playback restarts from the beginning.
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Dropped so the next setStatusText looks the view up again.
            titleView = null;
            // Binds here too, so starting playback before onStart's bind has finished still ends
            // in a connection.
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, item not a live stream,
     * and, for the ringtone type only, a phone radio. Each failure shows a long toast and stops.
     * Otherwise SetRingtoneService is started with the item, the playlist folder and the type, and
     * it reports back by broadcast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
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
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private static String eventName() {
        // Gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlists produced by Podcast25407_PlaylistManager. getCurrentPlaylist gives the
     * manager's playlist; a null result means nothing is applied.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.Podcast25407.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or is playing the old one, so the service follows the reload only in those
                // cases.
                boolean startPlayback = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                // Use existing settings if any
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Load and rebuild playlist from saved JSON
                Playlist newPlaylist = Podcast25407_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Copy settings that are not part of the saved playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Ensure current track is still current
                    syncPlaylist(playlist);

                    // Save loaded/merged playlist in case it changed
                    refreshList();
                    // Writes the loaded and merged result back to the same file.
                    savePlaylist();

                    // Restart playlist if appropriate
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app453820.Podcast25407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the resources.
                refreshPlaylist();
            } else if ("com.mivorio.dev430593.app453820.Podcast25407.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a load, but without an explicit save, because the expand
                // intent already asked the manager to save after expanding.
                boolean startPlayback = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                // Use existing settings if any
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast25407_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Ensure current track is still current
                    syncPlaylist(playlist);

                    refreshList();

                    // Restart playlist if appropriate
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Runs even when the manager returns no playlist, so the progress indicator always
                // ends after an expansion.
                stopRefreshing();
            } else if ("com.mivorio.dev430593.app453820.Podcast25407.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.Podcast25407.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name outside the enum; only
                    // ERROR_EXPANDING changes anything here, ending the progress indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * True only when the service is playing this same playlist; it gates the prev and next service
     * actions and every AudioServiceReceiver event.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // From API 23 the system write settings permission must be granted by the user and checked
        // here; earlier versions grant it at install, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Assumes telephony when no TelephonyManager is available; PHONE_TYPE_NONE means the device
     * has no voice radio, and setAsRingtone then refuses to set a ringtone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, the indicator starts and nothing is left pending; otherwise
     * progressWhenReady makes onCreateOptionsMenu call this again once the item exists.
     */
    private void setRefreshing() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Start progress once the menu item exists
            pending = true;
        }
        progressWhenReady = pending;
    }

    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Builds a playlist skeleton with path, source, shuffle, repeat OFF and item class and hands
     * it to the manager as its current playlist. The intent then passes the resource ids for
     * files, titles, descriptions and types, and asks for a save. The answer comes back as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void refreshPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev430593.app453820.Podcast25407.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast25407_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast25407/podcast_playlist_6";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev430593.app453820.Podcast25407_Episode";
        Podcast25407_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast25407_track_files);
        expandIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast25407_track_titles);
        expandIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast25407_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast25407_track_types);
        expandIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        setRefreshing();
    }

    /**
     * The first call creates the adapter with the playlist, the cache service (possibly still
     * null) and the row layout; later calls swap in the current playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast25407));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);

                // Synch audio state
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }
        // Returns to the scroll position saved by saveListPosition.
        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another playlist,
                // so a track already playing, or paused on this list, is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    // Paused or stopped, so start playback from selected item ID
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither auto-play request exists. When the service or playlist is missing, both
                // requests stay set for onServiceConnected to handle.
                return;
            }
            autoPlayPending = false;
        }
    }

	/**
	 * The playlist's mode, else the service's, else SEQUENTIAL.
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

    // Restore scroll position
    private void restoreScrollPosition() {
        // getPreferences is private to this activity; a missing listIndex gives 0, the top of the
        // list.
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int index = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

	private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, for example when the list is empty or no row fits fully on screen, is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);

                    // Also save playing state
                    if (playlist != null) {
                        // The playback state and current index are written alongside the scroll
                        // position in the same commit.
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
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
        // Asks the shared ParentChecker whether this activity's parent can be reached.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }
	
	@Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast25407_activity_title);
    }
	
	/**
	 * Each caller passes a fresh request code from RequestCodes.next(), because PendingIntents
	 * whose intents differ only in extras are otherwise treated as the same one, and the later
	 * call would not get its own track index.
	 */
	static PendingIntent createServicePendingIntent(final Context context, final Playlist playlist, final int trackIndex, final String title, final int requestCode) {
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
	}

    /**
     * Builds an AudioService PLAY intent carrying the track index, player type, playlist id when
     * there is a playlist, the manager's prefix, and the title when it is not empty.
     */
    private static Intent createPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String title) {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", PLAYER_TYPE);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX", Podcast25407_PlaylistManager.getPrefix());
        if ((title != null) && (!title.isEmpty())) {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", title);
        }

        // Lets the service reload the playlist if the app isn't running
        Intent loadPlaylistIntent = Podcast25407_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // The nested PendingIntent also gets its own request code, for the same reason as in
        // createServicePendingIntent.
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0));
        return intent;
    }

	@Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Resumes the pending ringtone-type request only when both pending values are set and
        // write access was actually granted; otherwise the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestGroup != -1) && (pendingItemId != -1)) {
                    checkStoragePermission(pendingRequestGroup, pendingItemId);
                }
            } else {
                pendingRequestGroup = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is taken before onStart registers receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast25407_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only resolved while still unset.
        if (podcastId == -1) {
            podcastId = AppUtils.getPodcastId(this);
        }
        boolean hadTrackInfo;
        if (savedInstanceState != null) {
            hadTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hadTrackInfo;
            // Keys must match those written in onSaveInstanceState, including LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running counts as an open dialog when choosing the max age
            // for the reload below.
            if (pendingTrackItem != null) {
                hadTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hadTrackInfo = false;
        }

        // Auto play?
        Intent intent = getIntent();
        // Read only on a fresh start, so a recreation does not trigger auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // With the manager idle, the list is either loaded or built right here. With the manager
        // busy, its broadcast will deliver the playlist, and only the flags and progress indicator
        // are set up.
        if (!Podcast25407_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25407_track_types, R.array.Podcast25407_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: a plain start passes 86,400,000 ms, while a recreation with the info
                // dialog open or pending passes 0.
                loadPlaylist(!showingTrackInfo && !hadTrackInfo? DATA_EXPIRATION_MILLISECS: 0L);
            } else {
                // Build the playlist from the array resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast25407/podcast_playlist_6";
                Playlist.PlaylistExpander arrayExpander = expander.addTracks(this, R.array.Podcast25407_track_files, R.array.Podcast25407_track_titles, R.array.Podcast25407_track_descriptions, R.array.Podcast25407_track_types);
                arrayExpander.source = Playlist.PlaylistSource.MANUAL;
                arrayExpander.shuffleMode = getShuffleMode();
                arrayExpander.repeatMode = Playlist.RepeatMode.OFF;
                arrayExpander.itemClassName = "com.mivorio.dev430593.app453820.Podcast25407_Episode";
                // The non-expandable path builds the playlist synchronously and shows it without
                // the manager; onStop does not save it because playlistExpandable is false.
                playlist = arrayExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // After a recreation these flags come from the saved state instead.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast25407_track_types, R.array.Podcast25407_track_files);
                needRefresh = playlistExpandable;
            }
            if (Podcast25407_PlaylistManager.isExpanding(this)) {
                setRefreshing();
            }
        }

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Rotation stays at -1 when no display is returned.
			displayRotation = display.getRotation();
		}
    }

    /**
     * Uses the track index as the menu item id, which onContextItemSelected reads back. Remote
     * items not yet downloaded get download and stream actions driven by live service state. Other
     * items get play controls driven by playlist.playerState. Without a bound cache service, only
     * the info item and Share can be added.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int itemId) {
        if ((playlist != null) && (playlist.isValidIndex(itemId))) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            menu.add(INFO_GROUP, itemId, 0, R.string.audio_context_menu_track_info);

            if (audioCacheService != null) {
                boolean isCurrentTrack;
                // Remote, downloadable tracks not yet in the cache get download and stream
                // controls based on the cache service's state; all other tracks get playback
                // controls.
                if ((item != null) && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheStatus status;
                        // Example: a track in state NONE can be queued, while one that is QUEUED,
                        // DOWNLOADING, DOWNLOADED or PLAYING cannot.
                        boolean canQueue = (audioCacheService != null) && ((status = audioCacheService.getState(item.uri)) != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING) && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING);
                        if (canQueue) {
                            // While the track streams, only the plain download is offered, not
                            // download-and-play.
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(DOWNLOAD_AND_PLAY_GROUP, itemId, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(DOWNLOAD_GROUP, itemId, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean canCancelDownload = (audioCacheService != null) && (audioCacheService.getState(item.uri) == CacheItem.CacheStatus.DOWNLOADING);
                    if (canCancelDownload) {
                        menu.add(CANCEL_DOWNLOAD_GROUP, itemId, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus;
                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = (audioCacheService != null) && ((streamStatus = audioCacheService.getState(item.uri)) != CacheItem.CacheStatus.STREAMING) && (streamStatus != CacheItem.CacheStatus.DOWNLOADING) && (streamStatus != CacheItem.CacheStatus.DOWNLOADED) && (streamStatus != CacheItem.CacheStatus.PLAYING);
                    if (canStream) {
                        menu.add(STREAM_GROUP, itemId, 0, R.string.audio_context_menu_stream);
                    }
                    // A track is current only when the service plays this playlist and the
                    // playlist's current index is this track.
                    isCurrentTrack = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrent(itemId);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(PAUSE_GROUP, itemId, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(STOP_GROUP, itemId, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(REWIND_GROUP, itemId, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(REWIND_GROUP, itemId, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    isCurrentTrack = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrent(itemId);
                    // This branch reads playlist.playbackState, which syncPlaylist copies from the
                    // service or which is shared once the service's playlist object has been
                    // adopted.
                    AudioService.PlaybackState audioState = playlist.playbackState;
                    // Offer play while paused on this track too
                    if (!isCurrentTrack || (audioState != AudioService.PlaybackState.Playing)) {
                        menu.add(PLAY_GROUP, itemId, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if ((audioState == AudioService.PlaybackState.Playing) || (audioState == AudioService.PlaybackState.Preparing)) {
                            menu.add(PAUSE_GROUP, itemId, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop is offered in every state except Stopped.
                        if (audioState != AudioService.PlaybackState.Stopped) {
                            menu.add(STOP_GROUP, itemId, 0, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(REWIND_GROUP, itemId, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(REWIND_GROUP, itemId, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for files the cache reports as downloaded.
                    if ((item != null) && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(DELETE_GROUP, itemId, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(SHARE_GROUP, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onEpisodeClick(final int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast25407_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // The episode activity gets the playlist through the manager's static current playlist and
        // the index through TRACK_INDEX; CLEAR_TOP reuses an episode activity already on the back
        // stack.
        Podcast25407_PlaylistManager.setCurrentPlaylist(playlist);

        // Start details activity
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and starts the current index, or 0 when there is
        // no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex(): 0);
                intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", PLAYER_TYPE);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast25407");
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
            // When the service plays this list, it moves the track; otherwise only the list's
            // cursor moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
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
            if (isPlayingThisPlaylist()) {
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
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Starts from the playlist's mode, so each tap selects the next one.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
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

    /*
     * Create the menu items
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is pinned to the toolbar with an icon when the share menu is enabled, and
        // removed otherwise.
        if (shareMenuEnabled) {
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

        // The refresh item is kept only when the playlist can be refreshed; a refresh requested
        // earlier starts its indicator now that the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                setRefreshing();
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
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
     * Prepare the menu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto-current-track is visible only when the service plays this playlist and it has a
        // current index; supportInvalidateOptionsMenu makes this run again after connects and
        // reloads.
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean visible = false;
            if ((playlist != null) && (audioService != null)) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                visible = (isCurrentPlaylist && (currentTrackIndex != -1));
            }
            menuItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * Respond to menu selection
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Same check as onPrepareOptionsMenu; if it fails, the toast below reports that
                // there is no current track.
                if ((playlist != null) && (audioService != null)) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (isCurrentPlaylist && (currentTrackIndex != -1)) {
                        Intent startIntent = new Intent(this, Podcast25407_Episode.class);
                        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startIntent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast25407_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(startIntent);
                        return true;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.refresh:
                // The scroll position is saved before refreshing, so refreshList can return to it
                // after the expansion.
                saveListPosition();
                refreshPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast25407");
                return true;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // A null message changes the mode without a toast; without a playlist the case
                    // breaks out to the superclass.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.share: {
                String nowPlaying = "";
                // While the service is active, the text combines its now playing text (skipped
                // when it equals no_track) with the current item's uri; otherwise the playlist's
                // current item is described. With neither, it falls back to the app name.
                if ((audioService != null) && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                return true;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(shuffle, null);
                    return true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(shuffle, null);
                    return true;
                }
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

	/*
	 * Respond to context menu selection
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids carry the track index; -1 marks an item not built by onCreateItemContextMenu,
		// so it goes to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info is handled before the switch: it sets the pending item and shows the progress
		// dialog, whose onPrepareDialog starts the fetch.
		if (groupId == INFO_GROUP) {
			if (playlist != null) {
				AudioItem trackData = playlist.getItem(trackIndex);
				if (trackData != null) {
					pendingTrackItem = trackData;
					showDialog(TRACK_INFO_PROGRESS_DIALOG);
				}
			}
			return true;
		}
		switch (groupId) {
			case SET_RINGTONE_GROUP:
				// Each ringtone-type action first needs system write settings access, then storage
				// permission; either step may pause for a dialog and continue in a callback.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(REQUEST_SET_RINGTONE, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
					}
				}
				break;
			case SET_NOTIFICATION_GROUP:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(REQUEST_SET_NOTIFICATION, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, trackIndex);
					}
				}
				break;
			case SET_ALARM_GROUP:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(REQUEST_SET_ALARM, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_ALARM, trackIndex);
					}
				}
				break;
			case SHARE_GROUP:
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem trackData = playlist.getItem(trackIndex);
						if (trackData != null) {
							String nowPlaying = describeNowPlaying(trackData);
							String shareText = nowPlaying.length() == 0? getString(R.string.listening_to, AppUtils.getAppName(this, podcastId)): nowPlaying;
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case DOWNLOAD_AND_PLAY_GROUP:
				if (playlist != null) {
					AudioItem trackData = playlist.getItem(trackIndex);
					if ((trackData != null) && trackData.isDownloadable() && !trackData.type.isLiveStream()) {
						// A fresh request code keeps this PendingIntent separate from others built
						// for other tracks.
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = createServicePendingIntent(this, playlist, trackIndex, trackData.title, requestCode);
						if (pendingIntent != null) {
							// Without a bound cache service, the same download is requested by
							// intent, with AUTOPLAY true and the play PendingIntent attached.
							if (audioCacheService != null) {
								audioCacheService.startDownload(trackData.uri, false, true, pendingIntent);
							} else {
								// Cache service isn't bound yet, so go through an intent
								Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", trackData.uri);
								intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							eventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Podcast", "Play", "Podcast25407");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case DOWNLOAD_GROUP:
				if (playlist != null) {
					AudioItem trackData = playlist.getItem(trackIndex);
					if ((trackData != null) && trackData.isDownloadable() && !trackData.type.isLiveStream()) {
						if (audioCacheService == null) {
							// Cache service isn't bound yet, so go through an intent
							Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", trackData.uri);
							intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.download(trackData.uri, false);
						}
					}
				}
				break;
			case CANCEL_DOWNLOAD_GROUP:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem trackData = playlist.getItem(trackIndex);
					if (trackData != null) {
						audioCacheService.cancelDownload(trackData.uri);
					}
				}
				break;
			case STREAM_GROUP:
			case PLAY_GROUP:
				// Stream and Play both go through playTrack.
				playTrack(trackIndex);
				eventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast", "Play", "Podcast25407");
				break;
			case PAUSE_GROUP: {
				// Pause and Stop act only on the current track of this playlist while the service
				// plays it.
				boolean canPause = (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrent(trackIndex));
				if (canPause) {
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case STOP_GROUP: {
				boolean canStop = (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrent(trackIndex));
				if (canStop) {
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case REWIND_GROUP:
				if ((audioService != null) && (playlist != null)) {
					boolean rewound = false;
					// For the current track, playback seeks to 0 and saved progress is reset. For
					// another track, only saved progress is reset, so a later playTrack sends
					// SEEK_TO 0.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						rewound = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						rewound = true;
					}
					if (rewound) {
						// Redrawn so the rows pick up the reset progress.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case DELETE_GROUP:
				if (playlist != null) {
					AudioItem trackData = playlist.getItem(trackIndex);
					if (trackData != null) {
						// Without a bound cache service, deletion goes through a DELETE intent.
						if (audioCacheService == null) {
							// Cache service isn't bound yet, so go through an intent
							Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", trackData.uri);
							startService(intent);
						} else {
							audioCacheService.deleteFile(trackData.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Managed dialogs are created once per id and reused, with onPrepareDialog run before
			// each show; both exits of the info dialog clear showingTrackInfo.
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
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
			case TRACK_INFO_PROGRESS_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running fetch, clears the pending item, and removes the
				// dialog so the next showDialog builds it afresh; nothing happens when no task is
				// recorded.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// task cancelled by user
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each of the artist, album, year, shoutcast and description sections shows its heading,
		// line and text only when the text is non-empty; otherwise all three are set GONE. An
		// empty title is replaced by track_has_no_title.
		if (id == TRACK_INFO_DIALOG) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView textView;
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText((trackTitle != null) && (trackTitle.length() > 0)? trackTitle: getString(R.string.track_has_no_title));
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View separatorView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackArtist != null) && (trackArtist.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				separatorView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				separatorView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackYear != null) && (trackYear.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				separatorView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackDescription != null) && (trackDescription.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the view has been laid out with the
							// new text; restoring any earlier could be limited by the old content
							// height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (separatorView != null) {
						separatorView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == TRACK_INFO_PROGRESS_DIALOG) {
			// Starts the fetch that fills the info dialog: stream metadata for live streams, file
			// metadata from an asset descriptor for assets, and a remote read for anything else.
			// Each task reports to a listener bound to this activity and the item.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				// Live streams are queried for stream metadata unless this uri was the last
				// recorded as bad. In that case the dialog opens with StreamInfo.empty().
				if (trackItem.type.isLiveStream()) {
					if (isNewHtml(trackItem.uri)) {
						pendingTrackItem = trackItem;
						Downloader.DownloadListener streamListener = new Podcast25407DownloadListener(this, trackItem);
						StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{trackItem.uri});
						return;
					}
					showTrackInfo(trackItem, StreamInfo.empty());
					return;
				}
				pendingTrackItem = trackItem;
				TrackInfoCallback fileListener = new Podcast25407TrackInfoCallback(this, trackItem);
				if (trackItem.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(fileListener);
					trackInfoTask = assetInfoTask;
					try {
						// Compute asset path including playlist folder
						String assetPath = trackItem.uri;
						String folderName = playlist != null ? playlist.folder : null;
						// Example: folder clips and uri ep1.mp3 give clips/ep1.mp3; a null or
						// empty folder leaves the uri as is.
						String path = (folderName != null) && (!"".equals(folderName))? folderName + "/" + assetPath: assetPath;
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Podcast25407ShowTrackInfoRunnable(this, trackItem));
						}
						return;
					}
				}
				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(fileListener);
				trackInfoTask = remoteInfoTask;
				remoteInfoTask.execute(new String[]{trackItem.uri});
				return;
			}
			// With no pending item there is nothing to fetch, so removal of the progress dialog is
			// posted to run after the current show completes.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				});
			}
		}
	}

	@Override
	protected void setContentView() {
		// This layout must contain the recycler, track_title and time_current views that onCreate
		// and the lazy lookups use.
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestGroup = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react: status EXPANDED re-expands, SAVED reloads with a
        // one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Podcast25407_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DATA_EXPIRATION_MILLISECS);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            // Broadcasts are dropped unless the service is playing this playlist, so events from
            // other players do not move this screen's seek bar or rows.
            if (!isPlayingThisPlaylist()) {
                // Ignore state changes by other players
                return;
            }
			// A state change redraws the rows; a position change moves the seek bar and time; an
			// error shows its message in the title view.
			if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A status change redraws the rows; a deletion toasts only for a uri in this playlist;
            // an error toasts its message.
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null)) {
                    playlist.indexOf(fromUri);
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                // File was deleted from cache
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((playlist != null) && (playlist.indexOf(fromUri) != -1)) {
                        Toast.makeText(Podcast25407.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                // Cache finished loading, so refresh list
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                if (filename != null) {
                    // A LOADED broadcast for either of this activity's cache files starts a new
                    // refresh and redraws the list; other files are ignored.
                    if ((filename.equals(CACHE_FILENAME)) || (filename.equals(CACHE_LOG_FILENAME))) {
                        startCacheRefresh();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast25407.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Keys must match those read in onCreate; the scroll offset is taken live from the
		// dialog's scroll view only while the info dialog shows.
		super.onSaveInstanceState(savedInstanceState);

		// Dialog info
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onPause() {
		super.onPause();

        // Saved on each pause, so restoreScrollPosition can return to this position later.
        saveListPosition();

        configRetained = false;
	}
	
	@Override
	public void onStart() {
        super.onStart();

		// The default play mode is reread on each start, so preference changes take effect on
		// return.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// audioBinding is set before binding, so a second onStart before the connection arrives
		// does not bind twice.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent serviceStartIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, this, AudioService.class);
			serviceStartIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", PLAYER_TYPE);
			bindService(serviceStartIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Connect to the cache service
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			// The cache service is also started, not only bound, so it keeps running after onStop
			// unbinds; when it is already bound, its cache files are reloaded instead.
			Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && (audioCacheService != null)) {
			audioCacheService.setCurrentFile(CACHE_FILENAME);
			audioCacheService.loadAndMerge(CACHE_LOG_FILENAME);
		}

        // Listen for cache events
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            // Default category is needed to receive broadcasts
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                // Local broadcasts stay within the app process.
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
		}

		// Catch player state changes
		if (audioServiceReceiver == null) {
			IntentFilter trackIntentFilter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
			trackIntentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            trackIntentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
			trackIntentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
			trackIntentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
			// Default category is needed to receive broadcasts
			trackIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, trackIntentFilter);
			}
		}
        // Catch ringtone saving
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
            // Default category is needed to receive broadcasts
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Catch playlist save/load events
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.Podcast25407.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast25407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast25407.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast25407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast25407.PlaylistManager.broadcast.ERROR");
            // Default category is needed to receive broadcasts
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
	}
	
	@Override
	public void onStop() {
		super.onStop();

        // Saves only expandable playlists, and only when the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Podcast25407_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (audioBound || audioBinding) {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService(null);
        }
        // Pending cache changes are saved before the service reference is dropped below.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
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

		// View references are dropped so they are looked up again after the next start.
		titleView = null;
		seekBar = null;

		// Ends the progress indicator and clears any pending request to start it.
		stopRefreshing();
	}

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev430593.app453820.Podcast25407.PlaylistManager.action.SAVE", null, this, Podcast25407_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist travels through the manager's static current playlist rather than the
        // intent, so it is set before the SAVE intent is sent.
        Podcast25407_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onDestroy() {
		// Cancel current track info request
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        // Reset to false in onPause.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    final class CacheRefreshTask extends AsyncTask<Object,Object,Boolean> {
		public CacheRefreshTask() {
			super();
		}

		@Override
		protected final Boolean doInBackground(Object... objects) {
            // Fields are copied to locals first, so a playlist or service swapped on the UI thread
            // does not change the objects used during the loop.
            boolean needRefresh = false;
            final AudioCacheService cacheService = audioCacheService;
            final Playlist playlist = Podcast25407.this.playlist;
            final AudioService audioService = Podcast25407.this.audioService;
            if ((playlist != null) && (cacheService != null)) {
                boolean canAccessStorage = StorageUtils.isExternalStorageAvailable();
                boolean canDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, this item is only a placeholder;
                    // isCurrentTrack is used only together with playlistMatches, so its value does
                    // not matter then.
                    AudioItem currentTrackData = playlistMatches? audioService.getCurrentItem(): AudioItem.empty();

                    // Update current file status
                    int trackCount = playlist.size();
                    for (int track = 0; (track < trackCount) && (!isCancelled()); track++) {
                        AudioItem trackData = playlist.getItem(track);
                        if (trackData != null) {
                            String trackUri = trackData.uri;
                            boolean isCurrentTrack = trackData.isSameAs(currentTrackData);
                            if (cacheService.isInCache(trackUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(trackUri);
                                if (cacheItem.downloaded) {
                                    // A track marked downloaded whose file is missing, or whose
                                    // storage cannot be read, stops being kept.
                                    if (!(canAccessStorage && isCachedFileAvailable(cacheService, cacheItem.fileName))) {
                                        cacheService.setKeepFile(trackUri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (canAccessStorage && isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        cacheService.setKeepFile(trackUri, true);
                                    } else {
                                        cacheService.setState(trackUri, CacheItem.CacheStatus.NONE);
                                    }
                                    needRefresh = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued tracks start downloading once downloads are allowed; a
                                // PLAYING or STREAMING state on any track other than the service's
                                // current one becomes STOPPED.
                                if (canDownload && (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
                                    if (trackData.isDownloadable() && !trackData.type.isLiveStream()) {
                                        cacheService.download(trackData.uri, false);
                                    }
                                } else if (((cacheStatus == CacheItem.CacheStatus.PLAYING) || (cacheStatus == CacheItem.CacheStatus.STREAMING)) && (!playlistMatches || !isCurrentTrack)) {
                                    // Track is no longer playing
                                    cacheService.setState(trackUri, CacheItem.CacheStatus.STOPPED);
                                    needRefresh = true;
                                }
                            }
                            // Sync current track state
                            if (playlistMatches && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheStatus newCacheStatus;
                                    if (audioService.isStreaming()) {
                                        newCacheStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newCacheStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                    cacheService.setState(trackUri, newCacheStatus);
                                    needRefresh = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(trackUri, CacheItem.CacheStatus.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Update current file status
                    int trackCount = playlist.size();
                    // Without a service, only the storage checks run, and no playback states are
                    // touched.
                    for (int track = 0; (track < trackCount) && (!isCancelled()); track++) {
                        AudioItem trackData = playlist.getItem(track);
                        if (trackData != null) {
                            String trackUri = trackData.uri;
                            if (cacheService.isInCache(trackUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(trackUri);
                                if (cacheItem.downloaded) {
                                    if (canAccessStorage && isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setKeepFile(trackUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canAccessStorage && isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        cacheService.setKeepFile(trackUri, true);
                                    } else {
                                        cacheService.setState(trackUri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            // True when any cache state changed, so the UI thread redraws the list.
            return needRefresh;
        }

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Boolean needRefresh) {
			// Runs on the UI thread; a cancelled task or a list with no changes leaves the rows
			// untouched.
			if (!isCancelled() && needRefresh && (recyclerView != null)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
