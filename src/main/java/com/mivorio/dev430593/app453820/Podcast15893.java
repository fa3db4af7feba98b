/*
 * Shows one podcast's episode list and controls playback through a bound audio service and a bound
 * download-cache service. Creation either asks the playlist manager service to load or expand the
 * saved playlist, or builds the playlist directly from resource arrays. Answers from the manager,
 * cache and audio services arrive as local broadcasts, and the handlers update the shared playlist
 * field, the services and the list adapter. onStart binds both services and registers four
 * receivers, and onStop saves, cancels the cache sync, unbinds and unregisters, so the two must
 * stay paired. Context-menu entries carry the action as group id and the track index as item id,
 * and the ringtone permission flows keep their pending target in two fields across dialogs and
 * results.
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

public class Podcast15893 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Gates the download-and-play and download-for-later context menu entries in
     * onCreateItemContextMenu; the stream, cancel and playback entries do not depend on it.
     */
    private static boolean sAnalyticsEnabled;
    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils.getPodcastId, and the share
     * handlers pass it to AppUtils.getAppName when no track text could be built.
     */
    int podcastId = -1;
    /**
     * Static, so every instance of this activity uses one checker; isParentReachable asks it with
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();
    private LocalBroadcastManager localBroadcastManager;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Last text written by setStatusText. It is saved under KEY_STATUS_TEXT so that onCreate can
     * show it again after recreation.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the track resources must go through the playlist manager. It is saved under
     * KEY_PENDING_REFRESH and decides whether onStop saves the playlist file and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit autoPlayTrack is set, updateAdapter or the service connection
     * plays track 0 and then clears the flag; onCreate resets it to false.
     */
    private boolean autoPlayOnLoad;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean refreshAvailable;
    /**
     * A pending request to expand the refresh action view. It stays true while the menu item does
     * not exist yet, onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so it is true only
     * between a configuration-change retain and the next pause.
     */
    private boolean configChanging;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when refresh is
     * unavailable; the animation helpers check it before use.
     */
    private MenuItem refreshMenuItem;

    /**
     * File name that loadPlaylist, expandPlaylist, savePlaylist and the play intent's nested load
     * intent all hand to the playlist manager, so every path reads and writes the same file.
     */
    private static final String PLAYLIST_FILENAME = "Podcast15893_playlist.json";

    /**
     * Activity-preferences key for the first fully visible row, written by savePlaybackState and
     * read by restoreScrollPosition.
     */
    private static final String PREFERENCE_LIST_INDEX = "listIndex";

    /**
     * The user cache file becomes the cache service's current file, and the theme file is merged
     * into it. The LOADED broadcast for either name starts a cache sync.
     */
    private static final String AUDIOCACHE_USER_FILENAME = "audio_cache.dat";
    private static final String AUDIOCACHE_THEME_FILENAME = "Podcast15893_cache.dat";

    /**
     * Set from the binder in onServiceConnected; most handlers check it for null because it stays
     * null until binding completes.
     */
    private AudioService audioService;
    /**
     * Cleared in onStop after the adapter is detached from it; while it is null, the menu handlers
     * send intents to the cache service instead of calling it.
     */
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private Playlist playlist;
    private AudioCacheApi playlistTask;
    private CacheSyncTask cacheSyncTask;

    /**
     * The ringtone group and track index waiting on a permission; -1 in both means nothing is
     * pending. They are read back in onActivityResult and onRequestPermissionsResult.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayMode streamMode = PlayMode.STREAM;
    /**
     * One Toast is reused by the shuffle and repeat setters, so quick toggles replace the shown
     * text instead of queueing new toasts.
     */
    private Toast toast = null;

    private int primaryTextColor = -0x20000001;
    private int secondaryTextColor = -0x20000001;

    /**
     * Binding state. The "Binding" and "Started" flags are set when bindService is called, before
     * the connection arrives, so that onStop unbinds even when the connection never completed.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Gate the ringtone, notification and alarm handlers in onContextItemSelected; they start
     * false and are not set elsewhere in this class.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;

    /**
     * shareEnabled adds the per-track share entry and handles it; shareActionVisible keeps the
     * toolbar share action and shows it always.
     */
    private boolean shareEnabled = false;
    private boolean shareActionVisible = false;

    /**
     * Visibility phase toggled by titleBlinker on each run.
     */
    private boolean refreshFlag = false;
    /**
     * Bundle keys for the refresh state. KEY_PENDING_REFRESH stores playlistExpandable, and
     * KEY_START_REFRESH_WHEN_READY stores refreshAnimating.
     */
    private static final String KEY_START_REFRESH_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_PENDING_REFRESH = "PlaylistIsExpandable";
    private static final String KEY_REFRESH_AVAILABLE = "NeedRefreshAction";

    /**
     * Bundle keys for the track-info dialog contents, so that the dialog can be rebuilt with the
     * same text and scroll offset after recreation.
     */
    static final private String KEY_TRACK_INFO_SHOWING = "ShowingTrackInfo";
    static final private String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final private String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final private String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final private String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    static final private String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final private String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final private String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    static final private String KEY_STATUS_TEXT = "StatusText";

    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    /**
     * Stores pendingTrackItem as a Parcelable; a non-null value on restore marks a fetch that was
     * interrupted.
     */
    private static final String KEY_PENDING_TRACK_ITEM = "GettingTrackInfo";

    /**
     * Ids for the managed-dialog callbacks showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Ringtone group ids, which also serve as permission request codes, so
     * onRequestPermissionsResult can map a result back to its ringtone type.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;

    /**
     * Context-menu group ids; each one names the action that onContextItemSelected performs on the
     * track whose index is the item id.
     */
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_VIEW = 6;
    private static final int GROUP_PLAY_AND_CACHE = 11;
    private static final int GROUP_DOWNLOAD_FOR_LATER = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_PLAY_CURRENT = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    private int toolbarColor;

    /**
     * Created without a Looper argument while the activity is constructed, so it posts to the main
     * thread; the track-info callbacks use it to reach the UI.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra on a fresh launch. A value of 0 or more is played
     * once the service and playlist are ready, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * True while the info dialog is meant to be visible. It is saved across recreation and cleared
     * by the dialog's OK button or by cancelling it.
     */
    boolean trackInfoShowing;

    int trackInfoScrollY;

    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
     * scroll view.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is saved as a Parcelable, and on restore it makes
     * onCreate load the playlist with threshold 0.
     */
    AudioItem pendingTrackItem;

    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URI in isNewHtml; when they are equal, onPrepareDialog skips
     * the stream-info fetch and shows the dialog without stream data.
     */
    volatile String lastBadHtml;

    /**
     * Wraps the play intent in a service PendingIntent. The caller passes a fresh request code
     * from RequestCodes.next() so that separate calls yield separate PendingIntents instead of
     * sharing one record.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService with the track index and player type 2, plus the
     * playlist id and title when present. It also nests a PendingIntent that tells the playlist
     * manager to load PLAYLIST_FILENAME.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX", Podcast15893_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", title);
        }
        // Each call takes a new request code for the nested load intent.
        Intent loadIntent = Podcast15893_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        return intent;
    }

    /**
     * Builds share text as the title, then artist, album and date in parentheses joined by ", ",
     * then a space and the URI, all formatted into R.string.listening_to. Example: title "Ep 1",
     * artist "Ann", no album and a date give "Ep 1 (Ann, <short date>) <uri>".
     */
    private String buildTrackShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemDate = item.date;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasDate = itemDate != null && itemDate.length() > 0;
                // The parenthesis is added only when at least one of the three parts is present,
                // and the first part that is present is written without a leading comma.
                if (hasArtist || hasAlbum || hasDate) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += itemArtist;
                        if (hasAlbum) {
                            itemTitle += ", " + itemAlbum;
                        }
                        if (hasDate) {
                            Date date = DateParser.parse(itemDate);
                            // FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL gives a short localized date
                            // without the time.
                            itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        itemTitle += itemAlbum;
                        if (hasDate) {
                            Date date = DateParser.parse(itemDate);
                            itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date date = DateParser.parse(itemDate);
                        itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    itemTitle += ")";
                }
                // The title is non-empty on this branch, so the result is the title, a space and
                // the URI.
                shareText = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
            } else {
                // Without a title the URI alone is shared; with neither, the empty string is
                // formatted into the resource.
                String itemDetailUrl = item.uri;
                if (itemDetailUrl != null && itemDetailUrl.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Records the target, then checks WRITE_EXTERNAL_STORAGE. If permission is missing, it shows a
     * rationale dialog or requests directly with groupId as the request code, and
     * onRequestPermissionsResult finishes the job. If permission is present, it sets the sound now
     * and clears the pending fields.
     */
    private void requestRingtonePermission(int groupId, int itemId) {
        pendingPermissionGroup = groupId;
        pendingPermissionItem = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored group is the request code; onRequestPermissionsResult
                                // matches it against GROUP_RINGTONE to GROUP_ALARM_SOUND.
                                ActivityCompat.requestPermissions(Podcast15893.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
                                break;
                            // A negative button or a dismissal clears the pending target, so that
                            // a later result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
                return;
            }
            // The pending fields stay set here because onRequestPermissionsResult reads
            // pendingPermissionItem as the track to use.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
            return;
        }
        // Maps the group to a RingtoneManager type; any other group id sets nothing and only
        // clears the pending fields.
        switch (groupId) {
            case GROUP_RINGTONE:
                setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case GROUP_NOTIFICATION_SOUND:
                setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case GROUP_ALARM_SOUND:
                setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after the direct path so that onActivityResult cannot replay the same request.
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. loadThreshold is sent as the maximum age in
     * milliseconds. Callers use DateUtils.DAY_IN_MILLIS (one day) or 0.
     */
    private void loadPlaylist(long loadThreshold) {
        // The manager answers through PlaylistManagerReceiver, which onStart registers; a load
        // that arrives while stopped is not seen by this activity.
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast15893.PlaylistManager.action.LOAD", null, this, Podcast15893_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", loadThreshold);
        startService(intent);
    }

    /**
     * Clears the fetch state at once, then on the main thread replaces the progress dialog with
     * the info dialog. For a live stream with data, the song title is appended below the item
     * title after a blank line, and a block of listener and bitrate lines fills the stream
     * section.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // Compared by reference, so only the exact instance returned by
                    // StreamInfo.empty() counts as no data.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the "online" text; the listener counts and the
                        // bitrate are each formatted into their own resource string on separate
                        // lines.
                        shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Stream items have no tag metadata, so the artist, album and year sections
                    // are emptied and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one listener that tells them apart by the "which" argument; a back-press
     * or outside tap goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; null is never new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // True when the cached file for the given name is present on storage.
    private boolean cachedFileExists(AudioCacheService service, String fileName) {
        // Also false without a cache service or for an empty name. A sync pass hands in the
        // service it took at its start, so onStop clearing the field does not mark files missing.
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * Remembers the text for instance state before touching the view. The view is looked up lazily
     * because onStop and c() null the cached reference, and a layout without R.id.track_title just
     * keeps the text.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Caches the time view on first use; a layout without it ignores the update.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Used when the app cannot write system settings. A positive answer opens the system screen
     * for this package with request code 50, and onActivityResult checks that code and replays
     * requestRingtonePermission with the stored target.
     */
    private void requestWriteSettingsPermission(int defaultGroup, int defaultItem) {
        pendingPermissionGroup = defaultGroup;
        pendingPermissionItem = defaultItem;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Changes only the in-memory playlist, unlike setRepeatMode, which also updates the service
     * and preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The service reads the shuffle mode from the playlist it plays.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(toastMessage);
            toast.show();
        }
    }

    /**
     * Pushes the mode to the live service, to the playlist and to a named preferences file. The
     * toast is shown only for a non-empty message, so the menu handlers pass null to skip it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev430593.app453820.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored as the enum name, so reordering the enum would not change the stored
                // value; commit writes synchronously.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Gives a freshly loaded playlist to the service while keeping it on the item it is playing.
     * Callers assign the field first, so playlist and newPlaylist are the same object here. A
     * service without a playlist simply receives the new one.
     */
    private void mergeCurrentPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is not equal to ours, the new one is handed over
                // only if it is the same logical playlist; otherwise the service keeps what it
                // plays and nothing is set.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if it still points at the playing item.
                    // Otherwise the item is looked up in the new list, by item and then by URI.
                    // Example: the playing item moved from index 3 to index 5, so index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so that the context menu, which reads
                // playlist.playbackState, matches what the service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Plays the row at position. It marks the row current, gives the playlist to the service with
     * autoplay, and starts a PLAY intent with the track index. A cache progress of 0 or more is
     * sent as SEEK_TO so playback resumes there. Without a service or an adapter item, only the
     * current index changes.
     */
    private void c(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(audioItem.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // Nulled so the next setStatusText looks the view up again.
            titleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                // The flag is raised before binding so that onStop unbinds even when the
                // connection has not arrived yet.
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index and a non-stream item, then
     * starts SetRingtoneService with the item, the playlist folder and the type. Each failed check
     * shows its own long toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        boolean mounted = isExternalStorageMounted();
        if (mounted) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (hasPhone() || !(ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(Podcast15893.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resolves the display name used in the toasts. The only callers pass the three
     * RingtoneManager constants, and any other value throws.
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * The lower-cased activity type with "_event" appended.
     */
    private static String getEventName() {
        return ("Podcast").toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the R.array.activity_000_classes resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast15893_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Refreshes the list. It publishes a playlist template (path, manual source, current shuffle
     * mode, repeat OFF, episode item class) to the manager, sends EXPAND with the four track
     * resource arrays and a save flag, and starts the refresh animation. PLAYLIST_EXPANDED or
     * ERROR stops the animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast15893.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast15893_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast15893/podcast_playlist_11";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev430593.app453820.Podcast15893_Episode";
        // The template is published before the intent is sent; the PLAYLIST_EXPANDED handler later
        // reads getCurrentPlaylist back.
        Podcast15893_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast15893_track_files);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast15893_track_titles);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast15893_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast15893_track_types);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Builds the adapter once, then only updates it, and restores the saved scroll row. It runs
     * auto-play only when both the playlist and the service exist, and plays the track when the
     * service is stopped, or paused on a different playlist. Example: paused on this same playlist
     * means nothing restarts.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Podcast15893.this, Podcast15893.this, Podcast15893.this, playlist, audioCacheService, R.layout.podcast_list_row_podcast15893));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache service is not pushed, so an existing adapter keeps the one it
                // already has until onStop clears it.
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack < 0) {
                if (!autoPlayOnLoad) {
                    return;
                }
                // Evaluates as isStopped() || (isPaused() && !samePlaylist), since && binds
                // tighter than ||.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    c(0);
                }
            } else {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    c(autoPlayTrack);
                }
                // An explicit track is consumed in one attempt, even when the service was busy and
                // nothing was played.
                autoPlayTrack = -1;
            }
            autoPlayOnLoad = false;
        }
    }

    /**
     * Prefers the playlist's mode, then the service's mode, and falls back to SEQUENTIAL when
     * neither exists.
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

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to row 0 when no position has been saved.
            int listIndex = preferences.getInt(PREFERENCE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * playback state name and current index. It is called from onPause and before a refresh, so
     * the list reopens at the same row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREFERENCE_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Before API 23, writing system settings needs no runtime grant, so it counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Treats a missing TelephonyManager as a phone, and only an explicit PHONE_TYPE_NONE as no
     * phone.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the menu item exists, the action view expands now and the request is cleared. Otherwise
     * the flag stays true for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        refreshAnimating = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
    }

    /**
     * Collapses the view if it exists and always clears the pending request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Publishes the in-memory playlist to the manager before sending SAVE; the answer is
     * PLAYLIST_SAVED, which the receiver accepts without further work.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast15893.PlaylistManager.action.SAVE", null, this, Podcast15893_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast15893_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * One sync pass per call, which cancels the previous one; onStop cancels the latest one.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            // Cancelled with interruption; the running pass also checks isCancelled between items
            // and stops early.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Opens the episode screen for a non-negative index. CLEAR_TOP reuses an existing instance,
     * the playlist is shared through the manager's static slot, and the launch goes through
     * AdLoader's interstitial.
     */
    @Override
    public final void onEpisodeClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast15893_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast15893_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds a menu for a valid row. Info is always added; share is added when shareEnabled.
     * Remote, non-live items that are not downloaded get entries chosen from the cache state, and
     * all other items get entries chosen from the playlist's playback state. Without a cache
     * service, only info and share appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        menu.add(GROUP_VIEW, trackIndex, 0, R.string.audio_context_menu_track_info);
        if (audioCacheService != null) {
            boolean isCurrent = true;
            if (item != null && item.isRemote() && !item.isLiveStream() && !audioCacheService.isDownloaded(item.uri)) {
                if (sAnalyticsEnabled) {
                    boolean canCache = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getState(item.uri);
                        // Caching is offered only when the item is not already queued,
                        // downloading, downloaded or playing.
                        canCache = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (canCache) {
                        // While the item is streaming, only a plain download is offered, not
                        // download-and-play.
                        if (audioCacheService.getState(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(GROUP_PLAY_AND_CACHE, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(GROUP_DOWNLOAD_FOR_LATER, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }
                String url = item.uri;
                if (audioCacheService != null && audioCacheService.getState(url) == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(GROUP_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getState(url);
                    // Streaming is offered in states other than streaming, downloading, downloaded
                    // and playing; a QUEUED item, for example, still gets "stream".
                    canStream = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                }
                if (canStream) {
                    menu.add(GROUP_STREAM, trackIndex, 0, R.string.audio_context_menu_stream);
                }
                // isCurrent holds only when the service plays this same playlist and this row is
                // the current one.
                if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(trackIndex)) {
                    isCurrent = false;
                }
                // Pause needs live playback, while stop and rewind also accept a paused player;
                // rewind further needs a position above 0.
                if (isCurrent && audioService.isPlaying()) {
                    menu.add(GROUP_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(GROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(trackIndex)) {
                    isCurrent = false;
                }
                AudioService.PlaybackState playbackState = playlist.playbackState;

                // This branch reads the playlist's own playbackState, which mergeCurrentPlaylist
                // copies from the service, and shows Play unless this row is current and playing.
                if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(GROUP_PLAY_CURRENT, trackIndex, 0, R.string.audio_context_menu_play);
                }

                if (isCurrent) {
                    // Pause is also offered while the track is still preparing.
                    if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(GROUP_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(GROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                }

                if (item != null && audioCacheService.isDownloaded(item.uri)) {
                    menu.add(GROUP_DELETE_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        if (shareEnabled) {
            menu.add(GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the track index, and -1 goes to the base class. Known groups return true even
     * when their guard let nothing happen; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        AudioItem audioItem;
        switch (group) {
            case GROUP_DELETE_DOWNLOAD:
                // A bound cache service deletes directly. Otherwise a DELETE intent starts the
                // service, and the DELETED broadcast that follows shows a toast.
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                            break;
                        }
                        Intent removeIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, Podcast15893.this.getApplicationContext(), AudioCacheService.class);
                        removeIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                        startService(removeIntent);
                    }
                }
                break;
            case GROUP_REWIND:
                // On the current track it seeks to 0 and clears the saved progress. On another
                // track it only clears the saved progress, which needs a bound cache service. The
                // list is redrawn whenever either happened.
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean bPlaying = isSamePlaylist && playlist.isCurrent(trackIndex);
                    if (bPlaying) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                    }
                    if (bPlaying) {
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        bPlaying = true;
                    }
                    if (bPlaying) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GROUP_STOP:
                // Stops only when the row is the service's current track in this playlist; other
                // rows do nothing.
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean bPlaying = isSamePlaylist && playlist.isCurrent(trackIndex);
                    if (bPlaying) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean bPlaying = isSamePlaylist && playlist.isCurrent(trackIndex);
                    if (bPlaying) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case GROUP_CANCEL_DOWNLOAD:
                // Cancel works only through a bound service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case GROUP_DOWNLOAD_FOR_LATER:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Without a bound service, a DOWNLOAD intent with AUTOPLAY false starts
                        // the cache service.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, Podcast15893.this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            // Creates a PendingIntent that plays this track and passes it with autoplay true to
            // the cache service, either directly or inside a DOWNLOAD intent.
            case GROUP_PLAY_AND_CACHE:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent intent = getPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (intent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, intent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, Podcast15893.this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", intent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast15893");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Both entries start playback the same way through c().
            case GROUP_PLAY_CURRENT:
            case GROUP_STREAM:
                c(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast15893");
                break;
            case GROUP_VIEW:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Remembers the item and opens the progress dialog; onPrepareDialog starts
                        // the actual fetch for pendingTrackItem.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String currentText = buildTrackShareText(audioItem);
                            // An empty share text falls back to the app name formatted into the
                            // same resource.
                            if (currentText.length() == 0) {
                                String title = AppUtils.getAppName(this, podcastId);
                                currentText = getString(R.string.listening_to, title);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, currentText);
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
            case GROUP_RINGTONE:
                // Each sound type first needs permission to write system settings, then storage
                // permission, and it is ignored unless its can-set flag is true.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(GROUP_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(GROUP_RINGTONE, trackIndex);
                    }
                }
                break;
            case GROUP_NOTIFICATION_SOUND:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(GROUP_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(GROUP_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            case GROUP_ALARM_SOUND:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(GROUP_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(GROUP_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 comes from requestWriteSettingsPermission. The grant is rechecked instead of
        // relying on resultCode, and the stored target is replayed only when both fields are set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                    requestRingtonePermission(pendingPermissionGroup, pendingPermissionItem);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Prev and next go to the service when it plays this playlist;
     * otherwise they move the playlist's current index and redraw. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from the playlist's current index, or from 0 when there is no
                    // playlist.
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast15893");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first tap turns on
                // single-track repeat.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String toastMessage;
                switch (repeatMode) {
                    case OFF:
                        toastMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);
                        break;
                    case ONE_TRACK:
                        toastMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);
                        break;
                    case ALL_TRACKS:
                        toastMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, toastMessage);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets up the list, then restores dialog and refresh state from the bundle. When the manager
     * is idle, it either loads the saved playlist (expandable tracks) or builds the playlist from
     * resources and shows it. When the manager is busy, it starts no new work and only shows the
     * animation if an expansion is running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast15893_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (podcastId == -1) {
            podcastId = AppUtils.getPodcastId(this);
        }
        boolean gettingHtml = false;
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean(KEY_TRACK_INFO_SHOWING);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_PENDING_TRACK_ITEM);
            gettingHtml = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(KEY_START_REFRESH_WHEN_READY);
            refreshAvailable = savedInstanceState.getBoolean(KEY_REFRESH_AVAILABLE);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PENDING_REFRESH);
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnLoad = false;
        if (!Podcast15893_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15893_track_types, R.array.Podcast15893_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // Example: the info dialog is restored, so threshold 0 is sent; otherwise
                // DAY_IN_MILLIS (86,400,000 ms) is sent as the maximum age.
                long loadThreshold = trackInfoShowing || gettingHtml ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(loadThreshold);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast15893/podcast_playlist_11";
                Playlist.PlaylistExpander expander2 = expander.addTracks(this, R.array.Podcast15893_track_files, R.array.Podcast15893_track_titles, R.array.Podcast15893_track_descriptions, R.array.Podcast15893_track_types);
                expander2.source = Playlist.PlaylistSource.MANUAL;
                expander2.shuffleMode = getShuffleMode();
                expander2.repeatMode = Playlist.RepeatMode.OFF;
                expander2.itemClassName = "com.mivorio.dev430593.app453820.Podcast15893_Episode";
                playlist = expander2.build();
                updateAdapter();
            }
        } else {
            // On recreation the restored flags are kept; on a fresh launch they are computed from
            // the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15893_track_types, R.array.Podcast15893_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Podcast15893_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Routes the hardware volume keys to the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout parent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, parent);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs. Cancelling the progress dialog cancels the fetch and
     * removes the dialog. The info dialog owns trackInfoView, and closing it by OK or cancel
     * clears trackInfoShowing, so it is not restored as open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling leaves the dialog and pendingTrackItem
                        // as they are.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        trackInfoShowing = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Drops the share action unless it is meant to be visible. It keeps refresh only when
     * available and replays a pending animation now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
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

        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Loads the ad into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout parent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, parent);
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding is left to onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar actions. Share prefers the service's now-playing text with the current
     * item's URI, then the playlist's current item, then the app name. Refresh saves the scroll
     * row before expanding. Unhandled ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    // The "no track" placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildTrackShareText(currentItem);
                }
                if (shareText.length() == 0) {
                    String title = AppUtils.getAppName(this, podcastId);
                    shareText = getString(R.string.listening_to, title);
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                // Opens the episode screen only when the service plays this playlist and there is
                // a current index; otherwise it shows a toast. onPrepareOptionsMenu hides the item
                // under the same condition.
                if (playlist != null && audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (isSamePlaylist && currentTrack != -1) {
                        Intent intent = new Intent(this, Podcast15893_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast15893_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The repeat and shuffle items act only with a playlist; without one they are not
            // marked handled and go to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // Saved first so that restoreScrollPosition after the expansion returns to the
                // same row.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast15893");
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists the scroll row and playback state each time the screen leaves the foreground.
        savePlaybackState();
        configChanging = false;
    }

    /**
     * The progress dialog starts a fetch for pendingTrackItem: stream info for live streams, tag
     * info read from an asset descriptor for assets, and remote tag info otherwise. The info
     * dialog fills each section from the trackInfo fields and hides those that are empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View titleTextView;
        View artistHeadingTextView;
        View artistLineView;
        TextView artistTextView;
        View albumHeadingTextView;
        View albumLineView;
        TextView albumTextView;
        View yearHeadingTextView;
        View yearLineView;
        TextView yearTextView;
        View shoutcastHeadingTextView;
        View shoutcastLineView;
        TextView shoutcastTextView;
        View descriptionHeadingTextView;
        View descriptionLineView;
        TextView descriptionTextView;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem track = pendingTrackItem;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // A stream whose URI equals lastBadHtml gets no fetch; the dialog opens at
                        // once without stream data.
                        if (isNewHtml(track.uri)) {
                            pendingTrackItem = track;
                            Downloader.DownloadListener streamListener = new TrackDownloadListener(this, track);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{track.uri});
                            return;
                        }
                        showTrackInfo(track, StreamInfo.empty());
                        return;
                    }
                    pendingTrackItem = track;
                    // The callback may run off the main thread, so it clears state and then posts
                    // the UI work. An empty metadata title falls back to the item title, and a
                    // null result empties artist, album and year.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo assetInfo) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        if (assetInfo != null) {
                                            String title = assetInfo.title;
                                            trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                                            trackInfoArtist = assetInfo.artist;
                                            trackInfoAlbum = assetInfo.album;
                                            trackInfoYear = assetInfo.year;
                                        } else {
                                            trackInfoTitle = track.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;
                                        trackInfoShowing = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (track.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(track, StreamInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{track.uri});
                    return;
                }
                // With nothing pending, the progress dialog is removed in a later main-thread
                // message, after this preparation returns.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            case DIALOG_TRACK_INFO:
                // Filled only while the dialog is meant to be open; otherwise the inflated view
                // keeps its old contents.
                if (trackInfoShowing && trackInfoView != null) {
                    titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        ((TextView) titleTextView).setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
                    artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section uses the same rule: a null or empty value hides its heading,
                    // divider and text, and a non-empty value shows all three.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeadingTextView != null) {
                            artistHeadingTextView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeadingTextView != null) {
                            artistHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
                    albumLineView = trackInfoView.findViewById(R.id.album_line);
                    albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeadingTextView != null) {
                            albumHeadingTextView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeadingTextView != null) {
                            albumHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
                    yearLineView = trackInfoView.findViewById(R.id.year_line);
                    yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeadingTextView != null) {
                            yearHeadingTextView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeadingTextView != null) {
                            yearHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeadingTextView != null) {
                            shoutcastHeadingTextView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeadingTextView != null) {
                            shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeadingTextView != null) {
                            descriptionHeadingTextView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeadingTextView != null) {
                            descriptionHeadingTextView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll offset is restored by posting to the scroll view, so it
                            // applies after the current pass that sets the text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visible under the same condition that the goto handler checks.
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            Playlist currentPlaylist = this.playlist;
            boolean enable = false;
            if (currentPlaylist != null && audioService != null) {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = this.playlist.getCurrentIndex();
                if (isSamePlaylist && currentTrack != -1) {
                    enable = true;
                }
            }
            gotoCurrentTrackItem.setVisible(enable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the ringtone group ids. On a grant the stored track is used, and the
        // pending fields are cleared for every code, including codes passed on to the base class.
        switch (requestCode) {
            case GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUP_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Only for expandable playlists. A manager status of EXPANDED triggers a fresh expansion,
     * SAVED reloads the file with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus playlistStatus = Podcast15893_PlaylistManager.getStatus(this);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause clears the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog text and refresh flags. The scroll offset is taken from the live view only
     * while the dialog is showing; otherwise the key is not written and restore reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(KEY_PENDING_TRACK_ITEM, pendingTrackItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_TRACK_INFO_SHOWING, trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_REFRESH_WHEN_READY, refreshAnimating);
        outState.putBoolean(KEY_REFRESH_AVAILABLE, refreshAvailable);
        outState.putBoolean(KEY_PENDING_REFRESH, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read on every start, so a preference change made while away applies on return.
        streamMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binding starts the audio service if needed but does not start it as a started service;
        // c() starts it when a track plays.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is started and also bound, so it keeps running after onStop unbinds
        // it; BIND_IMPORTANT raises its priority while bound.
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile(AUDIOCACHE_USER_FILENAME);
            audioCacheService.loadAndMerge(AUDIOCACHE_THEME_FILENAME);
        }

        // Each receiver is registered only when its field is null, and onStop nulls the field
        // after unregistering, so each start registers it once.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.Podcast15893.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast15893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast15893.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast15893.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast15893.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        // Saves the playlist only when the manager is neither saving nor expanding, so it does not
        // overwrite the file during that work.
        super.onStop();
        if (playlistExpandable && !Podcast15893_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The adapter is detached from the cache service before the field is cleared, so rows
            // no longer query a service that is about to be unbound.
            adapter.setCacheService(null);
        }
        // Called while audioCacheService still refers to the bound service.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        if (audioCacheBound || audioCacheStarted) {
            unbindService(audioCacheConnection);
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

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next lookup finds the current ones.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchInt, int swatchIndex) {
        // -1 means no swatch color; the previous toolbar color is kept.
        if (swatchInt != -1) {
            toolbarColor = swatchInt;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout whose recycler and ad container onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * STATUS_CHANGE redraws the list, and DELETED shows a toast when the URI is in this playlist.
     * LOADED for either cache file starts a cache sync and a redraw, and ERROR shows a non-empty
     * message.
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
                String url = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (url != null && url.length() > 0 && playlist != null) {
                    playlist.indexOf(url);
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (url != null && url.length() > 0 && playlist != null) {
                    int deletedIndex = playlist.indexOf(url);
                    if (deletedIndex != -1) {
                        Toast.makeText(Podcast15893.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                if (cacheFilename != null && (cacheFilename.equals(AUDIOCACHE_USER_FILENAME) || cacheFilename.equals(AUDIOCACHE_THEME_FILENAME))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast15893.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. State changes redraw the
     * list, position changes update the seek bar and the time label when the seek bar exists, and
     * errors become the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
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
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (statusText != null) {
                    setStatusText(statusText);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with repeat reset to OFF and shuffle
     * kept, merge it into the service and refresh the list. LOADED also saves it back, and
     * EXPANDED stops the animation. NOT_LOADED starts an expansion, and an ERROR with
     * ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.Podcast15893.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist currentPlaylist;
                // Computed before the field is replaced, comparing against the old playlist; a
                // service without a playlist counts as the same.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the field changes, so the old playlist's shuffle mode carries over
                // to the new one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                currentPlaylist = Podcast15893_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeCurrentPlaylist(playlist);
                    updateAdapter();
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app453820.Podcast15893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app453820.Podcast15893.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist currentPlaylist;
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                currentPlaylist = Podcast15893_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeCurrentPlaylist(playlist);
                    updateAdapter();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev430593.app453820.Podcast15893.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.Podcast15893.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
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
     * Reconciles cache entries with the files on storage and with the player's state on a
     * background thread, and returns whether anything changed. The fields are read once at the
     * start so that onStop clearing them does not affect the pass.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean found = false;
            Playlist playlist = Podcast15893.this.playlist;
            AudioCacheService audioCacheService = Podcast15893.this.audioCacheService;
            AudioService audioService = Podcast15893.this.audioService;
            if (playlist != null && audioCacheService != null) {
                boolean isExternalStorage = StorageUtils.isExternalStorageAvailable();
                boolean isExternalAvailable = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    AudioItem currentItem;
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isSamePlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, the empty item is compared
                        // instead, and the current-item branch below also requires isSamePlaylist.
                        currentItem = AudioItem.empty();
                    }
                    found = false;
                    int itemCount = playlist.size();
                    int itemCounter = 0;
                    while (itemCounter < itemCount && !isCancelled()) {
                        AudioItem item = playlist.getItem(itemCounter);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (audioCacheService.isInCache(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                // A kept file that is missing, or any file while external storage
                                // is unavailable, loses its keep flag. A DOWNLOADED entry without
                                // the flag is kept if its file exists and reset to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    boolean isAvailable = isExternalStorage && cachedFileExists(audioCacheService, cacheItem.fileName);
                                    if (!isAvailable) {
                                        audioCacheService.setKeepFile(url, false);
                                        found = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean isAvailable = isExternalStorage && cachedFileExists(audioCacheService, cacheItem.fileName);
                                    if (isAvailable) {
                                        audioCacheService.setKeepFile(url, true);
                                    } else {
                                        audioCacheService.setState(url, CacheItem.CacheStatus.NONE);
                                    }
                                    found = true;
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued remote, non-live items are sent to download again when
                                // downloading is allowed.
                                if (isExternalAvailable && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!isSamePlaylist || !isCurrent)) {
                                    audioCacheService.setState(url, CacheItem.CacheStatus.STOPPED);
                                    found = true;
                                }
                            }
                            // The current item's cache state mirrors the player: STREAMING or
                            // PLAYING while it plays, depending on isStreaming, and PAUSED while
                            // paused.
                            if (isSamePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    AudioCacheService service = audioCacheService;
                                    CacheItem.CacheStatus cacheStatus;
                                    if (audioService.isStreaming()) {
                                        cacheStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        cacheStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                    service.setState(url, cacheStatus);
                                    found = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(url, CacheItem.CacheStatus.PAUSED);
                                    found = true;
                                }
                            }
                        }
                        itemCounter++;
                    }
                } else {
                    // Without a service, only the file checks run; playback marks are left as they
                    // are.
                    found = false;
                    int itemCount = playlist.size();
                    int itemCounter = 0;
                    while (itemCounter < itemCount && !isCancelled()) {
                        AudioItem item = playlist.getItem(itemCounter);
                        if (item != null) {
                            String url = item.uri;
                            if (audioCacheService.isInCache(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean isAvailable = isExternalStorage && cachedFileExists(audioCacheService, cacheItem.fileName);
                                    if (!isAvailable) {
                                        audioCacheService.setKeepFile(url, false);
                                        found = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean isAvailable = isExternalStorage && cachedFileExists(audioCacheService, cacheItem.fileName);
                                    if (isAvailable) {
                                        audioCacheService.setKeepFile(url, true);
                                    } else {
                                        audioCacheService.setState(url, CacheItem.CacheStatus.NONE);
                                    }
                                    found = true;
                                }
                            }
                        }
                        itemCounter++;
                    }
                }
            }
            return found;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only when the pass finished uncancelled and changed something.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's reference. The bound flag is set here, while
            // audioServiceBinding stays set until onStop.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                // A non-empty service playlist that is the same logical playlist replaces ours, so
                // both share one instance. A missing or empty service playlist receives ours. A
                // different non-empty one leaves both unchanged.
                if (pl != null && pl.size() != 0) {
                    if (playlist.isSamePlaylist(pl)) {
                        playlist = pl;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }

                // A sync runs after each connection, then a pending auto-play: an explicit track
                // takes precedence over track 0, and both flags are cleared.
                startCacheSync();
                if (autoPlayTrack >= 0) {
                    c(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    c(0);
                    autoPlayOnLoad = false;
                }
            }
            // Rebuilds the options menu so the goto-current-track item reflects the bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service reference and audioServiceBinding stay
            // as they are.
            audioServiceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Sets the user file as current and merges the theme file. The LOADED broadcasts that
            // follow start another sync, besides the one started here.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile(AUDIOCACHE_USER_FILENAME);
            audioCacheService.loadAndMerge(AUDIOCACHE_THEME_FILENAME);
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }

            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The adapter stops using the service, but audioCacheService keeps its reference until
            // onStop.
            audioCacheBound = false;
            playlistTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };

    /**
     * Each run flips the time label between visible and invisible; the BlinkController decides
     * when runs happen.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (refreshFlag) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                refreshFlag = !refreshFlag;
            }
        }
    });

    /**
     * Shows the player position and reschedules itself one second later, but only while the
     * service is playing. A position of -1 is still passed to the seek bar, with "0:00" shown as
     * the time.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

/**
 * Opens the basic info dialog for an item with only the title and description, after clearing the
 * fetch state. It calls the activity's dialog methods, so it must run on the main thread.
 */
static final class ShowTrackInfoRunnable implements Runnable {
    private final AudioItem item;
    private final Podcast15893 podcast;

    ShowTrackInfoRunnable(Podcast15893 host, AudioItem item) {
        podcast = host;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);
        podcast.trackInfoTask = null;
        podcast.pendingTrackItem = null;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.trackInfoShowing = true;
        podcast.showDialog(DIALOG_TRACK_INFO);
    }
}

/**
 * Fills the info dialog from tag metadata, but always uses the item's title, and it calls the
 * dialog methods directly instead of posting them, so it must be invoked on the main thread.
 */
static final class TrackInfoLoadedCallback implements TrackInfoCallback {
    private final AudioItem item;
    private final Podcast15893 podcast;

    TrackInfoLoadedCallback(Podcast15893 host, AudioItem item) {
        podcast = host;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);
        podcast.trackInfoTask = null;
        podcast.trackInfoTitle = item.title;

        if(info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.trackInfoShowing = true;
        podcast.pendingTrackItem = null;
        podcast.showDialog(DIALOG_TRACK_INFO);
    }
}
}
