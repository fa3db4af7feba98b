/*
 * Shows a podcast episode list and turns taps, context-menu entries and options-menu items into
 * intents for AudioService and AudioCacheService, both bound in onStart and released in onStop.
 * The playlist is either built at once from four resource arrays or, when those arrays need
 * expansion, obtained from Podcast14368_PlaylistManager: this screen sends LOAD, EXPAND or SAVE
 * intents, and the resulting Playlist is handed back through the manager's static shared slot
 * together with a local broadcast. Four local receivers, registered in onStart and unregistered in
 * onStop, refresh the list, seek bar, title and refresh spinner. Track info uses two managed
 * dialogs: a progress dialog (id 3) starts a lookup task, and its result fills fields that the
 * info dialog (id 2) displays. Setting a sound passes through WRITE_SETTINGS and storage
 * permission checks, carrying the requested type and row in pendingPermissionType and
 * pendingPermissionIndex, where -1 means nothing is pending.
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

public class Podcast14368 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Taken from the binder in the audio connection's onServiceConnected and set to null in
     * onDestroy; until the connection reports, it is null and the playback paths do nothing.
     */
    private AudioService audioService;
    private boolean audioBound;
    /**
     * Set when bindService has been called for the audio service, even though the connection has
     * not reported yet. onStop unbinds when either this flag or audioBound is set, so every bind
     * made here is matched by one unbind.
     */
    private boolean audioStartRequested;
    /**
     * audioCacheBound and audioCacheStarted mirror audioBound and audioStartRequested for the
     * cache service, and onStop tests them the same way before unbinding audioCacheConnection.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds at most one running CacheSyncTask. runCacheSync cancels the previous task before it
     * starts a new one, and onStop cancels the current task and clears the field.
     */
    private Podcast14368.CacheSyncTask cacheTask;
    /**
     * Static, so every instance of this screen uses the same checker for isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState stores it, onCreate
     * restores it, onPrepareDialog applies it through a posted scrollTo, and showTrackInfo resets
     * it to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the texts of the info dialog's rows. onPrepareDialog hides a
     * row whose string is null or empty, and all six are saved and restored with the instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. It is set before dialog 3 is shown, cleared once a
     * result arrives, and saved as a Parcelable, so onCreate knows a lookup was running and
     * onPrepareDialog(3) can start it again after recreation.
     */
    AudioItem pendingTrack;
    /**
     * Lookup task for pendingTrack. Cancelling dialog 3 or destroying the activity cancels it with
     * interruption allowed.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose lookup returned StreamInfo.empty(). isNewHtml compares
     * against it, so asking again for the same stream shows the empty result without starting
     * another task; a successful lookup sets it back to null.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track arrays must be expanded through the
     * manager service. It gates the LOAD in onCreate, the SAVE in onStop and the reload or
     * re-expansion in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set and no explicit index is pending, refreshAdapter and the audio connection start
     * track 0 once both the playlist and the service are present; each of them clears the flag
     * once it has handled it.
     */
    private boolean autoPlayPending;
    private boolean configRetained;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareOptionVisible;
    /**
     * Records a spinner request that arrived before the refresh menu item existed.
     * startRefreshSpinner sets it when refreshItem is null, and onCreateOptionsMenu replays the
     * request once the item has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved across recreation
     * because onCreate sets it only on some paths.
     */
    private boolean needRefreshAction;
    // toggled by the blinker to flash the current time view
    private boolean blinkVisible;
    /**
     * Built in the constructor, so it posts to the looper of the thread that creates the activity;
     * lookup callbacks use it to change dialogs.
     */
    private final Handler handler;
    /**
     * True while the info dialog should show content. onPrepareDialog(2) fills the views only when
     * it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null when the menu has not been built yet or the refresh action is
     * hidden; the spinner helpers test it before expanding or collapsing the action view.
     */
    private MenuItem refreshItem;
    private AudioCacheApi infoTask;
    /**
     * Passed to AppUtils.getAppName to build the share text when no now-playing text can be built.
     * The constructor sets it to -1.
     */
    int shareFallbackIndex;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * Sound type awaiting permission: 1, 2 or 3, which checkStoragePermission maps to the
     * setAsSound types 1, 2 and 4. It also serves as the request code of the storage permission
     * request, and -1 means nothing is pending.
     */
    private int pendingPermissionType;
    /**
     * Playlist row the pending sound request refers to, and -1 when none is pending. It is always
     * set and cleared together with pendingPermissionType.
     */
    private int pendingPermissionIndex;
    /**
     * Read from PodcastPreferences.getDefaultPlayMode in onStart; the constructor sets STREAM as
     * the default.
     */
    private PlayMode playerType;
    /**
     * Created lazily and reused, so each shuffle or repeat message replaces the text of the same
     * Toast.
     */
    private Toast toast;
    private int primaryTextColor;
    private int secondaryTextColor;
    /**
     * Display rotation captured in onCreate; the constructor sets -1 so a missing display leaves
     * that value.
     */
    private int lastRotation;
    /**
     * Track to start automatically, read from the launching intent's AutoPlayTrack extra on a
     * fresh start; -1 means none. Whichever of the audio connection and refreshAdapter first sees
     * both a playlist and the service consumes it and resets it to -1.
     */
    private int autoPlayIndex;
    /**
     * Static switch that decides whether onCreateItemContextMenu offers the download entries for a
     * remote, not yet downloaded episode.
     */
    private static boolean downloadEnabled;
    private ServiceConnection audioConnection;
    private ServiceConnection audioCacheConnection;
    /**
     * Wraps the runnable built in the constructor that toggles the current-time view on each tick.
     */
    private BlinkController blinker;
    /**
     * Writes the service position into the seek bar and time view, then posts itself again on the
     * seek bar after 1000 ms while the service is playing, so the loop ends by itself when
     * playback stops.
     */
    private Runnable progressUpdater;

    /**
     * requestCode is the PendingIntent request code; flags are 0.
     */
    static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex, final String title, final int requestCode) {
        // Case 11 of onContextItemSelected hands the result either to
        // AudioCacheService.startDownload or to the AUTOPLAY_INTENT extra of a DOWNLOAD intent, so
        // playback of the downloaded track can be started through it later.
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when there is a playlist, the manager's action prefix and a title when it is not empty. It
     * also nests a PendingIntent that starts the manager's load intent for
     * Podcast14368_playlist.json, created with a request code from RequestCodes.next().
     */
    private static Intent createPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String title) {
        final Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX", Podcast14368_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", title);
        }
        final Intent loadIntent = Podcast14368_PlaylistManager.buildLoadIntent(context, "Podcast14368_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text for one item. Artist, album and date go in parentheses after the
     * title, separated by commas, and the item uri follows after a space. For example, title "Ep
     * 1", artist "Ann", album "Live", no date and uri "ep1.mp3" give "Ep 1 (Ann, Live) ep1.mp3".
     * An item without a title contributes only its uri, and a null item contributes an empty
     * string. The result is always formatted into the listening_to string resource.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String date = audioItem.date;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    title = title + " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasDate) {
                            // The date string is parsed by DateParser and formatted as an
                            // abbreviated date without a time, using the device locale through
                            // DateUtils.
                            title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasDate) {
                            title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate) {
                        // No comma here, because the date is the first and only entry inside the
                        // parentheses; title "Ep 1" with only a date gives "Ep 1 (" plus the
                        // formatted date plus ")".
                        title = title + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                text = title + audioItem.uri;
            }
            else {
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { text });
    }

    /**
     * Stores the pair before checking anything, so the rationale dialog and
     * onRequestPermissionsResult, which both run later, can read them. The storage permission
     * request uses the type (1, 2 or 3) as its request code, and onRequestPermissionsResult maps
     * that code back to the setAsSound type in the same way as the switch below: 1 to 1, 2 to 2
     * and 3 to 4.
     */
    private void checkStoragePermission(final int pendingPermissionType, final int pendingPermissionIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingPermissionIndex = pendingPermissionIndex;
        // Granted: act at once, then clear the pending pair.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (pendingPermissionType) {
                case 1: {
                    this.setAsSound(pendingPermissionIndex, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(pendingPermissionIndex, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(pendingPermissionIndex, 4);
                    break;
                }
            }
            this.pendingPermissionType = -1;
            this.pendingPermissionIndex = -1;
            return;
        }
        // After an earlier denial, the reason is shown first. The positive button asks again.
        // The negative button, any other button and cancelling all drop the pending pair.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialogInterface, final int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE: {
                            Podcast14368.this.pendingPermissionType = -1;
                            Podcast14368.this.pendingPermissionIndex = -1;
                            return;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                            // The pending type is read from the field because this listener runs
                            // after the method has returned; onRequestPermissionsResult gets it
                            // back as the request code.
                            ActivityCompat.requestPermissions(Podcast14368.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Podcast14368.this.pendingPermissionType);
                            return;
                        }
                        default: {
                            Podcast14368.this.pendingPermissionType = -1;
                            Podcast14368.this.pendingPermissionIndex = -1;
                            return;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialogInterface) {
                    Podcast14368.this.pendingPermissionType = -1;
                    Podcast14368.this.pendingPermissionIndex = -1;
                }
            });
            return;
        }
        // No rationale is needed, for example on the first request, so the system dialog is shown
        // directly and the pair stays pending until onRequestPermissionsResult clears it.
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
    }

    /**
     * maxAgeMillis is passed as MAX_AGE_MILLISECS along with the file name. Callers use
     * DateUtils.DAY_IN_MILLIS or 0.
     */
    private void loadPlaylistIfStale(final long maxAgeMillis) {
        // The manager service receives the playlist file name and the maximum age. The receiver
        // registered in onStart handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts,
        // and it answers the latter by calling expandPlaylist.
        final Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast14368.PlaylistManager.action.LOAD", null, this, Podcast14368_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast14368_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Called with the lookup result. The pending fields are cleared at once, so
     * onSaveInstanceState no longer saves a running lookup. The dialog swap is posted to the
     * handler, and within it showingTrackInfo is set before showDialog(2) because onPrepareDialog
     * fills the views only when that flag is true.
     */
    void showTrackInfo(final AudioItem pendingTrack, final StreamInfo info) {
        this.pendingTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast14368.this.removeDialog(3);
                    Podcast14368.this.applyTrackInfo(pendingTrack, info);
                    Podcast14368.this.trackInfoScrollY = 0;
                    Podcast14368.this.showingTrackInfo = true;
                    Podcast14368.this.showDialog(2);
                    Podcast14368.this.isNewHtml(pendingTrack.uri);
                }
            });
        }
    }

    /**
     * Only the playlist field is changed and nothing is stored in preferences, unlike
     * setRepeatMode; with no playlist, only the toast is shown. A null or empty message shows no
     * toast, which the options-menu items rely on when they pass null.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        // The service reads the shuffle mode from the playlist it plays.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * The new mode goes to the bound service, to the playlist and to the REPEAT_MODE key, stored
     * by enum name in a preferences file named com.mivorio.dev430593.app453820.SoundBoardActivity.
     * commit writes the value synchronously before the toast is shown.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev430593.app453820.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Fills the info dialog fields for a live stream from StreamInfo. The title gets the current
     * song on its own line after a blank line, and the status block lists online state, listeners,
     * peak, maximum and bitrate, one per line.
     */
    private void applyTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        String trackInfoShoutcast;
        // Reference comparison: only the object returned by StreamInfo.empty() counts as no
        // metadata. Failed and non-live lookups therefore skip the status block.
        if (info != null && info != StreamInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // With song title "Song" and item title "Ep", the title becomes "Ep", two line
            // separators, then "Song"; an empty song title leaves only the item title.
            this.trackInfoTitle = info.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + info.getSongTitle() : audioItem.title;
            // A status of 0 selects the offline string and any other value the online one; each
            // following line is formatted from a string resource with the listener counts or the
            // bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, new Object[] { info.currentListeners, info.uniqueListeners }))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, new Object[] { info.peakListeners }))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, new Object[] { info.maxListeners }))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, new Object[] { info.bitrate }))
                    .toString();
        }
        else {
            this.trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        this.trackInfoShoutcast = trackInfoShoutcast;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // rows for a live stream.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description always comes from the item and not from the stream, so a null
        // description hides that row.
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * The same click listener serves both buttons, which is why each listener passed here switches
     * on the which argument; cancelling, by back key or outside touch, goes to the separate cancel
     * listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Returns false for a null uri and for the uri stored in lastBadHtml; onPrepareDialog(3) uses
     * this to skip a network lookup that already returned no metadata for the same stream.
     */
    private boolean isNewHtml(final String anotherString) {
        return anotherString != null && !anotherString.equals(this.lastBadHtml);
    }

    /**
     * On OK, opens the system screen that grants WRITE_SETTINGS to this package, with request code
     * 50. onActivityResult(50) resumes the flow with checkStoragePermission when the permission is
     * now granted, and clears the pending pair otherwise.
     */
    private void requestSettingsPermission(final int pendingPermissionType, final int pendingPermissionIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingPermissionIndex = pendingPermissionIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Podcast14368.this.pendingPermissionType = -1;
                        Podcast14368.this.pendingPermissionIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
                        Podcast14368.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Podcast14368.this.pendingPermissionType = -1;
                        Podcast14368.this.pendingPermissionIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Podcast14368.this.pendingPermissionType = -1;
                Podcast14368.this.pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded or expanded playlist to the bound service and keeps its current track
     * where possible. If the service playlist fails isSamePlaylist against this screen's field but
     * is not isEqualTo the new list, the method returns and the service is left alone. When the
     * service has no playlist, the list is handed over directly.
     */
    private void applyPlaylist(final Playlist list) {
        if (this.audioService != null && list != null) {
            final Playlist playlist = this.audioService.getPlaylist();
            if (playlist != null) {
                Playlist.prepare();
                if (!playlist.isSamePlaylist(this.playlist)) {
                    if (!playlist.isEqualTo(list)) {
                        return;
                    }
                    // The current index is first taken from the service playlist and kept when
                    // that slot still holds the service's current item. Otherwise the item is
                    // searched in the new list, by object and then by uri. For example, if the
                    // service plays item X at index 3 but slot 3 no longer holds X, and X sits at
                    // index 5 of the new list, index 5 is used.
                    int indexOfUrl = playlist.getCurrentIndex();
                    if (indexOfUrl == -1 || !AudioItem.areSame(playlist.getItem(indexOfUrl), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            indexOfUrl = list.indexOf(currentItem);
                            if (indexOfUrl == -1) {
                                indexOfUrl = list.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            indexOfUrl = -1;
                        }
                    }
                    // An index of -1 or one outside the new list is not applied, so the list keeps
                    // its own current index.
                    if (list.isValidIndex(indexOfUrl)) {
                        list.setCurrentIndex(indexOfUrl);
                    }
                }
                // The playback state is copied from the service so that list rows and context-menu
                // checks that read playlist.playbackState match what is playing.
                list.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(list);
            this.audioService.playerType = 2;
        }
    }

    /**
     * The text is kept in statusText so onSaveInstanceState can restore it, and the view lookup is
     * cached until playTrackAt or onStop clears trackTitleView.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Moves the playlist cursor, then starts the service only if the adapter returns an item for
     * that index and the service reference exists. recyclerView must already be set, which
     * onCreate does.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(currentIndex);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setAutoPlay(true);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", currentIndex);
            // A saved progress of 0 or more from the cache service is passed as SEEK_TO, so a
            // partly heard episode resumes; a negative value adds no seek position.
            if (this.audioCacheService != null) {
                final int progress = this.audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", progress);
                }
            }
            this.startService(intent);
            this.trackTitleView = null;
            // audioService keeps its reference after onServiceDisconnected, which clears only
            // audioBound, so in that case this binds again with the play intent;
            // audioStartRequested makes onStop unbind it.
            if (!this.audioBound) {
                this.audioStartRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in this order: mounted external storage, a playlist, a valid index, a non-live
     * track, and telephony for ringtones (type 1). soundType must be 1, 2 or 4, because getSoundTypeName
     * throws for any other value.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem item = null;
            if (this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!this.hasTelephony() && soundType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The item, the playlist folder and the sound type travel in the intent;
                // SetRingtoneService reports back through the RINGTONE_SET and ERROR broadcasts
                // that SetRingtoneReceiver is registered for.
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", soundType);
                this.startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only 1, 2 and 4 have a name. checkStoragePermission and onRequestPermissionsResult turn type
     * 3 into 4 before calling setAsSound, so those paths never reach the exception.
     */
    private String getSoundTypeName(final int soundType) {
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * Builds "podcast_event" from the literal; callers discard the result.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Requests a fresh expansion of the resource track arrays. A template playlist carrying the
     * folder path, MANUAL source, the current shuffle mode, repeat OFF and the episode class name
     * goes into the manager's shared slot before the EXPAND intent is sent. The intent carries the
     * ids of the four track arrays, the JSON file name and SAVE_AFTER_EXPANDING. The spinner
     * started here stops on PLAYLIST_EXPANDED or on an ERROR broadcast whose status is
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast14368.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast14368_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Podcast14368/podcast_playlist_17";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.itemClassName = "com.mivorio.dev430593.app453820.Podcast14368_Episode";
        Podcast14368_PlaylistManager.setSharedPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast14368_track_files);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast14368_track_titles);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast14368_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast14368_track_types);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast14368_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and otherwise gives the existing one the current
     * playlist and, if bound, the cache service. It then scrolls to the saved row and may start
     * auto-play. It is called whenever this.playlist is replaced.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast14368));
            }
            else {
                final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                    if (this.audioCacheService != null) {
                        adapter.setCacheService(this.audioCacheService);
                    }
                }
            }
            this.restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                // An explicit track index wins over autoPlayPending. Playback starts only if the
                // service is stopped or is paused on another playlist, so a track already
                // playing is not interrupted. The index is consumed either way.
                if (this.autoPlayIndex >= 0) {
                    final boolean isSamePlaylist = this.playlist.isEqualTo(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                        this.playTrackAt(this.autoPlayIndex);
                    }
                    this.autoPlayIndex = -1;
                }
                else {
                    if (!this.autoPlayPending) {
                        return;
                    }
                    final boolean isSamePlaylist = this.playlist.isEqualTo(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                        this.playTrackAt(0);
                    }
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * The playlist's own mode wins, then the bound service's, then SEQUENTIAL. A playlist whose
     * shuffleMode is null yields null, because the service is consulted only when there is no
     * playlist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads listIndex from the preferences that getPreferences scopes to this activity, defaulting
     * to row 0, and scrolls the layout manager there.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Caches the time view lookup; the constructor's blink runnable also reads currentTimeView and
     * does nothing while it is null.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Stores the first completely visible row, or 0 when no row is completely visible, together
     * with the playback state name and current index when there is a playlist. It runs in onPause
     * and before a refresh, so restoreListPosition returns the list to the same row after the
     * playlist is rebuilt.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the bound service is playing a playlist that isEqualTo this screen's; prev,
     * next and every AudioServiceReceiver broadcast depend on it.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isEqualTo(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 (Build.VERSION_CODES.M) there is no runtime WRITE_SETTINGS grant, so the
     * result is true without asking.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * cancel(true) allows the running task to be interrupted; the new task's loop also tests
     * isCancelled, so the old task stops early. Both service connections and the cache LOADED
     * broadcast call this, because the result depends on which services are bound.
     */
    private void runCacheSync() {
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        this.cacheTask = new CacheSyncTask();
        if (this.cacheTask != null) {
            this.cacheTask.execute(new Object[0]);
        }
    }

    /**
     * A missing TelephonyManager counts as a phone. PHONE_TYPE_NONE means no voice
     * radio, which blocks ringtones only.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares the state string with MEDIA_MOUNTED, so read-only or missing external storage
     * counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False for a null service or a null or empty name; otherwise the path from the cache service
     * must exist on disk.
     */
    private static boolean isFileInCache(final AudioCacheService service, final String fileName) {
        return service != null && fileName != null && fileName.length() > 0 && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * When the menu is not built yet, the request is deferred through startProgressWhenReady,
     * which onCreateOptionsMenu replays.
     */
    private void startRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * The deferred request is dropped as well, so a later onCreateOptionsMenu does not start a
     * spinner that has already been stopped.
     */
    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The manager receives only the file name; the playlist itself goes through the shared slot,
     * set before the SAVE intent is sent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast14368.PlaylistManager.action.SAVE", null, this, Podcast14368_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast14368_playlist.json");
        Podcast14368_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1), is ignored. The episode screen
     * receives only TRACK_INDEX, while the playlist travels through the manager's shared slot.
     * FLAG_ACTIVITY_CLEAR_TOP reuses a running episode screen and closes anything above it. The
     * launch is handed to AdLoader.showInterstitial wrapped in an IntentLauncher.
     */
    @Override
    public final void onEpisodeClick(final int position) {
        if (position < 0) {
            return;
        }
        final Intent intent = new Intent(this, Podcast14368_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast14368_PlaylistManager.setSharedPlaylist(this.playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds the row's context menu. The group id selects the action and the item id is the row
     * position, which onContextItemSelected reads back as the playlist index. Groups used here: 4
     * share, 6 info, 11 download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16
     * pause, 17 stop, 18 rewind, 19 delete.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        // With no cache service bound, only the info entry and, if enabled, share are offered,
        // because every other entry needs the cache state.
        if (this.audioCacheService == null) {
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            return;
        }
        // This branch covers remote episodes that are neither a local file nor already downloaded;
        // local and downloaded episodes take the else branch below, which offers play and delete.
        if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !this.audioCacheService.isDownloaded(audioItem.uri)) {
            if (downloadEnabled) {
                final String url = audioItem.uri;
                boolean canDownload;
                if (this.audioCacheService == null) {
                    canDownload = false;
                }
                else {
                    // Download is offered only when the cache state is not QUEUED, DOWNLOADING,
                    // DOWNLOADED or PLAYING, for example NONE or STOPPED. "Download and play" is
                    // left out while the episode is STREAMING.
                    final CacheItem.CacheStatus state = this.audioCacheService.getState(url);
                    canDownload = (state != CacheItem.CacheStatus.QUEUED && state != CacheItem.CacheStatus.DOWNLOADING && state != CacheItem.CacheStatus.DOWNLOADED && state != CacheItem.CacheStatus.PLAYING);
                }
                if (canDownload) {
                    if (this.audioCacheService.getState(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                        menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    }
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
            final String url = audioItem.uri;
            boolean isDownloading;
            if (this.audioCacheService == null) {
                isDownloading = false;
            }
            else {
                isDownloading = (this.audioCacheService.getState(url) == CacheItem.CacheStatus.DOWNLOADING);
            }
            // Cancel appears only in the DOWNLOADING state.
            if (isDownloading) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            final String streamUrl = audioItem.uri;
            boolean canStream;
            if (this.audioCacheService == null) {
                canStream = false;
            }
            else {
                // Stream is offered unless the episode is already STREAMING, DOWNLOADING,
                // DOWNLOADED or PLAYING.
                final CacheItem.CacheStatus streamState = this.audioCacheService.getState(streamUrl);
                canStream = (streamState != CacheItem.CacheStatus.STREAMING && streamState != CacheItem.CacheStatus.DOWNLOADING && streamState != CacheItem.CacheStatus.DOWNLOADED && streamState != CacheItem.CacheStatus.PLAYING);
            }
            if (canStream) {
                menu.add(14, position, 0, R.string.audio_context_menu_stream);
            }
            // isCurrentTrack is true when this row is the current track of the playlist the service is
            // playing.
            final boolean isCurrentTrack = this.audioService != null && this.playlist.isEqualTo(this.audioService.getPlaylist()) && this.playlist.isCurrent(position);
            if (isCurrentTrack && this.audioService.isPlaying()) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            // Stop is offered for the service's current row while playing or paused, and rewind
            // only once the service position is past 0. For any other row, rewind depends on the
            // progress the cache service saved for that uri.
            if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                if (this.audioService != null && this.audioService.getPosition() > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            }
            else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
        }
        else {
            // For local or downloaded rows the state comes from playlist.playbackState, copied
            // from the service in applyPlaylist, rather than from a direct query of the service.
            final boolean isCurrent = this.audioService != null && this.playlist.isEqualTo(this.audioService.getPlaylist()) && this.playlist.isCurrent(position);
            final AudioService.PlaybackState playbackState = this.playlist.playbackState;
            // Play is shown unless this row is current and Playing. A paused or stopped current
            // row therefore gets play as well.
            if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                menu.add(15, position, 0, R.string.audio_context_menu_play);
            }
            // Pause is shown while Playing or Preparing, and stop in every state other than
            // Stopped.
            if (isCurrent) {
                if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (playbackState != AudioService.PlaybackState.Stopped) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                if (this.audioService != null && this.audioService.getPosition() > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            }
            else if (this.audioCacheService.getProgress(audioItem.uri) > 0) {
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
            // Delete is offered only for episodes the cache service reports as downloaded.
            if (audioItem != null && this.audioCacheService.isDownloaded(audioItem.uri)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
        if (this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast14368_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestSettingsPermission. The flow continues only when the permission is now granted and
     * both pending values are set; otherwise the pair is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch (requestCode) {
            case 50: {
                if (this.canWriteSettings()) {
                    if (this.pendingPermissionType != -1 && this.pendingPermissionIndex != -1) {
                        this.checkStoragePermission(this.pendingPermissionType, this.pendingPermissionIndex);
                    }
                }
                else {
                    this.pendingPermissionType = -1;
                    this.pendingPermissionIndex = -1;
                }
                super.onActivityResult(requestCode, resultCode, intent);
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the playback buttons. Play hands this screen's playlist to the service and starts it
     * at the current index, or 0 without a playlist. Pause and stop send the service's own action
     * names.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast14368");
                }
                break;
            }
            case R.id.pause: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // When the service plays this playlist it moves the track itself. Otherwise only the
            // local playlist cursor moves and the list is redrawn, so the next play starts from
            // the new position.
            case R.id.prev: {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    break;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.next: {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    break;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.indicator_shuffle: {
                // Any mode other than SEQUENTIAL, including a null one, is treated as on, so a tap
                // turns shuffle off.
                if ((this.playlist != null ? this.playlist.shuffleMode : this.getShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    break;
                }
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                break;
            }
            // Each tap advances OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
            // OFF; no playlist or a null mode counts as OFF.
            case R.id.indicator_repeat: {
                final Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, with the item id as the playlist
     * index. An item id of -1 and unknown groups go to the superclass, and every handled group
     * returns true even when its feature flag is off.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            // Groups 1 to 3 need WRITE_SETTINGS first. If it is already granted, the storage check
            // follows directly; otherwise the settings screen is shown, and onActivityResult(50)
            // continues with the same pair.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(1, itemId);
                    }
                    else {
                        this.requestSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(2, itemId);
                    }
                    else {
                        this.requestSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(3, itemId);
                    }
                    else {
                        this.requestSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            // Share sends the item description built by buildNowPlayingText as plain text through
            // ACTION_SEND; the app-name text is used only when that string is empty.
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else {
                            String subject;
                            if ((subject = this.buildNowPlayingText(audioItem)).length() == 0) {
                                subject = this.getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, this.shareFallbackIndex) });
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Stream and play both start the row through playTrackAt, which resumes from the cache
            // service's saved progress when there is one.
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast14368");
                break;
            }
            // Pause and stop act only when the row is the current track of the playlist the
            // service plays; a stale menu for another row does nothing.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isEqualTo(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setAutoPlay(true);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isEqualTo(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setAutoPlay(true);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Rewind on the current row seeks the service to 0 and clears the saved cache
            // progress. On any other row only the saved progress is cleared, and the list is
            // redrawn when either happened.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    int changed = 0;
                    if (this.playlist.isEqualTo(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setAutoPlay(true);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = 1;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        changed = 1;
                    }
                    if (changed != 0) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Download and play is refused for missing, local or live items. The PendingIntent
            // from createPlayPendingIntent goes to startDownload when the cache service is bound,
            // and otherwise into a DOWNLOAD intent with AUTOPLAY true, which also starts the
            // service.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem == null || !audioItem.isRemote() || audioItem.isLiveStream()) {
                        break;
                    }
                    final PendingIntent pendingIntent = createPlayPendingIntent(this, this.playlist, itemId, audioItem.title, RequestCodes.next());
                    if (pendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }
                    if (this.audioCacheService != null) {
                        this.audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                    }
                    else {
                        final Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", pendingIntent);
                        this.startService(downloadIntent);
                    }
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast14368");
                }
                break;
            }
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Plain download has the same checks as download and play but no autoplay; without a
            // bound service it sends a DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem == null || !audioItem.isRemote() || audioItem.isLiveStream()) {
                        break;
                    }
                    if (this.audioCacheService != null) {
                        this.audioCacheService.download(audioItem.uri, false);
                    }
                    else {
                        final Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                    }
                }
                break;
            }
            // Without a bound cache service, deletion is requested through a DELETE intent; the
            // DELETED broadcast then shows a toast when the uri belongs to this playlist.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem == null) {
                        break;
                    }
                    if (this.audioCacheService != null) {
                        this.audioCacheService.deleteFile(audioItem.uri);
                    }
                    else {
                        final Intent deleteIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                        this.startService(deleteIntent);
                    }
                }
                break;
            }
            // Storing pendingTrack before showDialog(3) matters, because onPrepareDialog(3) reads
            // it to choose and start the lookup task.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem pendingTrack = this.playlist.getItem(itemId);
                    if (pendingTrack != null) {
                        this.pendingTrack = pendingTrack;
                        this.showDialog(3);
                    }
                }
                break;
            }
        }
        return true;
    }

    /**
     * Sets up the list, restores the dialog and status state, and then gets a playlist. If the
     * manager service is idle, the playlist is loaded (expandable arrays) or built directly from
     * the arrays; if it is busy, the screen waits for its broadcast.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast14368_activity_title);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // restoringDialog is true when the info dialog was showing or a lookup was running; a
        // fresh load then uses a maximum age of 0 instead of one day.
        boolean restoringDialog;
        if (savedInstanceState == null) {
            restoringDialog = false;
        }
        else {
            restoringDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringDialog;
            // The bundle keys, including "LastBad7Html", must match the ones written in
            // onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                restoringDialog = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // The auto-play index is read only on a fresh start, so recreation after rotation does not
        // start the track again.
        final Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null) {
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is loading or expanding, no new request is sent; the playlist arrives
        // through PlaylistManagerReceiver.
        if (!Podcast14368_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast14368_track_types, R.array.Podcast14368_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylistIfStale(!this.showingTrackInfo && !restoringDialog ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Non-expandable arrays are turned into a playlist here, with MANUAL source and
                // repeat OFF. getShuffleMode runs before this.playlist is assigned, so it falls
                // back to the service or SEQUENTIAL.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Podcast14368/podcast_playlist_17";
                final Playlist.PlaylistExpander expander = playlistExpander.addTracks(this, R.array.Podcast14368_track_files, R.array.Podcast14368_track_titles, R.array.Podcast14368_track_descriptions, R.array.Podcast14368_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "com.mivorio.dev430593.app453820.Podcast14368_Episode";
                this.playlist = expander.build();
                this.refreshAdapter();
            }
        }
        else {
            // On recreation these flags were already restored from the bundle, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast14368_track_types, R.array.Podcast14368_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // If the manager is saving or expanding, the spinner is started, or deferred until the
            // menu exists.
            if (Podcast14368_PlaylistManager.isSavingOrExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // Makes the hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Managed dialogs: id 2 shows track info in an inflated view kept in trackInfoView, and id 3
     * is an indeterminate progress dialog while info is fetched. Both are filled or started in
     * onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                // trackInfoView is kept so onPrepareDialog can fill its rows and
                // onSaveInstanceState can read the scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so the dialog's state is not saved
                // and it does not come back after recreation.
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int id) {
                        Podcast14368.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Podcast14368.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog, so the next
                // showDialog(3) builds it again; nothing is done when no task is pending.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Podcast14368.this.pendingTask != null) {
                            Podcast14368.this.pendingTask.cancel(true);
                            Podcast14368.this.pendingTask = null;
                            Podcast14368.this.pendingTrack = null;
                            Podcast14368.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * Removes the share item unless shareOptionVisible is set, and the refresh item unless
     * needRefreshAction is set. When the refresh item stays, a spinner request deferred before the
     * menu existed is replayed now. The superclass's three-argument overload completes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareOptionVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshSpinner();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup and drops the service reference, so callbacks after destruction find
     * nothing to act on.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items that need a playlist report not handled when there is none, so the superclass still
     * gets them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            // Opens the episode screen for the current track only when the service plays this
            // playlist and an index is set; otherwise a toast says there is no current track.
            case R.id.goto_current_track: {
                if (this.playlist != null && this.audioService != null) {
                    final boolean matches = this.playlist.isEqualTo(this.audioService.getPlaylist());
                    final int currentIndex = this.playlist.getCurrentIndex();
                    if (matches && currentIndex != -1) {
                        final Intent episodeIntent = new Intent(this, Podcast14368_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast14368_PlaylistManager.setSharedPlaylist(this.playlist);
                        this.startActivity(episodeIntent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.preferences: {
                this.startActivity(new Intent(this, PodcastPreferences.class));
                break;
            }
            // The list position is saved before expanding, because the PLAYLIST_EXPANDED handler
            // calls refreshAdapter, which scrolls back to the saved row.
            case R.id.refresh: {
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast14368");
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            // The service's title is used unless it is empty or equals the no_track string, and
            // the playing item's url is appended. If the service has no track, the playlist's
            // current item is described instead. An empty result falls back to
            // AppUtils.getAppName.
            case R.id.share: {
                String nowPlayingText = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, new Object[] { trackTitle });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                final String subject = nowPlayingText.length() == 0
                        ? this.getString(R.string.listening_to, new Object[] { AppUtils.getAppName(this, this.shareFallbackIndex) })
                        : nowPlayingText;
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                this.startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (this.playlist != null) {
                    this.setShuffleMode(shuffleMode, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (this.playlist != null) {
                    this.setShuffleMode(shuffleMode, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position, together with the playback state and current track, each time the
     * screen loses focus.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.configRetained = false;
    }

    /**
     * Fills or starts the managed dialogs each time they are shown. For id 2, each of the five
     * rows has a heading, a divider line and a text view, which are all shown when the field has
     * text and all set to GONE when it is null or empty.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                        ? this.trackInfoTitle : this.getString(R.string.track_has_no_title)));
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // scrollTo is posted because the scroll view has not laid out the new text
                    // yet; running it after layout lets the saved offset apply.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Podcast14368.this.trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            }
            else {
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
            return;
        }
        // For id 3 the lookup starts here. A live stream uses StreamInfoTask unless its uri
        // already returned no metadata, an asset uses AssetInfoTask, and anything else uses
        // RemoteInfoTask. Each result ends in showTrackInfo.
        if (id == 3) {
            final AudioItem pendingTrack = this.pendingTrack;
            if (pendingTrack != null) {
                if (pendingTrack.isLiveStream()) {
                    if (this.isNewHtml(pendingTrack.uri)) {
                        this.pendingTrack = pendingTrack;
                        // An empty result records the uri in lastBadHtml, so the next request for
                        // that stream skips the task; any other result clears it.
                        final Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                            @Override
                            public final void onStreamInfo(final StreamInfo info) {
                                if (info == StreamInfo.empty()) {
                                    Podcast14368.this.lastBadHtml = pendingTrack.uri;
                                    Podcast14368.this.showTrackInfo(pendingTrack, StreamInfo.empty());
                                    return;
                                }
                                Podcast14368.this.lastBadHtml = null;
                                Podcast14368.this.showTrackInfo(pendingTrack, info);
                            }

                            @Override
                            public final void onError(final String html, final int code) {
                                // A failure is followed by StreamInfo.empty(), handled above.
                            }
                        };
                        final StreamInfoTask streamTask = new StreamInfoTask(callback);
                        this.pendingTask = streamTask;
                        streamTask.execute(new String[] { pendingTrack.uri });
                        return;
                    }
                    // The same stream already returned no metadata, so the dialog shows the item
                    // title and description without a network call.
                    this.showTrackInfo(pendingTrack, StreamInfo.empty());
                    return;
                }
                this.pendingTrack = pendingTrack;
                // Asset and remote lookups report through Podcast14368TrackInfoCallback, which
                // receives this activity and the track.
                final TrackInfoCallback callback = new Podcast14368TrackInfoCallback(this, pendingTrack);
                if (pendingTrack.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.pendingTask = assetTask;
                    try {
                        final String url = pendingTrack.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path joins the playlist folder and the item uri; for example
                        // folder "clips" and uri "a.mp3" give "clips/a.mp3", while a null or empty
                        // folder leaves "a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        // openFd throws IOException when the asset is missing or stored
                        // compressed. The pending fields are cleared, and the dialog is closed
                        // through a posted runnable, followed by a toast.
                        ex.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrack = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Podcast14368.this.removeDialog(3);
                                    Toast.makeText(Podcast14368.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                final RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                this.pendingTask = remoteTask;
                remoteTask.execute(new String[] { pendingTrack.uri });
                return;
            }
            // No pending track, for example after a cancelled lookup, so the progress dialog is
            // closed through the handler, after the current showDialog call has finished.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast14368.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * The go-to-current-track item is visible under the same condition its handler checks: the
     * service plays this playlist and a current index exists.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (this.playlist != null && this.audioService != null) {
                final boolean matches = this.playlist.isEqualTo(this.audioService.getPlaylist());
                final int currentIndex = this.playlist.getCurrentIndex();
                if (matches && currentIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending type, mapped to the setAsSound types 1, 2 and 4. A denial or
     * an empty result array skips the call, and the pending pair is cleared after every result,
     * including unrelated codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionIndex = -1;
    }

    /**
     * When the screen comes back from the background with an expandable playlist, EXPANDED status
     * leads to a new expansion and SAVED to a load if the file is a day old; any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.resume();
            final PlaylistStatus status = Podcast14368_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * configRetained marks that the activity is being recreated for a configuration change;
     * onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup, dialog and status state read back in onCreate. The scroll offset is
     * written only while the info dialog is showing, so otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service and starts and binds the cache service, unless a bind is already
     * pending. Then it registers the four local receivers, each only if it is not already
     * registered, so the onStop pass removes each once.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound, with a START action and player type 2; BIND_AUTO_CREATE
        // creates it if it is not running.
        if (!this.audioBound && !this.audioStartRequested) {
            this.audioStartRequested = true;
            final Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it. BIND_IMPORTANT raises its priority while this screen is bound.
        if (!this.audioCacheBound && !this.audioCacheStarted) {
            this.audioCacheStarted = true;
            final Intent cacheIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(cacheIntent);
            this.bindService(cacheIntent, this.audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (this.audioCacheBound && this.audioCacheService != null) {
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.loadAndMerge("Podcast14368_cache.dat");
        }
        if (this.audioCacheReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, intentFilter);
            }
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            intentFilter2.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter2.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            intentFilter2.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            intentFilter2.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter2);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
            intentFilter3.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter3);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter("com.mivorio.dev430593.app453820.Podcast14368.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter4.addAction("com.mivorio.dev430593.app453820.Podcast14368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter4.addAction("com.mivorio.dev430593.app453820.Podcast14368.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter4.addAction("com.mivorio.dev430593.app453820.Podcast14368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter4.addAction("com.mivorio.dev430593.app453820.Podcast14368.PlaylistManager.broadcast.ERROR");
            intentFilter4.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter4);
            }
        }
    }

    /**
     * Tears down in a fixed order: the playlist is saved when expandable and the manager is idle,
     * the sync task is cancelled, and the audio service is unbound. The adapter then drops the
     * cache service and the cache is saved before the reference is cleared, followed by unbinding
     * and unregistering the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast14368_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.audioBound || this.audioStartRequested) {
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioStartRequested = false;
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService(null);
        }
        // Runs before audioCacheService is set to null below, because the save receives that
        // reference.
        AudioCacheService.saveCacheIfChanged(this, this.audioCacheService);
        if (this.audioCacheBound || this.audioCacheStarted) {
            this.unbindService(this.audioCacheConnection);
            this.audioCacheBound = false;
            this.audioCacheStarted = false;
            this.audioCacheService = null;
        }
        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // View references are cleared so that setTrackTitle and the progress updater do nothing
        // until the views are looked up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * A color of -1 leaves toolbarColor unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Sets the -1 sentinels for the pending permission pair, the auto-play index and the rotation,
     * creates the handler, and builds the service connections, the blink runnable and the progress
     * runnable.
     */
    public Podcast14368() {
        this.shareFallbackIndex = -1;
        this.pendingPermissionType = -1;
        this.pendingPermissionIndex = -1;
        this.playerType = PlayMode.STREAM;
        this.toast = null;
        this.primaryTextColor = -536870913;
        this.secondaryTextColor = -536870913;
        this.audioBound = false;
        this.audioStartRequested = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = false;
        this.shareOptionVisible = false;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayIndex = -1;
        // When the audio service connects, a playlist that isEqualTo this screen's one is adopted
        // so both share the same object. A service with no or an empty playlist receives this
        // screen's one, and a service playing a different non-empty playlist is left alone.
        // Afterwards the cache is synced and a pending auto-play index, or the auto-play flag, is
        // acted on.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Podcast14368.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                Podcast14368.this.audioBound = true;
                if (Podcast14368.this.playlist != null && Podcast14368.this.audioService != null) {
                    final Playlist playlist = Podcast14368.this.audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        if (Podcast14368.this.playlist.isEqualTo(playlist)) {
                            Podcast14368.this.playlist = playlist;
                            Podcast14368.this.audioService.playerType = 2;
                            Podcast14368.this.audioService.setAutoPlay(true);
                            final PlaylistAdapter adapter = (PlaylistAdapter)Podcast14368.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    }
                    else {
                        Podcast14368.this.audioService.setPlaylist(Podcast14368.this.playlist);
                        Podcast14368.this.audioService.playerType = 2;
                        Podcast14368.this.audioService.setAutoPlay(true);
                    }
                    Podcast14368.this.runCacheSync();
                    if (Podcast14368.this.autoPlayIndex >= 0) {
                        Podcast14368.this.playTrackAt(Podcast14368.this.autoPlayIndex);
                        Podcast14368.this.autoPlayIndex = -1;
                        Podcast14368.this.autoPlayPending = false;
                    }
                    else if (Podcast14368.this.autoPlayPending) {
                        Podcast14368.this.playTrackAt(0);
                        Podcast14368.this.autoPlayPending = false;
                    }
                }
                // Rebuilding the options menu lets onPrepareOptionsMenu recompute the
                // go-to-current-track item now that the service is known.
                Podcast14368.this.supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Podcast14368.this.audioBound = false;
            }
        };
        // When the cache service connects, it loads audio_cache.dat and merges
        // Podcast14368_cache.dat, then the adapter receives the service and a sync redraws the
        // download states.
        this.audioCacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Podcast14368.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                Podcast14368.this.audioCacheBound = true;
                Podcast14368.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Podcast14368.this.audioCacheService.loadAndMerge("Podcast14368_cache.dat");
                if (Podcast14368.this.audioService != null && Podcast14368.this.playlist != null
                        && Podcast14368.this.playlist.isEqualTo(Podcast14368.this.audioService.getPlaylist())) {
                    // setAutoPlay(true) is called only when the service is playing this screen's
                    // playlist.
                    Podcast14368.this.audioService.setAutoPlay(true);
                }
                final PlaylistAdapter adapter = (PlaylistAdapter)Podcast14368.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCacheService(Podcast14368.this.audioCacheService);
                }
                Podcast14368.this.runCacheSync();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // On disconnect the adapter loses the cache service so rows stop reading its
                // state; audioCacheStarted stays set, so onStop still unbinds.
                Podcast14368.this.audioCacheBound = false;
                Podcast14368.this.infoTask = null;
                final PlaylistAdapter adapter = (PlaylistAdapter)Podcast14368.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCacheService(null);
                }
            }
        };
        // Each tick flips the time view between visible and invisible. Invisible keeps its
        // space, so the layout does not shift. blinkVisible starts false, so the first tick hides
        // the view.
        this.blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (Podcast14368.this.currentTimeView != null) {
                    final TextView timeView = Podcast14368.this.currentTimeView;
                    int visibility;
                    if (Podcast14368.this.blinkVisible) {
                        visibility = View.VISIBLE;
                    }
                    else {
                        visibility = View.INVISIBLE;
                    }
                    timeView.setVisibility(visibility);
                    Podcast14368.this.blinkVisible = !Podcast14368.this.blinkVisible;
                }
            }
        });
        // A position of -1 sets progress -1 and shows "0:00"; any other position, for example one
        // reported while a track plays, is shown through TimeFormatter.formatTime.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Podcast14368.this.audioService == null || Podcast14368.this.seekBar == null) {
                    return;
                }
                final int position = Podcast14368.this.audioService.getPosition();
                if (position != -1) {
                    Podcast14368.this.seekBar.setProgress(position);
                    Podcast14368.this.setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                else {
                    Podcast14368.this.seekBar.setProgress(position);
                    Podcast14368.this.setCurrentTimeText("0:00");
                }
                // The loop continues only while the service is playing; pausing or stopping ends
                // it until something posts the runnable again.
                if (Podcast14368.this.audioService.isPlaying()) {
                    Podcast14368.this.seekBar.postDelayed(Podcast14368.this.progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts; neither action changes this
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev430593.app453820.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlists produced by the manager service. PLAYLIST_LOADED and PLAYLIST_EXPANDED
     * both adopt the shared playlist, PLAYLIST_NOT_LOADED starts an expansion, and an ERROR whose
     * status is ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // attachToService is decided before this.playlist is replaced. The service receives
            // the new list only if it is bound and either has no playlist or one equal to the old
            // list.
            boolean attachToService = true;
            if ("com.mivorio.dev430593.app453820.Podcast14368.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Podcast14368.this.audioService == null
                        || Podcast14368.this.audioService.getPlaylist() != null && !Podcast14368.this.audioService.getPlaylist().isEqualTo(Podcast14368.this.playlist)) {
                    attachToService = false;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getShuffleMode runs before this.playlist is replaced, so the new list keeps the
                // old list's shuffle setting, while repeat is reset to OFF.
                final Playlist.ShuffleMode shuffleMode = Podcast14368.this.getShuffleMode();
                // After adopting the list, the screen merges it into the service, redraws the
                // list, writes it back to the JSON file and rebuilds the menu.
                final Playlist loaded = Podcast14368_PlaylistManager.getSharedPlaylist();
                if (loaded != null) {
                    Podcast14368.this.playlist = loaded;
                    Podcast14368.this.playlist.repeatMode = repeatMode;
                    Podcast14368.this.playlist.shuffleMode = shuffleMode;
                    Podcast14368.this.applyPlaylist(Podcast14368.this.playlist);
                    Podcast14368.this.refreshAdapter();
                    Podcast14368.this.savePlaylist();
                    if (attachToService) {
                        Podcast14368.this.audioService.setPlaylist(Podcast14368.this.playlist);
                        Podcast14368.this.audioService.playerType = 2;
                    }
                    Podcast14368.this.supportInvalidateOptionsMenu();
                }
                return;
            }
            // No saved playlist could be loaded, so the arrays are expanded instead; the
            // PLAYLIST_EXPANDED broadcast completes that path.
            if ("com.mivorio.dev430593.app453820.Podcast14368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast14368.this.expandPlaylist();
                return;
            }
            // Same steps as PLAYLIST_LOADED except that nothing is saved here, since EXPAND was
            // sent with SAVE_AFTER_EXPANDING; the spinner stops even when the shared slot is
            // empty.
            if ("com.mivorio.dev430593.app453820.Podcast14368.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Podcast14368.this.audioService == null
                        || Podcast14368.this.audioService.getPlaylist() != null && !Podcast14368.this.audioService.getPlaylist().isEqualTo(Podcast14368.this.playlist)) {
                    attachToService = false;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Podcast14368.this.getShuffleMode();
                final Playlist expanded = Podcast14368_PlaylistManager.getSharedPlaylist();
                if (expanded != null) {
                    Podcast14368.this.playlist = expanded;
                    Podcast14368.this.playlist.repeatMode = repeatMode;
                    Podcast14368.this.playlist.shuffleMode = shuffleMode;
                    Podcast14368.this.applyPlaylist(Podcast14368.this.playlist);
                    Podcast14368.this.refreshAdapter();
                    if (attachToService) {
                        Podcast14368.this.audioService.setPlaylist(Podcast14368.this.playlist);
                        Podcast14368.this.audioService.playerType = 2;
                    }
                    Podcast14368.this.supportInvalidateOptionsMenu();
                }
                Podcast14368.this.stopRefreshSpinner();
                return;
            }
            if (!"com.mivorio.dev430593.app453820.Podcast14368.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev430593.app453820.Podcast14368.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not one of its constants.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Podcast14368.this.stopRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: status changes redraw the list, deletions of this
     * playlist's uris show a toast, reloads of either cache file trigger a sync, and errors show
     * their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = Podcast14368.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (!"com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The toast appears only for uris found in this playlist, so deletions made for
                // other playlists stay silent.
                if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                    final String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && Podcast14368.this.playlist != null
                            && Podcast14368.this.playlist.indexOf(uri) != -1) {
                        Toast.makeText(Podcast14368.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                // Only the two cache files this screen loads trigger a sync and redraw; loads of
                // other files are ignored.
                if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                    final String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                    if (filename != null
                            && (filename.equals("audio_cache.dat") || filename.equals("Podcast14368_cache.dat"))) {
                        Podcast14368.this.runCacheSync();
                        final RecyclerView.Adapter adapter = Podcast14368.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }
                // An ERROR broadcast shows its message when it is not empty; CANCELLED and unknown
                // actions end here without effect.
                if (!"com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast14368.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
            if (errorMessage != null && errorMessage.length() > 0 && Podcast14368.this.playlist != null) {
                Podcast14368.this.playlist.indexOf(errorMessage);
            }
        }
    }

    /**
     * Reacts to audio service broadcasts only while the service plays this playlist, so progress
     * from another playlist never reaches this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Podcast14368.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = Podcast14368.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Copies the broadcast position, defaulting to 0, into the seek bar and time view when
            // the seek bar exists.
            if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast14368.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    Podcast14368.this.seekBar.setProgress(position);
                    Podcast14368.this.setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                return;
            }
            if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            // An ERROR broadcast shows its message in the track title view; TRACK_CHANGED has no
            // effect here.
            if (!"com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Podcast14368.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache service's per-uri records in line with the files on disk and with what the
     * audio service is playing, off the main thread. It returns true when any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected final Object doInBackground(final Object... array) {
            // The three references are read once at the start, so a field cleared on the main
            // thread during the loop does not affect this pass.
            final Playlist current = Podcast14368.this.playlist;
            final AudioCacheService cacheService = Podcast14368.this.audioCacheService;
            final AudioService audioService = Podcast14368.this.audioService;
            boolean changed = false;
            if (current != null && cacheService != null) {
                // autoClean holds StorageUtils.isExternalStorageAvailable() and queueCleared holds
                // StorageUtils.isDownloadAllowed(); both are read once per pass.
                final boolean autoClean = StorageUtils.isExternalStorageAvailable();
                final boolean queueCleared = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    final boolean isServicePlaylist = current.isEqualTo(audioService.getPlaylist());
                    // AudioItem.empty() is used when the service plays another playlist, so no
                    // track here counts as playing.
                    final AudioItem playingItem = isServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int size = current.size();
                    changed = false;
                    // The loop checks isCancelled before each item, so runCacheSync or onStop can
                    // end a pass early; changes already made stay in place.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = current.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isPlayingItem = item.isSameAs(playingItem);
                            if (cacheService.isInCache(url)) {
                                final CacheItem cacheItem = cacheService.getCacheItem(url);
                                // downloaded survives only if auto-clean is on and the file still
                                // exists; otherwise it is cleared.
                                if (cacheItem.downloaded) {
                                    if (!(autoClean && Podcast14368.isFileInCache(cacheService, cacheItem.fileName))) {
                                        cacheService.setKeepFile(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (autoClean && Podcast14368.isFileInCache(cacheService, cacheItem.fileName)) {
                                        cacheService.setKeepFile(url, true);
                                    }
                                    else {
                                        cacheService.setState(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheStatus status = cacheItem.status;
                                // A QUEUED remote, non-live item is handed to download only while
                                // queueCleared holds. Otherwise a PLAYING or STREAMING record that
                                // is not the service's current item is set to STOPPED.
                                if (queueCleared && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isServicePlaylist || !isPlayingItem)) {
                                    cacheService.setState(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // depending on isStreaming, and PAUSED while paused. Neither state
                            // leaves its record unchanged.
                            if (isServicePlaylist && isPlayingItem) {
                                final AudioCacheService service;
                                final CacheItem.CacheStatus state;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = cacheService;
                                        state = CacheItem.CacheStatus.STREAMING;
                                    }
                                    else {
                                        service = cacheService;
                                        state = CacheItem.CacheStatus.PLAYING;
                                    }
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = cacheService;
                                    state = CacheItem.CacheStatus.PAUSED;
                                }
                                service.setState(url, state);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without an audio service, only the downloaded-flag and DOWNLOADED-state
                    // rules from above apply; play states are not touched because nothing is known
                    // to be playing.
                    final int size = current.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = current.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (cacheService.isInCache(url)) {
                                final CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (autoClean && Podcast14368.isFileInCache(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setKeepFile(url, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoClean && Podcast14368.isFileInCache(cacheService, cacheItem.fileName)) {
                                        cacheService.setKeepFile(url, true);
                                    }
                                    else {
                                        cacheService.setState(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (current != null) {
                final AudioCacheService service = Podcast14368.this.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task finished uncancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            if (!this.isCancelled() && (Boolean)result && Podcast14368.this.recyclerView != null) {
                final RecyclerView.Adapter adapter = Podcast14368.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
