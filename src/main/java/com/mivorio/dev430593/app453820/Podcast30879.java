/*
 * Shows a podcast's episode list in a RecyclerView and drives two bound services from it: the
 * audio player, which plays the list, and the audio cache, which downloads episodes and tracks
 * their state. onStart binds both services and registers four local broadcast receivers. onStop
 * saves the playlist and cache, unbinds the services and unregisters the receivers. The `playlist`
 * field is built from resource arrays, or it comes from the playlist manager service (load first,
 * expand if that fails), whose broadcasts replace it and push it to the player when the player
 * holds the same list. The service connections, the receivers and a background CacheSyncTask all
 * share `playlist`, `audioService` and `cacheService`. Context-menu entries, buttons and options
 * items become intents or calls to the two services, and track info is fetched behind progress
 * dialog 3 and shown in dialog 2.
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

public class Podcast30879 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Read only when the item context menu is built: while false, a remote episode that is not
     * downloaded gets no download or download-and-play entries, though cancel, stream and the
     * playback entries are still offered.
     */
    private static boolean downloadsEnabled;

    /**
     * Builds the explicit PLAY intent for AudioService that case 11 hands to the cache service, so
     * playback of the downloaded episode can start later without this activity. Besides the track
     * index and player type 2, it carries the playlist manager's prefix and a pending intent that
     * reloads the saved playlist file, so the player can get the list back even if this activity
     * is gone.
     */
    private static Intent buildPlayIntent(Context context,
                                          Playlist playlist,
                                          int trackIndex,
                                          String trackTitle) {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY",
                                   null,
                                   context,
                                   AudioService.class);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
        // With a null playlist the intent has no playlist id extra, and the receiver gets only the
        // index and the reload intent.
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
        }

        // The prefix comes from the playlist manager's static state and is read now, when the
        // intent is built, not when it is fired.
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX",
                        Podcast30879_PlaylistManager.getPrefix());

        // An empty or null title is left out, not sent as an empty extra.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", trackTitle);
        }
        // The reload intent names the same JSON file that loadPlaylist, savePlaylist and
        // expandPlaylist use, so all of them read and write one stored list.
        Intent loadPlaylistIntent =
            Podcast30879_PlaylistManager.createLoadIntent(context, "Podcast30879_playlist.json");
        // Each call takes a fresh request code from RequestCodes.next(). Android matches pending
        // intents by request code and intent equality, so a repeated code could return an earlier
        // pending intent in place of a new one.
        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context,
                                                                           RequestCodes.next(),
                                                                           loadPlaylistIntent,
                                                                           0);
        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT",
                        loadPlaylistPendingIntent);

        return intent;
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent with the caller's request code and no
     * flags. Case 11 of onContextItemSelected passes a fresh code for each download so that each
     * download's auto-play intent stays separate.
     */
    static PendingIntent buildPendingIntent(Context context,
                                            Playlist playlist,
                                            int trackIndex,
                                            String trackTitle,
                                            int requestCode) {
        Intent playIntent = buildPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context,
                                        requestCode,
                                        playIntent,
                                        0);
    }

    /**
     * Builds the share text for one item as the listening_to string filled with "title (artist,
     * album, date) uri". Parts that are null or empty are skipped, and the parentheses appear only
     * if at least one of the three is present. Example: title "Ep 1", artist "Ann", no album, date
     * set gives "Ep 1 (Ann, <short date>) <uri>". An item with no title gives just its uri. A null
     * item, or one with neither title nor uri, fills the string with "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                // The three flags choose the separators: a comma goes before album or date only
                // when something already sits inside the parentheses.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            // The item's date text is parsed by DateParser and shown with
                            // FORMAT_SHOW_DATE and FORMAT_ABBREV_ALL, in the device locale's short
                            // form.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this,
                                                                     date.getTime(),
                                                                     DateUtils.FORMAT_SHOW_DATE |
                                                                         DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this,
                                                                     date.getTime(),
                                                                     DateUtils.FORMAT_SHOW_DATE |
                                                                         DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this,
                                                          date.getTime(),
                                                          DateUtils.FORMAT_SHOW_DATE |
                                                              DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }
                // The title is non-empty on this path, so a single space always separates the text
                // from the uri added next.
                if (title.length() > 0) {
                    title += " ";
                }

                title += item.uri;
                trackInfo = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }

        // The result is never empty, because the format string is returned even when trackInfo is
        // "".
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Static, so one checker is shared by every instance of this activity. isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker reachabilityChecker =
        new MivorioActivity.ParentChecker();

    /**
     * Kept from onCreate so every receiver registered in onStart is unregistered with the same
     * manager in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null only between onStart and onStop. The null checks there keep
     * a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service after the connection is lost. Every use checks it for null.
     */
    private AudioService audioService;
    /**
     * Bound means the connection callback has run. Start-requested means bindService was called.
     * onStart binds only when both are false, and onStop unbinds when either is true, so a bind
     * that has not connected yet is still undone.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStartRequested = false;
    /**
     * These three flags gate context-menu groups 1, 2 and 3 (ringtone, notification sound, alarm)
     * in onContextItemSelected. A request is ignored while its flag is false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates both the share entry of the item context menu and the handling of group 4 in
     * onContextItemSelected.
     */
    private boolean shareEnabled = false;
    /**
     * Read by onCreateOptionsMenu: when false, the share item is removed from the options menu.
     */
    private boolean shareActionShown = false;
    /**
     * Flipped on each run of blinkTask, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on that thread. showTrackInfo and
     * onPrepareDialog use it to show dialogs from callbacks.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Worked out in onCreate from the track arrays and kept in the instance state. It decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * onServiceConnected and setupAdapter runs with both playlist and service present consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to be played once the service and playlist are both ready. onCreate resets
     * it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Remembers a ringtone request while permission prompts are on screen. The code is 1, 2 or 3
     * (ringtone, notification, alarm), and -1 in both fields means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from preferences each time onStart runs.
     */
    private PlayMode streamType = PlayMode.STREAM;
    /**
     * One toast is reused, so repeated shuffle or repeat taps replace its text instead of queuing
     * more toasts.
     */
    private Toast toast = null;
    /**
     * Inflated in onCreateDialog(2). onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset. Null until dialog 2 has been created once.
     */
    private View infoDialogView;
    /**
     * True while the info dialog is meant to be on screen. It is saved with the instance state,
     * and onCreate uses it to load the playlist with a zero age limit.
     */
    boolean showingTrackInfo;
    /**
     * The text shown by dialog 2. Each non-empty field makes its section visible, and all of them
     * survive recreation through the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog. It is saved only while the dialog shows and is reset to
     * 0 whenever new info is filled in.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched behind dialog 3. It is parcelled under
     * "GettingTrackInfo", so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch. It is cancelled by onDestroy or by cancelling dialog 3, and set
     * back to null when its result is shown.
     */
    TrackInfoTask pendingMetadataTask;
    /**
     * Holds the last url whose stream info fetch failed with an HTTP status or bad-page error. It
     * is volatile so a write from the listener callback is seen by isNewHtml.
     */
    volatile String lastBadHtml;
    private int toolbarColor;
    /**
     * Stays -1 until onCreate looks it up. The share paths pass it to AppUtils.getAppName for the
     * fallback text.
     */
    int podcastId = -1;
    /**
     * Display rotation taken in onCreate, or -1 if the display could not be read.
     */
    private int displayRotation = -1;
    /**
     * Options-menu refresh item, kept only while needRefreshAction is true, so the refresh spinner
     * can be expanded or collapsed from anywhere.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was asked for before the menu item existed.
     * onCreateOptionsMenu expands it once the menu is built.
     */
    private boolean progressActionShown;
    private boolean needRefreshAction;

    /**
     * True for a non-null url other than the last one that failed. Example: if a stream's info
     * request failed with an HTTP status error, lastBadHtml holds that url, this returns false for
     * it, and onPrepareDialog shows the dialog with empty stream info instead of fetching again.
     */
    private boolean isNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Receives the playlist manager's broadcasts. A load or expansion result replaces `playlist`,
     * passes it to the player when the player holds the same list, and redraws the list and menu.
     * A failed load starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.Podcast30879.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                // Worked out before `playlist` is replaced, so it compares the service's list with
                // the old one. A service with no playlist also counts as the same, so it takes the
                // new list.
                boolean isSamePlaylist = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The loaded list always starts with repeat off and keeps the shuffle mode
                // currently in use. getPlayOrder still reads the old playlist at this point.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                // The manager leaves its result in a static holder. A null there leaves the
                // current playlist and adapter as they are.
                Playlist currentPlaylist = Podcast30879_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before setupAdapter, so the current index and playback state copied
                    // from the player are already in place when the rows are drawn.
                    syncWithServicePlaylist(playlist);
                    Podcast30879.this.setupAdapter();
                    // Writes the freshly loaded list back through the manager. The expanded branch
                    // below skips this, because the expand request already asks the manager to
                    // save afterwards.
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev430593.app453820.Podcast30879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // No usable saved list, so the playlist is rebuilt from the resource arrays. The
                // answer comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev430593.app453820.Podcast30879.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                boolean isSamePlaylist = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist currentPlaylist = Podcast30879_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    Podcast30879.this.setupAdapter();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The refresh spinner is collapsed once expansion has finished, whether or not a
                // playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev430593.app453820.Podcast30879.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.Podcast30879.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
                // The status travels as an enum name. PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name it does not know, and only ERROR_EXPANDING
                // has an effect here.
                String status =
                    intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Asks the playlist manager to read the stored JSON playlist. The age limit in milliseconds is
     * passed through unchanged: onCreate gives one day or 0, onRestart one day. The result arrives
     * as a broadcast to PlaylistManagerReceiver, not as a return value.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast30879.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Podcast30879_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
                        "Podcast30879_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
        startService(intent);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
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
     * Keeps the list in step with the cache service. Status changes redraw the rows, a deletion of
     * one of this playlist's files shows a toast, a reload of either cache file starts a new
     * CacheSyncTask, and error messages are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // recyclerView is assigned in onCreate before any receiver is registered, so only
                // the adapter can be missing here.
                RecyclerView.Adapter recyclerAdapter =
                    recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOf(fromUri);
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    // The toast appears only when the deleted uri belongs to this playlist.
                    // indexOf gives -1 for uris from other lists.
                    int index = playlist.indexOf(fromUri);
                    if (index != -1) {
                        Toast.makeText(Podcast30879.this,
                                       R.string.downloaded_file_deleted,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                // Only the two cache files this activity loads trigger a resync: the shared
                // "audio_cache.dat" and this podcast's own file.
                if ((filename != null) &&
                    (filename.equals("audio_cache.dat") || filename.equals("Podcast30879_cache.dat"))) {
                    // Any running sync is asked to stop before a new one starts, so only the
                    // newest task's result redraws the list. The old task's loops check
                    // isCancelled and end early.
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new Podcast30879.CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter recyclerAdapter =
                        recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                // Error messages that are null or empty are dropped without a toast.
                String message =
                    intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast30879.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Checks the cache state of every playlist item against the files on storage and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
            super();
        }

        /**
         * Runs on a background thread on copies of `playlist`, `cacheService` and `audioService`
         * taken at its start, as the main thread nulls or replaces those fields. The loops check
         * isCancelled each pass. The result says whether any cache entry was changed, so the list
         * is redrawn only when needed.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            // Copies of the shared fields are taken once, at the start of the task.
            Playlist currentPlaylist = playlist;
            AudioCacheService cacheService = Podcast30879.this.cacheService;
            AudioService audioService = Podcast30879.this.audioService;
            boolean changed = false;
            // With no playlist or no cache service nothing is checked, and the result is false, so
            // onPostExecute does not redraw.
            if ((currentPlaylist == null) || (cacheService == null)) {
                if (playlist != null) {
                    AudioCacheService cache = cacheService;
                }
            } else {
                // Storage and download permission are checked once per run, not once per item.
                boolean externalStorageReady = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    // When the player holds another list, currentItem is an empty item.
                    // isCurrentItem is also combined with isCurrentPlaylist below, so no row of
                    // this list takes the player's state.
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    final AudioItem currentItem =
                        isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    final int nItems = currentPlaylist.size();
                    for (int i = 0; (i < nItems) && !isCancelled(); i++) {
                        final AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;

                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.isInCache(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // Example: an entry marked downloaded whose file is gone, or whose
                                // storage is unmounted, loses its keep flag and the row is
                                // redrawn.
                                if (cacheItem.downloaded) {
                                    if (!(externalStorageReady && cachedFileExists(cacheService, cacheItem.fileName))) {
                                        cacheService.setKeepFile(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (externalStorageReady && cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setKeepFile(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                // Queued entries start downloading only when downloads are
                                // allowed, and only for remote items that are not live streams.
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                if (downloadAllowed && (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isRemote()) {
                                        if (!item.isLiveStream()) {
                                            cacheService.download(item.uri, false);
                                        }
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING) ||
                                    (cacheStatus == CacheItem.CacheStatus.STREAMING)) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        cacheService.setState(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The player's current item takes the player's state: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. A stopped player leaves
                            // the entry as it is.
                            if (isCurrentItem && isCurrentPlaylist) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    final int nItems = currentPlaylist.size();
                    for (int i = 0; (i < nItems) && !isCancelled(); i++) {
                        final AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (cacheService.isInCache(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (externalStorageReady && cachedFileExists(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setKeepFile(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorageReady && cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setKeepFile(uri, true);
                                    } else {
                                        cacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // onPostExecute runs on the main thread, so the adapter can be told here. A cancelled
            // task or a null list view causes no redraw.
            if (!isCancelled() && changed && (recyclerView != null)) {
                RecyclerView.Adapter recyclerAdapter =
                    recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Handles the player's broadcasts for this screen. Every broadcast is ignored unless the
     * player holds this activity's playlist, so another list's playback never moves this seek bar
     * or redraws these rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentPlaylist = isPlaylistPlaying();
            if (!isCurrentPlaylist) {
                return;
            }
            // Any player state change redraws every row.
            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter recyclerAdapter =
                    recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar. The position extra, 0 if absent, sets both
                // the bar and the time label, and the label view is looked up once and then
                // cached.
                if (seekBar != null) {
                    int position =
                        intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String progress = TimeFormatter.formatTime(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(progress);
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                // A player error message replaces the track title text through setStatusText,
                // which also keeps it for the instance state.
                String message =
                    intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Sets one track as ringtone (1), notification sound (2) or alarm (3), asking for
     * external-storage write permission first if needed. With permission already granted it acts
     * at once and clears the pending request. Otherwise the request code and track index stay in
     * the pending fields until onRequestPermissionsResult, a negative answer or a cancel.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED) {
            // Any other request code does nothing, and the pending fields are still cleared below.
            switch (requestCode) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // Dismissing the explanation dialog without a button drops the pending request.
            final DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The positive button asks for permission with the stored pending
                            // code. onRequestPermissionsResult maps that code back to a ringtone
                            // type and uses pendingTrackIndex.
                            ActivityCompat.requestPermissions(Podcast30879.this,
                                                              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                              pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            };
            // Android reports whether an explanation should be shown, which it does after an
            // earlier refusal. Only then is the dialog shown. Otherwise the system prompt appears
            // directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     listener,
                                     cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  requestCode);
            }
        }
    }

    /**
     * Shows the info dialog for a live stream once its stream info has arrived. The pending fetch
     * is cleared at once, and the dialog work is posted to uiHandler so it runs on that handler's
     * thread whatever thread delivered the info.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingMetadataTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) creates a fresh one through onCreateDialog.
                    removeDialog(3);
                    String shoutcast = "";
                    // A null info, or the object StreamInfo.empty() returns (compared by
                    // reference), shows only the item title with no stream section.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String lineSep = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // A non-empty current song title goes under the item title after a blank
                        // line. Example: "Morning Show", two line separators, then "Song A".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += lineSep;
                            trackInfoTitle += lineSep;
                            trackInfoTitle += info.getSongTitle();
                        }
                        // A non-zero status reads as online. The listener counts, peak, maximum
                        // and bitrate follow, one per line, each formatted by its string resource.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
                                                  R.string.metadata_status_offline);
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                               info.currentListeners,
                                               info.uniqueListeners);
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += lineSep;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Stream info has no artist, album or year, so those sections are hidden in
                    // dialog 2.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The player connection. If the player's list is missing or empty, it takes this activity's
     * list. If the player already holds the same list, this activity adopts the player's instance
     * so both share one object. It then restarts the cache sync and plays any pending auto-play
     * track.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over the service through a reference. If that reference's get
            // returns null, audioService is null and the playlist steps below are skipped.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The player's copy replaces this one and is given to the adapter, so the rows
                    // show the player's current index and state.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Any earlier sync is cancelled first, so the new task runs against the newly
                // connected service.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new Podcast30879.CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // An explicit track from the launching intent wins over the generic pending flag,
                // and both are cleared once used.
                if (autoPlayTrack >= 0) {
                    Podcast30879.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    Podcast30879.this.playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilding the menu lets onPrepareOptionsMenu show or hide the go-to-current-track
            // item now that the player is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last value, and every use checks it
            // for null.
            audioServiceBound = false;
        }
    };

    /**
     * The cache connection. It loads the shared cache file, merges this podcast's own file into
     * it, gives the service to the adapter so rows can show download state, and starts a fresh
     * CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file is made current before this podcast's file is merged in.
            // onStart does the same when the service is already bound.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast30879_cache.dat");
            if (audioService != null) {
                if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                    audioService.setAutoPlay(true);
                }
            }
            // recyclerView is set in onCreate, which runs before onStart binds this connection.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new Podcast30879.CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // When the service is lost, the adapter drops its cache reference so rows stop
            // querying it.
            pendingCacheTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((AudioCacheApi) null);
            }
        }
    };

    /**
     * Checks each precondition in turn and shows a toast for the first that fails: external
     * storage mounted, a playlist, a valid index with an item, not a live stream, and a phone
     * radio when the type is TYPE_RINGTONE. When all pass, it starts SetRingtoneService with the
     * item, the playlist folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (Podcast30879.isExternalStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range position leaves item null and leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getRingtoneTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                        intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE",
                                        ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings for the toasts. Any other
     * value throws IllegalArgumentException, and setAsRingtone only ever passes these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId = 0;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Each run flips the current-time label between visible and invisible, and does nothing while
     * the label has not been looked up.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Applies a repeat mode to the player and the local playlist and saves its name under
     * "REPEAT_MODE" in the shared preferences file named after the sound board activity. commit
     * writes synchronously. A null or empty message, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs =
            getSharedPreferences("com.mivorio.dev430593.app453820.SoundBoardActivity",
                                 MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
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
     * True only for a non-empty file name that the cache service maps to a path of an existing
     * file. A null service or a null or empty name gives false without touching the file system.
     */
    private boolean cachedFileExists(AudioCacheService cacheService, String filePath) {
        return (cacheService != null) &&
            (filePath != null) &&
            (filePath.length() > 0) &&
            new File(cacheService.getFilePath(filePath)).exists();
    }

    // Adopts the player's current track and state when the service plays the same playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare is called before any of the comparisons below.
                Playlist.prepare();
                // The comparison is against the current `playlist` field, not newPlaylist. If the
                // player's list is equal to it, only the playback state below is copied. If the
                // lists differ and are not even the same playlist, the method returns and the
                // player keeps its own list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The player's current index is trusted only when it points at the player's
                    // current item. Otherwise that item is searched in the new list, first as an
                    // item and then by uri. Example: the player is at index 3, but after a refresh
                    // its episode sits at index 5, so the new list's current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // If the item was not found (index -1), the new list keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The list takes the player's playback state, so rows and the context menu reflect
                // what the player is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the player had no list at all, in which case the player simply
            // takes the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Updates the seek bar and time label from the player's position, then reposts itself every
     * 1000 ms while the player is playing. It stops by itself once playback stops, the seek bar is
     * null or the service is gone, so something else has to post it again to restart it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String progress = "0:00";
                    // A position of -1 means no position, so the bar is given -1 and the label
                    // shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        progress = TimeFormatter.formatTime(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(progress);
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(progress);
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The adapter is created on the first call and updated afterwards. Auto-play here fires only
     * while the service is stopped, or is paused on another playlist, so playback already under
     * way is not restarted.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // On the first call the adapter takes this activity as context, episode click
                // listener and context-menu listener, along with the row layout. cacheService may
                // still be null here, in which case the cache connection attaches it later.
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                                                              this,
                                                              this,
                                                              playlist,
                                                              cacheService,
                                                              R.layout.podcast_list_row_podcast30879);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    // An existing adapter keeps its cache service when none is bound yet, and is
                    // not given null here.
                    if (cacheService != null) {
                        adapter.setCacheService(cacheService);
                    }
                }
            }

            // The scroll position saved in preferences is restored each time the list is set up or
            // refreshed.
            restoreScrollPosition();

            if ((playlist != null) && (audioService != null)) {
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    // Example: the player is paused on another list, so track autoPlayTrack
                    // starts. If it is paused on this list, or playing anything, it is left alone.
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    // The explicit track is used up even when it was not played, so a later
                    // refresh does not try it again.
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean isSamePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With nothing pending, the method returns without touching autoPlayPending.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * At most one sync task is referenced here. Every path that starts one cancels the previous
     * task first, and onStop cancels it and clears the field.
     */
    private Podcast30879.CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingCacheTask;
    /**
     * Set by the cache connection and set back to null in onStop after the cache has been saved.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Set when onStart starts and binds the cache service, so a second onStart before the
     * connection arrives does not bind again.
     */
    private boolean cacheServiceStarted;

    /**
     * Starts playing one position of this list. It sets the local current index, takes the item
     * from the adapter, gives the player this playlist and sends it the player's play action with
     * the index. If the cache has a saved resume point of 0 or more for the item, that point is
     * sent as SEEK_TO. Nothing is sent without an item or a bound player.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", position);
            if (cacheService != null) {
                // A negative value means no saved progress, so no seek extra is added. A value of
                // 0 still adds SEEK_TO with 0.
                int beginMs = cacheService.getProgress(item.uri);
                if (beginMs >= 0) {
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", beginMs);
                }
            }
            startService(intent);
            // The cached title view is dropped, so the next setStatusText looks it up again.
            titleView = null;
            // If the player is not bound yet, the same play intent is used to bind, and the
            // start-requested flag stops onStart from binding a second time.
            if (!audioServiceBound) {
                audioServiceStartRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * From Android M the app needs the user to allow system-settings writes before a ringtone can
     * be set. This shows an explanation and, on OK, opens the system screen for this package with
     * request code 50. onActivityResult(50) then checks again and resumes the stored request
     * through setRingtoneWithPermission.
     */
    private void requestSettingsPermission(final int ringtoneType, final int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        final DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            };
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
                        Podcast30879.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             listener,
                             cancelListener);
    }

    /**
     * One listener handles both buttons. The `which` value it receives tells OK (BUTTON_POSITIVE)
     * from cancel (BUTTON_NEGATIVE), and the cancel listener covers dismissal by back or an
     * outside tap.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();
    }

    /**
     * Sets the shuffle mode on the local playlist only. Unlike setRepeatMode, nothing is stored in
     * preferences or sent to the player here. A null or empty message shows no toast.
     */
    private void setPlayOrder(Playlist.ShuffleMode shuffleMode, String message) {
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
     * mode starts as null, so the branch always runs. The playlist's mode comes first, then the
     * player's, and SEQUENTIAL is used when neither exists.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Static because it only checks the external storage state, which must be exactly
     * MEDIA_MOUNTED. A read-only mount counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Below Android M there is no runtime check for settings writes, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony manager counts as a phone being present. Only an explicit
     * PHONE_TYPE_NONE reports no phone.
     */
    private boolean hasPhone() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True when the player holds the same playlist as this activity, whether or not it is actually
     * playing. Receivers and the prev and next buttons use it to decide whether the player or the
     * local list should move.
     */
    private boolean isPlaylistPlaying() {
        boolean isCurrentPlaylist = (audioService != null) && (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist());
        return isCurrentPlaylist;
    }

    /**
     * If the menu item exists, the spinner expands at once and the deferred flag is cleared.
     * Otherwise the flag stays set and onCreateOptionsMenu expands the spinner once the menu is
     * built.
     */
    private void showRefreshAction() {
        progressActionShown = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActionShown = false;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears the deferred flag, so a rebuilt
     * menu does not expand it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActionShown = false;
    }

    private TextView currentTimeView;
    private TextView titleView;
    private String statusText;

    /**
     * Keeps the text for the instance state and shows it in the track title view, which is looked
     * up once and cached.
     */
    private void setStatusText(String message) {
        statusText = message;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    private SeekBar seekBar;
    private Playlist playlist;

    /**
     * Returns "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * The playlist is published to the manager's static holder before the save service starts,
     * because the manager saves whatever list that holder contains. The file name matches
     * loadPlaylist and expandPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast30879.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Podcast30879_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
                        "Podcast30879_playlist.json");
        Podcast30879_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (0 if none) under "listIndex" in this activity's own
     * preferences. With a playlist it also stores the playback state name and current track index.
     * Nothing is saved before the layout manager exists.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Scrolls to the stored "listIndex", or to row 0 when nothing has been saved.
     */
    private void restoreScrollPosition() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Rebuilds the playlist from the podcast's resource arrays through the manager service. An
     * empty list built with this podcast's path, modes and episode class is published to the
     * manager first. The intent then carries the resource ids of the files, titles, descriptions
     * and types, and asks for a save once the list is built. The refresh spinner stays on until
     * PLAYLIST_EXPANDED or an ERROR broadcast collapses it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast30879.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Podcast30879_PlaylistManager.class);
        // The builder has no tracks yet. The manager fills in the tracks from the resource ids
        // passed below.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast30879/podcast_playlist_23";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev430593.app453820.Podcast30879_Episode";
        Playlist newPlaylist = builder.build();
        Podcast30879_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Podcast30879_track_files);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Podcast30879_track_titles);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Podcast30879_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Podcast30879_track_types);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME",
                        "Podcast30879_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Opens the episode screen for a tapped row. The playlist is published to the manager's holder
     * first, because the episode screen gets only the index. Negative positions are ignored.
     * FLAG_ACTIVITY_CLEAR_TOP reuses an existing episode screen, and the launch goes through
     * AdLoader, which may show an interstitial first.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast30879_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast30879_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds the row's context menu. The group id names the action and the item id is the row
     * position, which onContextItemSelected decodes. The groups are 6 info, 11 download and play,
     * 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete
     * and 4 share. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            // Menu entries need the cache service for their states, so without it only share can
            // be offered besides the info item.
            if (cacheService != null) {
                boolean isCurrentTrack = true;
                // The first branch is for remote episodes that are not downloaded. Local files,
                // downloaded episodes and a null item take the other branch.
                if ((item != null) && item.isRemote() && !item.isLocalFile() &&
                    !cacheService.isDownloaded(item.uri)) {
                    if (downloadsEnabled) {
                        CacheItem.CacheStatus status;
                        // Downloading is offered unless the episode is already queued,
                        // downloading, downloaded or playing. Download-and-play is also hidden
                        // while the episode streams.
                        boolean canDownload = (cacheService != null) &&
                            ((status = cacheService.getState(item.uri)) != CacheItem.CacheStatus.QUEUED) &&
                            (status != CacheItem.CacheStatus.DOWNLOADING) &&
                            (status != CacheItem.CacheStatus.DOWNLOADED) &&
                            (status != CacheItem.CacheStatus.PLAYING);
                        if (canDownload) {
                            if (cacheService.getState(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while a download is actually running.
                    if ((cacheService != null) &&
                        (cacheService.getState(item.uri) == CacheItem.CacheStatus.DOWNLOADING)) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus;
                    // Streaming is offered unless the episode is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = (cacheService != null) &&
                        ((streamStatus = cacheService.getState(item.uri)) != CacheItem.CacheStatus.STREAMING) &&
                        (streamStatus != CacheItem.CacheStatus.DOWNLOADING) &&
                        (streamStatus != CacheItem.CacheStatus.DOWNLOADED) &&
                        (streamStatus != CacheItem.CacheStatus.PLAYING);
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // The row counts as the current track only when the player holds this list and
                    // the row is the list's current index.
                    if (!((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) ||
                        !playlist.isCurrent(position)) {
                        isCurrentTrack = false;
                    }
                    // audioService is non-null whenever isCurrentTrack is still true, because that
                    // flag was cleared above whenever the service was null.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) ||
                        !playlist.isCurrent(position)) {
                        isCurrentTrack = false;
                    }
                    // Here the state comes from the list's own playbackState, which
                    // syncWithServicePlaylist copies from the player, not from a fresh query to
                    // the player.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this is the current track and it is already playing.
                    if (!isCurrentTrack || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if ((state == AudioService.PlaybackState.Playing) ||
                            (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for episodes whose file the cache reports as
                    // downloaded.
                    if ((item != null) && cacheService.isDownloaded(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added whether or not the cache service is bound.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    public Podcast30879() {
        super();
    }

    /**
     * Returns false to the base class for the custom window colour handling.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast30879_activity_title);
        // The layout set through setContentView must contain R.id.recycler. Many methods use
        // recyclerView without a null check, so it has to be set here.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that its own size does not depend on the adapter's contents, so a
        // change in the number of episodes does not re-measure it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (podcastId == -1) {
            podcastId = AppUtils.getPodcastId(this);
        }
        boolean trackInfoPending;
        // Restores the track-info state saved by onSaveInstanceState. A restored pending item
        // counts as info pending, just like an open dialog.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status message is shown again in the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressActionShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // The auto-play track is read only on a fresh start, so a rotation does not play the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // On first use an expandable playlist is loaded from the saved file, accepting a copy up
        // to one day old. The age limit is 0 when the info dialog is
        // showing or pending. A non-expandable playlist is built synchronously from the resource
        // arrays.
        if (!Podcast30879_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Podcast30879_track_types,
                                                       R.array.Podcast30879_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: on a fresh start with no dialog, a saved list up to DAY_IN_MILLIS
                // (86,400,000 ms) old is accepted.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A list that cannot be expanded is built in place from the four resource arrays,
                // and the adapter is set up without waiting for any broadcast.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast30879/podcast_playlist_23";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                                                                                  R.array.Podcast30879_track_files,
                                                                                  R.array.Podcast30879_track_titles,
                                                                                  R.array.Podcast30879_track_descriptions,
                                                                                  R.array.Podcast30879_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getPlayOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.mivorio.dev430593.app453820.Podcast30879_Episode";
                playlist = resourceBuilder.build();
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Both flags are set from the same check, because only an expandable list needs
                // the refresh action.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                                                                               R.array.Podcast30879_track_types,
                                                                               R.array.Podcast30879_track_files);
            }
            if (Podcast30879_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The default display is asked for its rotation once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Inflates the options menu. Share is kept only while shareActionShown is true. The refresh
     * item is kept, and remembered in refreshMenuItem, only when the list can be refreshed. A
     * spinner requested before the menu existed is expanded now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareActionShown) {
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
        // When the refresh item is removed, the field is cleared too, so showRefreshAction and
        // hideRefreshAction do nothing.
        if (needRefreshAction) {
            refreshMenuItem =
            menu.findItem(R.id.refresh);
            if (progressActionShown) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Go-to-current-track is visible only when the player holds this list and the list has a
     * current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean visible = false;
        MenuItem gotoCurrentTrackItem =
            menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            visible = false;
            if ((playlist != null) && (audioService != null)) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                visible = isCurrentPlaylist && (currentTrackIndex != -1);
            }
            gotoCurrentTrackItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Writes the keys that onCreate reads back. The info dialog's scroll offset is taken from the
     * live view only while the dialog shows. Otherwise no offset is written and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only while a fetch is under way, and onCreate treats its
        // presence as info pending.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // The key spelling "LastBad7Html" must stay identical to the one onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (infoDialogView != null) {
                View view = infoDialogView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("StartProgressWhenActionReady", progressActionShown);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Only the base restore runs here. This activity reads its own keys in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A colour of -1 is ignored, so the last toolbar colour received is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the layout this activity's views are looked up in: the recycler, the time label, the
     * title and the ad container.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30879_activity_title);
    }

    /**
     * Asks the shared checker, with the key "material", whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this,
                                               "material");
    }

    /**
     * The class names of the parent activities come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Binds the player and the cache service and registers the four receivers. The player is only
     * bound, and BIND_AUTO_CREATE creates it. The cache service is started and bound, so it
     * outlives the binding. If the cache is already bound, its files are reloaded instead. Each
     * receiver is registered only when its field is null, so a repeated onStart does not register
     * it twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The default play mode is read from preferences on each start, so a change made in the
        // preferences screen takes effect on return.
        streamType = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioServiceBound && !audioServiceStartRequested) {
            audioServiceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // With the cache already bound and connected, the shared file is made current again and
        // this podcast's file is merged, as the connection callback does.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START",
                                       null,
                                       getApplicationContext(),
                                       AudioCacheService.class);
            startService(intent);
            bindService(intent,
                        cacheServiceConnection,
                        Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && (cacheService != null)) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast30879_cache.dat");
        }
        if (cacheReceiver == null) {
            IntentFilter cacheReceiverFilter =
                new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            cacheReceiverFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            cacheReceiverFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheReceiverFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            cacheReceiverFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            cacheReceiverFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            cacheReceiverFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            // An intent filter matches only if every category on the intent is in the filter, so
            // adding DEFAULT lets broadcasts that carry that category through. Broadcasts with no
            // category match as well.
            cacheReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new Podcast30879.AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheReceiverFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceReceiverFilter =
                new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            audioServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Podcast30879.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceReceiverFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneReceiverFilter =
                new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
            ringtoneReceiverFilter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
            ringtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Podcast30879.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneReceiverFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistReceiverFilter = new IntentFilter(
                "com.mivorio.dev430593.app453820.Podcast30879.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistReceiverFilter.addAction(
                "com.mivorio.dev430593.app453820.Podcast30879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistReceiverFilter.addAction(
                "com.mivorio.dev430593.app453820.Podcast30879.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistReceiverFilter.addAction(
                "com.mivorio.dev430593.app453820.Podcast30879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistReceiverFilter.addAction(
                "com.mivorio.dev430593.app453820.Podcast30879.PlaylistManager.broadcast.ERROR");
            playlistReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Podcast30879.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistReceiverFilter);
            }
        }
    }

    /**
     * Tears down what onStart set up, in order: save an expandable playlist unless a save is
     * already running, cancel the sync task, unbind the player, detach the cache from the adapter,
     * save the cache, unbind it, unregister the receivers, drop cached views and collapse the
     * spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast30879_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The player is unbound even if it was only requested and never connected, and both flags
        // are reset so the next onStart binds again.
        if (audioServiceBound || audioServiceStartRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStartRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((AudioCacheApi) null);
        }
        // The cache is saved while cacheService still refers to the service. It is set to null a
        // few lines below.
        AudioCacheService.saveCacheIfChanged(this, cacheService);
        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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

        // The cached views are dropped, and later code looks them up again or skips its work while
        // they are null.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A metadata fetch still running is cancelled, so its callback finds no pending task. The
     * player reference is dropped before the base class finishes.
     */
    @Override
    public void onDestroy() {
        if (pendingMetadataTask != null) {
            pendingMetadataTask.cancel(true);
            pendingMetadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll position is saved on every pause. restoreScrollPosition reads it back when the
     * adapter is next set up.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Loads the ad into the content ad container when the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Only expandable lists act here. If the manager last finished an expansion, the list is
     * expanded again. If it last saved, the stored list is loaded with a one-day limit (24 * 60 *
     * 60 * 1000 = 86,400,000 ms). Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Podcast30879_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * Request 50 comes back from the system settings-write screen. If writing is now allowed and a
     * request is pending, it goes through setRingtoneWithPermission again, which may then ask for
     * storage permission. Otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Decodes an entry made by onCreateItemContextMenu: the group id chooses the action and the
     * item id is the row position. An item id of -1 and unknown groups go to the base class. Every
     * handled group returns true, even when its guard made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int contextMenuItemIndex = item.getItemId();

        if (contextMenuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (groupId) {
            case 1:
                // Ringtone requests need the allowed flag, then the settings-write permission,
                // then storage permission through setRingtoneWithPermission. The notification and
                // alarm groups follow the same order.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, contextMenuItemIndex);
                    } else {
                        requestSettingsPermission(1, contextMenuItemIndex);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, contextMenuItemIndex);
                    } else {
                        requestSettingsPermission(2, contextMenuItemIndex);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, contextMenuItemIndex);
                    } else {
                        requestSettingsPermission(3, contextMenuItemIndex);
                    }
                }
                break;

            // The item becomes pending and progress dialog 3 is shown. onPrepareDialog then starts
            // the actual fetch for it.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(contextMenuItemIndex);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(contextMenuItemIndex);
                        if (selectedItem != null) {
                            String nowPlaying = buildNowPlayingText(selectedItem);
                            // buildNowPlayingText returns the filled listening_to string, so this
                            // app-name fallback is used only if that result is empty.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(
                                    R.string.listening_to,
                                    AppUtils.getAppName(this, podcastId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this,
                                           R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Play and stream both go through playTrack, which resumes from any saved progress,
            // and both are recorded as a Play event.
            case 15:
            case 14:
                playTrack(contextMenuItemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast",
                                "Play",
                                "Podcast30879");
                break;

            // Download and play: a pending PLAY intent for this row is built with a fresh request
            // code and handed to the cache service, so playback can start once the file is in.
            // Without a bound cache the same request goes to the service as a DOWNLOAD intent with
            // auto-play extras.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextMenuItemIndex);
                    if (audioItem != null && audioItem.isRemote()) {
                        if (!audioItem.isLiveStream()) {
                            final int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent = Podcast30879.buildPendingIntent(this,
                                                                                       playlist,
                                                                                       contextMenuItemIndex,
                                                                                       audioItem.title,
                                                                                       requestCode);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri,
                                                               false, true, pendingIntent);
                                } else {
                                    Intent dataServiceIntent =
                                        new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD",
                                                   null,
                                                   getApplicationContext(),
                                                   AudioCacheService.class);
                                    dataServiceIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI",
                                                               audioItem.uri);
                                    dataServiceIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY",
                                                               true);
                                    dataServiceIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT",
                                                               pendingIntent);
                                    startService(dataServiceIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast",
                                                "Play",
                                                "Podcast30879");
                            } else {
                                Toast.makeText(this,
                                               R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Download only, with auto-play off. It is sent directly to the bound cache, or as a
            // DOWNLOAD intent when the cache is not bound.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextMenuItemIndex);
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (!audioItem.isLiveStream()) {
                            if (cacheService == null) {
                                Intent dataServiceIntent =
                                    new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                                dataServiceIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI",
                                                           audioItem.uri);
                                dataServiceIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY",
                                                           false);
                                startService(dataServiceIntent);
                            } else {
                                cacheService.download(audioItem.uri, false);
                            }
                        }
                    }
                }
                break;

            // Cancelling works only through a bound cache service. Without it the entry does
            // nothing.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(contextMenuItemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Pause and stop are sent only when the row is the player's current track of this
            // list. Another row's entry does nothing.
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlaylistsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean itemIsCurrent = isPlaylistsSame && playlist.isCurrent(
                        contextMenuItemIndex);
                    if (itemIsCurrent) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        String action = audioService.getPauseAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlaylistsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean itemIsCurrent = isPlaylistsSame && playlist.isCurrent(
                        contextMenuItemIndex);
                    if (itemIsCurrent) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        String action = audioService.getStopAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Rewind: for the current track the player seeks to 0 and the saved progress is
            // cleared. For another row only the saved progress is cleared, which needs the cache.
            // The rows are redrawn only when something changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlaylistsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean itemIsCurrent = isPlaylistsSame && playlist.isCurrent(
                        contextMenuItemIndex);
                    boolean update = false;
                    if (itemIsCurrent) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(contextMenuItemIndex), 0);
                        }
                        update = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(contextMenuItemIndex), 0);
                            update = true;
                        }
                    }

                    if (update) {
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete goes directly to the bound cache, or as a DELETE intent to the service. A
            // DELETED broadcast then leads to the toast in AudioCacheServiceReceiver.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextMenuItemIndex);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent dataServiceIntent =
                                new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                            dataServiceIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI",
                                                       audioItem.uri);
                            startService(dataServiceIntent);
                        } else {
                            cacheService.deleteFile(audioItem.uri);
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
     * Codes 1 to 3 come from setRingtoneWithPermission. A grant sets the remembered track as the
     * matching sound type, a refusal does nothing, and other codes go to the base class. The
     * pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, which Android can deliver when the request is
                // interrupted, counts as not granted.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handles the player buttons and the shuffle and repeat indicators. Play hands this list to
     * the player and plays its current index. Pause and stop send the player's actions. Prev and
     * next move the player when it holds this list, and otherwise only move the local index and
     * redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    String action = audioService.getPlayAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast",
                                    "Play",
                                    "Podcast30879");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    String action = audioService.getPreviousAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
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
                if (isPlaylistPlaying()) {
                    String action = audioService.getNextAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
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
                // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message =
                        getString(R.string.audio_shuffle_is_on);
                    setPlayOrder(shuffleMode, message);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message =
                        getString(R.string.audio_shuffle_is_off);
                    setPlayOrder(shuffleMode, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the
                // cycle starts from OFF, so the first tap sets ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Repeat and shuffle items act only when a playlist exists, and otherwise fall through to the
     * base class as unhandled. Go-to-current-track, stop, share, preferences and refresh always
     * count as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int menuItemId = item.getItemId();
        switch (menuItemId) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode;
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    setPlayOrder(shuffleMode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    setPlayOrder(shuffleMode, null);
                    handled = true;
                }
                break;

            // Go-to-current-track opens the episode screen only when the player holds this list
            // with a current index. Otherwise a toast says there is none.
            case R.id.goto_current_track:
                boolean isCurrentPlaylist = false;
                int currentTrackIndex = -1;
                if ((playlist != null) && (audioService != null)) {
                    isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentTrackIndex = playlist.getCurrentIndex();
                }
                if (isCurrentPlaylist && (currentTrackIndex != -1)) {
                    Intent intent = new Intent(this, Podcast30879_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrackIndex);
                    Podcast30879_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Share text: while the player is active, its now-playing text (unless it is the
            // no_track placeholder) followed by the current item's uri. Otherwise the list's
            // current item is formatted by buildNowPlayingText. The app name is the fallback when
            // both give nothing.
            case R.id.share:
                String nowPlaying = "";
                if ((audioService != null) && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                        !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if ((playlist != null) &&
                    (playlist.getCurrentIndex() != -1)) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            // The scroll position is saved before the list is rebuilt, so setupAdapter can return
            // to it after the expansion.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast",
                                "Refresh",
                                "Podcast30879");
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Sets retainingConfig. onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Fills dialog 2 from the track-info fields, or starts the fetch behind dialog 3. Each info
     * section, with its heading, line and text, is shown only when its text is non-empty and is
     * set to GONE otherwise. Dialog 3 picks the fetcher by item kind, and with no pending item it
     * posts an error toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        final AudioItem item;
        if (id == 2) {
            if (showingTrackInfo && (infoDialogView != null)) {
                TextView titleText = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the no-title string instead.
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                          trackInfoTitle :
                                          getString(R.string.track_has_no_title));
                }
                View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
                View artistLine = infoDialogView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) infoDialogView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = infoDialogView.findViewById(R.id.album_heading);
                View albumLine = infoDialogView.findViewById(R.id.album_line);
                TextView albumText = (TextView) infoDialogView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                View yearLine = infoDialogView.findViewById(R.id.year_line);
                TextView yearText = (TextView) infoDialogView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
                View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                TextView descriptionText =
                    (TextView) infoDialogView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                            (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description text has been
                            // laid out. Scrolling before layout would have no height to move into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            item = pendingItem;
            if (item != null) {
                // Live streams are asked for stream info unless their url is the one that last
                // failed. In that case the dialog is shown with an empty StreamInfo.
                if (item.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        Downloader.DownloadListener callback = new TrackInfoDownloadListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        pendingMetadataTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    } else {
                        StreamInfo info = StreamInfo.empty();
                        showTrackInfo(item, info);
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);
                    // Episodes packaged as assets are read through an asset file descriptor. Every
                    // other item is fetched remotely by uri.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingMetadataTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String fullUri = uri;
                            // Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3". A
                            // null or empty folder opens the uri as it is.
                            if (!((folder == null) || ("".equals(folder)))) {
                                fullUri =
                                    folder + "/" + uri;
                            }
                            AssetFileDescriptor fd =
                                getAssets().openFd(fullUri);
                            assetTask.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingMetadataTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        pendingMetadataTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Dialog 2 is the info dialog built around infoDialogView. OK or cancel clears
     * showingTrackInfo, so it is not reopened after recreation. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                infoDialogView = factory.inflate(R.layout.audio_track_info, null);
                dialog =
                    new AlertDialog.Builder(this).setCancelable(true)
                                                        .setView(infoDialogView)
                                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog,
                                                                                int whichButton) {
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

            case 3:
                ProgressDialog d = new ProgressDialog(this);
                dialog = d;

                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);

                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The fetch is cancelled and dialog 3 removed only while a task is
                        // pending. After removal, the next showDialog(3) builds a new dialog.
                        if (pendingMetadataTask != null) {
                            pendingMetadataTask.cancel(true);
                            pendingMetadataTask = null;
                            pendingItem = null;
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

/**
 * Shows dialog 2 with just the item's title and description, without metadata. onPrepareDialog
 * posts it when an asset file cannot be opened. It holds the activity in a field because the class
 * is static.
 */
static final class ShowTrackInfoRunnable
    implements Runnable
{
    final AudioItem audioItem;
    final Podcast30879 outer;

    ShowTrackInfoRunnable(Podcast30879 podcast, AudioItem audioItem)
    {
        outer = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.pendingMetadataTask = null;
        // Here the pending item is cleared before the fields are set, unlike TrackInfoLoadedCallback.
        // The dialog opens at the top.
        outer.pendingItem = null;
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}

/**
 * Receives the stream-info download result for one live-stream item. Info goes to showTrackInfo,
 * and some errors record the failed url.
 */
static final class TrackInfoDownloadListener implements Downloader.DownloadListener
{
    final AudioItem audioItem;
    final Podcast30879 outer;

    TrackInfoDownloadListener(Podcast30879 podcast, AudioItem audioItem)
    {
        outer = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        // showTrackInfo posts its dialog work to the activity's handler.
        outer.showTrackInfo(audioItem, streamInfo);
    }

    @Override
    public final void onError(String url, int responseCode)
    {
        // Only these response codes record the url in lastBadHtml. All other errors are
        // ignored.
        if(responseCode == Downloader.ERROR_HTTP_STATUS || responseCode == Downloader.ERROR_BAD_PAGE)
            outer.lastBadHtml = url;
    }
}

/**
 * Posted when dialog 3 has no item to fetch. It removes the progress dialog and shows a long toast
 * saying track info could not be loaded.
 */
static final class TrackInfoErrorRunnable
    implements Runnable
{
    final Podcast30879 outer;

    TrackInfoErrorRunnable(Podcast30879 podcast)
    {
        outer = podcast;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/**
 * Receives metadata for a non-stream item and fills the info fields from it before showing dialog
 * 2.
 */
static final class TrackInfoLoadedCallback
    implements TrackInfoCallback
{
    final AudioItem audioItem;
    final Podcast30879 outer;

    TrackInfoLoadedCallback(Podcast30879 podcast, AudioItem audioItem)
    {
        outer = podcast;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. The finished fetch is cleared first, and
        // a null trackInfo leaves artist, album and year empty rather than holding earlier values.
        outer.removeDialog(3);
        outer.pendingMetadataTask = null;
        outer.trackInfoTitle = audioItem.title;
        if(trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.trackInfoScrollY = 0;
        // The dialog opens at the top, and the flag is set and the pending item cleared before it
        // is shown.
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
}
