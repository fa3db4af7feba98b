/*
 * Drives a podcast episode list: it builds or loads a playlist of episodes, shows it in a
 * RecyclerView through PlaylistAdapter, and sends play, pause, skip, download, delete, share and
 * set-as-ringtone requests to the bound AudioService and AudioCacheService or to started services.
 * onStart binds both services and registers four local receivers, and onStop unbinds and
 * unregisters them, so the service fields can be null and most methods check them. Playlist
 * loading and expansion run in Podcast18261_PlaylistManager, and PlaylistManagerReceiver adopts
 * each result. CacheSyncTask reconciles cache records with stored files and player state in the
 * background.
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
 * Acts as the player-button click listener and as both PlaylistAdapter callbacks, which is why
 * refreshList passes this activity three times to the adapter constructor. Context menu entries
 * carry the list position as their item id and the action as their group id.
 */
public class Podcast18261 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Group ids for the set-as-sound actions; onContextItemSelected acts on each only when the
     * matching ringtoneAllowed, notificationAllowed or alarmAllowed flag is true.
     */
    private static final int MENU_GROUP_APPLY_AS_RINGTONE = 1;
    private static final int MENU_GROUP_APPLY_AS_NOTIFICATION = 2;
    private static final int MENU_GROUP_APPLY_AS_ALARM = 3;
    public static final int MENU_GROUP_SHARE = 4;
    public static final int MENU_GROUP_INFO = 6;

    /**
     * Each group id selects one case in onContextItemSelected; STREAM and PLAY share a case that
     * calls playTrackAt, so both start the same service play request.
     */
    private static final int MENU_GROUP_TRACK_DOWNLOAD = 12;
    private static final int MENU_GROUP_TRACK_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_TRACK_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_TRACK_STREAM = 14;
    private static final int MENU_GROUP_TRACK_PLAY = 15;
    private static final int MENU_GROUP_TRACK_PAUSE = 16;
    private static final int MENU_GROUP_TRACK_STOP = 17;
    private static final int MENU_GROUP_TRACK_REWIND = 18;
    private static final int MENU_GROUP_TRACK_DELETE = 19;

    /**
     * Each value is both the type passed to applyWithStoragePermission and the request code given
     * to requestPermissions, so onRequestPermissionsResult maps the returned code straight back to
     * a RingtoneManager type.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult checks canWriteSettings
     * again on return before resuming a pending apply.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * -1 means not yet known; onCreate fills it from AppUtils.getPodcastId, and the share paths
     * use it to name the app when no track text is available.
     */
    int podcastId = -1;
    /**
     * Keep a set-as-sound request alive across the rationale dialog, the settings screen and the
     * permission result; -1 means none pending. The dialogs' negative and cancel handlers, the
     * granted path and onRequestPermissionsResult reset both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();

    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode at each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * One toast reused by setRepeatMode and setShuffleMode, so repeated taps update a single toast
     * through setText instead of queuing new ones.
     */
    private Toast toast = null;
    /**
     * True once the system retains state for a configuration change, and set back to false in
     * onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    /**
     * Static, so shared by every instance of this screen; while false, onCreateItemContextMenu
     * offers no download or download-and-play entries.
     */
    private static boolean cacheEnabled;

    private Playlist playlist;

    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    protected LinearLayoutManager layoutManager;

    /**
     * Set by audioConnection when the service connects and cleared only in onDestroy, so it can
     * still hold the service after an unbind.
     */
    private AudioService audioService;
    private boolean audioBound = false;
    /**
     * Set as soon as bindService is called, so onStart and playTrackAt do not bind a second time
     * while the connection callback is still pending; onStop unbinds when either this or
     * audioBound is set.
     */
    private boolean audioBindRequested = false;

    /**
     * Set when cacheConnection connects and nulled in onStop after the cache has been saved.
     */
    private AudioCacheService audioCacheService;
    /**
     * The single cache sync run; every place that starts a new one cancels this first, and onStop
     * cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    /**
     * Same role as audioBindRequested, for the cache service binding.
     */
    private boolean cacheBindRequested;

    /**
     * Looked up lazily in setStatusText; playTrackAt and onStop clear it so the next status update
     * looks the view up again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Gate the set-as-ringtone, notification and alarm context actions; all start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled gates the share entry in each episode's context menu, while showShareAction
     * decides whether the toolbar share action is kept in onCreateOptionsMenu.
     */
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    /**
     * Set only when refreshNeeded is true while the options menu is built; startRefreshSpinner and
     * stopRefreshSpinner expand or collapse its action view, and while it is null a spinner
     * request is deferred through progressPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * Flipped by the blinker runnable each time it runs, alternating the current-time view between
     * visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from showTrackInfo and the
     * error paths of onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded at the end of onCreate; -1 means not read.
     */
    private int displayRotation = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Saved and restored through the instance state: whether the playlist comes from the manager,
     * whether a spinner awaits the menu, and whether the refresh action is shown.
     */
    private boolean playlistExpandable;
    private boolean progressPending;
    private boolean refreshNeeded;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * refreshList or the audio connection plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    private LocalBroadcastManager localBroadcast;

    /**
     * Wraps buildPlayIntent in a service PendingIntent with flags 0. With flags 0 an existing
     * PendingIntent that matches on intent and request code is returned with its old extras, so
     * callers pass a fresh code from RequestCodes.next to keep each track's extras distinct.
     */
    static PendingIntent getPlayPendingIntent(Context context,
                                              Playlist playlist,
                                              int trackIndex,
                                              String trackTitle,
                                              int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, trackTitle);
        PendingIntent pendingIntent = PendingIntent.getService(
                context,
                requestCode,
                intent,
                0
        );
        return pendingIntent;
    }

    /**
     * Builds the AudioService PLAY intent: track index, player type 2, the playlist id when a
     * playlist is given, the manager's action prefix, the title only when non-empty, and a pending
     * intent that asks Podcast18261_PlaylistManager to load Podcast18261_playlist.json.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX", Podcast18261_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", trackTitle);
        }
        // This nested PendingIntent also takes a new code from RequestCodes.next, so it does not
        // match and reuse another pending load intent's extras.
        Intent loadIntent = Podcast18261_PlaylistManager.createLoadIntent(context, "Podcast18261_playlist.json");
        PendingIntent pendingLoadIntent = PendingIntent.getService(
                context,
                RequestCodes.next(),
                loadIntent,
                0
        );
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

        return intent;
    }

    /**
     * Builds share text for one item. With a title it appends any of artist, album and formatted
     * date in parentheses, then the URI; for example title "Intro", artist "Ann", album "Live", no
     * date, uri "a.mp3" gives "Intro (Ann, Live) a.mp3". Without a title only the URI is used, and
     * a null item leaves the text empty before formatting.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            nowPlaying = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.date;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The parenthesised part is added only when at least one of artist, album or date is
            // non-empty; otherwise the text is the title alone.
            if (hasArtist || hasAlbum || hasYear) {
                String extraInfo = nowPlaying + " ("; //NOI18N
                if (hasArtist) {
                    String splitter = ", ";
                    extraInfo += artist;
                    if (hasAlbum) {
                        extraInfo += splitter + album;
                    }
                    if (hasYear) {
                        // The date string is parsed by DateParser and formatted in the device
                        // locale with abbreviated date fields.
                        Date date = DateParser.parse(year);
                        extraInfo += splitter + DateUtils.formatDateTime(Podcast18261.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasAlbum) {
                    extraInfo += album;
                    if (hasYear) {
                        String splitter = ", ";
                        Date date = DateParser.parse(year);
                        extraInfo += splitter + DateUtils.formatDateTime(Podcast18261.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasYear) {
                    Date date = DateParser.parse(year);
                    extraInfo += DateUtils.formatDateTime(Podcast18261.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                nowPlaying = extraInfo + ")";
            }
            // Always true here because the title is non-empty, so a space always separates the
            // title part from the URI.
            if (nowPlaying.length() > 0) {
                nowPlaying += " ";
            }
            nowPlaying += audioItem.uri;
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            nowPlaying = audioItem.uri;
        }
        // The result always passes through the listening_to resource, so it is never empty even
        // when nowPlaying is.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Records the request as pending, then either asks for WRITE_EXTERNAL_STORAGE, after a
     * rationale dialog when the platform advises one, or, if already granted, applies the sound at
     * once and clears the pending pair. When asking, the type is the request code, so
     * onRequestPermissionsResult picks up the work with pendingPermissionIndex.
     */
    private void applyWithStoragePermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingPermissionType as request code; it equals
                                // type because both were set on entry.
                                ActivityCompat.requestPermissions(Podcast18261.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps each request type to its RingtoneManager type; any other type does nothing but
            // still clears the pending pair.
            switch (type) {
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Ignores negative positions. Otherwise it places the playlist in the manager's static
     * current-playlist slot, then opens Podcast18261_Episode at that index with CLEAR_TOP, letting
     * AdLoader show an interstitial first and launch the intent through IntentLauncher.
     */
    @Override
    public void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(Podcast18261.this, Podcast18261_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast18261_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(Podcast18261.this, new IntentLauncher(Podcast18261.this, intent));
    }

    /**
     * Asks the playlist manager to load Podcast18261_playlist.json no older than maxAgeMillis;
     * PlaylistManagerReceiver handles the outcome, and PLAYLIST_NOT_LOADED falls through to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast18261.PlaylistManager.action.LOAD", null, this, Podcast18261_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast18261_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * From API 23 the WRITE_SETTINGS permission needs the user's approval in system settings, so
     * Settings.System.canWrite is asked; earlier releases grant it at install, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        boolean writeSettingsAllowed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettingsAllowed = Settings.System.canWrite(this);
        } else {
            writeSettingsAllowed = true;
        }
        return writeSettingsAllowed;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Content of the track info dialog, filled by showTrackInfo, read by onPrepareDialog and saved
     * in onSaveInstanceState so an open dialog survives activity recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description area, restored by a posted scrollTo in onPrepareDialog
     * and reset to 0 for each new track.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Dialog ids for showDialog and removeDialog; TRACK_INFO_DIALOG shows the result,
     * GETTING_TRACK_INFO_DIALOG is the progress dialog shown while the metadata task runs.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Handles cache broadcasts: status changes redraw the list, a deletion of one of this
     * playlist's URIs shows a toast, loading a cache file restarts the sync task, and an error
     * with a non-empty message shows it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOf(fromUri);
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    if (playlist.indexOf(fromUri) != -1) {
                        Toast.makeText(Podcast18261.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                // Either the shared audio_cache.dat or this podcast's Podcast18261_cache.dat
                // counts, matching the two files the cache service is given in cacheConnection and
                // onStart.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast18261_cache.dat"))) {
                    // The previous run is cancelled first; its loop checks isCancelled between
                    // items, so it stops after its current item and at most the new run continues.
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
                    Toast.makeText(Podcast18261.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts only while this screen's playlist is the service's playlist, so broadcasts about
     * another playlist neither redraw the list nor move the seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing extra reads as position 0; the same value feeds the seek bar
                        // and the time text built by TimeFormatter.formatTime.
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
                    // Only a non-null message replaces the status text; it is also saved as
                    // StatusText for recreation.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Saved and restored under the "LastBad7Html" key; isNewBadHtml compares against it to decide
     * whether onPrepareDialog starts a stream info request.
     */
    volatile String lastBadHtml;

    /**
     * True only for a non-null value that differs from lastBadHtml; for example with lastBadHtml
     * "a", "b" gives true, "a" gives false and null gives false.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Clears the running task and pending item at once, then on the main thread swaps the progress
     * dialog for the track info dialog. Title and description come from the item; stream details,
     * when present, add the song title and a five-part listener summary.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    {
                        String streamInfoText = "";
                        String NL = System.getProperty("line.separator");
                        // A null or StreamInfo.empty() instance, compared by identity, yields the
                        // item title alone and an empty stream text, so onPrepareDialog hides the
                        // stream section.
                        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                            trackInfoTitle = audioItem.title;
                        } else {
                            // A non-empty song title goes under the item title after two line
                            // separators, e.g. "Show" and "Song" give "Show", a blank line, then
                            // "Song".
                            if (streamInfo.getSongTitle().length() > 0) {
                                trackInfoTitle = audioItem.title + NL + NL + streamInfo.getSongTitle();
                            } else {
                                trackInfoTitle = audioItem.title;
                            }
                            // Status 0 selects the offline label and any other value the online
                            // label, followed by current and unique listeners, peak, maximum and
                            // bitrate, each part separated by the system line separator.
                            streamInfoText = getString(streamInfo.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + NL +
                                    getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + NL +
                                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + NL +
                                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + NL +
                                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        }
                        // Artist, album and year are cleared each time, so those three dialog
                        // sections stay hidden for info shown through this method.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = streamInfoText;
                        trackInfoDescription = audioItem.description;
                    }
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    // Takes over the current track and player state from the service's playlist when it is the same playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Runs only with a bound service and a new playlist. When the service has a playlist
        // different from the shown one, the new list is handed over only if it is the same logical
        // playlist; its index becomes the service's index when that entry matches the playing
        // item, else the playing item's position, found by item then by URI. Example: service
        // index 3 no longer matching, playing item found at 5 in the new list, so index 5 is set.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int pos = oldPlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(oldPlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            pos = newPlaylist.indexOf(nowPlaying);
                            if (pos == -1) {
                                pos = newPlaylist.indexOf(nowPlaying.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // An unresolved position (-1) or one outside the new list leaves the new
                    // playlist's current index as it was.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // Copied whenever the service has a playlist, even when the shown playlist equals
                // it and the index search above is skipped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist or the lists matched; the early return
            // above skips handing over a different playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's current playlist
     * with repeat OFF and the present shuffle order, sync it with the service and redraw; LOADED
     * also saves it, and EXPANDED stops the spinner. NOT_LOADED starts an expansion from
     * resources, and an ERROR status of ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.Podcast18261.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it tests the service against
                // the list shown until now; it is also true when the service has no playlist.
                boolean startPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read from the old playlist before the swap, so the user's shuffle choice carries
                // over to the loaded list while repeat is always reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist newPlaylist = Podcast18261_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // Hands the new list to the service even when syncWithServicePlaylist returned
                    // early because the service held another playlist.
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app453820.Podcast18261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app453820.Podcast18261.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist newPlaylist = Podcast18261_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev430593.app453820.Podcast18261.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.Podcast18261.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
                // A status name that is not a PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException; a missing extra returns before any handling.
                PlaylistStatus status = statusText != null ? PlaylistStatus.valueOf(statusText) : null;
                if (status == null) {
                    return;
                }
                switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with stored files and, when the audio service
     * is bound, with queued downloads and the player state. doInBackground returns whether
     * anything changed, and onPostExecute redraws the list only for an uncancelled run that
     * changed something.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // The playlist, audioService and audioCacheService are held in locals for the whole
            // loop, so a change of the activity's fields while it runs does not reach it.
            // Cancelling the task stops the loop between items.
            final Playlist playlist = Podcast18261.this.playlist;
            final AudioCacheService audioCacheService = Podcast18261.this.audioCacheService;
            final AudioService audioService = Podcast18261.this.audioService;
            if (playlist != null && audioCacheService != null) {
                // When external storage is unavailable isCacheFileValid is false for every item,
                // so downloaded items lose their keep flag and items marked DOWNLOADED fall back
                // to NONE.
                final boolean saveCopy = StorageUtils.isExternalStorageAvailable();
                final boolean allowDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When this is not the service's playlist the items are compared against an
                    // empty item, and the play-state step at the end of the loop is skipped
                    // because isActivePlaylist is false.
                    AudioItem nowPlaying = isActivePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String filename = audioItem.uri;
                        boolean isNowPlaying = audioItem.isSameAs(nowPlaying);
                        if (audioCacheService.isInCache(filename)) {
                            CacheItem item = audioCacheService.getCacheItem(filename);
                            // A downloaded item whose file is gone loses its keep flag; an item in
                            // DOWNLOADED state but not flagged as downloaded gains the flag if its
                            // file exists, or returns to NONE if not.
                            if (item.downloaded) {
                                if (!isCacheFileValid(saveCopy, item)) {
                                    audioCacheService.setKeepFile(filename, false);
                                    changed = true;
                                }
                            } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (isCacheFileValid(saveCopy, item)) {
                                    audioCacheService.setKeepFile(filename, true);
                                } else {
                                    audioCacheService.setState(filename, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheStatus state = item.status;
                            // Queued items start downloading only when downloads are allowed and
                            // the item is remote and not a live stream; an item left in PLAYING or
                            // STREAMING that is not the service's current track is set to STOPPED.
                            if (allowDownload && state == CacheItem.CacheStatus.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    audioCacheService.download(audioItem.uri, false);
                                }
                            } else if ((state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING) && (!isActivePlaylist || !isNowPlaying)) {
                                audioCacheService.setState(filename, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's state is copied from the service whether or not it
                        // was found in the cache: STREAMING or PLAYING while playing, PAUSED while
                        // paused, and left alone when stopped.
                        if (isActivePlaylist && isNowPlaying) {
                            if (audioService.isPlaying()) {
                                audioCacheService.setState(filename, audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                changed = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setState(filename, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; no downloads start and no
                    // play states change.
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) continue;
                        String filename = audioItem.uri;
                        if (audioCacheService.isInCache(filename)) {
                            CacheItem item = audioCacheService.getCacheItem(filename);
                            if (item.downloaded) {
                                if (isCacheFileValid(saveCopy, item)) continue;
                                audioCacheService.setKeepFile(filename, false);
                            } else {
                                if (item.status != CacheItem.CacheStatus.DOWNLOADED) continue;
                                if (isCacheFileValid(saveCopy, item)) {
                                    audioCacheService.setKeepFile(filename, true);
                                } else {
                                    audioCacheService.setState(filename, CacheItem.CacheStatus.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Object result) {
            RecyclerView.Adapter adapter;
            // doInBackground returns a boxed boolean, so the cast cannot fail for results of this
            // task.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null && (adapter = recyclerView.getAdapter()) != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True only when storage is available, the cache service is bound, the item names a non-empty
     * file, and that file exists at the cache service's path for it. Example: saveCopy true,
     * fileName "ep1.mp3" and the resolved path exists gives true; a null or empty fileName gives
     * false.
     */
    private boolean isCacheFileValid(boolean saveCopy, CacheItem item) {
        boolean valid = false;
        if (saveCopy) {
            AudioCacheService audioCacheService = Podcast18261.this.audioCacheService;
            if (audioCacheService != null && item.fileName != null && item.fileName.length() > 0) {
                String filePath = audioCacheService.getFilePath(item.fileName);
                File saveFile = new File(filePath);
                valid = saveFile.exists();
            }
        }
        return valid;
    }

    /**
     * Places an empty playlist shell (path, MANUAL source, current shuffle order, repeat OFF,
     * episode class) in the manager's current slot, then asks the manager to fill it from the four
     * resource arrays and save it to Podcast18261_playlist.json. The spinner started here stops on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast18261.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast18261_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast18261/podcast_playlist_29";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev430593.app453820.Podcast18261_Episode";
        Podcast18261_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast18261_track_files);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast18261_track_titles);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast18261_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast18261_track_types);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast18261_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first call and updates its playlist and cache service after that,
     * then restores the saved scroll row. With a playlist and bound service it also performs a
     * pending auto play: autoPlayTrack is consumed once, autoPlayFirst plays row 0 and is then
     * cleared.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast18261));
        } else if ((adapter = (PlaylistAdapter) recyclerView.getAdapter()) != null) {
            adapter.setPlaylist(playlist);
            if (audioCacheService != null) {
                adapter.setCacheService(audioCacheService);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so the track plays when the service is stopped, or
                // when it is paused on a different playlist; paused on this playlist, nothing
                // starts.
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsActive) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsActive) {
                    playTrackAt(0);
                }
            } else {
                // With no auto play pending the method returns here, leaving autoPlayFirst
                // untouched.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Tests only that the service's playlist is this one; it does not check that anything is
     * playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Moves the playlist's current index, then, when the adapter has an item there and the service
     * is bound, hands over the playlist and starts the service's play action at that index,
     * resuming from the cache's saved progress. Without a service or item only the index changes.
     * It binds if not already bound.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                int seekPos = audioCacheService.getProgress(audioItem.uri);
                // Only positions 0 or greater are sent as SEEK_TO; a negative progress starts
                // without a seek extra.
                if (seekPos >= 0) {
                    startIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPos);
                }
            }
            startService(startIntent);
            // Cleared so setStatusText looks the title view up again on the next update.
            trackTitleView = null;
            if (!audioBound) {
                audioBindRequested = true;
                bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
     * telephony only for the ringtone type; each failure shows a toast naming the problem. When
     * all pass, SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        CharSequence message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            CharSequence message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display labels for the toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType); //NOI18N
        }
        return getString(resId);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast18261_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playback state name and
     * current index when a playlist exists, in this activity's private preferences. commit writes
     * synchronously, so the values are stored before onPause or the refresh action continues.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Keeps the text for onSaveInstanceState and shows it in the track title view, looking that
     * view up when the cached reference was cleared.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Prefers the shown playlist's shuffle mode, then the service's, and falls back to SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode playOrder = null;
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playOrder = audioService.getShuffleMode();
            } else {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Scrolls to the row stored by saveScrollPosition, or row 0 if none was stored; it does
     * nothing before the layout manager exists.
     */
    private void restoreScrollPosition() {
        final int listIndex;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null && layoutManager != null) {
            listIndex = prefs.getInt("listIndex", 0);
            layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Places the playlist in the manager's current slot before starting SAVE, so the manager
     * writes this instance to Podcast18261_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast18261.PlaylistManager.action.SAVE", null, this, Podcast18261_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast18261_playlist.json");
        Podcast18261_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an episode's context menu with the position as every item id. Remote, non-local,
     * not-downloaded items get download, cancel, stream, pause, stop and rewind entries chosen
     * from their cache state; others get play, pause, stop, rewind and delete chosen from the
     * playlist's playback state. Info is always added and share when enabled.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
        if (audioCacheService != null) {
            // True only when the service holds this playlist and this row is its current track, so
            // transport entries apply to the playing row alone.
            boolean isPlaylistPlaying = isPlaylistPlaying() && playlist.isCurrent(position);
            String filename;
            CacheItem.CacheStatus state;
            boolean canAdd;
            if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.isDownloaded(audioItem.uri)) {
                if (cacheEnabled) {
                    filename = audioItem.uri;
                    state = null;
                    // Download is offered unless the item is queued, downloading, downloaded or
                    // playing; download-and-play is also hidden while streaming. Example:
                    // STREAMING yields only the download entry.
                    if (audioCacheService != null && (state = audioCacheService.getState(filename)) != CacheItem.CacheStatus.QUEUED && state != CacheItem.CacheStatus.DOWNLOADING && state != CacheItem.CacheStatus.DOWNLOADED && state != CacheItem.CacheStatus.PLAYING) {
                        canAdd = true;
                    } else {
                        canAdd = false;
                    }
                    if (canAdd) {
                        if (audioCacheService.getState(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(MENU_GROUP_TRACK_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(MENU_GROUP_TRACK_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                }
                filename = audioItem.uri;
                state = null;
                // Cancel appears only while the item is DOWNLOADING.
                if (audioCacheService != null && (state = audioCacheService.getState(filename)) == CacheItem.CacheStatus.DOWNLOADING) {
                    canAdd = true;
                } else {
                    canAdd = false;
                }
                if (canAdd) {
                    menu.add(MENU_GROUP_TRACK_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }
                filename = audioItem.uri;
                state = null;
                // Stream appears unless the item is already streaming, downloading, downloaded or
                // playing.
                if (audioCacheService != null && (state = audioCacheService.getState(filename)) != CacheItem.CacheStatus.STREAMING && state != CacheItem.CacheStatus.DOWNLOADING && state != CacheItem.CacheStatus.DOWNLOADED && state != CacheItem.CacheStatus.PLAYING) {
                    canAdd = true;
                } else {
                    canAdd = false;
                }
                if (canAdd) {
                    menu.add(MENU_GROUP_TRACK_STREAM, position, 0, R.string.audio_context_menu_stream);
                }
                if (isPlaylistPlaying && audioService.isPlaying()) {
                    menu.add(MENU_GROUP_TRACK_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }
                // Stop appears while this row is playing or paused, with rewind when the service
                // position is above 0; for other rows rewind appears when the cache holds saved
                // progress above 0.
                if (isPlaylistPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(MENU_GROUP_TRACK_STOP, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(MENU_GROUP_TRACK_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(MENU_GROUP_TRACK_REWIND, position, 0, R.string.audio_context_menu_rewind); //NOI18N
                }
            } else {
                // Uses the playback state copied onto the playlist rather than asking the service;
                // play is hidden only when this row is current and that state is Playing.
                AudioService.PlaybackState trackState = playlist.playbackState;
                if (!isPlaylistPlaying || trackState != AudioService.PlaybackState.Playing) {
                    menu.add(MENU_GROUP_TRACK_PLAY, position, 0, R.string.audio_context_menu_play);
                }
                if (isPlaylistPlaying) {
                    if (trackState == AudioService.PlaybackState.Playing || trackState == AudioService.PlaybackState.Preparing) {
                        menu.add(MENU_GROUP_TRACK_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (trackState != AudioService.PlaybackState.Stopped) {
                        menu.add(MENU_GROUP_TRACK_STOP, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(MENU_GROUP_TRACK_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(MENU_GROUP_TRACK_REWIND, position, 0, R.string.audio_context_menu_rewind); //NOI18N
                    }
                }
                // Delete appears only for items the cache reports as downloaded.
                if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri)) {
                    menu.add(MENU_GROUP_TRACK_DELETE, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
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

    /**
     * Asks the shared ParentChecker whether the parent screen is reachable under the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen, a granted permission continues a pending request
     * into the storage permission step; a refusal clears the pending pair. Other request codes go
     * straight to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                        applyWithStoragePermission(pendingPermissionType, pendingPermissionIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar buttons. Play hands the playlist to the service and starts it at the
     * current index, 0 without a playlist. Prev and next go to the service when it holds this
     * playlist, else only move the local index and redraw. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // getCurrentIndex can return -1 when the playlist has no current track; that
                    // value is sent unchanged.
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    Analytics.trackEvent("Podcast", "Play", "Podcast18261");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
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
                if (isPlaylistPlaying()) {
                    if (audioService != null) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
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
                Playlist.ShuffleMode playOrder = getPlayOrder();
                String message;
                // Any mode other than SEQUENTIAL counts as on, so the tap turns shuffle off.
                if (playOrder == Playlist.ShuffleMode.SEQUENTIAL) {
                    message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode is treated as OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in the
     * named shared preferences file, and shows the message when non-empty; menu callers pass null,
     * so they show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app453820.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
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
     * Changes only the playlist's shuffle mode; the service is not told here, and getPlayOrder
     * later reads this value for new playlists.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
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
     * The item id is the list position written by onCreateItemContextMenu; NO_POSITION and unknown
     * groups go to the superclass, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        switch (position) {
            case RecyclerView.NO_POSITION:
                return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_GROUP_APPLY_AS_RINGTONE:
                // Each set-as-sound action first ensures write-settings access, through the
                // settings screen when missing, then the storage permission, before setAsRingtone
                // runs.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    } else {
                        requestWriteSettingsThenApply(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    }
                }
                break;
            case MENU_GROUP_APPLY_AS_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsThenApply(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    }
                }
                break;
            case MENU_GROUP_APPLY_AS_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    } else {
                        requestWriteSettingsThenApply(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;

                    String nowPlaying;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            nowPlaying = buildNowPlayingText(audioItem);
                            // buildNowPlayingText always returns the formatted listening_to text,
                            // so this fallback to the app name applies only if that resource
                            // formats to an empty string.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            nowPlaying = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, nowPlaying, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        nowPlaying = getString(R.string.error_no_playlist);
                        Toast.makeText(this, nowPlaying, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case MENU_GROUP_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Only records the item and shows the progress dialog; onPrepareDialog
                        // then starts the metadata request for trackInfoItem.
                        trackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            case MENU_GROUP_TRACK_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_GROUP_TRACK_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only remote, non-live items are downloaded; without a bound cache service
                    // the request goes through a started DOWNLOAD intent with AUTOPLAY false.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_TRACK_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this play PendingIntent's extras distinct; it
                        // is passed to the cache service with autoplay true, directly or inside a
                        // started DOWNLOAD intent.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = getPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            Analytics.trackEvent("Podcast", "Play", "Podcast18261");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_GROUP_TRACK_PAUSE:
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track; other rows are ignored.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            case MENU_GROUP_TRACK_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            case MENU_GROUP_TRACK_REWIND:
                // For the current track the service seeks to 0 and saved progress is reset; for
                // other rows only saved progress is reset, which needs the cache service. The list
                // redraws only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_GROUP_TRACK_PLAY:
            case MENU_GROUP_TRACK_STREAM:
                playTrackAt(position);
                Analytics.trackEvent("Podcast", "Play", "Podcast18261");
                break;
            case MENU_GROUP_TRACK_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Reports telephony when no TelephonyManager is returned or when the phone type is not
     * PHONE_TYPE_NONE; Wi-Fi-only devices report PHONE_TYPE_NONE.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets up the list, restores dialog and flag state after recreation, and reads the auto-play
     * track only on a fresh start. When the playlist manager is idle it either loads the saved
     * playlist or builds one from resources at once; when the manager is busy it only restores
     * flags and shows the spinner during expansion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast18261_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (podcastId == -1) {
            podcastId = AppUtils.getPodcastId(this);
        }

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a metadata fetch was underway, so the load below uses a maximum
            // age of 0 just as when the dialog itself was showing.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayFirst = false;

        if (!Podcast18261_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast18261_track_types, R.array.Podcast18261_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // While the track info dialog is shown or being filled, 0 is passed as the maximum
                // age. Otherwise the limit is one day.
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once, with no manager round trip and no refresh action.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast18261/podcast_playlist_29";
                Playlist.PlaylistExpander expanderWithTracks = expander.addTracks(this, R.array.Podcast18261_track_files, R.array.Podcast18261_track_titles, R.array.Podcast18261_track_descriptions, R.array.Podcast18261_track_types);
                expanderWithTracks.source = Playlist.PlaylistSource.MANUAL;
                expanderWithTracks.shuffleMode = getPlayOrder();
                expanderWithTracks.repeatMode = Playlist.RepeatMode.OFF;
                expanderWithTracks.itemClassName = "com.mivorio.dev430593.app453820.Podcast18261_Episode";
                playlist = expanderWithTracks.build();
                refreshList();
            }
        } else {
            // After recreation these flags were restored from the bundle, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast18261_track_types, R.array.Podcast18261_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast18261_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * TRACK_INFO_DIALOG inflates the info view and keeps it in trackInfoView for onPrepareDialog
     * to fill; OK and cancel both clear showingTrackInfo. GETTING_TRACK_INFO_DIALOG is an
     * indeterminate progress dialog whose cancel stops the running metadata task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null); //NOI18N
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
            }
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The dialog is removed only when a task was running; without one this
                        // handler leaves it as is.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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

    /**
     * On connect, hands this playlist to a service with none or an empty one; if the service
     * already holds the same playlist, adopts the service's instance so both share one object, and
     * points the adapter at it. It then restarts the cache sync and performs any pending auto
     * play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                } else {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * On connect, makes audio_cache.dat current and merges Podcast18261_cache.dat into it, gives
     * the adapter the cache service and restarts the sync task. The LOADED broadcast from that
     * merge can restart the sync once more through AudioCacheServiceReceiver.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast18261_cache.dat");

            if (audioService != null && playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(currentPlaylist)) {
                    audioService.setAutoPlay(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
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

        // Clears the cache source and detaches the adapter from the cache service;
        // audioCacheService itself is nulled only in onStop.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };

    /**
     * Each run shows or hides the current-time view according to blinkVisible and then flips it,
     * so successive runs make the time blink.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time text; a position of -1 shows "0:00". It
     * reposts itself every 1000 ms through the seek bar while the service is playing, so it stops
     * once playback stops or the seek bar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatTime(seekPos));
                        }
                    } else {
                        seekBar.setProgress(seekPos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * metadataTask is the running info request, kept so the progress dialog's cancel and onDestroy
     * can stop it; trackInfoItem is the item being fetched, saved as GettingTrackInfo across
     * recreation.
     */
    private AudioCacheApi cacheSource;
    TrackInfoTask metadataTask;
    AudioItem trackInfoItem;

    /**
     * Reloads the ad into contentAdLayout after the superclass's delayed ad handling.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The share action is kept and always shown only when showShareAction is set; the refresh
     * action is kept only when refreshNeeded is set, and a spinner requested before the menu
     * existed starts now through progressPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean keepShowing;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        keepShowing = true;

        return super.onCreateOptionsMenu(inflater, menu, keepShowing);
    }

    /**
     * Refresh saves the scroll row before re-expanding, so refreshList can return to it.
     * Go-to-current opens the episode screen only when the service holds this playlist and a
     * current index exists. Share takes text from the active service, else from the playlist's
     * current item, else names the app.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean allDone = false;
        Intent settingsIntent;

        switch (menuItem.getItemId()) {
            case R.id.preferences:
                settingsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(settingsIntent);
                allDone = true;
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast18261");
                allDone = true;
                break;
            case R.id.shuffle_mode_off:
                if (playlist != null) {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    allDone = true;
                }
                break;
            case R.id.shuffle_mode_on:
                if (playlist != null) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    allDone = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    allDone = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    allDone = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    allDone = true;
                }
                break;
            case R.id.goto_current_track:
                String toastText;
                boolean isPlaylistPlaying = false;
                int pos = -1;
                if (playlist != null && audioService != null) {
                    isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    pos = playlist.getCurrentIndex();
                }
                if (isPlaylistPlaying && pos != -1) {
                    Podcast18261_PlaylistManager.setCurrentPlaylist(playlist);
                    settingsIntent = new Intent(this, Podcast18261_Episode.class);
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    settingsIntent.putExtra("TRACK_INDEX", pos);
                    startActivity(settingsIntent);
                    allDone = true;
                } else {
                    toastText = getString(R.string.no_current_track);
                    Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    allDone = true;
                }
                break;
            case R.id.share:
                String nowPlaying;
                boolean isPlayingLocal = false;
                nowPlaying = "";
                if (audioService != null) {
                    isPlayingLocal = audioService.isActive();
                }
                if (isPlayingLocal) {
                    String trackTitle = audioService.getNowPlayingText();
                    // A title equal to the no_track resource is skipped, so only the current
                    // item's URI is shared.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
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
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
                }
                settingsIntent = new Intent(Intent.ACTION_SEND);
                settingsIntent.setType("text/plain");
                settingsIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(settingsIntent);
                allDone = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    settingsIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(settingsIntent);
                }
                allDone = true;
                break;
            default:
                break;
        }
        return allDone || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The request code equals the type chosen in onContextItemSelected; on a grant the pending
     * index is applied with the matching RingtoneManager type. The pending pair is cleared
     * afterwards whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Records the request, then after the rationale opens the system write-settings page for this
     * package; onActivityResult resumes with REQUEST_CODE_WRITE_SETTINGS, and the negative button
     * or a cancel clears the pending pair.
     */
    private void requestWriteSettingsThenApply(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820")); //NOI18N
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * Stores the scroll row so refreshList can restore it after the playlist reloads or the
     * activity returns.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        retainingConfig = false;
    }

    /**
     * For TRACK_INFO_DIALOG, the title falls back to track_has_no_title, and each of artist,
     * album, year, stream and description shows its heading, divider and text only when that text
     * is non-empty, else hides all three. For GETTING_TRACK_INFO_DIALOG it starts the metadata
     * task suited to the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text); //NOI18N
                        if (titleView != null) {
                            titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading); //NOI18N
                        View artistLine = trackInfoView.findViewById(R.id.artist_line); //NOI18N
                        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text); //NOI18N
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading); //NOI18N
                        View albumLine = trackInfoView.findViewById(R.id.album_line); //NOI18N
                        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text); //NOI18N
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading); //NOI18N
                        View yearLine = trackInfoView.findViewById(R.id.year_line); //NOI18N
                        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text); //NOI18N
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading); //NOI18N
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line); //NOI18N
                        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text); //NOI18N
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading); //NOI18N
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line); //NOI18N
                        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text); //NOI18N
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the new description has
                                // been laid out; before layout the scroll view has no content
                                // height to scroll within.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview); //NOI18N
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
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams start a stream info request only for a URL that isNewBadHtml
                    // accepts; otherwise the dialog shows the title with an empty stream section.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            Downloader.DownloadListener listener = new Podcast18261DownloadListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            metadataTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback listener = new Podcast18261TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            metadataTask = assetInfoTask;
                            try {
                                String filename = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // Asset paths are the playlist folder plus the file name, e.g.
                                // folder "podcasts" and uri "ep1.mp3" give "podcasts/ep1.mp3"; a
                                // null or empty folder uses "ep1.mp3" alone.
                                String assetPath = assetFolder != null && !assetFolder.equals("") ? assetFolder + "/" + filename : filename; //NOI18N
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            metadataTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed through the handler.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows go-to-current only when the service holds this playlist and it has a current index,
     * the same test onOptionsItemSelected applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean isPlaylistPlaying = false;
            int pos = -1;
            if (playlist != null && audioService != null) {
                isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                pos = playlist.getCurrentIndex();
            }
            item.setVisible(isPlaylistPlaying && pos != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For manager-backed playlists, resumes ads and repeats the step the manager last finished:
     * EXPANDED expands again, SAVED reloads with a one-day limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus playlistStatus = Podcast18261_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks that the system is keeping state across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info fields, flags and status text read back in onCreate. The description
     * scroll offset is stored only while the info dialog shows, so otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service without starting it, and starts then binds the cache service with
     * BIND_IMPORTANT; if the cache is already bound, the two cache files are selected again. Each
     * receiver is registered only while its field is null, and onStop nulls them, so each start
     * registers each one once.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast18261_cache.dat");
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcast.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.Podcast18261.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast18261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast18261.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast18261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast18261.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves a manager-backed playlist unless the manager is busy, cancels the sync task, unbinds
     * both services, unregisters the receivers, drops cached view references and stops the
     * spinner, reversing onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast18261_PlaylistManager.isLoadingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService(null);
        }

        // Runs before audioCacheService is nulled below, since it needs the service reference to
        // write changes.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcast.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Cancels a running metadata request and drops the item and service references before the
     * activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise records the request in
     * progressPending so onCreateOptionsMenu starts it once the item exists.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the refresh action view if present and clears any deferred spinner request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    private String statusText;

    private int toolbarColor;

    /**
     * A color of -1 leaves toolbarColor unchanged; any other color is stored.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        //noinspection StatementWithEmptyBody
        if (color == -1) {
        } else {
            toolbarColor = color;
        }
    }

    /**
     * Inflates audio_main as the activity's content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
