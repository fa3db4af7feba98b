/*
 * Shows a podcast episode list in a RecyclerView. The list's Playlist either arrives from the
 * playlist manager service through local broadcasts or, when it is not expandable, is built at
 * once from resource arrays. onStart binds an audio playback service and an audio cache service
 * and registers four local receivers. onStop releases them all; in between, they keep row state,
 * the seek bar and the menu in step. User actions become intents to those services, the ringtone
 * service or other screens. Track details are fetched by background tasks behind a progress dialog
 * and shown in a dialog that is restored from saved state.
 */
package com.mivorio.dev430593.app453820;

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
 * Podcast episode list activity.
 */
public class Podcast21818 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsThen.
     * onActivityResult matches it to resume or drop the parked ringtone request. Activity results
     * and permission results arrive through different callbacks, so this code does not clash with
     * the kind codes that are used as permission request codes.
     */
    private static final int REQ_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Ids for the two managed dialogs. showDialog with DIALOG_GETTING_TRACK_INFO puts up a
     * progress dialog, and preparing that dialog starts a fetch; the fetched result is shown with
     * DIALOG_TRACK_INFO. onCreateDialog builds each dialog once, and onPrepareDialog fills it on
     * every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    // Context menu group ids
    private static final int RINGTONE_GROUP_ID = 1;
    /**
     * Group ids tell context-menu actions apart, while each entry's item id carries the row
     * position. That lets onContextItemSelected get both the action and the track from one
     * MenuItem. The values must stay distinct from each other; an unknown group falls through to
     * the superclass.
     */
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int ALARM_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;
    private static final int AUDIO_DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int AUDIO_DOWNLOAD_GROUP_ID = 12;
    private static final int AUDIO_CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int AUDIO_STREAM_GROUP_ID = 14;
    private static final int PLAY_TRACK_GROUP_ID = 15;
    private static final int PODCAST_PAUSE_GROUP_ID = 16;
    private static final int PODCAST_STOP_GROUP_ID = 17;
    private static final int PODCAST_REWIND_GROUP_ID = 18;
    private static final int AUDIO_DELETE_GROUP_ID = 19;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager listLayoutManager;
    /**
     * The list shown on screen. It is replaced whenever the playlist manager reports a load or an
     * expansion. It is also replaced by the audio service's own instance when the service connects
     * holding the same playlist, after which both share one object.
     */
    private Playlist playlist;
    private AudioCacheApi cacheStatusSource;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioBinding is raised as soon as bindService is called, and audioBound once
     * onServiceConnected runs. onStart binds only when both are false. onStop unbinds when either
     * is true, so a bind still waiting for its callback is released too.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * audioCacheStarted is set when onStart starts and binds the cache service, and
     * audioCacheBound when its connection arrives. onStop clears both, together with the service
     * reference.
     */
    private boolean audioCacheStarted;
    private boolean audioCacheBound;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * The latest cache synchronisation task. startCacheSync cancels the previous task before
     * replacing it, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * A parked ringtone request. As setRingtoneWithPermission assigns them, pendingRingtoneIndex
     * holds the kind code (1 ringtone, 2 notification, 3 alarm) and pendingRingtoneType holds the
     * track index. -1 in either means nothing is pending. Every negative choice, dialog dismissal
     * and permission result resets both.
     */
    private int pendingRingtoneIndex = -1;
    private int pendingRingtoneType = -1;
    /**
     * Track index from the start intent's AutoPlayTrack extra, or -1. It is read only on a fresh
     * start and consumed once, by refreshEpisodeList or by the audio connection, whichever first
     * finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, the first of refreshEpisodeList and the audio connection to see both a playlist
     * and a service starts track 0. onCreate sets it false.
     */
    private boolean startPlaybackPending;
    private int toolbarColor;
    /**
     * Passed to AppUtils.getAppName when the share text has to fall back to the app name.
     */
    int listenerCount = -1;
    /**
     * needRefreshAction keeps the refresh item in the options menu. progressVisible records that
     * refresh progress was asked for before the menu item existed, so onCreateOptionsMenu can show
     * it once the item is found. Both flags are saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean progressVisible;
    /**
     * Each flag gates its sound action in onContextItemSelected; while a flag is false, the
     * matching menu choice does nothing.
     */
    private boolean alarmPermitted = false;
    private boolean ringtonePermitted = false;
    private boolean notificationPermitted = false;
    /**
     * Gates the per-track share entry in the context menu and its handling.
     */
    private boolean shareTextEnabled = false;
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Static, so it is shared by every instance; it gates the download entries in the context
     * menu.
     */
    private static boolean downloadsEnabled;
    private boolean shareActionVisible = false;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * One toast is reused for mode messages, so a quick series of shuffle or repeat taps replaces
     * the text instead of queuing several toasts.
     */
    private Toast statusToast = null;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    /**
     * Display rotation captured in onCreate; it stays -1 until then, or when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Static and shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    // Track Info dialog stuff
    private View trackInfoView;
    /**
     * trackInfoView is inflated once in onCreateDialog and filled by onPrepareDialog. The fields
     * from here on hold the dialog's content and state. onSaveInstanceState saves them and
     * onCreate restores them under matching keys, so the dialog can be refilled after recreation.
     * showingTrackInfo is cleared when the user closes the dialog.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched, or null. It is saved as a parcelable. onCreate
     * treats a restored one as a fetch in progress, which makes the playlist load use a maximum
     * age of zero.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task. It is cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask currentTrackTask;
    /**
     * URL compared by hasNewBadHtml; saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * onStop drops seekBar and trackTitleView. The title view and timeCurrentView are looked up
     * again lazily when they are next needed.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private String statusText;
    private TextView timeCurrentView;
    /**
     * All four receivers register with this manager, so they get only broadcasts sent inside this
     * process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Wraps buildPlaybackIntent in a PendingIntent that starts the audio service. With flags 0,
     * the system hands back an existing PendingIntent, with its old extras, when one with the same
     * request code and an equal intent exists; extras take no part in that equality. The shown
     * caller passes a fresh RequestCodes.next() value, so each track gets its own PendingIntent.
     */
    @SuppressWarnings("ResourceType")
    static PendingIntent buildPlaybackPendingIntent(Context context, Playlist playlist,
            int trackIndex, String description, int requestCode) {
        Intent playIntent = buildPlaybackIntent(context, playlist, trackIndex, description);
        PendingIntent playPendingIntent = PendingIntent.getService(context, requestCode,
                playIntent, 0);
        return playPendingIntent;
    }

    /**
     * Builds the PLAY intent for the audio service. It carries the track index, player type 2, the
     * playlist id when a playlist is given, the manager's action prefix and a non-empty title. It
     * also nests a PendingIntent that starts the playlist manager load built by createLoadIntent
     * for the saved JSON file, so whoever fires this intent also carries a way to start that load.
     */
    private static Intent buildPlaybackIntent(Context context, Playlist playlist, int trackIndex,
            String description) {
        Intent playIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context,
                AudioService.class);
        playIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast21818_PlaylistManager.getActionPrefix());
        // A null or empty description leaves the TITLE extra out entirely rather than sending an
        // empty title.
        if (description != null && !description.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", description);
        }
        Intent loadIntent = Podcast21818_PlaylistManager.createLoadIntent(context, "Podcast21818_playlist.json");
        // A fresh request code on each call keeps this nested PendingIntent from being merged with
        // one made earlier.
        PendingIntent loadPI = PendingIntent.getService(context, RequestCodes.next(),
                loadIntent, 0);
        playIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT", loadPI);
        return playIntent;
    }

    /**
     * Builds the share text for one item, wrapped in R.string.listening_to. With a title,
     * whichever of album, artist and date are present follow in parentheses, separated by commas,
     * then a space and the uri. For example, title Ep 1, no album, artist Host and a date give Ep
     * 1 (Host, formatted date) followed by the uri. Without a title, only the uri is used, or an
     * empty string when the uri is null or empty. A null item also yields an empty string inside
     * the wrapper.
     */
    private String describeTrack(AudioItem trackItem) {
        String track = "";
        String album;
        String artist;
        String datePosted;
        int hasAlbum;
        int hasArtist;
        int hasDatePosted;
        if (trackItem != null) {
            track = trackItem.title;
            if (track != null && track.length() > 0) {
                album = trackItem.album;
                artist = trackItem.artist;
                datePosted = trackItem.date;
                // Each flag is 1 only for a non-null, non-empty value, so empty strings are
                // treated like missing ones.
                hasAlbum = album != null && album.length() > 0    ? 1 : 0;
                hasArtist = artist != null && artist.length() > 0 ? 1 : 0;
                hasDatePosted = datePosted != null && datePosted.length() > 0 ? 1 : 0;
                // The parentheses appear only when at least one of the three values is present.
                // With none, the result is the title followed directly by a space and the uri.
                if (hasAlbum != 0 || hasArtist != 0 || hasDatePosted != 0) {
                    track += " (";
                    if (hasAlbum != 0) {
                        track += album;
                        if (hasArtist != 0)
                            track += ", " + artist;
                        // DateParser parses the date string, and DateUtils formats it as an
                        // abbreviated date for the device's locale. The same formatting is
                        // repeated in all three branches.
                        if (hasDatePosted != 0)
                            track += ", " + DateUtils.formatDateTime(this, DateParser.parse(datePosted).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    } else if (hasArtist != 0) {
                        // With no album, the artist leads and the date, if any, follows after a
                        // comma.
                        track += artist;
                        if (hasDatePosted != 0)
                            track += ", " + DateUtils.formatDateTime(this, DateParser.parse(datePosted).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    } else if (hasDatePosted != 0) {
                        // With only a date, it stands alone inside the parentheses.
                        track += DateUtils.formatDateTime(this, DateParser.parse(datePosted).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    track += ")";
                }
                // The title was non-empty, so track is never empty here and the uri is always
                // preceded by a space.
                track = (track.length() > 0 ? track + " " : track) + trackItem.uri;
            } else {
                // With no title, fall back to the uri alone, turning null into an empty string.
                track = trackItem.uri;
                if (track == null || track.length() <= 0) {
                    track = "";
                } else {
                    track = trackItem.uri;
                }
            }
        }
        // Every path, including a null item, goes through the listening_to format.
        return getString(R.string.listening_to, track);
    }

    /**
     * Analytics identity of this screen: its title resource here and the fixed type Podcast below.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast21818_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Fixed screen traits reported to MivorioActivity: no custom window colour handling, not a
     * detail screen, and the toolbar on.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared static checker with the key material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names of possible parent screens come from the resource array activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Ringtone step that follows write-settings access: which is the kind code 1, 2 or 3, and
     * trackIndex is the row. The request is parked in the two pending fields first, so the
     * rationale dialog and onRequestPermissionsResult can finish it. If storage permission is
     * already granted, it calls setRingtone at once and clears the pending pair. Otherwise it asks
     * for WRITE_EXTERNAL_STORAGE with the kind code as request code, which is how the permission
     * result maps back to a RingtoneManager type.
     */
    private void setRingtoneWithPermission(int which, final int trackIndex) {
        pendingRingtoneIndex = which;
        pendingRingtoneType = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, the request goes through
            // showPermissionDialog first; otherwise permission is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String dlgMsg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener permissionListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Inside the listener, which is the pressed button and shadows the
                                // method parameter. The kind code for the request code is
                                // therefore taken from the pendingRingtoneIndex field.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Podcast21818.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneIndex);
                                        break;
                                    // Cancel, or any other button, abandons the parked request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // And cancel the pending ringtone
                                        pendingRingtoneIndex = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    default:
                                        pendingRingtoneIndex = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog with back or an outside touch also abandons
                            // it, so no stale request is left for a later permission result.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneIndex = -1;
                                pendingRingtoneType = -1;
                            }
                        };
                showPermissionDialog(dlgMsg, permissionListener, cancelListener);
            } else {
                // Request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        which);
            }
        } else {
            // Kind code to RingtoneManager type: 1 ringtone, 2 notification, 3 alarm. Any other
            // code sets nothing, and the pending pair is cleared in every case.
            switch (which) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneIndex = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved Podcast21818_playlist.json, passing
     * maxAgeMillis as its MAX_AGE_MILLISECS extra. The outcome arrives later at
     * PlaylistManagerReceiver as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR. onCreate passes
     * zero when track info is showing or being fetched and a day otherwise; onRestart passes a
     * day.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        // Create playlist manager LOAD intent
        Intent managerIntent = new Intent(
                "com.mivorio.dev430593.app453820.Podcast21818.PlaylistManager.action.LOAD", null, this,
                Podcast21818_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
                "Podcast21818_playlist.json");
        managerIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(managerIntent);
    }

    /**
     * Shows stream details for a live item. It drops the task and the pending item at once. All
     * dialog work then runs in a Runnable posted to uiHandler, so the method can be called from a
     * thread other than the one that built the activity.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamInfo metaData) {
        if (currentTrackTask != null) {
            currentTrackTask = null;
        }
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;
                    // No metadata, or the shared empty instance compared by reference, means no
                    // listener section and the plain item title.
                    if (metaData == null || metaData == StreamInfo.empty()) {
                        shoutcast = "";
                        trackInfoTitle = trackItem.title;
                    } else {
                        // A non-empty song title goes under the item title after a blank line. The
                        // listener section then lists, one per line: online or offline status,
                        // current and unique listeners, peak, maximum and bitrate.
                        String line_sep = System.getProperty("line.separator");
                        if (metaData.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + line_sep + line_sep + metaData.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        shoutcast = getString((metaData.status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                line_sep + getString(R.string.metadata_current_listeners,
                                metaData.currentListeners, metaData.uniqueListeners) + line_sep +
                                getString(R.string.metadata_peak_listeners, metaData.peakListeners) +
                                line_sep + getString(R.string.metadata_max_listeners, metaData.maxListeners) +
                                line_sep + getString(R.string.metadata_bitrate, metaData.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Stream metadata has no artist, album or year, so those fields are cleared,
                    // and their rows are hidden when the dialog is prepared.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    // The scroll position resets, so a newly shown dialog opens at the top rather
                    // than where a previous one was left.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons and tells them apart by button id; the separate cancel
     * listener covers dismissal without a button.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True when url is non-null and differs from lastBadHtml. With lastBadHtml null, any non-null
     * url counts as new, and a null url never does. onPrepareDialog uses the result to choose
     * between fetching stream info and showing the item with empty metadata.
     */
    private boolean hasNewBadHtml(final String url) {
        String lastHtml = lastBadHtml;
        return (url != null && !url.equals(lastHtml));
    }

    /**
     * Parks the ringtone request, then explains why system write-settings access is needed. OK
     * opens this app's page of the write-settings screen for a result. onActivityResult checks
     * access again and continues with setRingtoneWithPermission, so the storage permission is
     * asked only after this step.
     */
    private void requestWriteSettingsThen(int which, int trackIndex) {
        pendingRingtoneIndex = which;
        pendingRingtoneType = trackIndex;
        String dlgMsg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener permissionListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request the permission.  The activity result code
                                // will be REQ_WRITE_SETTINGS_PERMISSION.
                                Intent settingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI picks this app's entry on the settings screen
                                // rather than the full list.
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
                                startActivityForResult(settingsIntent, REQ_WRITE_SETTINGS_PERMISSION);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // And cancel the pending ringtone
                                pendingRingtoneIndex = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingRingtoneIndex = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneIndex = -1;
                        pendingRingtoneType = -1;
                    }
                };
        showPermissionDialog(dlgMsg, permissionListener, cancelListener);
    }

    /**
     * Applies a repeat mode to the audio service and the playlist, whichever are present, and
     * stores the mode's name as REPEAT_MODE in a private preferences file; commit writes
     * synchronously. A toast appears only for a non-empty message. The options menu passes null
     * and so changes the mode silently, while the on-screen repeat indicator announces it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String repeatMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app453820.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (repeatMsg != null && repeatMsg.length() > 0) {
            if (repeatMsg != null && repeatMsg.length() > 0) {
                if (statusToast == null) {
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (statusToast != null) {
                    statusToast.setText(repeatMsg);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * Shuffle is set on the playlist only. Unlike repeat, it is neither sent to the service nor
     * persisted here. With no playlist the mode is kept nowhere, and getShuffleMode then falls
     * back to the service or to SEQUENTIAL.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String shuffleMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (shuffleMsg != null && shuffleMsg.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            statusToast.setText(shuffleMsg);
            statusToast.show();
        }
    }

    /**
     * Reconciles a new playlist with the audio service before handing it over. If the service
     * holds a playlist that differs from the playlist field but is the same playlist as
     * newPlaylist, the track the service is on stays current in the new list. If it is a different
     * playlist altogether, the method returns and the service keeps its own. The new list also
     * takes the service's playback state before setPlaylist. In both shown callers newPlaylist is
     * the field itself, so the isEqualTo test compares the service's list with the new one.
     */
    private void applyPlaylistSetup(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the audio service is on as the current one
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new list's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service has a playlist, so the rows draw the service's real
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text so onSaveInstanceState can save it, and looks up the title view only when the
     * cached one was dropped.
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
     * Starts a row playing. The playlist's current index moves even when nothing else can happen;
     * the rest needs both an adapter item and a bound service. The service is given this playlist
     * and a PLAY intent for the index, with a SEEK_TO extra when the cache holds saved progress. A
     * bind is then started if none exists.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            // Force the audio service playlist to be current
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // Only a position of zero or more is sent. A negative result adds no SEEK_TO
                // extra, while a saved position of 0 sends SEEK_TO 0.
                int seekPosition = audioCacheService.getProgress(item.uri);
                if (seekPosition >= 0) {
                    // Resume from the saved position
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPosition);
                }
            }
            startService(intent);
            // Dropping the cached title view makes the next setStatusText look it up again.
            trackTitleView = null;
            // The bind uses the same PLAY intent and raises audioBinding, so onStart does not bind
            // a second time.
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Opens the episode screen for the given track.
     *
     * @param trackIndex The index of the track in the current playlist
     */
    @Override
    public final void onEpisodeClick(int trackIndex) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast21818_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        // The intent carries only the index, so the playlist is published through the manager's
        // static current playlist before the screen opens.
        Podcast21818_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch is handed to AdLoader.showInterstitial, wrapped in an IntentLauncher, rather
        // than started here.
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds the row's context menu from current state; every entry uses the row position as its
     * item id. Track info is always offered for a valid row. Entries that need the cache appear
     * only while the cache service is bound. A remote item not yet downloaded gets download,
     * cancel, stream and transport entries; any other item gets play, transport and delete
     * entries. Share comes last when enabled. An invalid position or a missing playlist leaves the
     * menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            menu.add(TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            if (audioCacheService != null) {
                // currentSong is true only when the service holds this playlist and this row is
                // its current track. That also guarantees audioService is non-null wherever
                // currentSong guards its use below.
                boolean currentSong = ((audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())
                        )
                        && playlist.isCurrent(position));
                // The item is remote, not a local file and not yet downloaded, so the cache state
                // decides which of download, stream and cancel to offer.
                if (item != null
                        && item.isRemote()
                        && !item.isLocalFile()
                        && !audioCacheService.isDownloaded(item.uri)) {
                    if (downloadsEnabled) {
                        if (isTrackDownloadable(item.uri)) {
                            // Download-and-play is hidden while the item is streaming; plain
                            // download still shows when isTrackDownloadable allows it.
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(AUDIO_DOWNLOAD_AND_PLAY_GROUP_ID, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(AUDIO_DOWNLOAD_GROUP_ID, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    if (isTrackDownloading(item.uri)) {
                        menu.add(AUDIO_CANCEL_DOWNLOAD_GROUP_ID, position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    if (isTrackStreamable(item.uri)) {
                        menu.add(AUDIO_STREAM_GROUP_ID, position, 0,
                                R.string.audio_context_menu_stream);
                    }
                    // Pause, stop and rewind follow the service's live state here. Rewind is
                    // offered for the current track once its position is past zero, and for any
                    // other track when the cache holds saved progress.
                    if (currentSong && audioService.isPlaying()) {
                        menu.add(PODCAST_PAUSE_GROUP_ID, position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (currentSong &&
                            (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(PODCAST_STOP_GROUP_ID, position, 0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(PODCAST_REWIND_GROUP_ID, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(PODCAST_REWIND_GROUP_ID, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For local or downloaded items, the list's own playbackState decides. Play
                    // shows unless this row is current and Playing. Pause shows for Playing or
                    // Preparing, and stop for anything but Stopped.
                    AudioService.PlaybackState trackStatus = playlist.playbackState;

                    if (!currentSong
                            || (trackStatus != AudioService.PlaybackState.Playing)) {
                        menu.add(PLAY_TRACK_GROUP_ID, position, 0, R.string.audio_context_menu_play);
                    }
                    if (currentSong) {
                        if ((trackStatus == AudioService.PlaybackState.Playing ||
                                trackStatus == AudioService.PlaybackState.Preparing)
                                ) {
                            menu.add(PODCAST_PAUSE_GROUP_ID, position, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (trackStatus != AudioService.PlaybackState.Stopped) {
                            menu.add(PODCAST_STOP_GROUP_ID, position, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(PODCAST_REWIND_GROUP_ID, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(PODCAST_REWIND_GROUP_ID, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only for items the cache reports as downloaded.
                    if (item != null) {
                        if (audioCacheService.isDownloaded(item.uri)) {
                            menu.add(AUDIO_DELETE_GROUP_ID, position, 0,
                                    R.string.audio_context_menu_delete);
                        }
                    }
                }
            }
            if (shareTextEnabled) {
                menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context-menu choice. The item id is the row position and the group id is the
     * action; an id of -1 or an unknown group goes to the superclass. Any handled group returns
     * true, even when a guard skipped the action. Only the play and stream actions, and a
     * download-and-play that got its PendingIntent, set ok for the analytics event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        Intent intent = null;
        boolean ok = false;
        AudioItem item;

        int trackIndex = aItem.getItemId();
        if (trackIndex == -1) {
            // Not one of ours
            return super.onContextItemSelected(aItem);
        }
        switch (aItem.getGroupId()) {
            // Only parks the item and shows the progress dialog; onPrepareDialog starts the actual
            // fetch.
            case TRACK_INFO_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case RINGTONE_GROUP_ID:
                // Each sound kind needs its flag. With write-settings access, the storage
                // permission step runs next. Without it, the write-settings dialog comes first,
                // and onActivityResult resumes the chain. The literal 1, 2 or 3 is the kind code
                // that setRingtoneWithPermission and onRequestPermissionsResult read back.
                if (ringtonePermitted) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsThen(1, trackIndex);
                    }
                }
                break;
            case NOTIFICATION_GROUP_ID:
                if (notificationPermitted) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsThen(2, trackIndex);
                    }
                }
                break;
            case ALARM_GROUP_ID:
                if (alarmPermitted) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsThen(3, trackIndex);
                    }
                }
                break;
            case SHARE_GROUP_ID:
                if (shareTextEnabled) {
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String text = describeTrack(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, listenerCount));
                            }
                            // Create the text message with a string
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // An error above shows a toast and leaves intent null, so nothing is started.
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads a remote, non-live item and plays it when done, passing a playback
            // PendingIntent with a fresh request code as the autoplay action. A bound cache
            // service takes it by direct call. Otherwise a DOWNLOAD intent with AUTOPLAY and
            // AUTOPLAY_INTENT extras starts the cache service.
            case AUDIO_DOWNLOAD_AND_PLAY_GROUP_ID:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null
                            && item.isRemote()
                            && !item.type.isLiveStream()) {
                        // Create the autoplay intent
                        int playRequestCode = RequestCodes.next();
                        PendingIntent playPendingIntent = buildPlaybackPendingIntent(this, playlist, trackIndex,
                                item.title, playRequestCode);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri,
                                        false,
                                        true,
                                        playPendingIntent);
                            } else {
                                // Create cache service Intent
                                intent = new Intent(
                                        "com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI",
                                        item.uri);
                                intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                // And start the service
                                startService(intent);
                            }
                            ok = true;
                        } else {
                            Toast.makeText(
                                    this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same eligibility as download-and-play, without autoplay: a direct call when the
            // cache is bound, otherwise a DOWNLOAD intent with AUTOPLAY false.
            case AUDIO_DOWNLOAD_GROUP_ID:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null
                            && item.isRemote()
                            && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false);
                        } else {
                            // Create the intent
                            intent = new Intent(
                                    "com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI",
                                    item.uri);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                            // And start the service
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service. There is no intent fallback, so without
            // the service this choice does nothing.
            case AUDIO_CANCEL_DOWNLOAD_GROUP_ID:
                if (playlist != null && audioCacheService != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Deleting goes to the cache by direct call when it is bound, otherwise by a DELETE
            // intent.
            case AUDIO_DELETE_GROUP_ID:
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(item.uri);
                        } else {
                            intent = new Intent(
                                    "com.mivorio.dev430593.app453820.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI",
                                    item.uri);
                            // And start the service
                            startService(intent);
                        }
                    }
                }
                break;
            // Streaming and playing both go through playTrack.
            case AUDIO_STREAM_GROUP_ID:
            case PLAY_TRACK_GROUP_ID:
                playTrack(trackIndex);
                ok = true;
                break;
            // Pause and stop act only when this row is the current track of the playlist the
            // service holds. They set the player type and autoplay, then send the service's own
            // pause or stop action.
            case PODCAST_PAUSE_GROUP_ID:
                if (audioService != null &&
                        playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        // Send the pause
                        intent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case PODCAST_STOP_GROUP_ID:
                if (audioService != null &&
                        playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        // Send the stop
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewinding the current track seeks the service to 0 and clears the cache's saved
            // progress. For any other row, only the saved progress is cleared, which needs the
            // cache. The adapter redraws only if something was rewound.
            case PODCAST_REWIND_GROUP_ID:
                if (audioService != null &&
                        playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        // Rewind playback
                        audioService.seekTo(0);
                        // And the cached version
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        rewound = true;
                    } else {
                        if (audioCacheService != null) {
                            // Just seek the cache
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            rewound = true;
                        }
                    }

                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(aItem);
        }
        // The Play analytics event is sent only for actions that set ok.
        if (ok) {
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Play", "Podcast21818");
        }
        return true;
    }

    /**
     * True when the service holds a playlist that isSamePlaylist considers this one; false when
     * either side is missing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist())
        );
    }

    /**
     * Before Android 6.0 (VERSION_CODES.M) there is no runtime check for writing system settings,
     * so access is assumed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    // Return true if there is radio service available
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present, so only a device reporting
        // PHONE_TYPE_NONE is treated as lacking it.
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null ||
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
        );
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only media and every other state count as
     * unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu already exists. Before
     * onCreateOptionsMenu has found the item, progressVisible records the request instead, and the
     * menu shows the progress when it is built.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressVisible = false;
        } else {
            progressVisible = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the pending flag, so a rebuilt menu
     * does not show progress again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressVisible = false;
    }

    /**
     * Hands one track to SetRingtoneService for the given RingtoneManager type. The checks run in
     * this order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony present when the type is a phone ringtone. Each failed check shows a toast. For
     * example, an alarm sound on a device without telephony still goes through, while a ringtone
     * there is refused.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Check for internet only streaming
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Create set ringtone intent
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The service gets the item itself, the playlist folder and the type
                            // as extras.
                            intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", type);
                            // And start the service
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)),
                    Toast.LENGTH_LONG
            );
            if (toast != null)
                toast.show();
        }
    }

    /**
     * Names the sound kind for toast messages. Only the three RingtoneManager types are accepted;
     * anything else throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(stringId);
    }

    /**
     * Returns podcast_event.
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list through the playlist manager's EXPAND action. A playlist built here
     * without addTracks is published as the manager's current playlist; it carries the path,
     * MANUAL source, the current shuffle mode, repeat OFF and the episode class name. The intent
     * points at the four resource arrays for files, titles, descriptions and types, and asks the
     * manager to save after expanding. The result arrives as PLAYLIST_EXPANDED, or as an ERROR
     * with ERROR_EXPANDING.
     */
    private void reloadPlaylist() {
        // Create playlist manager EXPAND intent
        Intent managerIntent = new Intent(
                "com.mivorio.dev430593.app453820.Podcast21818.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast21818_PlaylistManager.class);
        // Create the playlist expander using builder pattern
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast21818/podcast_playlist_4";
        builder.source = Playlist.PlaylistSource.MANUAL;
        // getShuffleMode reads the list still on screen, so the user's shuffle choice carries
        // over.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev430593.app453820.Podcast21818_Episode";
        Podcast21818_PlaylistManager.setCurrentPlaylist(builder.build());
        managerIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast21818_track_files);
        managerIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast21818_track_titles);
        managerIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast21818_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast21818_track_types);
        managerIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
                "Podcast21818_playlist.json");
        managerIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        // Progress stays on until PLAYLIST_EXPANDED or an expansion error hides it, or until
        // onStop does.
        showRefreshProgress();
    }

    /**
     * Puts the current playlist into the list, creating the adapter the first time and updating it
     * afterwards, then restores the saved scroll. With both a playlist and a service present, it
     * serves a queued start: autoPlayTrack first, otherwise startPlaybackPending with track 0.
     * Playback starts only when the service is stopped, or is paused on another playlist; if the
     * service is playing, the request is still consumed. Without a service, the request stays
     * queued for the audio connection.
     */
    private void refreshEpisodeList() {
        if (recyclerView == null) {
            return;
        }
        // The new adapter receives the cache service, which may still be null here; the cache
        // connection passes it in once bound.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast21818));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean ours = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !ours)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                boolean ours = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !ours)) {
                    playTrack(0);
                }
            } else {
                // Nothing queued, so return without touching the flags.
                return;
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Scrolls to the row index that saveListState stored under listIndex, or to 0 when none was
     * saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollY = prefs.getInt("listIndex", 0);

            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(scrollY);
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The playlist's mode, else the service's, else SEQUENTIAL.
        Playlist.ShuffleMode posMode = null;
        if (posMode == null) {
            if (playlist != null) {
                posMode = playlist.shuffleMode;
            } else if (audioService != null) {
                posMode = audioService.getShuffleMode();
            } else {
                posMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return posMode;
    }

    /**
     * Every playlist loaded or expanded here starts with repeat OFF.
     */
    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Stores the first completely visible row, current player state and current track. A position
     * of NO_POSITION, when no row is fully visible, is stored as 0. commit writes before onPause returns.
     */
    private void saveListState() {
        if (listLayoutManager != null) {
            int top = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == RecyclerView.NO_POSITION) {
                top = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", top);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the cache reports DOWNLOADING; false without a bound cache.
     */
    private boolean isTrackDownloading(String uri) {
        boolean downloading = false;
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getState(uri);
            if (status == CacheItem.CacheStatus.DOWNLOADING) {
                downloading = true;
            }
        }
        return downloading;
    }

    /**
     * Downloadable means the cache reports a status other than QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING, so NONE, STREAMING, STOPPED and PAUSED all qualify. Without a bound cache, nothing
     * is downloadable.
     */
    private boolean isTrackDownloadable(String uri) {
        boolean downloadable = false;
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getState(uri);
            if (status != CacheItem.CacheStatus.QUEUED
                    && status != CacheItem.CacheStatus.DOWNLOADING
                    && status != CacheItem.CacheStatus.DOWNLOADED
                    && status != CacheItem.CacheStatus.PLAYING) {
                downloadable = true;
            }
        }
        return downloadable;
    }

    /**
     * Streamable excludes STREAMING, DOWNLOADING, DOWNLOADED and PLAYING, so unlike the download
     * check, a QUEUED item can still be streamed. Without a bound cache, nothing is streamable.
     */
    private boolean isTrackStreamable(String uri) {
        boolean streamable = false;
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getState(uri);
            if (status != CacheItem.CacheStatus.STREAMING
                    && status != CacheItem.CacheStatus.DOWNLOADING
                    && status != CacheItem.CacheStatus.DOWNLOADED
                    && status != CacheItem.CacheStatus.PLAYING) {
                streamable = true;
            }
        }
        return streamable;
    }

    /**
     * Publishes the current playlist through the manager's static slot and asks the manager to
     * save it to Podcast21818_playlist.json; completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        // Create playlist manager SAVE intent
        Intent managerIntent = new Intent("com.mivorio.dev430593.app453820.Podcast21818.PlaylistManager.action.SAVE",
                null, this, Podcast21818_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
                "Podcast21818_playlist.json");
        Podcast21818_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    private void startCacheSync() {
        // Any earlier task is cancelled; the field keeps the latest task so onStop can cancel it.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * A bodyBg of -1 leaves the previous toolbar colour in place.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyBg, int actionBg) {
        if (bodyBg != -1) {
            toolbarColor = bodyBg;
        }
    }

    /**
     * Loads the content ad into contentAdLayout after the superclass has done its delayed work.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Content ad load
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    /**
     * Sets up the list, restores dialog and refresh state from a saved bundle, and reads the
     * autoplay extra on a fresh start. It then gets a playlist in one of three ways: wait for a
     * request the manager already has, ask the manager to load a saved expandable list, or build a
     * fixed list from resource arrays at once. Services and receivers are connected later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain a reference to the localBroadcastManager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title
        setToolbarTitle(R.string.Podcast21818_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // The layout manager is kept in a field because saveListState and restoreScrollPosition
        // need it.
        listLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(listLayoutManager);

        boolean gettingTrackInfo = false;
        /*
         *  Check for instance state
         */
        if (savedInstanceState != null) {
            // re-initialize instance variables
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a fetch was under way, which later forces a fresh
            // playlist load with a maximum age of zero.
            if (pendingTrackItem != null) {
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
            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Any startup Intent extras?
        Intent intent = getIntent();
        // Extras are read only on a fresh start, so recreation after rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            // Check for a track to play automatically
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // Check whether the playlist manager already has a request for this playlist
        if (Podcast21818_PlaylistManager.isLoading(this)) {
            // The manager already has a request for this list, so none is sent, and the playlist
            // will arrive by broadcast. On a fresh start, expandability is recomputed from the
            // resource arrays, and refresh progress shows if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21818_track_types,
                        R.array.Podcast21818_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast21818_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // No request is pending. An expandable list is loaded from the saved file through the
            // manager; any other list is built here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21818_track_types,
                    R.array.Podcast21818_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // The maximum age is zero when track info is showing or being fetched, otherwise
                // one day (DateUtils.DAY_IN_MILLIS, 86400000 ms).
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                requestPlaylistLoad(maxAge);
            } else {
                // A fixed list is built from the four resource arrays with MANUAL source, repeat
                // OFF and the episode class, so it is on screen at once without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast21818/podcast_playlist_4";
                Playlist.PlaylistExpander playlistExpander = builder.addTracks(this,
                        R.array.Podcast21818_track_files,
                        R.array.Podcast21818_track_titles,
                        R.array.Podcast21818_track_descriptions,
                        R.array.Podcast21818_track_types);
                playlistExpander.source = Playlist.PlaylistSource.MANUAL;
                // Set Shuffle and Repeat settings
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.itemClassName = "com.mivorio.dev430593.app453820.Podcast21818_Episode";
                playlist = playlistExpander.build();
                refreshEpisodeList();
            }
        }
        // Allow the user to adjust media volume in this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ad load
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Rotation is recorded once, at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the menu and trims it. When shareActionVisible is set, share shows as an
     * always-visible action with its icon; otherwise it is removed. When needRefreshAction is set,
     * refresh is kept and remembered in refreshMenuItem; otherwise it is removed and forgotten.
     * Progress requested before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareActionVisible) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Shuffle and repeat items need a playlist. Refresh
     * saves the scroll position and current track before the reload replaces the list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        Intent intent;
        boolean ok = true;
        // Each case sets ok false when it could not act, so unhandled ids, and mode changes
        // without a playlist, go to the superclass.
        switch (aItem.getItemId()) {
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                } else {
                    ok = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                } else {
                    ok = false;
                }
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    ok = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    ok = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    ok = false;
                }
                break;
            // Opens the episode screen for the current track only when the service holds this
            // playlist and the list has a current index; otherwise a toast says there is none.
            case R.id.goto_current_track:
                boolean playing = false;
                int loadedIndex = -1;
                if (playlist != null && audioService != null) {
                    // Current playlist loaded?
                    playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    loadedIndex = playlist.getCurrentIndex();
                    if (playing &&
                            loadedIndex != -1) {
                        intent = new Intent(this, Podcast21818_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", loadedIndex);
                        // Go to the current item
                        Podcast21818_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                if (!playing || loadedIndex == -1) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            // Stop goes to the service even if it is playing another playlist.
            case R.id.stop:
                // Send the stop intent to the audio service:
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.refresh:
                // Save the current list view state and current track
                saveListState();
                // Reload the playlist
                reloadPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast21818");
                break;
            // Share text, in order of preference: while the service is active, its now-playing
            // text plus the current item's uri, with the text skipped when empty or equal to
            // no_track; otherwise describeTrack of the list's current item; otherwise the app name
            // inside listening_to. A share intent is sent in every case.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String listeningTo = audioService.getNowPlayingText();
                    if (listeningTo != null && listeningTo.length() > 0 && !listeningTo.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, listeningTo);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (text.length() > 0) text += " ";
                        text += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to,
                            AppUtils.getAppName(this, listenerCount));
                }
                // Create the text message with a string
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            default:
                ok = false;
                break;
        }
        return ok || super.onOptionsItemSelected(aItem);
    }

    /**
     * Handles the transport and mode buttons. Play gives the service this playlist and plays its
     * current index, or 0 without a playlist. Previous and next go to the service when it holds
     * this playlist; otherwise they move the list's own current index and redraw. The shuffle
     * indicator toggles between SEQUENTIAL and SHUFFLE. The repeat indicator cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each change.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast21818");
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
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // With no playlist the cycle starts from OFF, so the tap sets ONE_TRACK on the
            // service, if bound, and in preferences.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
     * The layout is audio_main.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Brings cache entries in line with the files on storage and with the audio service's playback
     * state, off the main thread. It copies the playlist and both service references into locals
     * at the start, checks isCancelled between items, and returns whether anything changed.
     * onPostExecute then redraws unless the task was cancelled. Nothing happens without a playlist
     * and a bound cache.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... args) {
            Playlist playlistCopy = playlist;
            AudioCacheService audioCacheService = Podcast21818.this.audioCacheService;
            AudioService audioService = Podcast21818.this.audioService;
            boolean uiChanged = false;

            if (playlistCopy != null && audioCacheService != null) {
                // Read once per run: whether storage is readable and whether downloads are
                // allowed.
                boolean storageReadable = StorageUtils.isExternalStorageAvailable();
                boolean storageWritable = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    // Get the current playback track
                    boolean ourTrack = playlistCopy.isSamePlaylist(
                            audioService.getPlaylist());
                    // When the service is on another playlist, current is the empty item and
                    // ourTrack is false. In that case every PLAYING or STREAMING entry of this
                    // list is marked STOPPED below, and the current-track updates are skipped.
                    AudioItem current =
                            ourTrack ?
                                    audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlistCopy.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlistCopy.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        // Get the cache info for the media uri
                        String trackUri = item.uri;
                        boolean matches = item.isSameAs(current);
                        if (audioCacheService.isInCache(trackUri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(trackUri);
                            // The entry is marked downloaded, but its file is gone or storage is
                            // unreadable, so the keep flag is dropped.
                            if (cacheItem.downloaded) {
                                if (!(storageReadable && isFileCached(audioCacheService, cacheItem.fileName))) {
                                    audioCacheService.setKeepFile(trackUri, false);
                                    uiChanged = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                // Status DOWNLOADED without the flag: a present file restores the
                                // flag, otherwise the entry is reset to NONE.
                                if (storageReadable && isFileCached(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.setKeepFile(trackUri, true);
                                } else {
                                    // Remove linkage to cached file
                                    audioCacheService.setState(trackUri,
                                            CacheItem.CacheStatus.NONE);
                                }
                                uiChanged = true;
                            }
                            CacheItem.CacheStatus status = cacheItem.status;
                            // A QUEUED entry restarts its download when downloads are allowed and
                            // the item is remote and not live. Otherwise, a PLAYING or STREAMING
                            // entry that is not the service's current track in this playlist is
                            // marked STOPPED.
                            if (storageWritable
                                    && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isRemote()
                                        && !item.type.isLiveStream()) {
                                    audioCacheService.download(item.uri, false);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING
                                    || status == CacheItem.CacheStatus.STREAMING)
                                    && (!ourTrack || !matches)) {
                                // Mark this as stopped if not current track
                                audioCacheService.setState(trackUri,
                                        CacheItem.CacheStatus.STOPPED);
                                uiChanged = true;
                            }
                        }
                        // If this item is current, check the status possibilities
                        if (ourTrack && matches) {
                            // The service's current track gets its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Other states leave the
                            // entry as it is.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setState(trackUri,
                                            CacheItem.CacheStatus.STREAMING);
                                } else {
                                    audioCacheService.setState(trackUri,
                                            CacheItem.CacheStatus.PLAYING);
                                }
                                uiChanged = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setState(trackUri,
                                        CacheItem.CacheStatus.PAUSED);
                                uiChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cache status can be checked
                    int size = playlistCopy.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlistCopy.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        // Get the cache info for the media uri
                        String trackUri = item.uri;
                        // The same file checks as above. Each continue skips setting uiChanged
                        // when nothing needed changing.
                        if (audioCacheService.isInCache(trackUri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(trackUri);
                            if (cacheItem.downloaded) {
                                if (storageReadable && isFileCached(audioCacheService, cacheItem.fileName)) {
                                    continue;
                                }
                                audioCacheService.setKeepFile(trackUri, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (storageReadable && isFileCached(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.setKeepFile(trackUri, true);
                                } else {
                                    // Remove linkage to cached file
                                    audioCacheService.setState(trackUri,
                                            CacheItem.CacheStatus.NONE);
                                }
                            }
                            uiChanged = true;
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService cacheService = audioCacheService;
                }
            }

            return uiChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws only after a run that changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            boolean uiChanged = result;
            if (!isCancelled() && uiChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives audio service broadcasts and ignores all of them while the service is on another
     * playlist. STATE_CHANGED redraws the rows. POSITION_CHANGED moves the seek bar and the time
     * label when a seek bar exists. ERROR shows the message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only update the UI when this playlist is the one being played

            if (!isPlayingThisPlaylist()) {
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
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(
                                TimeFormatter.formatTime(position)
                        );
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives cache broadcasts. STATUS_CHANGE redraws the rows. DELETED shows a toast when the
     * uri belongs to this list. LOADED of either cache file starts a sync and redraws. ERROR shows
     * a toast for a non-empty message.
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
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(uri);
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                // Check if the deleted file is from this playlist
                String deletedUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (deletedUri != null && deletedUri.length() > 0) {
                    if (playlist == null) {
                        return;
                    }
                    int deletedIndex = playlist.indexOf(deletedUri);
                    if (deletedIndex == -1) {
                        return;
                    }
                    // There is a matching track in the current playlist
                    Toast.makeText(Podcast21818.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra(
                        "com.mivorio.dev430593.app453820.extra.FILENAME");
                // Only the shared audio_cache.dat and this screen's Podcast21818_cache.dat, the
                // two files named when the cache service connects, trigger a sync.
                if (cacheFilename != null && (cacheFilename.equals("audio_cache.dat") ||
                        cacheFilename.equals("Podcast21818_cache.dat"))) {
                    startCacheSync();
                    // Now do the adapter refresh if loaded
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast21818.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Both ringtone service actions are received, and neither leads to any action here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED take the manager's current playlist,
     * reset repeat to OFF, keep the shuffle mode, reconcile with the service, and refresh the list
     * and the menu. LOADED also saves the list, and EXPANDED also ends the refresh progress.
     * NOT_LOADED starts an expansion from resources, and an ERROR with ERROR_EXPANDING ends the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.Podcast21818.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Get the new playlist and see if current playlist is the same
                boolean playExisting = false;
                // playExisting is worked out against the old playlist before it is replaced: true
                // when the service has no playlist or holds the same one, false without a service.
                if (audioService != null) {
                    Playlist ourPlaylist = audioService.getPlaylist();
                    playExisting = (ourPlaylist == null ||
                            ourPlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                // Read before the field is replaced, so the old list's shuffle mode carries over
                // to the new one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast21818_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistSetup(playlist);
                    refreshEpisodeList();
                    savePlaylist();
                    // audioService is non-null whenever playExisting is true.
                    if (playExisting) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app453820.Podcast21818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Build the playlist from scratch
                reloadPlaylist();
            } else if ("com.mivorio.dev430593.app453820.Podcast21818.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Get the new playlist and see if current playlist is the same
                boolean playExisting = false;
                // Same order as for LOADED: the old playlist is compared and shuffle is read
                // before replacement. No save follows in this branch.
                if (audioService != null) {
                    Playlist ourPlaylist = audioService.getPlaylist();
                    playExisting = (ourPlaylist == null ||
                            ourPlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast21818_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistSetup(playlist);
                    refreshEpisodeList();
                    if (playExisting) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev430593.app453820.Podcast21818.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev430593.app453820.Podcast21818.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus. Only ERROR_EXPANDING acts, and a
                // missing extra is ignored.
                String statusStr = intent.getStringExtra(
                        "com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // The expand request failed, stop the refresh progress
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the two managed dialogs. The progress dialog is indeterminate; cancelling it cancels
     * the fetch task and removes the dialog, so the next showDialog creates it fresh. The track
     * info dialog inflates audio_track_info into trackInfoView. OK and cancel both clear
     * showingTrackInfo, so the dialog is not restored again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater inflater;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Tell the track info thread to quit
                        if (currentTrackTask != null) {
                            // Only a running task is cancelled and cleared; with none, the dialog
                            // is just cancelled.
                            currentTrackTask.cancel(true);
                            currentTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the progress dialog, starts the fetch for pendingTrackItem. Live streams use
     * StreamInfoTask unless hasNewBadHtml says the url is not new. Assets use AssetInfoTask on a
     * file descriptor, and other items use RemoteInfoTask. With no pending item, the dialog is
     * removed. For the track info dialog, fills trackInfoView from the track info fields.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem == null) {
                    if (uiHandler != null) {
                        // The removal is posted to run after this preparation returns, rather than
                        // during it.
                        uiHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }
                if (trackItem.type.isLiveStream()) {
                    if (hasNewBadHtml(
                            trackItem.uri)) {
                        // StreamInfoTask reports through a Podcast21818DownloadListener built for
                        // this item.
                        pendingTrackItem = trackItem;
                        Downloader.DownloadListener cb = new Podcast21818DownloadListener(this, trackItem);
                        StreamInfoTask streamTask = new StreamInfoTask(cb);
                        currentTrackTask = streamTask;
                        streamTask.execute(trackItem.uri);
                        // showTrackInfo will remove DIALOG_GETTING_TRACK_INFO dialog
                    } else {
                        // A url that is not new shows the item at once with empty metadata, so no
                        // listener section appears.
                        showTrackInfo(trackItem, StreamInfo.empty());
                    }
                    break;
                }
                pendingTrackItem = trackItem;
                TrackInfoCallback cb = new TrackInfoCallback() {

                    // Runs when a task reports details. A null result goes to the failure path.
                    // Otherwise the progress dialog is swapped for the info dialog, with an empty
                    // stream section and the item's own description.
                    public void onTrackInfo(TrackInfo trackInfo) {
                        if (trackInfo == null) { onTrackInfoFailed(); return; }
                        String title = trackInfo.title, album = trackInfo.album, artist = trackInfo.artist,
                                year = trackInfo.year, description = trackItem.description;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        currentTrackTask = null;
                        pendingTrackItem = null;
                        // An empty or missing fetched title falls back to the item's title.
                        trackInfoTitle = (title != null && title.length() > 0) ? title : trackItem.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }

                    public void onTrackInfoFailed() {
                        // Failure is delegated to a Podcast21818TrackInfoCallback with null
                        // details.
                        new Podcast21818TrackInfoCallback(Podcast21818.this, trackItem).onTrackInfo(null);
                    }
                };
                // See if it's an asset reference:
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(cb);
                    currentTrackTask = assetTask;
                    try {
                        String filename = trackItem.uri;
                        // The asset path is the playlist folder plus the uri. For example, folder
                        // F and uri ep1.mp3 give F/ep1.mp3, while a null or empty folder uses the
                        // uri alone.
                        String filePath = playlist != null ? playlist.folder : null;
                        if (filePath != null && !"".equals(filePath)) {
                            filePath += "/" + filename;
                        } else {
                            filePath = filename;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(filePath);
                        assetTask.execute(afd);
                    } catch (IOException e) {
                        // openFd throws for a missing asset, and also for one stored compressed in
                        // the APK. Both cases end the fetch and remove the progress dialog.
                        e.printStackTrace();
                        currentTrackTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    }

                } else {
                    RemoteInfoTask remoteTask = new RemoteInfoTask(cb);
                    currentTrackTask = remoteTask;
                    remoteTask.execute(trackItem.uri);
                }
                break;
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set. A missing title shows
                // track_has_no_title. Artist, album, year, stream status and description each show
                // with their heading and divider when non-empty, and are hidden together with them
                // otherwise.
                if (showingTrackInfo) {
                    // Set up the dialog controls
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                    trackInfoTitle : getString(R.string.track_has_no_title);
                            titleView.setText(text);
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the new text is laid
                                    // out; before layout, the view cannot reach the saved offset.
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
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows go-to-current-track only under the same test its handler uses: the service holds this
     * playlist and the list has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem currentTrack = menu.findItem(R.id.goto_current_track);
        if (currentTrack != null) {
            int loadedIndex = -1;
            boolean playing = (playlist != null && audioService != null);
            if (playing) {
                // Current playlist loaded?
                playing = playlist.isSamePlaylist(audioService.getPlaylist());
                loadedIndex = playlist.getCurrentIndex();
                playing = (playing && loadedIndex != -1);
            }
            boolean visible = playing;
            currentTrack.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return from the stopped state, an expandable list is refreshed according to what the
     * manager last did. EXPANDED expands again from resources; SAVED loads the saved file with a
     * one-day maximum age; any other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Podcast21818_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand the playlist again
                reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves the scroll position and player state on each pause, so restoreScrollPosition finds
     * them later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configRetained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads. pendingTrackItem goes in only when set.
     * TrackInfoScrollY goes in only while the info dialog is showing and its scroll view is found,
     * so otherwise the restore default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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
        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with START so this activity receives its state, and audioBinding
     * stops a second bind while one is pending. The cache service is both started and bound so it
     * keeps running after onStop unbinds it. Each receiver registers
     * only when its field is null, and onStop clears the fields.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Get the podcast play mode preference
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Connect to the audio service to pick up audio status broadcasts:
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Check for cache service started
        if (!audioCacheBound && !audioCacheStarted) {
            // The cache service is both started and bound. The flag is set first, so a repeated
            // onStart before the connection arrives does not do this twice.
            audioCacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            // Force a load of the saved cache if not already loaded
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast21818_cache.dat");
        }

        // Create a new receiver for audio cache state changes
        if (audioCacheReceiver == null) {
            // Each filter lists exactly the actions its receiver's onReceive checks for.
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        // Create a new receiver for audio state changes
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Create a new broadcast receiver for ringtone setter service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Create a new broadcast receiver for playlist manager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev430593.app453820.Podcast21818.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast21818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast21818.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast21818.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast21818.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Order matters. The adapter drops its cache source before the cache connection is released.
     * saveCacheIfChanged runs while the service reference is still held. Refresh progress is hidden
     * because the broadcast that would end it can no longer arrive once the receiver is gone.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Save an expandable playlist unless the manager reports it as saving
        if (playlistExpandable &&
                !Podcast21818_PlaylistManager.isSaving(this)
                ) {
            // Skipped while the manager reports a save in progress, so no second save is sent
            // while one is under way.
            savePlaylist();
        }
        // Stop the cache sync task if it is still running
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Release the audio service connection
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        // Detach the cache from the adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((AudioCacheApi) null);
        }
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        // Release the cache service connection
        if (audioCacheBound || audioCacheStarted) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            // Nulling the reference makes every cache check in this class treat the cache as
            // absent until it reconnects.
            audioCacheService = null;
        }
        // Destroy the cache receiver
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // Destroy the audio service receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Destroy the ringtone setter broadcast receiver
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Destroy the playlist manager broadcast receiver
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The views dropped here are looked up again lazily where they are used.
        trackTitleView = null;
        seekBar = null;
        // Make sure no refresh progress left running
        hideRefreshProgress();
    }

    /**
     * Cancels any running fetch and drops the service reference before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (currentTrackTask != null) {
            currentTrackTask.cancel(true);
            currentTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        // Nothing to do
    }

    /**
     * Return from the write-settings screen. If access was granted and a request is parked, the
     * chain continues with the storage permission step; for example, kind 2 and track 5 call
     * setRingtoneWithPermission(2, 5). If access was denied, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case REQ_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    // Setting ringtone as user requested
                    if (pendingRingtoneIndex != -1 && pendingRingtoneType != -1) {
                        setRingtoneWithPermission(pendingRingtoneIndex, pendingRingtoneType);
                    }
                } else {
                    // Denied.  So cancel the pending ringtone
                    pendingRingtoneIndex = -1;
                    pendingRingtoneType = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the kind code from setRingtoneWithPermission, and pendingRingtoneType
     * holds the track index. For example, code 3 granted with track 4 calls setRingtone(4,
     * TYPE_ALARM). A denial or an empty result sets nothing, other codes go to the superclass, and
     * the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneIndex = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Audio service connection. It takes the service from the binder's serviceReference. When a
     * playlist exists, it gives the service this playlist if the service has none or an empty one,
     * or adopts the service's own instance when it is the same playlist, so both work on one
     * object. It then starts a cache sync and serves a queued autoplay track or a start at 0. The
     * options menu is invalidated in every case, so go-to-current-track updates.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName service, IBinder binder) {
            ServiceBinder typedBinder = (ServiceBinder) binder;
            audioService = (AudioService) typedBinder.serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist service_playlist = audioService.getPlaylist();
                if (service_playlist == null || service_playlist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                } else {
                    if (playlist.isSamePlaylist(service_playlist)) {
                        playlist = service_playlist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // Make sure the adapter always has current playlist
                            adapter.setPlaylist(service_playlist);
                        }
                    }
                }
                startCacheSync();
                if (autoPlayTrack >= 0) {
                    // Get the index passed in in the start intent
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    // Start playing from the beginning
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };
    /**
     * Cache service connection. It points the service at audio_cache.dat and merges
     * Podcast21818_cache.dat. It re-enables autoplay when the audio service holds this playlist,
     * hands the cache to the adapter and starts a sync. A LOADED broadcast that follows starts
     * another sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName service, IBinder binder) {
            ServiceBinder typedBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) typedBinder.serviceReference.get();
            audioCacheBound = true;
            // Make sure the cache service is loaded from the saved cache files
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast21818_cache.dat");
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(
                        audioService.getPlaylist())) {
                    audioService.setAutoPlay(true);
                }
            }
            // Make sure the adapter has access to the cache service
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            startCacheSync();
        }

        // Detaches the cache from the adapter, so the rows stop reading from a service that has
        // gone.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            cacheStatusSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((AudioCacheApi) null);
            }
        }
    };

    /**
     * True only for a bound cache, a non-empty file name and an existing file at the path the
     * cache service builds for it.
     */
    private boolean isFileCached(AudioCacheService audioCacheService, String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Each run flips the time label between visible and invisible. blinkVisible starts false, so
     * the first run hides the label.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(TextView.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(TextView.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and the time label from the service position. While the service is
     * playing, it schedules itself again one second later on the seek bar's message queue. A
     * position of -1 shows 0:00, and ProgressBar clamps the -1 to its minimum. The loop stops when
     * playback stops or when seekBar or the service is gone.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(
                                    TimeFormatter.formatTime(position)
                            );
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private boolean blinkVisible;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity. showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler uiHandler = new Handler();

}
