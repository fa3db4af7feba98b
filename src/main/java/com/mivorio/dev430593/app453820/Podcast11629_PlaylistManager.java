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
 * This service starts and serves a services to load, expand and save playlists.
 * Call the service using Context.startService(Intent) with the following actions defined in this class:
 *                           Intent Action String |    Extra key                                       | Value
 * -----------------------------------------------|----------------------------------------------------|----------------
 *  ACTION_LOAD                                   |    FILENAME_EXTRA                                  | String - File path
 *                                                |    MAX_AGE_MILLISECS_EXTRA                         | Long - Time
 * ------------------------------------------------------------------------------------------------------------------------
 *  ACTION_EXPAND                                 |    SAVE_AFTER_EXPANDING_EXTRA                      | Boolean
 *                                                |    FILES_RES_ID_EXTRA                              | String array id
 *                                                |    TITLES_RES_ID_EXTRA                             | String array id
 *                                                |    DESCRIPTIONS_RES_ID_EXTRA                       | String array id
 *                                                |    TRACK_TYPES_RES_ID_EXTRA                        | String array id
 * ------------------------------------------------------------------------------------------------------------------------
 *  ACTION_SAVE                                   |    FILENAME_EXTRA                                  | String - File path
 * ------------------------------------------------------------------------------------------------------------------------
 *  ACTION_CANCEL                                 | n/a                                                | n/a
 */
public class Podcast11629_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev430593.app453820.Podcast11629.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app453820.PlaylistManager.";
    private static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Broadcast Action: Intent sent when PlaylistManager successfully loads a playlist.
     * Include the following extras in the Intent:
     *     FILENAME_EXTRA       String - Path of the file the playlist was loaded from
     *     PLAYLIST_ID_EXTRA    String - Playlist ID assigned to the Playlist
     */
    private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * Broadcast Action: Intent sent when PlaylistManager attempts to load a playlist but fails.
     * Include the following extras in the Intent:
     *     FILENAME_EXTRA       String - Path to the playlist file that could not be loaded
     *     STATUS_EXTRA         String - Name of the failure (see PlaylistStatus class for names)
     */
    private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Broadcast Action: Intent sent when PlaylistManager successfully saves a playlist.
     * Include the following extras int the Intent:
     *     FILENAME_EXTRA       String - Path for file to save the playlist to
     */
    private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Broadcast Action: Intent sent when PlaylistManager successfully expands a playlist.
     * Include the following extras int the Intent:
     *     PLAYLIST_ID_EXTRA    String - Playlist ID assigned to the Playlist
     */
    private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ERROR_BROADCAST_ACTION = BROADCAST_PREFIX + "ERROR";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
    private static final String STATUS_PREFS_NAME = "com.mivorio.dev430593.app453820.Podcast11629.PlaylistManager";
    private static final String STATUS_PREFS_KEY = "STATUS";

    private static final String CLASSNAME = Podcast11629_PlaylistManager.class.getSimpleName();
    /**
     * Static, so the playlist outlives each service instance. Expand and save read it, and load
     * and expand replace it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile for the same reason as the flag below: onDestroy and onStartCommand read or change
     * these fields from the main thread while a request runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * It is never set back to false, so once set, every later request handled by this instance of
     * the service is treated as cancelled.
     */
    private volatile boolean cancelled;

    public Podcast11629_PlaylistManager() {
        super(CLASSNAME);
    }

    /**
     * Create an intent to load a playlist from a file.
     * Client should startService() using the returned Intent.
     * @param ctx Context to create the Intent
     * @param filename Filesystem path to a file to load the playlist from
     * @return An Intent that should be used to start this service
     */
    static Intent createLoadIntent(final Context ctx, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Podcast11629_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // A value of 0 switches the age check off in loadPlaylist, so a load started from this
        // intent accepts a file of any age. An intent without this extra gets a limit of one day
        // instead.
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long currentMillis = System.currentTimeMillis();
                Playlist playlist = null;
                loader.load(this, filename);
                // If the loader was cancelled, playlist stays null and no status is set here, so the
                // caller's LOADING status remains. A failure without throwing sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillis = currentMillis - loader.timestamp;
                    // A value of 0 or less means no limit. Otherwise the age must be between 0 and
                    // the limit. For example, with a limit of 86,400,000 (one day), a file saved
                    // 7,200,000 ms (two hours) earlier is fresh. A timestamp in the future gives a
                    // negative age and counts as stale.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {    // If the playlist isn't too old
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file only sets NOT_FOUND; other I/O errors also print the stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Read whether a playlist is currently being processed by this service.
     * @param context Context to use to read status
     * @return Status of current playlist operation
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREFS_KEY)) {
            String statusStr = prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text matches no PlaylistStatus
            // name, for example after an enum constant is renamed.
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * @return An action string prefix that can be used with an Intent broadcast to request any of the actions
     *         in this class (e.g. to start the service).
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Required first step to expand or save a playlist.
     * @param playlist The current playlist to use with actions on PlaylistManager
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Null or empty input is rejected before any file access. The error broadcast omits the
        // filename extra when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so onDestroy and a cancel can reach it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus state) {
        status = state;
        // The status is also saved to shared preferences so the static readStatus, isLoading,
        // isBusy and isExpanding can see it without an instance of this service.
        writeStatus(STATUS_PREFS_KEY, state);
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(final String key, final PlaylistStatus state) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, state.name());
                // commit() writes synchronously, so the stored status is already up to date when
                // the broadcast that usually follows is sent.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so setStatus must be called before this method for
        // receivers to get the right failure name.
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Use this to determine if other processing must end first.
     * @param context Context to use to read status
     * @return true if the PlaylistManager is currently loading or expanding a playlist
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // This reads the saved value, so if the process ends during a load or an expand, the saved
        // value stays LOADING or EXPANDING until the next setStatus.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Use this to determine if other processing must end first.
     * @param context Context to use to read status
     * @return true if the PlaylistManager is currently saving or expanding a playlist
     */
    static boolean isBusy(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Use this to determine if other processing must end first.
     * @param context Context to use to read status
     * @return true if the PlaylistManager is currently expanding a playlist
     */
    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers use this field, so nothing may broadcast before onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while a save is in progress, so destroying the service does
        // not cut a save short.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handler for commands sent to this service
     * @param intent The Intent used to start the service, whic should contain the command action
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                // This runs after the load, so a cancel that arrives while loading makes the
                // request end as CANCELLED_LOADING even when a playlist was read. The expander
                // field can still hold one from an earlier expand in this instance.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (newPlaylist != null) {
                    Intent persistentIntent = new Intent();
                    persistentIntent.setAction(PLAYLIST_LOADED);
                    persistentIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is set before the broadcast so receivers calling
                    // getCurrentPlaylist get the playlist that was just loaded.
                    setCurrentPlaylist(newPlaylist);
                    persistentIntent.putExtra(FILENAME_EXTRA, filename);
                    persistentIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
                    broadcastManager.sendBroadcast(persistentIntent);
                } else {
                    Intent persistentIntent = new Intent();
                    persistentIntent.setAction(PLAYLIST_NOT_LOADED);
                    persistentIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                    persistentIntent.putExtra(STATUS_EXTRA, status.name());
                    persistentIntent.putExtra(FILENAME_EXTRA, filename);
                    broadcastManager.sendBroadcast(persistentIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                Playlist playlistToExpand = null;
                boolean saveAfter = false;
                playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand != null) {
                    String oldId = playlistToExpand.id;
                    // The default of 0 is no valid resource id, and getStringArray throws
                    // Resources.NotFoundException for it. That makes all four array ids required
                    // for an expand.
                    int filesResID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // A null filename still passes this check. savePlaylist then rejects it with
                    // ERROR_SAVING after the expansion itself has succeeded.
                    saveAfter = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources currentResources = getResources();
                        if (currentResources != null) {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                String[] files =  currentResources.getStringArray(filesResID);
                                String[] titles =  currentResources.getStringArray(titlesResID);
                                String[] descriptions = currentResources.getStringArray(descriptionsResID);
                                String[] trackTypes = currentResources.getStringArray(trackTypesResID);
                                expander.author = playlistToExpand.author;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                expander.description = playlistToExpand.description;
                                expander.link = playlistToExpand.link;
                                // The four arrays are passed together, one entry per track across
                                // files, titles, descriptions and track types.
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);
                        return;
                    }
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent persistentIntent = new Intent();
                            persistentIntent.setAction(PLAYLIST_EXPANDED);
                            persistentIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The new playlist becomes current before the broadcast, so receivers
                            // reading getCurrentPlaylist see the expanded one. The save below uses
                            // newPlaylist directly.
                            setCurrentPlaylist(newPlaylist);
                            persistentIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
                            broadcastManager.sendBroadcast(persistentIntent);
                        }
                        if (saveAfter) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldId);
                    }
                    return;
                }
                // Reached only when no current playlist exists, meaning setCurrentPlaylist was
                // never called or was given null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or replaces it with ERROR_SAVING if the playlist
                // or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Override this method to exit the service immediately.
     *
     * @param intent The Intent originally sent to startService()
     * @param flags Additional data about this start request: either 0, START_FLAG_REDELIVERY or START_FLAG_RETRY
     * @param startId Unique integer representing this specific request to start
     * @return The return value indicates what semantics the system should use for the service's
     * current started state. It may be one of the constants associated with the START_CONTINUATION_MASK bits.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because onStartCommand runs on the main thread, while
            // onHandleIntent runs queued requests one at a time on the worker thread. A cancel
            // that waited in that queue would only be seen after the running load or expand had
            // finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call queues every intent for onHandleIntent, including a cancel, which reaches
        // the empty branch there and does nothing more.
        return super.onStartCommand(intent, flags, startId);
    }

} // PlaylistManager
