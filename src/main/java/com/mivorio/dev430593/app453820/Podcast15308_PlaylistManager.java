/*
 * An IntentService that loads, expands and saves a Playlist one intent at a time on its worker
 * thread, and reports each outcome as a local broadcast with CATEGORY_DEFAULT. The static
 * currentPlaylist links the steps. A successful LOAD sets it. EXPAND reads it and replaces it with
 * the expanded result. SAVE writes whatever it holds. Every status change is kept in a volatile
 * field and also committed to SharedPreferences, so other components can query it through
 * readStatus and the isLoading, isExpanding and isSaving helpers; CANCEL and onDestroy act from
 * the main thread on the loader or expander that the worker is using.
 */
package com.mivorio.dev430593.app453820;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */

public class Podcast15308_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix, so receivers can use it to build or
     * match them.
     */
    public static String getActionPrefix() {
        return PREFIX;
    }

    private static final String PREFIX = "com.mivorio.dev430593.app453820.Podcast15308.PlaylistManager.";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    /**
     * The extra keys are written out in full and are not built from PREFIX, so changing PREFIX
     * does not rename them.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS";


    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED =BROADCAST_PREFIX+"PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =BROADCAST_PREFIX+"PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =BROADCAST_PREFIX+"ERROR";

    /**
     * This field is static, so it is shared by every instance and outlives onDestroy. It is
     * written by the worker thread on LOAD and EXPAND, and by setCurrentPlaylist from any caller.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Each new instance starts this field at UNKNOWN, but the stored preference keeps whatever
     * value was last committed.
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
    /**
     * The code only ever sets this to true. After a CANCEL, every later LOAD or EXPAND handled by
     * the same instance ends in its cancelled branch.
     */
    private volatile boolean cancelled;


    public Podcast15308_PlaylistManager() {
        super("Podcast15308_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here, on the main thread, because onHandleIntent handles intents
            // one after another: a CANCEL waiting in the queue would only run after the current
            // load or expand had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by writing its state field directly. Afterward,
                    // onHandleIntent checks isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        // During SAVING, the loader field holds the loader that savePlaylist created, so it is
        // left alone and the file write is not cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    static Intent createLoadIntent(Context caller, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, caller, Podcast15308_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the age check in loadPlaylist. If this extra is missing,
        // onHandleIntent falls back to one day, which is 86,400,000 ms.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null and sets NOT_FOUND, ERROR_LOADING or STALE on failure. It also returns null
     * when the loader ends cancelled, leaving status unchanged, or failed, setting ERROR_LOADING.
     * Example: now=10,000, lastModified=4,000 gives age 6,000, so with a max of 5,000 the result
     * is STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {

        // The loader is stored in a field so that CANCEL and onDestroy can reach it while load
        // runs.
        this.loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The time is taken before load starts, so time spent loading does not add to the
                // age.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!(this.loader.isCancelled() || this.loader.isFailed())) {
                    long age = now-this.loader.timestamp;
                    // A negative age, meaning the timestamp is later than now, also fails this
                    // check and gives STALE. For example, with a max of 86,400,000 and an age of
                    // 90,000,000, the result is STALE.
                    if( (maxAgeMillisecs <= 0)  || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation, so it hears about the load even if the result is later
                        // dropped.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus( PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before any work starts, so isLoading reports true for the
                // whole load.
                this.setStatus( PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                // A null or empty file name skips loading entirely and gives an ERROR_LOADING
                // broadcast.
                if (fileName != null && !"".equals(fileName)) {

                    Playlist playlist = this.loadPlaylist(fileName, maxAgeMillisecs);

                    // Cancellation wins over a loaded playlist: the playlist is dropped and
                    // currentPlaylist stays unchanged. The expander checked here may be left over
                    // from an earlier EXPAND on this instance.
                    if ((this.cancelled) || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus( PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful load that was not
                            // cancelled; later EXPAND and SAVE intents act on it.
                            currentPlaylist=playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        return;
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status lets receivers tell STALE from NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                } else {
                    setStatus( PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // The id is kept so that error broadcasts sent after the expand carry the source
                // playlist's id.
                String errorPlaylistId = null;
                this.setStatus( PlaylistStatus.EXPANDING);
                // The static is read once into a local, so a call to setCurrentPlaylist during
                // expansion does not switch the playlist being expanded.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    errorPlaylistId = playlist.id;
                    // A missing extra gives id 0, and getStringArray throws
                    // Resources.NotFoundException for 0. This code does not catch it, so callers
                    // must supply all four ids.
                    final int resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resTrackTypeesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes the empty-string test, because "".equals(null) is
                    // false. savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false) );

                    Playlist expandedPlaylist;
                    // This branch reports the cancel at once. The check after the expand then sees
                    // CANCELLED_EXPANDING and does not send a second error.
                    if (this.cancelled) {
                        this.setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {

                            // The expander is stored in a field so that CANCEL and onDestroy can
                            // cancel it while expand runs.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {

                                String[] files = resources.getStringArray(resFilesId);
                                String[] titles = resources.getStringArray(resTitlesId);
                                String[] descriptions = resources.getStringArray(resDescriptionsId);
                                String[] trackTypes = resources.getStringArray(resTrackTypeesId);

                                // These fields are copied so the expanded playlist keeps the
                                // source playlist's author, description, image and link.
                                this.expander.author = playlist.author;
                                this.expander.description = playlist.description;
                                this.expander.imageUrl = playlist.imageUrl;
                                this.expander.link = playlist.link;


                                expandedPlaylist = expander.expand(files,titles,descriptions,trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // A cancel that arrives during expansion drops the result, so currentPlaylist
                    // is not replaced.
                    if (this.cancelled || (this.expander != null && this.expander.isCancelled())) {
                        if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, errorPlaylistId);
                        }
                        return;
                    } else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; then currentPlaylist is replaced and the
                        // EXPANDED broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs on the same worker thread after the EXPANDED broadcast, so
                        // receivers see EXPANDED first and then SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, errorPlaylistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a file name
                    // nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus( PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // SAVE writes whatever currentPlaylist holds. If it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = Podcast15308_PlaylistManager.currentPlaylist;
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Any failure falls through to the shared tail, which broadcasts ERROR_SAVING with the file
     * name: a null playlist, a null or empty name, or an IOException. This method also replaces
     * the loader field, which is why onDestroy skips the loader while SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus( PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {

                try {
                    loader.save(this, fileName);
                    setStatus( PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                    // Returning here skips the shared error path at the end of the method.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus( PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The broadcasts read the in-memory field, so setStatus must run before broadcastError if the
     * STATUS extra is to show the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastSaved(String fileName) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(Podcast15308_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(Podcast15308_PlaylistManager.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The method returns UNKNOWN when the key is absent. It reads the same preferences file that
     * putStatus writes, and that file only ever holds enum names, which valueOf can parse.
     */
    static PlaylistStatus readStatus(ContextWrapper caller) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = caller.getSharedPreferences("com.mivorio.dev430593.app453820.Podcast15308.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status=PlaylistStatus.valueOf( prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app453820.Podcast15308.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the next step runs
                // or any broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field. The file name and playlist id are added only
     * when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Podcast15308_PlaylistManager.BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(Podcast15308_PlaylistManager.EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(Podcast15308_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(Podcast15308_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * This replaces the shared playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist current) {
        currentPlaylist = current;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, not the field. The stored value is not reset when the
     * service starts, so it can be left over from an earlier run.
     */
    static boolean isExpanding(ContextWrapper caller) {
        return readStatus(caller) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper caller) {
        PlaylistStatus status = readStatus(caller);
        // EXPANDING counts as loading here, and isSaving counts it too.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper caller) {
        PlaylistStatus status = readStatus(caller);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
