/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in the
 * volatile status field and in private shared preferences, so other components can poll getStatus,
 * isLoading, isExpanding and isSaving without binding to the service. A loaded or expanded
 * playlist becomes the static currentPlaylist, which later expand and save requests read, so those
 * requests need a playlist loaded or set first. Cancel requests are acted on in onStartCommand:
 * they mark the service, the loader and the expander, and the worker reports the cancel once the
 * running load or expand returns.
 */
package com.mivorio.dev430593.app453820;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast11657_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share this prefix, which getActionPrefix returns to callers outside
     * the class.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev430593.app453820.Podcast11657.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_LOADED_PLAYLIST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED_PLAYLIST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_EXPANDED_PLAYLIST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED_PLAYLIST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_DOWNLOAD_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extras use a different prefix from the actions. The EXPAND resource-ID extras default to 0
     * when absent, which names no resource.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app453820.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Value is in milliseconds. When absent, onHandleIntent uses one day; zero or a negative value
     * turns the staleness check off.
     */
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String PREFS_NAME = "com.mivorio.dev430593.app453820.Podcast11657.PlaylistManager";

    // preferences values
    private static final String STATUS = "STATUS";

    /**
     * Volatile because onStartCommand reads and marks these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request. The LOAD branch checks it after loading, and the EXPAND branch
     * checks it before expanding.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last persisted status. Broadcasts read it for EXTRA_STATUS, so status
     * must be set before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared across service instances and readable without a service.
     * broadcastPlaylist, broadcastExpandedPlaylist and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Podcast11657_PlaylistManager() {
        super("Podcast11657_PlaylistManager");
    }

    /**
     * Builds a LOAD request that accepts the file at any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast11657_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L); // 0 skips the staleness check and treats the playlist as fresh.
        //               Without this extra, a 1 day limit applies.
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so none of them may run before onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because onHandleIntent processes intents in queue order, so a
        // cancel queued behind a long load would only run after that load had finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != playlistFile) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != playlistExpander) {
                playlistExpander.cancel();
            }
            // After stopSelf, onDestroy cancels any loader or expander that is still active.
            stopSelf();
        }
        // The cancel intent is still queued through super; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While SAVING, playlistFile is the saver created in savePlaylist, so it is left to finish
        // writing.
        if (status != PlaylistStatus.SAVING) {
            if (null != playlistFile && (playlistFile.isRunning() || playlistFile.isPending())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if (null != playlistExpander &&
                (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * commit writes synchronously, so the new value is stored by the time setStatus returns and
     * any polling component reads it.
     */
    private void persistStatus(final String key, final PlaylistStatus status) {
        // Access the device's key-value storage
        SharedPreferences sharedPref = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (null != sharedPref) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * All status changes go through here, so the field and the stored preference stay in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS, this.status);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (null != sharedPref) {
            if (sharedPref.contains(STATUS)) {
                final String statusName = sharedPref.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Returns null on a stale, missing or unreadable file, or when the loader ends cancelled or
     * failed. A failure sets ERROR_LOADING; a cancel leaves LOADING. The time is taken before loading, so
     * age is measured from the request. With maxAge 86400000 and timestamp 2 hours back, age is
     * 7200000 and the playlist is fresh. A future timestamp gives a negative age, which counts
     * as stale when maxAge > 0.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist loadedPlaylist = null;
        // The loader is stored in the field before loading starts, so a cancel arriving during
        // load can mark it.
        this.playlistFile = new Playlist.PlaylistLoader();
        if (null != playlistFile) {
            try {
                final long currentTime = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                // load can return normally with the loader cancelled or failed, so both flags are
                // checked before reading the timestamp.
                if (!this.playlistFile.isCancelled() && !this.playlistFile.isFailed()) {
                    long age = currentTime - this.playlistFile.timestamp;
                    // If maxAge <= 0, we do not check for staleness at all
                    // (i.e. it is equivalent to assuming the playlist is fresh and valid).
                    // Set to 1 Day to consider stale playlists older than 1 day old.
                    // If maxAge > 0, checks if an age is between 0 and maxAge
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        loadedPlaylist = this.playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent broadcasts
                        // it.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        // A null playlist, a null or empty filename, or an IOException during save each fall
        // through to ERROR_SAVING and an error broadcast.
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The saver replaces playlistFile, and onDestroy skips cancelling it because status is
            // SAVING.
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            if (null == playlistFile) {
                return;
            }
            try {
                this.playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here, in which case the broadcast carries no filename.
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED_PLAYLIST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries whatever status was set last, plus filename and playlist ID only when they are
     * non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOAD_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast11657_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Runs on the worker thread, one queued intent at a time, so load, expand and save never
     * overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set first so that isLoading reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails straight away with ERROR_LOADING, before any
                // loader is created.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxPlaylistAge);

                // A cancel counts if the service flag is set, if the loader was marked, or if an
                // expander left from an earlier request was marked.
                if (this.cancelled ||
                        (null != playlistFile && playlistFile.isCancelled()) ||
                        (null != playlistExpander && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                if (null == playlist) {
                    final Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_NOT_LOADED_PLAYLIST);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why no playlist came back.
                    newIntent.putExtra(EXTRA_STATUS, this.status.name());
                    newIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(newIntent);
                } else {
                    broadcastPlaylist(playlist, filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static is read once, so a concurrent setCurrentPlaylist cannot change the
                // source partway through expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                if (null == sourcePlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String currentPlaylistId = sourcePlaylist.id;
                Playlist expandedPlaylist = null;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, because !"".equals(null) is true; savePlaylist
                // then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding =
                        (!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Cancel is checked before any resources are read or expansion starts.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (null != sourcePlaylist) {
                    final Resources res = getResources();
                    if (null != res) {
                        // The expander is stored in the field before expanding, so a cancel
                        // arriving during expand can reach it.
                        playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (null != playlistExpander) {
                            final String []files = res.getStringArray(filesResId);
                            final String []titles = res.getStringArray(titlesResId);
                            final String []descriptions = res.getStringArray(descriptionsResId);
                            final String []trackTypes = res.getStringArray(trackTypesResId);
                            // The source playlist's base URL, link, image URL and author carry
                            // over to the expanded playlist.
                            playlistExpander.baseUrl = sourcePlaylist.baseUrl;
                            playlistExpander.link = sourcePlaylist.link;
                            playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                            playlistExpander.author = sourcePlaylist.author;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Catches a cancel that arrived while expand was running.
                if (null != playlistExpander && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                if (null != expandedPlaylist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The order is: notify AudioService, broadcast (which also replaces
                    // currentPlaylist), then optionally save the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastExpandedPlaylist(expandedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; a null currentPlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    private void broadcastPlaylist(Playlist playlist, final String filename) {
        if (null != playlist) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_LOADED_PLAYLIST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before sending, so receivers that call
            // getCurrentPlaylist get the new playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Unlike the load broadcast, this one carries only the playlist ID, not a filename.
     */
    private void broadcastExpandedPlaylist(Playlist playlist) {
        if (null != playlist) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_EXPANDED_PLAYLIST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

}
