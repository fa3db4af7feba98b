/*
 * Runs a podcast episode list screen: it builds or loads a playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and drives playback and downloads through a bound AudioService and a
 * bound AudioCacheService. Playlist data comes either straight from resource arrays in onCreate or
 * from Podcast31072_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents, replies
 * with local broadcasts and passes the playlist itself through its static loaded-playlist slot.
 * onStart binds both services and registers four local receivers, and onStop releases them again,
 * so bindings and receivers are held between those two calls. Long-pressing a row builds a menu
 * whose group ids select actions in onContextItemSelected, and track info flows through managed
 * dialog 3, a progress dialog that starts a background fetch, into dialog 2, which shows the
 * result. CacheSyncTask brings each track's cache state in line with files on disk and with the
 * player after service connections and cache-file loads.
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

/**
 * Acts as the click listener for the play, pause, stop, previous, next, shuffle and repeat views,
 * and through the two PlaylistAdapter interfaces receives row taps (onEpisodeClick) and long-press
 * menu requests (onCreateItemContextMenu) from the adapter it creates in updateAdapter.
 */
public class Podcast31072 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so one value covers every instance of this screen; while it is false,
     * onCreateItemContextMenu leaves out the download-and-play and download entries even for items
     * that could be downloaded.
     */
    private static boolean downloadOptionsEnabled;
    /**
     * Shared by all instances; isParentReachable asks it, with the key "material", whether the
     * parent screen can be navigated to.
     */
    private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();

    /**
     * Set from the binder when audioConnection connects and set to null only in onDestroy; most
     * actions test it for null, so commands issued before the connection arrives are skipped
     * without a message.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBinding is raised before bindService and cacheBound once the connection arrives; onStop
     * unbinds when either is set, so a bind that has not connected yet is still released.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Bound cache service, also handed to the adapter and copied by CacheSyncTask at the start of
     * each pass; onStop sets it to null after unbinding.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field, so one start/stop pair never registers a receiver twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Latest cache reconciliation task; startCacheSync cancels the previous one before replacing
     * it, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;

    /**
     * Scroll offset and text sections of the track-info dialog (id 2). They are written in
     * onSaveInstanceState and read back in onCreate so the dialog can be refilled after
     * recreation, and onPrepareDialog hides any section whose text is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; non-null means a
     * fetch is pending. It is saved as a Parcelable so onCreate can tell that a fetch was in
     * progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task, kept so that cancelling dialog 3 or destroying the screen can cancel it;
     * each result path sets it back to null.
     */
    TrackInfoTask currentTask;
    /**
     * The url of the last live stream whose metadata fetch failed. It is volatile because
     * the metadata callback writes it.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the playlist manager instead of being built once from
     * resources; it enables the refresh item, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the audio service exist; onCreate resets
     * it to false, and onServiceConnected and updateAdapter clear it after acting. A set
     * autoPlayIndex takes precedence over it.
     */
    private boolean autoPlayPending;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem is found in onCreateOptionsMenu and is null when the refresh action has been
     * removed. refreshSpinning records a spinner request made while the item did not exist yet,
     * and refreshNeeded decides whether onCreateOptionsMenu keeps the refresh item at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to be visible; its OK button and cancel both clear it, and
     * onCreate passes a zero max age to the playlist load while it is set.
     */
    boolean trackInfoShowing;

    private Playlist playlist;
    private AudioCacheApi cacheSource;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;

    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils, and it supplies the app name
     * used in share texts when nothing better is available.
     */
    int podcastId = -1;
    /**
     * Ringtone request carried across permission prompts: the type is 1 ringtone, 2 notification
     * or 3 alarm and is also the permission request code; -1 in either field means nothing is
     * pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart by the default play mode from PodcastPreferences.
     */
    private PlayMode streamMode = PlayMode.STREAM;
    /**
     * One toast reused for repeat and shuffle messages, so a new message replaces the text of the
     * toast already showing instead of queueing another.
     */
    private Toast toast = null;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = false;
    private boolean shareIconEnabled = false;
    private boolean timeBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posts run there; task
     * callbacks use it to touch dialogs and fields on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. It is used up by the first of onServiceConnected or updateAdapter that runs with
     * both the playlist and the service present.
     */
    private int autoPlayIndex = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            hasPlayerControls();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every hand-over of a playlist to the service in this class also sets
                        // playerType to 2, the same value sent as the PLAYER_TYPE extra in
                        // intents.
                        audioService.playerType = 2;
                        audioService.setAutoPlay(hasTrackList());
                        hasTrackList();
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(hasTrackList());
                }
                hasTrackList();
                // The player's state is now known, so track cache states are reconciled against
                // it.
                startCacheSync();
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The goto_current_track item depends on the service, so the menu is rebuilt now that
            // it is bound.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; the audioService reference stays until onDestroy.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The shared cache file is selected first, then this screen's own cache file is merged
            // into it. AudioCacheServiceReceiver accepts LOADED broadcasts for exactly these two
            // file names, so the names here and there must stay in step.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast31072_cache.dat");
            hasTrackList();
            // If the service is already on this list, autoplay is switched on for it.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            // The adapter reads cache state for each row, so it receives the service as soon as
            // the connection exists.
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The adapter's reference is cleared so row states stop reading from the disconnected
            // service.
            cacheBound = false;
            cacheSource = null;
            hasTrackList();
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((AudioCacheApi) null);
            }
        }
    };

    /**
     * Each run flips the current-time view's visibility: the flag starts false, so the first run
     * hides the view, the second shows it, and so on.
     */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                TextView view;
                int visibility;
                if (timeBlinkVisible) {
                    view = timeCurrentView;
                    visibility = View.VISIBLE;
                } else {
                    view = timeCurrentView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text from the service and, while audio is playing, reposts
     * itself on the seek bar every 1000 ms; once playback stops the chain ends until something
     * posts it again. A position of -1 means there is none, and the text then falls back to
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast31072.this.progressUpdater, 1000L);
                    }
                    return;
                }
                hasPlayerControls();
            }
        }
    };

    /**
     * PendingIntent matching ignores extras, so two tracks sharing a request code with flags 0
     * would get the same PendingIntent carrying the first one's extras; the caller here passes a
     * fresh RequestCodes.next() each time.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when a playlist is given, the playlist manager's action prefix and, for a non-empty title,
     * the title. It also nests a PendingIntent that asks the playlist manager to load the saved
     * playlist file, so whatever fires the play intent later also holds a way to load that
     * playlist.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast31072_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", title);
        }

        Intent loadPlaylistIntent = Podcast31072_PlaylistManager.createLoadIntent(context, "Podcast31072_playlist.json");
        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(
                context, RequestCodes.next(), loadPlaylistIntent, 0);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
        return intent;
    }

    /**
     * Builds the "listening to" text: the title, then a parenthesised list of artist, album and
     * formatted date for whichever are non-empty, then a space and the item's uri, all passed into
     * R.string.listening_to. Example: title "Ep 1", album "B", a date and no artist gives "Ep 1
     * (B, <date>) <uri>". With an empty title only the uri is used; with a null item the format
     * receives an empty string.
     */
    private String getListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    StringBuilder sb = new StringBuilder(title).append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ").append(album);
                        }
                        if (hasDate) {
                            // DateParser turns the item's date string into a Date, and
                            // formatDateTime shows only the date with an abbreviated month in the
                            // device locale.
                            Date dateData = DateParser.parse(date);
                            sb.append(", ").append(DateUtils.formatDateTime(this, dateData.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
                        }
                    } else if (hasAlbum) {
                        sb.append(album);
                        if (hasDate) {
                            Date dateData = DateParser.parse(date);
                            sb.append(", ").append(DateUtils.formatDateTime(this, dateData.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
                        }
                    } else {
                        if (hasDate) {
                            Date dateData = DateParser.parse(date);
                            sb.append(DateUtils.formatDateTime(this, dateData.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
                        }
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Runs a ringtone request once writing to storage is allowed. requestType (1 ringtone, 2
     * notification, 3 alarm) doubles as the permission request code so onRequestPermissionsResult
     * can map the grant back, while the track index waits in pendingTrackIndex. With the
     * permission already granted, the sound is set at once and the pending pair is cleared.
     */
    private void setRingtoneAfterPermission(int requestType, int trackIndex) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a dialog explains first: OK
            // requests the permission with the stored type as request code, and Cancel, any other
            // button or dismissing the dialog drops the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast31072.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        return;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No rationale is needed, so the permission is requested directly; the pending pair
            // stays set for the result callback.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }
        switch (requestType) {
            case 1:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            // Any other type sets nothing but still clears the pending pair.
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to LOAD the saved playlist file, passing maxAge in milliseconds as
     * the MAX_AGE extra. The reply arrives through PlaylistManagerReceiver: PLAYLIST_LOADED
     * installs the list, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast31072.PlaylistManager.action.LOAD", null,
                this, Podcast31072_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast31072_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows metadata for a live stream. The fetch state is cleared first, so a late cancel of
     * dialog 3 finds no task, and the dialog switch is posted to the handler; that keeps dialog
     * work on the main thread when called from a task callback and defers it until onPrepareDialog
     * has returned when called from there.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds a new one through onCreateDialog.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    shouldFetchMetadata(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist and stores its name under
     * REPEAT_MODE in the named preferences file, using commit so the write completes before the
     * method returns. A toast shows only for a non-empty message: the options menu passes null and
     * stays silent, while the repeat button passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev430593.app453820.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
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
     * Fills the dialog fields for a stream. Metadata other than the StreamInfo.empty() instance,
     * compared by identity, adds the song title after two line separators when it has one and
     * builds a block of lines for status (online when status is non-zero), current and unique
     * listeners, peak, maximum and bitrate. Artist, album and year are emptied so onPrepareDialog
     * hides those sections.
     */
    private void setTrackInfo(AudioItem item, StreamInfo metadata) {
        String shoutcastText;
        if (metadata != null && metadata != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the playlist item, not from the stream metadata.
        trackInfoDescription = item.description;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and tells them apart by its which argument; the
        // cancel listener covers back presses and outside taps, so each way out of the dialog
        // reaches one of the two.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Constant switches: this screen has no player controls but shows a track list.
    private static boolean hasPlayerControls() {
        return false;
    }

    private boolean isCachedFileOnDisk(AudioCacheService audioCacheService, String path) {
        // getFilePath turns the file name stored in the cache into a full path; the result is
        // false for a missing service or an empty name without touching the disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Streams whose metadata failed to load last time are not fetched again.
    private boolean shouldFetchMetadata(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * Asks the user to allow writing system settings, which changing a ringtone needs from Android
     * M on. OK opens the system screen for this package with request code 50; onActivityResult
     * then checks again and hands the stored pair to setRingtoneAfterPermission, which may still
     * ask for storage permission. Cancel, other buttons or dismissing drop the pending pair.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing its place. If the
     * service holds no list, it simply receives the new one. If it holds a list that is not equal
     * to this screen's and is not the same list as the new one, it is playing something else and
     * is left alone. Otherwise the current track is found again in the new list and the service's
     * playback state is copied before the hand-over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only when its item is the one the
                    // service is actually on; otherwise the service's current item is looked up in
                    // the new list, first as an item and then by uri, giving -1 when there is
                    // none.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // own current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copied so the row menu, which reads playlist.playbackState, agrees with the
                // service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void setStatusText(String text) {
        // Keeps the text so onSaveInstanceState can save it, and finds the view lazily; playTrack
        // and onStop set trackTitleView to null, so the next call looks the view up again.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static boolean hasNowPlayingText() {
        return false;
    }

    /**
     * Makes trackIndex current locally, then, only when the adapter has an item at that index and
     * the service is connected, hands the playlist to the service with autoplay on and sends it a
     * play intent. Without an adapter or service nothing is sent, though the local index has
     * already moved. The service is started before any bind, so it keeps running after this screen
     * unbinds in onStop.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem trackItem;
        if (adapter != null) {
            trackItem = adapter.getItem(trackIndex);
        } else {
            trackItem = null;
        }
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // A stored cache progress of zero or more is sent as SEEK_TO so the track resumes
                // where it was left; a negative value adds no extra.
                int progress = audioCacheService.getProgress(trackItem.uri);
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            trackTitleView = null;
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order external storage, a playlist, a valid item, that the item is not a live
     * stream and, for ringtones only, telephony, with a long toast for the first check that fails;
     * then SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     * Notification and alarm sounds are allowed on devices without telephony.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem trackItem;
                if (playlist.isValidIndex(trackIndex)) {
                    trackItem = playlist.getItem(trackIndex);
                } else {
                    trackItem = null;
                }
                if (trackItem != null) {
                    if (trackItem.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", trackItem);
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
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private static boolean hasTrackList() {
        return true;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException, and the callers here pass only those
     * three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static boolean hasPlaylistHeader() {
        return false;
    }

    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list through the playlist manager: a base playlist with the path, manual
     * source, current shuffle order, repeat off and the episode item class is put in the manager's
     * static slot, then an EXPAND intent names the four resource arrays and asks for a save
     * afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast31072.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast31072_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Podcast31072/podcast_playlist_5";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = getPlaylistOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.itemClassName = "com.mivorio.dev430593.app453820.Podcast31072_Episode";
        // The slot is filled before the service is started, so the base list is in place when the
        // manager handles the intent.
        Podcast31072_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast31072_track_files);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast31072_track_titles);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast31072_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast31072_track_types);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast31072_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, with this screen as row-click and menu listener and this
     * podcast's row layout; later calls swap in the current playlist and, when bound, the cache
     * service. The saved scroll position is then applied. With both playlist and service present,
     * a pending autoplay is used up whether or not it starts, so it never fires twice.
     */
    private void updateAdapter() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast31072));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on another list. Example: paused on this same list gives false || (true
                // && false), so a paused listen is not restarted; a service that is playing is
                // neither stopped nor paused, so nothing starts.
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Changes only the local playlist's order; unlike setRepeatMode, nothing is sent to the
     * service or written to preferences. A toast shows for a non-empty message.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode shuffleMode, String message) {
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
     * The playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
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

    private void restoreListPosition() {
        // Reads listIndex from this activity's own preferences, written by savePlaybackState,
        // defaulting to 0 (the top of the list).
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        // Finds the time view lazily and does nothing when the layout has none.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The first fully visible row is saved as listIndex. It is 0 when no row is fully visible,
     * when findFirstCompletelyVisibleItemPosition returns NO_POSITION. The player state and current track
     * are saved too, but only once a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True when the service holds the same list as this screen, whether or not audio is
        // running.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M apps need no runtime grant to write settings, so the check passes
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Each call cancels the earlier task and starts a new one. AsyncTask.execute runs tasks one
     * at a time on a shared background executor, so overlapping syncs queue behind each other.
     * onStop cancels the task stored last.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    private boolean isPhone() {
        // PHONE_TYPE_NONE marks a device without telephony; with no TelephonyManager at all the
        // device counts as a phone, so a ringtone request is not refused on that ground.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshAction() {
        // If the refresh item exists, expanding its action view starts the spinner now; if not,
        // refreshSpinning asks onCreateOptionsMenu to start it once the item is created. The flag
        // is kept across recreation by onSaveInstanceState.
        boolean spinWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            spinWhenReady = false;
        } else {
            spinWhenReady = true;
        }
        refreshSpinning = spinWhenReady;
    }

    private void hideRefreshAction() {
        // Collapses the spinner and drops any pending request to start it.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private void savePlaylist() {
        // Puts the current playlist in the manager's static slot, then asks the manager to SAVE it
        // to the playlist file.
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast31072.PlaylistManager.action.SAVE", null,
                this, Podcast31072_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast31072_playlist.json");
        Podcast31072_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onEpisodeClick(int episodeId) {
        if (episodeId < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast31072_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", episodeId);
        Podcast31072_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds the long-press menu for one row. viewId is the row's position and becomes every
     * entry's item id. The group id selects the action in onContextItemSelected: 4 share, 11
     * download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop,
     * 18 rewind, 19 delete, 6 info. Without a cache service, only share and info can be offered.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int viewId) {
        if (playlist != null && playlist.isValidIndex(viewId)) {
            AudioItem audioItem = playlist.getItem(viewId);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            menu.add(6, viewId, 0, R.string.audio_context_menu_track_info);
            if (audioCacheService != null) {
                // Starts true and is cleared unless the service holds this list and this row is
                // its current track.
                boolean isPlayingThisPlaylist = true;
                // First branch: a remote item that can be downloaded and is not yet downloaded,
                // offering download, cancel, stream, pause, stop and rewind. Second branch:
                // anything else, offering play, pause, stop, rewind and delete.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocalFile()
                        && !audioCacheService.isDownloaded(audioItem.uri)) {
                    if (downloadOptionsEnabled) {
                        String url = audioItem.uri;
                        CacheItem.CacheStatus state;
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing. Example: a STREAMING item passes and gets plain download,
                        // but the inner check leaves out download-and-play.
                        boolean isAvailableForDownload = audioCacheService != null
                                && (state = audioCacheService.getState(url)) != CacheItem.CacheStatus.QUEUED
                                && state != CacheItem.CacheStatus.DOWNLOADING
                                && state != CacheItem.CacheStatus.DOWNLOADED
                                && state != CacheItem.CacheStatus.PLAYING;
                        if (isAvailableForDownload) {
                            if (audioCacheService.getState(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, viewId, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, viewId, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String url = audioItem.uri;
                    // Cancel appears only while a download is in progress.
                    if (audioCacheService != null && audioCacheService.getState(url) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, viewId, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String streamUrl = audioItem.uri;
                    CacheItem.CacheStatus streamState;
                    // Stream is offered unless the item is streaming, downloading, downloaded or
                    // playing, so a queued item can still be streamed.
                    boolean isAvailableForStream = audioCacheService != null
                            && (streamState = audioCacheService.getState(streamUrl)) != CacheItem.CacheStatus.STREAMING
                            && streamState != CacheItem.CacheStatus.DOWNLOADING
                            && streamState != CacheItem.CacheStatus.DOWNLOADED
                            && streamState != CacheItem.CacheStatus.PLAYING;
                    if (isAvailableForStream) {
                        menu.add(14, viewId, 0, R.string.audio_context_menu_stream);
                    }
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(viewId)) {
                        isPlayingThisPlaylist = false;
                    }
                    // This branch takes pause and stop from the service's live state.
                    if (isPlayingThisPlaylist && audioService.isPlaying()) {
                        menu.add(16, viewId, 0, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisPlaylist && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, viewId, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, viewId, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, viewId, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(viewId)) {
                        isPlayingThisPlaylist = false;
                    }
                    // This branch reads the playlist's playbackState, which syncServicePlaylist
                    // copies from the service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is left out only for the current row while it is Playing.
                    if (!isPlayingThisPlaylist || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, viewId, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThisPlaylist) {
                        // Pause for Playing or Preparing, stop for any state but Stopped.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, viewId, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, viewId, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, viewId, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, viewId, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for a file already downloaded to the cache.
                    if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri)) {
                        menu.add(19, viewId, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added outside the cache checks, so it is offered with or without a cache
            // service.
            if (shareEnabled) {
                menu.add(4, viewId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31072_activity_title);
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
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If the grant now holds and a full pending pair exists, the ringtone flow resumes; if the
        // grant was refused, the pair is dropped. Other codes go only to the superclass.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneAfterPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Handles the player buttons. Play, pause and stop need the bound service; previous and
        // next go to the service when it holds this list, otherwise they just move the local
        // current index and redraw the rows, with a toast when there is no playlist.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from the playlist's current index, or from 0 without a playlist.
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    // Each play path records the same Play event for Podcast31072.
                    Analytics.trackEvent("Podcast", "Play", "Podcast31072");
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
                    RecyclerView.Adapter adapter = trackList.getAdapter();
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
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
                // getPlaylistOrder falls back to.
                Playlist.ShuffleMode mode = getPlaylistOrder();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    String shuffleText = getString(R.string.audio_shuffle_is_on);
                    setPlaylistOrder(mode, shuffleText);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String shuffleText = getString(R.string.audio_shuffle_is_off);
                    setPlaylistOrder(mode, shuffleText);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it
                // counts as OFF, so the next mode is ONE_TRACK, which is still sent to the service
                // and saved.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set by onCreateItemContextMenu and the group id chooses
        // the action. Each handled group returns true even when its checks stop it from doing
        // anything; unknown groups and NO_POSITION go to the superclass.
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
            case 1:
                // Groups 1 to 3 set the item as ringtone, notification or alarm sound when that
                // kind is allowed; without write-settings access the user is sent to grant it
                // first, and the request resumes in onActivityResult.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
            {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String shareMessage = getListeningToText(trackItem);
                            // Falls back to the app's name when the built text is empty.
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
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
            }

            case 6: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        // The item waits for onPrepareDialog, which starts the fetch when dialog 3
                        // is shown.
                        pendingTrackItem = currentItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Download and play: a play PendingIntent for this row, with its own request code,
            // goes along with the download, either straight to the bound cache service or, when it
            // is not bound, as AUTOPLAY_INTENT on a DOWNLOAD intent that starts the service.
            case 11: {
                if (playlist != null) {
                    AudioItem itemDownloadAndPlay = playlist.getItem(position);
                    if (itemDownloadAndPlay != null && itemDownloadAndPlay.isDownloadable() && !itemDownloadAndPlay.isLiveStream()) {
                        int requestCodePlay = RequestCodes.next();
                        PendingIntent playPendingIntent = getPlayPendingIntent(this, playlist, position, itemDownloadAndPlay.title, requestCodePlay);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(itemDownloadAndPlay.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", itemDownloadAndPlay.uri);
                                downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast31072");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Plain download takes the same two paths without a play intent, with AUTOPLAY false
            // on the fallback intent.
            case 12: {
                if (playlist != null) {
                    AudioItem itemDownload = playlist.getItem(position);
                    if (itemDownload != null && itemDownload.isDownloadable() && !itemDownload.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(itemDownload.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", itemDownload.uri);
                            downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem itemSelected = playlist.getItem(position);
                    if (itemSelected != null) {
                        audioCacheService.cancelDownload(itemSelected.uri);
                    }
                }
                break;

            // Stream and play take the same path through playTrack.
            case 14:
            case 15:
            {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast31072");
                break;
            }

            case 16: {
                // Pause and stop act only when this row is the service's current track in this
                // list.
                boolean isPlayingThisPlaylist = (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrent(position));
                if (isPlayingThisPlaylist) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case 17: {
                boolean isPlayingThisPlaylist = (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrent(position));
                if (isPlayingThisPlaylist) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case 18: {
                // Rewind: on the current track the service seeks to 0 and the saved progress is
                // zeroed; on any other row only the saved progress is zeroed, and only with a
                // bound cache service. Rows are redrawn when something was reset.
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
                    boolean positionReset = false;
                    if (isPlayingThisPlaylist) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String uri = playlist.getUri(position);
                            audioCacheService.setProgress(uri, 0);
                        }
                        positionReset = true;
                    } else if (audioCacheService != null) {
                        String uri = playlist.getUri(position);
                        audioCacheService.setProgress(uri, 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                // Delete goes to the bound cache service or, when unbound, out as a DELETE intent;
                // AudioCacheServiceReceiver shows a toast when a DELETED broadcast names a uri in
                // this playlist.
                if (playlist != null) {
                    AudioItem itemDelete = playlist.getItem(position);
                    if (itemDelete != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(itemDelete.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", itemDelete.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list view, restores saved dialog and menu state, reads autoplay from a fresh
        // launch intent, then obtains the playlist: from the manager when the list is expandable,
        // built from resource arrays when it is not, or left to a load the manager is already
        // running.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast31072_activity_title);
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        if (podcastId == -1) {
            podcastId = AppUtils.getPodcastId(this);
        }
        boolean getTrackInfo = false;
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys read here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            getTrackInfo = pendingTrackItem != null;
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        // Only a fresh start reads the autoplay track, so recreation after a rotation does not
        // start it again.
        if (startIntent != null && savedInstanceState == null)
        {
            autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, this screen picks the source itself. When it is already
        // loading or expanding, that work's broadcast will deliver the playlist, so only the
        // expandable flag (on a fresh start) and the spinner are set here.
        if (!Podcast31072_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast31072_track_types,
                    R.array.Podcast31072_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // One day is the age used on a normal start. 0 is passed when the
                // track-info dialog was showing or being fetched.
                long maxAge = (!trackInfoShowing && !getTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistIfStale(maxAge);
            } else {
                // A list that cannot be expanded is built once here from the four resource arrays
                // and shown at once, without the manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Podcast31072/podcast_playlist_5";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(
                        this,
                        R.array.Podcast31072_track_files,
                        R.array.Podcast31072_track_titles,
                        R.array.Podcast31072_track_descriptions,
                        R.array.Podcast31072_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getPlaylistOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.itemClassName = "com.mivorio.dev430593.app453820.Podcast31072_Episode";
                playlist = resourceExpander.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast31072_track_types,
                        R.array.Podcast31072_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast31072_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad layout is filled here and again in onDelayedAdLoad.
        AdLoader.loadAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 is the track-info view and 3 the progress dialog for the fetch. OK
        // and cancel on dialog 2 both clear trackInfoShowing. Cancelling dialog 3 cancels the
        // running task and removes the dialog, but only while a task is recorded.
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        }).
                        create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced onto the toolbar with an icon when shareIconEnabled, otherwise removed.
        // The refresh item is kept only when refreshNeeded, and a spinner requested before the
        // item existed starts now.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareIconEnabled) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch and drops the references to the pending item and the
        // service.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for handled items; repeat and shuffle items need a playlist and otherwise
        // fall through to the superclass. An intent built by a branch (preferences, episode
        // screen, share) is started once at the end.
        boolean processed = true;
        Intent intent = null;

        int itemId = item.getItemId();
        if (itemId == R.id.preferences) {
            intent = new Intent(this, PodcastPreferences.class);
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                processed = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                processed = false;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                processed = false;
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                setPlaylistOrder(mode, null);
            } else {
                processed = false;
            }
        } else if (itemId == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            if (playlist != null) {
                setPlaylistOrder(mode, null);
            } else {
                processed = false;
            }
        } else if (itemId == R.id.goto_current_track) {
            boolean showed = false;
            // Opens the episode screen only when the service holds this list and it has a current
            // track, the same test onPrepareOptionsMenu uses to show the item.
            if (playlist != null && audioService != null) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (isPlayingThisPlaylist && currentTrackIndex != -1) {
                    intent = new Intent(this, Podcast31072_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrackIndex);
                    Podcast31072_PlaylistManager.setLoadedPlaylist(playlist);
                    showed = true;
                }
            }
            if (!showed) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        } else if (itemId == R.id.share) {
            String listeningTo = "";

            // While the service is active, its now-playing text is used unless empty or equal to
            // the no-track placeholder, and the current item's uri is appended after a space.
            // Otherwise the local current item's text is used, and the app name is the last
            // resort.
            if (audioService != null && audioService.isActive()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                listeningTo = getListeningToText(playlist.getCurrentItem());
            }
            if (listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
            }

            intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (itemId == R.id.refresh) {
            // List position and playback state are saved before the expansion starts.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast31072");
        } else {
            processed = false;
        }

        if (intent != null) {
            startActivity(intent);
        }

        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves list position and playback state each time the screen leaves the foreground, so
        // restoreListPosition finds them later.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2, each of artist, album, year, stream status and description shows its
        // heading, line and text only when the text is non-empty, else all three are GONE, and the
        // title falls back to track_has_no_title. For dialog 3, a fetch for pendingTrackItem
        // starts.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (trackInfoShowing && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the new text is laid out;
                                // trackInfoScrollY is 0 for fresh info and the saved offset after
                                // recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: {
                // Chooses the fetch by kind of item: StreamInfoTask for live streams whose
                // metadata has not failed before, AssetInfoTask for bundled assets, and
                // RemoteInfoTask by uri for the rest; the asset and remote tasks report through
                // infoListener.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.isLiveStream()) {
                        // A stream whose last metadata fetch failed skips the network call
                        // and shows empty metadata.
                        if (shouldFetchMetadata(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            Downloader.DownloadListener metadataListener = new Podcast31072DownloadListener(this, trackItem);
                            StreamInfoTask shoutcastTask = new StreamInfoTask(metadataListener);
                            currentTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{trackItem.uri});
                            break;
                        }
                        // A stream whose last fetch failed gets empty metadata at once.
                        showTrackInfo(trackItem, StreamInfo.empty());
                        break;
                    }
                    pendingTrackItem = trackItem;
                    // Runs wherever the task reports, so the fetch state is cleared at once and
                    // the UI work is posted. The title falls back to the item's own title when the
                    // fetched one is null or empty, stream status is blanked, and the description
                    // comes from the item.
                    TrackInfoCallback infoListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            final String title = info != null ? info.title : null, album = info != null ? info.album : null,
                                    artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        trackInfoShowing = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        currentTask = assetTask;
                        try {
                            String url = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "eps" and uri "a.mp3" open "eps/a.mp3"; a null or
                            // empty folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is dropped and the
                            // progress dialog removed, so the screen is not left waiting.
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                    currentTask = remoteTask;
                    remoteTask.execute(new String[]{trackItem.uri});
                    break;
                }
                // With no pending item, only the progress dialog is removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only when the service holds this list and it has a current
        // track.
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null) {
            boolean showGotoCurrentTrack = false;
            if (playlist != null && audioService != null) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (isPlayingThisPlaylist && currentTrackIndex != -1) {
                    showGotoCurrentTrack = true;
                }
            }
            gotoCurrentTrack.setVisible(showGotoCurrentTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone type from setRingtoneAfterPermission, and the track
        // comes from pendingTrackIndex; a denial does nothing visible. The pending pair is cleared
        // after every result, including codes passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Runs when returning from the stopped state, and acts only for manager-backed lists: a
        // list left EXPANDED is expanded again, and a SAVED one is reloaded if older than a day.
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Podcast31072_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes everything onCreate reads back; the info dialog's scroll offset is taken live
        // from its view while it shows, so the dialog reopens at the same place.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the audio service and starts and binds the cache service, each only when it is
        // neither bound nor binding, and registers the four receivers. The binding flags are
        // raised before bindService so onStop unbinds even a connection that has not arrived yet.
        super.onStart();

        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            // The cache service is started before binding so it keeps running after this screen
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast31072_cache.dat");
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.Podcast31072.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast31072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast31072.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast31072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast31072.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        // Reverses onStart: the playlist is saved unless the manager is already saving or
        // expanding, the sync is cancelled, the adapter loses the cache service before the cache
        // is saved and unbound, receivers are unregistered, cached views are dropped and the
        // spinner is hidden.
        super.onStop();
        if (playlistExpandable && !Podcast31072_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            // Both flags drop together so the next onStart binds afresh.
            audioBound = audioBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((AudioCacheApi) null);
        }
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = cacheBinding = false;
            // Later calls see the cache service as unbound.
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int buttonColor, int swatchIndex) {
        // -1 means no colour, so the last other value is kept.
        if (buttonColor != -1) {
            toolbarColor = buttonColor;
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev430593.app453820.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into screen state: LOADED and EXPANDED install the list
     * from the manager's static slot, NOT_LOADED starts an expansion, and an ERROR carrying
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev430593.app453820.Podcast31072.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            if (loaded) {
                // Decided before the playlist field is replaced: the service is updated only when
                // it exists and either holds no list or holds the same list this screen had.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                // Read before the field is replaced, so the old list's shuffle order carries over,
                // while repeat always resets to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist loadedPlaylist = Podcast31072_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // Only the LOADED path saves here; the EXPAND request already asked the
                    // manager to save after expanding.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    hasPlaylistHeader();
                    hasPlayerControls();
                    hasTrackList();
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.mivorio.dev430593.app453820.Podcast31072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev430593.app453820.Podcast31072.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist expandedPlaylist = Podcast31072_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    hasTrackList();
                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
                return;
            }
            if (!"com.mivorio.dev430593.app453820.Podcast31072.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev430593.app453820.Podcast31072.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws IllegalArgumentException for any string that is not a
                    // PlaylistStatus constant name.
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

    /**
     * Reacts to cache service broadcasts: a status change redraws the rows, a deletion of a uri in
     * this list shows a toast, a LOADED for either of this screen's cache files starts a new sync
     * and redraws, and an ERROR with a message shows that message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            hasTrackList();
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (!"com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && playlist != null
                            && playlist.indexOf(fromUri) != -1) {
                        Toast.makeText(Podcast31072.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                    String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                    if (filename != null
                            && (filename.equals("audio_cache.dat") || filename.equals("Podcast31072_cache.dat"))) {
                        startCacheSync();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }
                if (!"com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast31072.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                playlist.indexOf(fromUri);
            }
        }
    }

    /**
     * Ignores each broadcast unless the service holds this playlist. A state change redraws the
     * rows, a position change moves the seek bar and time text when a seek bar exists, and an
     * error message becomes the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                    return;
                }
                hasPlayerControls();
                return;
            }
            if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
                return;
            }
            if (!"com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {}

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = playlist;
            AudioCacheService audioCacheService = Podcast31072.this.audioCacheService;
            AudioService audioService = Podcast31072.this.audioService;
            boolean changed = false;
            if (currentPlaylist != null && audioCacheService != null) {
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean networkAvailable = StorageUtils.isDownloadAllowed();
                // With the audio service bound, downloads and play states are reconciled as well;
                // without it, only the files are checked.
                if (audioService != null) {
                    boolean isPlayingThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When another list plays, the item compared against is AudioItem.empty();
                    // isPlayingItem is only used together with isPlayingThisPlaylist.
                    AudioItem playingItem = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = currentPlaylist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            boolean isPlayingItem = trackItem.isSameAs(playingItem);
                            if (audioCacheService.isInCache(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                // A track marked downloaded whose file is gone, or whose storage
                                // is unavailable, loses its keep mark. A DOWNLOADED status without
                                // the mark gets the mark when the file exists, and otherwise falls
                                // back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && isCachedFileOnDisk(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setKeepFile(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && isCachedFileOnDisk(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setKeepFile(url, true);
                                    } else {
                                        audioCacheService.setState(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued tracks start downloading when downloads are allowed; this
                                // is not counted as a change.
                                if (networkAvailable && status == CacheItem.CacheStatus.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.isLiveStream()) {
                                        audioCacheService.download(trackItem.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isPlayingThisPlaylist || !isPlayingItem)) {
                                    audioCacheService.setState(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track the service is on gets STREAMING or PLAYING while audio
                            // runs and PAUSED while paused; when the service is stopped, it is
                            // left as it is.
                            if (isPlayingThisPlaylist && isPlayingItem) {
                                AudioCacheService service;
                                CacheItem.CacheStatus newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = audioCacheService;
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        service = audioCacheService;
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = audioCacheService;
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                service.setState(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run, and continue skips tracks that
                    // need no change so changed is set only when something was written.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = currentPlaylist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            if (audioCacheService.isInCache(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && isCachedFileOnDisk(audioCacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setKeepFile(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFileOnDisk(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setKeepFile(url, true);
                                    } else {
                                        audioCacheService.setState(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return changed;
        }

        /**
         * A cancelled task gets onCancelled instead of onPostExecute, so a cancelled sync never
         * redraws.
         */
        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && trackList != null) {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
