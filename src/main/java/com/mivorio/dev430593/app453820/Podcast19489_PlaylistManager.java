/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: loading a file,
 * expanding with string-array resources, and saving. It reports each outcome as a local broadcast.
 * Each step writes a PlaylistStatus to a field and to shared preferences, where the static
 * readStatus helpers poll it. Load and expand put their result in the static currentPlaylist,
 * which expand and save then read, so expanding needs an earlier load or a setCurrentPlaylist
 * call. A cancel is caught in onStartCommand on the main thread and sets flags that the running
 * job checks once its work returns.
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

public class Podcast19489_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.mivorio.dev430593.app453820.Podcast19489.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_LOADED = "com.mivorio.dev430593.app453820.Podcast19489.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app453820.Podcast19489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPAND = "com.mivorio.dev430593.app453820.Podcast19489.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Holds the same key string as EXTRA_FILENAME, so the expand target filename and the load or
     * save filename are one and the same extra.
     */
    private static final String EXTRA_TARGET_FILENAME = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.dev430593.app453820.Podcast19489.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_SAVE = "com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_SAVE = "com.mivorio.dev430593.app453820.Podcast19489.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev430593.app453820.Podcast19489.PlaylistManager.action.CANCEL";
    private static final String PREFS = "com.mivorio.dev430593.app453820.Podcast19489.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String PLAYLIST_SAVED = "com.mivorio.dev430593.app453820.Podcast19489.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_STATUS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ERROR = "com.mivorio.dev430593.app453820.Podcast19489.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it outlives any one service instance while the process lives. getCurrentPlaylist
     * and setCurrentPlaylist share it with other classes, and broadcastLoaded and
     * broadcastExpanded replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * Also the source of EXTRA_STATUS in error and not-loaded broadcasts, so setStatus must run
     * before those broadcasts are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker. It is never cleared, so once set, every later load or expand handled by this
     * instance takes its cancelled branch.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These hold the job in progress so that onStartCommand and onDestroy, on the main thread, can
     * cancel it. savePlaylist also reuses loader for writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 hours. Zero or less turns the staleness check
                // off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is judged only after loadPlaylist returns, so a load that
                    // already set FRESH is still reported as CANCELLED_LOADING if a cancel arrived
                    // meanwhile. A cancelled expander left from an earlier expand in this instance
                    // counts too.
                    if (!cancelRequested && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())
                            ) {
                        // A null playlist is reported with whatever status loadPlaylist left, for
                        // example STALE or NOT_FOUND.
                        if (playlist != null) {
                            broadcastLoaded(filename, playlist);
                        } else {
                            broadcastNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached for a null or empty filename. broadcastError adds the filename extra
                    // only when it is not null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so a concurrent setCurrentPlaylist cannot swap the playlist
                // between reading its id and its other fields.
                Playlist target = currentPlaylist;
                if (target != null) {
                    String targetId = target.id;
                    // Missing extras default to 0, which is never a valid resource ID, so
                    // getStringArray below would throw Resources.NotFoundException. Callers must
                    // supply all four array IDs.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String targetFilename = intent.getStringExtra(EXTRA_TARGET_FILENAME);
                    // Only an empty string turns saving off here. A null filename with EXTRA_SAVE
                    // true still calls savePlaylist, which then reports ERROR_SAVING.
                    boolean save = !"".equals(targetFilename) && intent.getBooleanExtra(EXTRA_SAVE, false);
                    Playlist playlist = null;
                    if (!cancelRequested && target != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Id and title go through the constructor. The other metadata is
                            // copied next, so the expanded playlist keeps the source playlist's
                            // author, image, description and link.
                            expander = new Playlist.PlaylistExpander(target.id, target.title);
                            if (expander != null) {
                                String[] sources = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = target.author;
                                expander.imageUrl = target.imageUrl;
                                expander.description = target.description;
                                expander.link = target.link;
                                playlist = expander.expand(sources, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancel before or during expand wins even when
                    // build returned a playlist, and is reported once.
                    if (cancelRequested || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, targetId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist. broadcastExpanded then makes it
                        // current.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastExpanded(playlist);
                        // Saving follows the broadcast, so status moves from EXPANDED to SAVING,
                        // then to SAVED or ERROR_SAVING. The expand broadcast goes out even if the
                        // save fails.
                        if (save) {
                            savePlaylist(playlist, targetFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, targetId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current. With none loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, targetFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per instance and used by every broadcast helper. onCreate runs before any
        // intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used by savePlaylist is left alone while status is SAVING, so stopping the
        // service does not mark a save in progress as cancelled. Loaders that are still pending or
        // running a load are flagged cancelled instead.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, before that intent
            // queues for onHandleIntent, so a cancel reaches a job still running on the worker.
            // Setting loader.state directly marks the load cancelled without waiting for it.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super below and queued, and onHandleIntent
                // then does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Passes 0 as the maximum age, which turns the staleness check off, so a saved playlist of any
     * age loads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast19489_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    public static String getPrefsName() {
        return "com.mivorio.dev430593.app453820.Podcast19489.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status last written by setStatus from shared preferences, so any component with a
     * context can call it, even after the service has stopped. Returns UNKNOWN when nothing has
     * been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * These helpers compare only the stored status, so a job whose process ended mid-load leaves
     * LOADING or EXPANDING stored until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus readStatus = readStatus(wrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus readStatus = readStatus(wrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the playlist only when the file loads without being cancelled, failing or going
     * stale. Every other outcome returns null with its status recorded. A FileNotFoundException
     * maps to NOT_FOUND and other IOExceptions to ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        PlaylistStatus newStatus = null;
        Playlist result = null;
        // Stored in the field before loading so onStartCommand can cancel this load while load()
        // runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load(), so the age is measured from the moment loading began.
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load leaves newStatus null, so status stays LOADING and the result
                // is null.
                if (!loader.isCancelled()) {
                    if (!loader.isFailed()) {
                        long elapsedMillis = timestamp - loader.timestamp;
                        // A saved timestamp later than now also counts as stale. Example: with
                        // maxAgeMillis 86,400,000 (one day) and a playlist saved 90,000,000 ms
                        // earlier, 90,000,000 > 86,400,000, so the status is STALE and null is
                        // returned. With maxAgeMillis 0 the check is skipped.
                        boolean stale = maxAgeMillis > 0 && (elapsedMillis < 0 || elapsedMillis > maxAgeMillis);
                        if (stale) {
                            newStatus = PlaylistStatus.STALE;
                        } else {
                            result = loader.getPlaylist(this);
                            // FRESH is set here directly rather than through newStatus.
                            // AudioService is told before the caller checks for cancellation and
                            // broadcasts.
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(result);
                        }
                    } else {
                        newStatus = PlaylistStatus.ERROR_LOADING;
                    }
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
        }
        if (newStatus != null) {
            setStatus(newStatus);
        }
        return result;
    }

    /**
     * Any null or empty input, or an IOException from save, ends in ERROR_SAVING and an error
     * broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveFailed = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees this saving loader and, while status is
            // SAVING, does not mark it cancelled. A cancel through onStartCommand still sets its
            // state.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    saveFailed = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (saveFailed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds broadcast extras within this instance, and the preference feeds readStatus
     * in other components.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(PREF_STATUS, newStatus);
    }

    private void putStatus(String name, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously, so the status is stored before the next step or
                // broadcast runs.
                editor.commit();
            }
        }
    }

    private void broadcastLoaded(String filename, Playlist loaded) {
        if (loaded != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers that call getCurrentPlaylist already see the loaded
            // playlist.
            currentPlaylist = loaded;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so receivers can tell
        // why nothing loaded.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastExpanded(Playlist expanded) {
        if (expanded != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expanded;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Filename and playlist id are added only when they are not null. The status is always added,
     * so receivers tell failure from cancellation by it.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * IntentService needs a name, which it uses for its worker thread.
     */
    public Podcast19489_PlaylistManager() {
        super("Podcast19489_PlaylistManager");
    }

}
