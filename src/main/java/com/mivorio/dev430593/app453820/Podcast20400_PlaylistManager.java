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
 * Intents are handled one at a time on a worker thread. The status is also written to shared
 * preferences, so getStatus can read it without a reference to this service. Cancel requests are
 * caught in onStartCommand so they can reach work that is already running.
 */
public class Podcast20400_PlaylistManager extends IntentService {

    // Name of the shared preferences file used to store the manager's status.
    public static final String ACTION_PREFS = "com.mivorio.dev430593.app453820.Podcast20400.PlaylistManager";
    // Name of the preference containing the manager's status.
    public static final String ACTION_PREFS_STATUS = "STATUS";

    /**
     * An action intended to load a playlist from a file.
     * Details should be provided as extras.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * An action intended to expand a currently loaded playlist.
     * Details should be provided as extras.
     */
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * An action intended to save the currently loaded and expanded playlist to a local file.
     * Details should be provided as extras.
     */
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * An action intended to cancel any load or expansion in progress.
     * No details need be provided as extras.
     */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Extra containing a file name
    static final String EXTRA_FILENAME = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME";

    // Extra containing a playlist age
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extra containing a resource ID for an array of files
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID";

    // Extra containing a resource ID for an array of titles
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID";

    // Extra containing a resource ID for an array of descriptions
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // Extra containing a resource ID for an array of track types
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Extra which, if true, indicates that the current playlist should be saved to a local file.
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Extra containing the name of the current playlist
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID";

    // Extra containing the manager's status
    static final String EXTRA_STATUS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS";

    // Broadcast sent when a playlist has been successfully loaded and is ready to go.
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    // Broadcast sent when a playlist was not loaded, for example because the file was not found
    // or was too old.
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast sent when a playlist has been successfully expanded.
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    // Broadcast sent when a playlist has been successfully saved.
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // Broadcast sent when an error occurs or a request is cancelled.
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Static, so the loaded playlist outlives each service instance; an IntentService stops itself
     * once its queue is empty.
     */
    private static Playlist currentPlaylist = null;

    // Current status of the manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     * Once set it stays true for the life of this instance.
     */
    private volatile boolean cancelled;
    // Sends broadcasts to onscreen UI elements
    private LocalBroadcastManager broadcastManager;

    // Initial loading and saving
    private volatile Playlist.PlaylistLoader loader;

    // Expansion of stubs into a full playlist
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Returns the prefix for all actions generated by this service.
     *
     * @return The prefix for all actions generated by this service.
     */
    public static String getActionPrefix() {
        // Ends with a dot so the appended suffixes such as "action.LOAD" form dotted names.
        return "com.mivorio.dev430593.app453820.Podcast20400.PlaylistManager.";
    }

    /**
     * Returns an intent that can be used to load a playlist from the given file.
     *
     * @param context The current context.
     * @param file The file to load.
     * @return An intent that can be used to load a playlist from the given file.
     */
    static Intent createLoadIntent(Context context, String file) {
        // The explicit component means this intent can only reach this service.
        Intent result =
                new Intent(
                        Podcast20400_PlaylistManager.ACTION_LOAD,
                        null,
                        context,
                        Podcast20400_PlaylistManager.class);
        result.putExtra(Podcast20400_PlaylistManager.EXTRA_FILENAME, file);
        // A max age of 0 turns off the staleness check in loadPlaylist, so the file loads however
        // old it is. If this extra were absent, the one-day default would apply.
        result.putExtra(Podcast20400_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns the current status of the playlist manager.
     *
     * @param context The current context.
     * @return The current status of the playlist manager.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(ACTION_PREFS_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name matches no enum constant,
            // for example after a constant is renamed.
            result = PlaylistStatus.valueOf(prefs.getString(ACTION_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Podcast20400_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Podcast20400_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Podcast20400_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates a new playlist manager.
     */
    public Podcast20400_PlaylistManager() {
        // The name is given to the worker thread.
        super(Podcast20400_PlaylistManager.class.getSimpleName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Loads are cancelled here, but not while SAVING, because savePlaylist stores its saver in
        // the same loader field.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Keeps the field and the persisted copy in step. broadcastError reads the field, so set the
     * status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(ACTION_PREFS_STATUS, status);
    }

    /**
     * Handles intents sent to this service.
     *
     * @param intent The request to handle.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty file name ends as ERROR_LOADING with no load attempted.
                if (file != null && !"".equals(file)) {
                    // loadPlaylist sets the resulting status: FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING, also when the loader reports failure without throwing.
                    Playlist result = loadPlaylist(file, maxAge);
                    // If we're canceled or another request has come in, don't actually broadcast anything.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // We got a playlist.  Send it off.
                        if (result != null) {
                            if (result != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only by a load that succeeded and
                                // was not cancelled.
                                currentPlaylist = result;
                                broadcastIntent.putExtra(EXTRA_FILENAME, file);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // No playlist was loaded; report the status that was reached.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever status loadPlaylist left, e.g. STALE or NOT_FOUND.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, file);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // We were cancelled before we were able to deliver the playlist.  Either
                        // our own loader or the expander was asked to cancel.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                    }
                } else {
                    // No file name was given.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                String playlistId = null;
                // Local copy, so a concurrent setCurrentPlaylist cannot swap the playlist partway
                // through.
                Playlist current = currentPlaylist;
                if (current != null) {
                    playlistId = current.id;
                    // 0 is never a valid resource ID. If any of these extras is missing,
                    // getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFile = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveWhenDone = false;
                    // Only a non-empty file name lets the save flag through. A null name reaches
                    // savePlaylist, which reports ERROR_SAVING.
                    if (!"".equals(saveFile)) {
                        saveWhenDone = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that arrived before this intent ran skips the expansion entirely.
                    if (!cancelled && current != null) {
                        Resources docA = getResources();
                        if (docA != null) {
                            // Assigned to the field before building so onStartCommand and
                            // onDestroy can cancel it while build runs.
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (expander != null) {
                                String[] files = docA.getStringArray(filesResId);
                                String[] titles = docA.getStringArray(titlesResId);
                                String[] descriptions = docA.getStringArray(descriptionsResId);
                                String[] trackTypes = docA.getStringArray(trackTypesResId);
                                expander.author = current.author;
                                expander.imageUrl = current.imageUrl;
                                expander.description = current.description;
                                expander.link = current.link;
                                result = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result, so a build that finished after a cancel is not
                    // delivered.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        // We were cancelled before or while expanding.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        // We got a fully-expanded playlist.  Send it off.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist;
                        // currentPlaylist is replaced with the expanded one below.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs on this same worker thread after the EXPANDED broadcast, so the
                        // status then moves on to SAVED or ERROR_SAVING.
                        if (saveWhenDone) {
                            savePlaylist(result, saveFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or no file name this ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Cancels any load or expansion in progress on a cancel request, then delegates to the
     * superclass's behavior.
     *
     * @param intent The request to start.
     * @param flags The flags to start with.
     * @param startId The start ID to start with.
     * @return The superclass's return value.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while onHandleIntent is busy. The CANCEL intent is still passed to super and
        // reaches onHandleIntent, which ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // onDestroy will repeat the cancellation of any loader or expander still running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String file, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long fileTimestamp, fileAge;
                // Age is measured from before the load. With maxAge 86400000 (one day) and a file
                // stamped 25 hours earlier, fileAge is 90000000, which is more than maxAge, so the
                // result is STALE. A timestamp in the future gives a negative age and is also
                // STALE. A maxAge of 0 or less accepts any age.
                long now = System.currentTimeMillis();

                loader.load(Podcast20400_PlaylistManager.this, file);
                // A cancelled load returns null and leaves the status as LOADING; a failed one sets
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    fileTimestamp = loader.timestamp;
                    fileAge = now - fileTimestamp;
                    if (maxAge > 0L && (fileAge < 0L || fileAge > maxAge)) {
                        // The file is old - return a STALE status and a null playlist.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The file was loaded and passed the aging check.  Return it.
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent decides whether to broadcast,
                        // so it hears of the load even if a cancel follows.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, its superclass, or it
                // would never be reached.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String file) {
        if (playlist == null || file == null || "".equals(file)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, which is why onDestroy leaves it alone while SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, file);
                setStatus(PlaylistStatus.SAVED);
                // Sent only when save returned without throwing.
                broadcastSaved(file);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(file, null);
            }
        }
    }

    private void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String file, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field, so callers set it first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (file != null) {
            intent.putExtra(EXTRA_FILENAME, file);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }
}
