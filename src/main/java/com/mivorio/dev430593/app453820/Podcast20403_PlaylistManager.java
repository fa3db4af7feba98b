/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast carrying filename, playlist id or status extras.
 * Each status change is held in a volatile field and also committed to a private SharedPreferences
 * file, so the static isLoading, isExpanding and isSaving helpers can read progress from any
 * context. A successfully loaded or expanded playlist is kept in a static field that later EXPAND
 * and SAVE requests read, so those need a prior successful LOAD or a call to setCurrentPlaylist.
 * CANCEL is handled in onStartCommand on the main thread, which marks the current loader and
 * expander cancelled while the worker may still be using them.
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

public class Podcast20403_PlaylistManager extends IntentService {
    /**
     * Strings with an "action" segment are requests sent to this service; those with a "broadcast"
     * segment are replies sent through LocalBroadcastManager.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev430593.app453820.Podcast20403.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev430593.app453820.Podcast20403.PlaylistManager.action.SAVE";
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev430593.app453820.Podcast20403.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app453820.Podcast20403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev430593.app453820.Podcast20403.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.mivorio.dev430593.app453820.Podcast20403.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_EXPAND = "com.mivorio.dev430593.app453820.Podcast20403.PlaylistManager.action.EXPAND";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev430593.app453820.Podcast20403.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_CANCEL = "com.mivorio.dev430593.app453820.Podcast20403.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a prefix without the Podcast20403 segment, unlike the action strings, so
     * senders must use these constants rather than build keys from getPrefix.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Name of the private preferences file and the key under which the last status enum name is
     * stored.
     */
    static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev430593.app453820.Podcast20403.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    /**
     * Matches the start of every action and broadcast string above, e.g. prefix + "action.LOAD"
     * equals ACTION_LOAD.
     */
    public static String getPrefix() {
        return "com.mivorio.dev430593.app453820.Podcast20403" + ".PlaylistManager.";
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread and replaces these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request; checked after a load finishes and before an expand starts.
     */
    private volatile boolean cancelled;

    public Podcast20403_PlaylistManager() {
        super("Podcast20403_PlaylistManager");
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or on an IOException, the
     * status becomes ERROR_SAVING and an error broadcast carries the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy can see it, though onDestroy leaves the loader
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the ERROR_SAVING path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here so the field and the stored preference stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPreference(PREF_STATUS, status);
    }

    /**
     * EXTRA_STATUS carries the current status name, so callers must call setStatus first;
     * receivers use it to tell, for example, ERROR_LOADING from CANCELLED_LOADING.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist (it needs maxAge > 0), so a
     * saved file of any age is accepted; without this extra onHandleIntent defaults to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast20403_PlaylistManager.class);
        intent.putExtra(Podcast20403_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Podcast20403_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void saveStatusPreference(String preferenceName, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(preferenceName, status.name());
                // commit writes synchronously, so readStatus called right after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Stored strings come from status.name() in saveStatusPreference, so they parse back with
     * valueOf; with no stored key the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus defaultVal = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            return PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return defaultVal;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        // EXPANDING also counts as loading here and as saving in isSaving, because an expand
        // request can end in a save when EXTRA_SAVE_AFTER_EXPANDING is set.
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast helpers can rely on this
        // field.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load is marked
        // cancelled; the expander is cancelled in every status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than one day counts as stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // An empty or missing filename fails at once with ERROR_LOADING and no loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so a CANCEL that arrives after the
                // load finished still reports CANCELLED_LOADING and the playlist is dropped.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on a successful, uncancelled load.
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // The status was set inside loadPlaylist; e.g. a file saved two days ago with
                    // the one-day default gives STALE.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist newPlaylist = null;
                String playlistId = playlist.id;
                // Missing extras default to 0, so callers must pass all four string-array resource
                // ids for getStringArray to succeed.
                final int sourceFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int sourceTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int sourceDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // The flag must be true and the filename must not be the empty string; a missing
                // filename still passes this test and then fails in savePlaylist with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(intent.getStringExtra(EXTRA_FILENAME)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A CANCEL received before this point stops the request before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] sourceFiles = resources.getStringArray(sourceFilesResId);
                            String[] sourceTitles = resources.getStringArray(sourceTitlesResId);
                            String[] sourceDescriptions = resources.getStringArray(sourceDescriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist inherits author, description, image and link
                            // from the current one.
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.link = playlist.link;
                            newPlaylist = expander.expand(sourceFiles, sourceTitles, sourceDescriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A cancelled expander wins over a built playlist, so a late cancel still reports
                // CANCELLED_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the new playlist before the broadcast goes out
                    // and before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing currentPlaylist means a later SAVE request writes the expanded
                        // playlist, not the loaded one.
                        currentPlaylist = newPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save runs inside the same request, so the status moves EXPANDED, SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if nothing was loaded or set, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Podcast20403_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file's age
     * is within maxAge; otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING. A
     * cancelled loader sets no status, leaving LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        PlaylistStatus newStatus = null;
        long millisNow;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the load's own duration doesn't count
                // toward the file's age.
                millisNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = millisNow - loader.timestamp;
                    // Example: maxAge 86400000 and a timestamp 90000000 ms before now give age
                    // 90000000 > 86400000, so STALE; a negative age, meaning a timestamp in the
                    // future, is also treated as stale.
                    if (maxAge > 0 && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.isFailed()) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }
        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any loader or expander still pending
                // or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE use without a LOAD request.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast20403_PlaylistManager.currentPlaylist = currentPlaylist;
    }
}
