/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, caching, sharing, sound
 * setting and track info dialogs for it. The playlist is either built in place from resource
 * arrays or requested from Podcast30631_PlaylistManager, which answers with local broadcasts that
 * swap the new list into the adapter and into the bound AudioService. onStart binds the audio and
 * cache services and registers four broadcast receivers, and onStop reverses this after saving the
 * playlist file and the cache. The lifecycle methods, the two service connections, the receivers
 * and CacheSyncTask all read and replace the shared playlist, audioService and audioCacheService
 * fields, and CacheSyncTask reconciles cache entries with files on disk and with the service's
 * play state. Track info goes through a progress dialog whose preparation starts a fetch task, and
 * the task's callback replaces it with the info dialog.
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
import android.os.Parcelable;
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
 * Serves as the click listener for the player buttons and as the episode click and context menu
 * listener that PlaylistAdapter calls back with a row position.
 */
public class Podcast30631 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Intent extra naming a track to play once the service connects; onCreate reads it only on
     * first creation, and -1 means no auto play.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Request code for the system write settings screen; its answer comes back through
     * onActivityResult, not through onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_ALLOW_SETTINGS_MODIFICATION = 50;

    /**
     * These three codes serve both as runtime permission request codes and as the selector stored
     * in pendingRequestGroup, mapped to RingtoneManager sound types in requestSoundPermission and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;

    /**
     * Both keys are written by saveListState into the activity's own preferences next to the list
     * position.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * CACHE_NAME is made the cache service's current file and EXPANDED_CACHE_NAME is merged into
     * it; a LOADED broadcast naming either one restarts CacheSyncTask.
     */
    private static final String CACHE_NAME = "audio_cache.dat";
    private static final String EXPANDED_CACHE_NAME = "Podcast30631_cache.dat";
    private static final String LIST_STATE_KEY = "listIndex";
    /**
     * Shared preferences file that setRepeatMode writes the repeat mode to; the list position goes
     * to getPreferences instead, a separate file.
     */
    static final String PREFS_NAME = "com.mivorio.dev430593.app453820.SoundBoardActivity";
    static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * The keys from here down to the scroll position key carry the track info dialog state through
     * onSaveInstanceState and onCreate, so a dialog open before a rotation can be refilled.
     */
    private static final String TRACK_INFO_SHOWING_KEY = "ShowingTrackInfo";
    private static final String BAD_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String STORED_TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String STORED_TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String STORED_TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String STORED_TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String STORED_TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String STORED_TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String STORED_TRACK_INFO_SCROLL_POS_KEY = "TrackInfoScrollY";

    /**
     * Saves startProgressWhenReady so a refresh spinner asked for before the menu existed is still
     * started after recreation.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * needRefreshAction and playlistExpandable are saved because onCreate skips recomputing them
     * while the playlist manager is still busy.
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and set back to null when the menu
     * drops that item; showRefreshAction uses null to mean the menu is not built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Obtained from the binder in audioServiceConnection; it stays set after a disconnect and is
     * cleared only in onDestroy, so serviceBound is the flag for a live connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheApi audioCache;

    /**
     * Each service has a pair of flags: one set when the connection arrives and one set when the
     * bind call is made, so onStart does not bind twice and onStop unbinds even if the connection
     * never arrived.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * True when showRefreshAction ran before the menu existed; onCreateOptionsMenu then expands
     * the refresh item.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Last text passed to setTrackTitle, kept so it survives recreation through STATUS_TEXT_KEY.
     */
    private String statusText;
    /**
     * Request to play track 0 once both a playlist and the service are present; onCreate resets it
     * to false, and it is cleared after use.
     */
    private boolean pendingAutoPlay;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private Playlist playlist;

    /**
     * At most one sync task is kept here; every place that starts a new one cancels the previous
     * one first.
     */
    private CacheSyncTask cacheSyncTask;

    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;

    /**
     * Static flag that gates the download entries in the item context menu.
     */
    private static boolean downloadOptionsEnabled;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            // The binder is cast to ServiceBinder and the service is taken from the reference it
            // holds.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: a service without a playlist gets this one; a service already
                // holding the same playlist lends its instance here so both share one current
                // index and state; a service playing another list keeps it untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = (2);
                    audioService.setAutoPlay(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The service's state is now known, so the cache statuses are reconciled again
                // with a fresh task.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // An explicit track from the launching intent wins over pendingAutoPlay, and both
                // are cleared so the play request fires only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Rebuilds the menu so onPrepareOptionsMenu can recompute whether the go to current
            // track item is visible.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            // The cache file choice must come before the merge, since the merge goes into the
            // current file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile(CACHE_NAME);
            audioCacheService.loadAndMerge(EXPANDED_CACHE_NAME);
            // The service is told to play on by itself only when it is playing this playlist,
            // since the tracks it goes on to are this list's items.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setAutoPlay(true);
                }
            }
            // Gives the adapter the cache service so rows can show download and progress states.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            // Cache entries are now readable, so a fresh sync task reconciles them with the files
            // on disk.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            audioCache = null;
            // Detaches the adapter from the cache so rows stop reading from a disconnected
            // service.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((AudioCacheApi) null);
            }
        }
    };

    private TextView currentTimeView;
    private TextView trackTitleView;

    private boolean configRetained;
    private boolean blinkVisible = false;
    private View trackInfoView;

    private final Handler handler = new Handler();
    /**
     * Each run flips currentTimeView between visible and invisible; blinkVisible holds the state
     * that the next run applies.
     */
    private BlinkController blinkRunnable = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and time label from the service position and reposts itself one second
     * later while the service is playing; once playback stops it is not reposted.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();
                // The service reports -1 when it has no position; the bar then receives -1 and the
                // label reads 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    // The time view is looked up lazily because it may not have been found yet.
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(currentPosition));
                    }
                } else {
                    seekBar.setProgress(currentPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // If track is still playing, post the runnable again for 1 second from now
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };
    private Toast toast = null;
    /**
     * Static checker used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Stream URI compared by isNewBadHtml; a live stream whose URI equals it skips the stream info
     * fetch and gets empty info instead. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Fields from here to trackInfoDescription hold what the track info dialog shows;
     * onPrepareDialog reads them and hides every section whose text is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while the info dialog is open; the dialog's OK and cancel handlers set it back to
     * false.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; it is non-null from the context menu choice until the
     * fetch finishes or is cancelled, and is saved across recreation.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;

    /**
     * Wraps the play intent for AudioService in a service PendingIntent under the caller's request
     * code; download and play passes it so the track can be started when the download completes.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Besides the track index and title, the intent carries a nested PendingIntent that asks the
     * playlist manager to load the saved playlist file; each call takes a fresh request code from
     * RequestCodes.next() so the system keeps these nested PendingIntents apart instead of reusing
     * one.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
        // Without a playlist no playlist id extra is added.
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast30631_PlaylistManager.getPackagePrefix());
        // An empty or null title leaves the TITLE extra out.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", title);
        }
        Intent playlistLoadIntent = Podcast30631_PlaylistManager.createLoadIntent(context, "Podcast30631_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text for an item: the title, then artist, album and formatted date in
     * parentheses when any are present, then the URI, all placed into the listening_to string. For
     * title "Intro", no artist, album "Live" and an empty date the inner text is "Intro (Live) "
     * followed by the URI.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String trackLabel;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        trackLabel = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                trackLabel = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.date;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of artist, album or date is
                // non-empty, and the items are separated by ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    trackLabel = trackLabel + " (";
                    if (hasArtist) {
                        trackLabel = trackLabel + artist;
                        if (hasAlbum) {
                            trackLabel = trackLabel + ", " + album;
                        }
                        if (hasYear) {
                            // The stored date string goes through DateParser and is shown as an
                            // abbreviated date in the device's locale.
                            Date date = DateParser.parse(year);
                            trackLabel = trackLabel + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        trackLabel = trackLabel + album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            trackLabel = trackLabel + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        trackLabel = trackLabel + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    trackLabel = trackLabel + ")";
                }
                // A space separates the text from the URI that follows.
                if (trackLabel.length() > 0) {
                    trackLabel = trackLabel + " ";
                }
                trackLabel = trackLabel + audioItem.uri;
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    trackLabel = audioItem.uri;
                }
            }
        }
        // A null item yields the listening_to string with an empty inner text.
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * The request code and position are stored first because the dialog listener and
     * onRequestPermissionsResult read them from these fields. Three paths follow: a rationale
     * dialog, a direct permission request, or acting at once when storage writing is already
     * granted.
     */
    private void requestSoundPermission(int requestCode, int playlistIndex) {
        pendingRequestGroup = requestCode;
        pendingTrackIndex = playlistIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown when the user has declined before; its OK button asks for the
            // permission with the stored code, and cancel or back clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int code) {
                                switch (code) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast30631.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestGroup);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestGroup = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestGroup = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The answer arrives in onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Already granted: the stored code picks the sound type and the item is set straight
            // away.
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE:
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM_SOUND:
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pending pair is cleared once it has been acted on, so a later settings result
            // cannot replay it.
            pendingRequestGroup = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Writing system settings needs the user's grant only from API 23 (M) on; older versions
     * return true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * -1 in either field means no ringtone request is waiting.
     */
    private int pendingRequestGroup = -1;
    private int pendingTrackIndex = -1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ALLOW_SETTINGS_MODIFICATION) {
            if (canWriteSettings()) {
                if (pendingRequestGroup != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingRequestGroup, pendingTrackIndex);
                }
            } else {
                pendingRequestGroup = -1;
                pendingTrackIndex = -1;
            }
        }
        // Every result, including the settings one, still goes to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending pair is cleared in all branches, including the superclass one.
        pendingRequestGroup = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request, then explains why the app needs to change system settings; OK opens the
     * system screen for this app and the outcome returns through onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int playlistIndex) {
        pendingRequestGroup = requestCode;
        pendingTrackIndex = playlistIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int code) {
                        switch (code) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI makes the settings screen open on this app's
                                // own entry.
                                goToSettings.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
                                startActivityForResult(goToSettings, REQUEST_CODE_ALLOW_SETTINGS_MODIFICATION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestGroup = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestGroup = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A missing TelephonyManager counts as phone capable; only PHONE_TYPE_NONE blocks ringtone
     * setting.
     */
    private boolean isPhoneCapable() {
        boolean phoneCapable;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneCapable = telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return phoneCapable;
    }

    /**
     * One click listener serves both buttons and tells them apart by the button code it receives;
     * dismissing with back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionRationale(String rationaleText, DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(rationaleText)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * True when the bound service holds the same playlist per isSamePlaylist, whether or not it is
     * playing; false without a service or playlist.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(servicePlaylist);
        }
        return false;
    }

    /**
     * External storage counts as usable only in the MEDIA_MOUNTED state.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * This is false when the given cache service is null or the path is empty.
     */
    private boolean isCachedFilePresent(AudioCacheService audioCacheService, String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * The mode is applied to the service and to the playlist and persisted under REPEAT_MODE_KEY;
     * commit writes synchronously before the toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One Toast instance is created lazily and reused, so quick repeated taps replace
                // its text instead of queueing several toasts.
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
     * Only the activity's playlist object changes here; the mode is neither persisted nor sent to
     * the service.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * May be called from the stream info listener; the task references are dropped at once, while
     * dialog work is posted to the handler, which was created with the activity and so runs on its
     * thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    String trackerString = "";
                    // StreamInfo.empty() is compared by identity as the "no info" marker. In that
                    // case, and for null, only the item title is shown.
                    if (info != null && info != StreamInfo.empty()) {
                        // With a song title the dialog title becomes the item title, a blank line
                        // and the song title; for item "Radio" and song "Tune" that is "Radio", an
                        // empty line, then "Tune".
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online text, and the listener counts and
                        // bitrate follow on separate lines.
                        trackerString = getString(info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides their sections
                    // for streams.
                    trackInfoShoutcast = trackerString;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URI and for the URI saved in lastBadHtml, true otherwise.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    public final void onEpisodeClick(final int position) {
        if (position >= 0) {
            final Intent intent = new Intent(this, Podcast30631_Episode.class);
            // CLEAR_TOP reuses an episode activity already in the task instead of stacking another
            // one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);

            Podcast30631_PlaylistManager.setPlaylist(playlist);

            AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the service's
     * playback, on a background thread, and asks the list to redraw when it changed anything.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... unused) {
            boolean updateAdapter = false;
            // Fields are copied to locals once, so the whole pass works on one playlist and
            // service even if the activity replaces them meanwhile.
            AudioCacheService audioCacheService = Podcast30631.this.audioCacheService;
            Playlist playlist = Podcast30631.this.playlist;
            AudioService audioService = Podcast30631.this.audioService;
            if (playlist != null && audioCacheService != null) {
                boolean externalStorageMounted = StorageUtils.isExternalStorageAvailable();
                boolean downloadsAllowed = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    // Update the cache status of every item while the audio service is running.
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // AudioItem.empty() stands in when another list is playing, so the isSameAs
                    // comparison needs no null check.
                    AudioItem playingItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fileId = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameAs(playingItem);
                            // Two repairs: an entry marked as a kept download whose file or
                            // storage is gone loses the mark, and an entry with DOWNLOADED status
                            // but no mark gets it back if the file exists or is reset to NONE if
                            // not.
                            if (audioCacheService.isInCache(fileId)) {
                                CacheItem item = audioCacheService.getCacheItem(fileId);
                                if (item.downloaded) {
                                    if (!(externalStorageMounted && isCachedFilePresent(audioCacheService, item.fileName))) {
                                        audioCacheService.setKeepFile(fileId, false);
                                        updateAdapter = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (externalStorageMounted && isCachedFilePresent(audioCacheService, item.fileName)) {
                                        audioCacheService.setKeepFile(fileId, true);
                                    } else {
                                        audioCacheService.setState(fileId, CacheItem.CacheStatus.NONE);
                                    }
                                    updateAdapter = true;
                                }
                                CacheItem.CacheStatus status = item.status;
                                // Queued items are resumed here only when downloads are allowed,
                                // and only for remote items that are not live streams.
                                if (downloadsAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) &&
                                        (!playingPlaylist || !isPlayingItem)) {
                                    audioCacheService.setState(fileId, CacheItem.CacheStatus.STOPPED);
                                    updateAdapter = true;
                                }
                            }
                            // The item the service is on mirrors its state: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; other states leave the status
                            // as it is.
                            if (playingPlaylist && isPlayingItem) {
                                //The playlist being played by the audio service is the same playlist used by this activity.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(fileId, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setState(fileId, CacheItem.CacheStatus.PLAYING);
                                    }
                                    updateAdapter = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(fileId, CacheItem.CacheStatus.PAUSED);
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                } else {
                    //simplified processing if audio service is not running
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fileId = audioItem.uri;
                            if (audioCacheService.isInCache(fileId)) {
                                CacheItem item = audioCacheService.getCacheItem(fileId);
                                if (item.downloaded) {
                                    if (externalStorageMounted && isCachedFilePresent(audioCacheService, item.fileName)) {
                                        // Entries that already match the disk are skipped without
                                        // flagging a redraw.
                                        continue;
                                    }
                                    audioCacheService.setKeepFile(fileId, false);
                                } else {
                                    if (item.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorageMounted && isCachedFilePresent(audioCacheService, item.fileName)) {
                                        audioCacheService.setKeepFile(fileId, true);
                                    } else {
                                        audioCacheService.setState(fileId, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                updateAdapter = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            // The result tells onPostExecute whether any entry was changed.
            return Boolean.valueOf(updateAdapter);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task does not touch the list.
            if (!isCancelled() && result.booleanValue()) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast30631_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // podcastId stays -1 until filled from AppUtils on first creation.
        if (podcastId == -1) {
            podcastId = AppUtils.getPodcastId(this);
        }
        boolean shouldRefresh = false;
        // Restores the track info state; a fetch that was still running forces the playlist to be
        // reloaded without any age allowance.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWING_KEY);
            lastBadHtml = savedInstanceState.getString(BAD_HTML_KEY);

            Parcelable parcel = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (parcel != null) {
                gettingTrackInfo = (AudioItem) parcel;
                shouldRefresh = true;
            }
            trackInfoTitle = savedInstanceState.getString(STORED_TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(STORED_TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(STORED_TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(STORED_TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(STORED_TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(STORED_TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(STORED_TRACK_INFO_SCROLL_POS_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // A saved status text is put back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        // The auto play extra is read only on first creation so a rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // If the manager is already loading or expanding, no new request is made; its result
        // arrives through PlaylistManagerReceiver once onStart registers it.
        if (!Podcast30631_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30631_track_types, R.array.Podcast30631_track_files);
            // An expandable playlist is loaded from the saved JSON through the manager, and an
            // older file leads to a NOT_LOADED answer and a rebuild from resources.
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is 0 when track info was pending or showing, which forces a fresh load.
                // Otherwise it is one day.
                long maxAge = shouldRefresh || showingTrackInfo ?
                        0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylistFile(maxAge);
            } else {
                // A playlist that is not expandable is built synchronously from the resource
                // arrays and shown at once, with repeat off and the current shuffle mode.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Podcast30631/podcast_playlist_28";
                expander = expander.addTracks(this,
                        R.array.Podcast30631_track_files,
                        R.array.Podcast30631_track_titles,
                        R.array.Podcast30631_track_descriptions,
                        R.array.Podcast30631_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = Podcast30631_Episode.class.getName();
                playlist = expander.build();
                refreshRecyclerAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30631_track_types, R.array.Podcast30631_track_files);
                // On first creation the refresh item's presence follows expandability even while
                // the manager is busy.
                needRefreshAction = playlistExpandable;
            }
            // While the manager is expanding, the refresh spinner is shown now or as soon as the
            // menu exists.
            if (Podcast30631_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
        // The display rotation is recorded when the window manager returns a display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    private int displayRotation = -1;
    int podcastId = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker about the parent under the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30631_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configRetained = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // No save is started while the manager is already saving or expanding, to avoid two writes
        // at once.
        if (playlistExpandable && !Podcast30631_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind that was requested but not yet connected, because
        // bindService already registered the connection; unbinding a connection that was never
        // bound throws, which the flags prevent.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((AudioCacheApi) null);
        }
        // The cache is saved while the service reference is still valid.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        if (audioCacheBound || audioCacheStarted) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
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
        // Dropping the view references makes them be looked up again later; a null seekBar also
        // stops progressRunnable from updating.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackInfo);
        }
        savedInstanceState.putString(BAD_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(TRACK_INFO_SHOWING_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STORED_TRACK_INFO_SCROLL_POS_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STORED_TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(STORED_TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(STORED_TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(STORED_TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(STORED_TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(STORED_TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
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
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Podcast30631_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromResources();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection,
                    BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile(CACHE_NAME);
            audioCacheService.loadAndMerge(EXPANDED_CACHE_NAME);
        }

        // Receivers are created and registered with LocalBroadcastManager only when missing;
        // onStop sets them to null, so each start registers fresh ones.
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
                localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev430593.app453820.Podcast30631.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev430593.app453820.Podcast30631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev430593.app453820.Podcast30631.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev430593.app453820.Podcast30631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev430593.app453820.Podcast30631.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Make this the current playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast30631");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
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
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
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
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                String toastText = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(mode, toastText);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                String toastText = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(mode, toastText);
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
            // cycle starts at OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String toastText = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, toastText);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    toastText = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, toastText);
                    break;
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    toastText = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, toastText);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Asks the manager to load the playlist JSON if the file is younger than maxAgeMillis; the
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast30631.PlaylistManager.action.LOAD", null, this, Podcast30631_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast30631_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist given to the manager carries only settings; the tracks come from the four
     * resource arrays passed as extras, the manager saves the file after expanding, and a
     * PLAYLIST_EXPANDED broadcast follows.
     */
    private void refreshPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast30631.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast30631_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast30631/podcast_playlist_28";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = Podcast30631_Episode.class.getName();
        // The manager reads this playlist from its static holder, so it is set before the intent
        // is sent.
        Podcast30631_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast30631_track_files);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast30631_track_titles);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast30631_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast30631_track_types);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast30631_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Before the menu exists the request is remembered and applied in onCreateOptionsMenu;
     * afterwards the refresh item's action view is expanded at once.
     */
    private void showRefreshAction() {
        startProgressWhenReady = refreshMenuItem == null;
        if (!startProgressWhenReady) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the action view if present and drops any pending request so a later menu build
     * does not restart it.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int bodyColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
        }
    }

    private int toolbarColor;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        // Opens the current episode only when the service plays this playlist and it has a current
        // index; otherwise a toast says there is none.
        if (itemId == R.id.goto_current_track) {
            handled = true;
            boolean playingPlaylist = false;
            int trackIndex = -1;
            if (playlist != null && audioService != null) {
                playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                trackIndex = playlist.getCurrentIndex();
            }
            if (playingPlaylist && trackIndex != -1) {
                Intent intent = new Intent(this, Podcast30631_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", trackIndex);

                Podcast30631_PlaylistManager.setPlaylist(playlist);

                startActivity(intent);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        } else if (itemId == R.id.share) {
            String trackLabel;
            if (audioService != null && audioService.isActive()) {
                String songName = audioService.getNowPlayingText();
                // The service's no_track placeholder counts as empty. For now playing text "Song"
                // the share text is the listening_to string holding "Song", a space, then the
                // current item's URI.
                if (songName != null && songName.length() > 0 &&
                        !songName.equals(getString(R.string.no_track))) {
                    trackLabel = getString(R.string.listening_to, songName);
                } else {
                    trackLabel = "";
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                trackLabel = buildTrackLabel(playlist.getCurrentItem());
            } else {
                trackLabel = "";
            }
            // Nothing to describe leads to the listening_to string holding the app's name.
            if (trackLabel.length() == 0) {
                trackLabel = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
            }
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackLabel);

            handled = true;
            startActivity(sharingIntent);
        } else if (itemId == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                setShuffleMode(shuffleMode, null);
                return true;
            }
        } else if (itemId == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            if (playlist != null) {
                setShuffleMode(shuffleMode, null);
                return true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                return true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                return true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                return true;
            }
        } else if (itemId == R.id.preferences) {
            Intent settingsIntent = new Intent(this, PodcastPreferences.class);
            handled = true;
            startActivity(settingsIntent);
        } else if (itemId == R.id.stop) {
            handled = true;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.refresh) {
            handled = true;
            // The list position is saved first so restoreListPosition scrolls back to it after the
            // expanded playlist arrives.
            saveListState();
            refreshPlaylistFromResources();

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast30631");
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Returns "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Keeps the list in step with the cache service: status changes redraw the rows, a deletion of
     * one of this playlist's files shows a toast, a load of either cache file restarts
     * CacheSyncTask, and errors with a message are shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && playlist != null) {
                    playlist.indexOf(fileUri);
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && playlist != null) {
                    int trackIndex = playlist.indexOf(fileUri);
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast30631.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                // Loads of other cache files are ignored.
                if (fileName != null && (CACHE_NAME.equals(fileName) || EXPANDED_CACHE_NAME.equals(fileName))) {
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast30631.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this activity's playlist, so updates from
     * another list never reach this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingPlaylist = isPlayingPlaylist();
            if (!playingPlaylist) {
                return;
            }
            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only when a seek bar is present; the time label is found
                // lazily.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(seekPos));
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                // Error text replaces the status line and is kept for recreation through
                // setTrackTitle.
                String message = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private SeekBar seekBar;

    /**
     * statusText is kept even when the title view is missing, so the saved state still carries it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets the playlist index first, then takes the item from the adapter; nothing is played
     * unless both an item and the service exist.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            // Make this the current playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = (2);
            audioService.setAutoPlay(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
            // A saved playback offset from the cache resumes the track there; an offset of 0 is
            // passed on, negative values are left out.
            if (audioCacheService != null) {
                int offset = audioCacheService.getProgress(item.uri);
                if (offset >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", offset);
                }
            }
            startService(intent);
            // The title view is looked up again next time it is needed.
            trackTitleView = null;
            // If the connection is gone, the service is bound again with the same intent.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks mounted storage, a playlist, a valid position, a non-live item and, for ringtones,
     * phone capability, then hands the item, the playlist folder and the sound type to
     * SetRingtoneService; each failed check shows its own toast.
     */
    private void setRingtoneOrSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", soundType);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Context menu group ids select the action and item ids carry the playlist position.
     */
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DELETE = 19;

    /**
     * Subgroups are offsets from these bases: 11 to 13 are download and play, download and cancel;
     * 14 is stream; 15 to 18 are play, pause, stop and rewind, just below delete at 19.
     */
    private static final int MENU_DOWNLOAD_SUBGROUP = 11;
    private static final int MENU_STREAM_SUBGROUP = 14;
    private static final int MENU_PLAYBACK_SUBGROUP = 15;

    /**
     * Remote items not yet downloaded get download and stream choices. Local or downloaded items
     * get play, pause, stop, rewind and delete. While the cache service is unbound, only share can
     * be added besides the info item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // An invalid position adds nothing, not even a header.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            contextMenu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            if (audioCacheService != null) {
                // First branch: remote items not yet downloaded; the else branch covers local or
                // downloaded items.
                if (item != null && item.isRemote() && !item.isLocalFile() &&
                        !audioCacheService.isDownloaded(item.uri)) {
                    if (downloadOptionsEnabled) {
                        CacheItem.CacheStatus status;
                        boolean showDownloadAndPlay = false;
                        String fileId = item.uri;
                        if (audioCacheService != null) {
                            status = audioCacheService.getState(fileId);
                            // Both download choices are hidden while the item is queued,
                            // downloading, downloaded or playing, and download and play is also
                            // hidden while streaming.
                            showDownloadAndPlay = status != CacheItem.CacheStatus.QUEUED &&
                                    status != CacheItem.CacheStatus.DOWNLOADING &&
                                    status != CacheItem.CacheStatus.DOWNLOADED &&
                                    status != CacheItem.CacheStatus.PLAYING;
                        }
                        if (showDownloadAndPlay) {
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                contextMenu.add(MENU_DOWNLOAD_SUBGROUP, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(MENU_DOWNLOAD_SUBGROUP + 1, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String fileId = item.uri;
                    boolean isDownloading = audioCacheService != null &&
                            audioCacheService.getState(fileId) == CacheItem.CacheStatus.DOWNLOADING;
                    if (isDownloading) {
                        contextMenu.add(MENU_DOWNLOAD_SUBGROUP + 2, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus status;
                    boolean showStream = false;
                    String fileId2 = item.uri;
                    if (audioCacheService != null) {
                        status = audioCacheService.getState(fileId2);
                        // Stream is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        showStream = status != CacheItem.CacheStatus.STREAMING &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (showStream) {
                        contextMenu.add(MENU_STREAM_SUBGROUP, position, 0, R.string.audio_context_menu_stream);
                    }
                    // Pause, stop and rewind apply to the service's current item; any other item
                    // gets rewind only when its saved progress is above 0.
                    boolean isPlayingItem = audioService != null && isPlayingPlaylist() && playlist.isCurrent(position);
                    if (isPlayingItem && audioService.isPlaying()) {
                        contextMenu.add(MENU_PLAYBACK_SUBGROUP + 1, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingItem && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(MENU_PLAYBACK_SUBGROUP + 2, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(MENU_PLAYBACK_SUBGROUP + 3, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        contextMenu.add(MENU_PLAYBACK_SUBGROUP + 3, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For local or downloaded items the state comes from the playlist's
                    // playbackState rather than from the service.
                    boolean isPlayingItem = audioService != null && isPlayingPlaylist() && playlist.isCurrent(position);
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered unless this is the current item and it is already playing.
                    if (!isPlayingItem || playbackState != AudioService.PlaybackState.Playing) {
                        contextMenu.add(MENU_PLAYBACK_SUBGROUP, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlayingItem) {
                        if (playbackState == AudioService.PlaybackState.Playing ||
                                playbackState == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(MENU_PLAYBACK_SUBGROUP + 1, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(MENU_PLAYBACK_SUBGROUP + 2, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            contextMenu.add(MENU_PLAYBACK_SUBGROUP + 3, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        contextMenu.add(MENU_PLAYBACK_SUBGROUP + 3, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for downloaded files.
                    if (item != null && (audioCacheService.isDownloaded(item.uri))) {
                        contextMenu.add(MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                contextMenu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Track to play once service and playlist are ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    @Override
    public boolean onContextItemSelected(MenuItem rawItem) {
        int itemId = rawItem.getItemId();
        if (itemId != -1) {
            boolean handled = false;
            Intent intent = null;
            switch (rawItem.getGroupId()) {
                // The sound items first get write settings access if needed, then storage
                // permission, and end in setRingtoneOrSound; a disabled item is still reported as
                // handled.
                case MENU_SET_RINGTONE:
                    handled = true;
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(REQUEST_CODE_SET_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, itemId);
                        }
                    }
                    break;
                case MENU_SET_NOTIFICATION_SOUND:
                    handled = true;
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    break;
                case MENU_SET_ALARM_SOUND:
                    handled = true;
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(REQUEST_CODE_SET_ALARM_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, itemId);
                        }
                    }
                    break;
                case MENU_SHARE:
                    handled = true;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                String trackLabel = buildTrackLabel(item);
                                if (trackLabel.length() == 0) {
                                    trackLabel = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackLabel);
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
                // Download and play passes a PendingIntent that plays this track, so playback can
                // start once the file arrives; without a bound cache service the same request goes
                // as a start intent.
                case MENU_DOWNLOAD_SUBGROUP: {
                    handled = true;
                    AudioItem item;
                    Intent downloadIntent;

                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                    } else {
                        item = null;
                    }
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent clickIntent = createPlayPendingIntent(this, playlist,
                                itemId, item.title, requestCode);
                        if (clickIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, clickIntent);
                            } else {
                                downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", clickIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast30631");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Plain download with no auto play, either directly or through a start intent to
                // the cache service.
                case MENU_DOWNLOAD_SUBGROUP + 1: {
                    handled = true;
                    AudioItem item;
                    Intent downloadIntent;

                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                    } else {
                        item = null;
                    }
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false);
                        } else {
                            downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;
                }
                case MENU_DOWNLOAD_SUBGROUP + 2:
                    handled = true;
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Stream and play both start the track through playTrack.
                case MENU_STREAM_SUBGROUP:
                case MENU_PLAYBACK_SUBGROUP:
                    handled = true;
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast30631");
                    break;

                case MENU_PLAYBACK_SUBGROUP + 1:
                    handled = true;

                    // Pause and stop act only on the current item of the list the service is
                    // playing.
                    if (audioService != null && playlist != null && isPlayingPlaylist() &&
                            playlist.isCurrent(itemId)) {
                        audioService.playerType = (2);
                        audioService.setAutoPlay(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case MENU_PLAYBACK_SUBGROUP + 2:
                    handled = true;
                    if (audioService != null && playlist != null && isPlayingPlaylist() &&
                            playlist.isCurrent(itemId)) {
                        audioService.playerType = (2);
                        audioService.setAutoPlay(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // Rewinding the current item seeks the service to 0 and clears its saved progress;
                // any other item only has its saved progress cleared. Both redraw the rows.
                case MENU_PLAYBACK_SUBGROUP + 3: {
                    handled = true;
                    if (audioService != null && playlist != null) {
                        boolean refreshList = false;
                        if (isPlayingPlaylist() && playlist.isCurrent(itemId)) {
                            audioService.playerType = (2);
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            refreshList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            refreshList = true;
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the item's cached file directly or through a start intent when the cache
                // service is not bound.
                case MENU_DELETE: {
                    handled = true;
                    Intent deleteIntent;
                    AudioItem item;

                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                    } else {
                        item = null;
                    }
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(item.uri);
                        } else {
                            deleteIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                }
                // Stores the item and shows the progress dialog; the fetch itself starts in
                // onPrepareDialog.
                case MENU_TRACK_INFO: {
                    handled = true;
                    AudioItem item;
                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                    } else {
                        item = null;
                    }
                    if (item != null) {
                        gettingTrackInfo = item;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                    break;
                }
                default:
                    break;
            }
            return handled || super.onContextItemSelected(rawItem);
        } else {
            return super.onContextItemSelected(rawItem);
        }
    }


    /**
     * Ids for the managed dialogs handled in onCreateDialog and onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            // The views exist only after onCreateDialog inflated them, and nothing is filled
            // unless the dialog is meant to be showing.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String labelText;
                // An empty title shows the track_has_no_title text.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    labelText = trackInfoTitle;
                } else {
                    labelText = getString(R.string.track_has_no_title);
                }
                textView.setText(labelText);
            }
            View headerView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional section shows or hides its heading, divider and text together, and
            // GONE removes their space from the layout.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headerView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headerView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            headerView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is applied in a posted runnable so it happens after layout, when
                    // the content height is known.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                // Live streams fetch stream info unless the URI matches lastBadHtml, in which case
                // the dialog opens at once with empty info.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackInfo = item;
                        Downloader.DownloadListener streamInfoHandler = new Podcast30631DownloadListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoHandler);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    gettingTrackInfo = item;
                    // The callback drops the task references and posts to the handler, where the
                    // progress dialog is removed and the info dialog shown; an empty metadata
                    // title falls back to the item title.
                    TrackInfoCallback metadataHandler = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo metadata) {
                            gettingTrackInfo = null;
                            trackInfoTask = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        if (metadata != null) {
                                            trackInfoTitle = metadata.title.length() > 0 ? metadata.title : item.title;
                                            trackInfoArtist = metadata.artist;
                                            trackInfoAlbum = metadata.album;
                                            trackInfoYear = metadata.year;
                                        } else {
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened under the playlist folder: folder "pod" and file "a.mp3"
                    // give "pod/a.mp3", while a null or empty folder uses "a.mp3" alone.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(metadataHandler);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String file;
                            if (folder == null || "".equals(folder)) {
                                file = fileName;
                            } else {
                                file = folder + "/" + fileName;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        Toast.makeText(Podcast30631.this,
                                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item has its metadata fetched from its URI.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(metadataHandler);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item a toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(Podcast30631.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case GETTING_TRACK_INFO_DIALOG_ID:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog so
                        // the next request creates a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return dialog;

            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem currentTrackMenu = menu.findItem(R.id.goto_current_track);
        if (currentTrackMenu != null) {
            boolean isCurrentTrack = false;
            if (playlist != null && audioService != null) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                isCurrentTrack = playingPlaylist && trackIndex != -1;
            }
            currentTrackMenu.setVisible(isCurrentTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Registered in onStart for the ringtone set and error broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {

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
     * LOADED and EXPANDED swap in the manager's playlist with repeat OFF and the current shuffle
     * mode, sync it into the service and rebuild the adapter; LOADED also saves the file, and
     * EXPANDED also stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.Podcast30631.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares against the old
                // list; a service with no playlist counts as playing this one.
                boolean isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast30631_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Podcast30631.this, playlist);
                    refreshRecyclerAdapter();
                    savePlaylistFile();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = (2);
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app453820.Podcast30631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale file leads to a rebuild from resources.
                refreshPlaylistFromResources();
            } else if ("com.mivorio.dev430593.app453820.Podcast30631.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast30631_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Podcast30631.this, playlist);
                    refreshRecyclerAdapter();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = (2);
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev430593.app453820.Podcast30631.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.Podcast30631.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be the name of a PlaylistStatus constant; only
                // ERROR_EXPANDING stops the spinner.
                String statusExtra = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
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

    // Hands the new playlist to the audio service, keeping its current track when it plays the same list.
    static void syncServicePlaylist(Podcast30631 activity, Playlist newPlaylist) {
        if (activity.audioService != null && newPlaylist != null) {
            Playlist serviceList = activity.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // If the service's list is not the activity's current playlist but is the same
                // playlist, its current track is carried over; a service playing an unrelated list
                // is left untouched.
                if (!serviceList.isEqualTo(activity.playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item the
                    // service is on; otherwise that item is searched for in the new list, first as
                    // an item and then by URI. If the service is on index 3 and that item now sits
                    // at 5, the new list's current index becomes 5.
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(serviceList.getItem(trackIndex), activity.audioService.getCurrentItem())) {
                        AudioItem item = activity.audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.playbackState = activity.audioService.getPlaybackState();
            }
            // A service with no playlist gets the new one directly.
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.playerType = 2;
        }
    }

    /**
     * Uses the playlist's mode first, then the service's, and SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist and cache service, then
     * restores the scroll position and handles any auto play request.
     */
    private void refreshRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, audioCacheService, R.layout.podcast_list_row_podcast30631));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Auto play starts only when the service is stopped or paused on another list; the
            // requested track is cleared either way so it cannot fire twice.
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    private void restoreListPosition() {
        // Scrolls to the saved first visible row, or to 0 when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_STATE_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION (-1) is stored as 0, as when the list is empty or no row is fully
            // visible.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt(LIST_STATE_KEY, listIndex);
                    if (playlist != null) {
                        // The playback state name and current index are written with the list
                        // position in one synchronous commit.
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager reads the playlist from its static holder, so setPlaylist must come before
     * startService; a PLAYLIST_SAVED broadcast answers.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast30631.PlaylistManager.action.SAVE", null, this, Podcast30631_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast30631_playlist.json");
        Podcast30631_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }
}
