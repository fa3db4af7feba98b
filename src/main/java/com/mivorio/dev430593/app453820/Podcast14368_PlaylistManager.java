/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, reporting each
 * outcome through local broadcasts and persisting a status name in shared preferences. The current
 * playlist sits in a static field that the actions pass along: LOAD fills it from a file, EXPAND
 * builds a new playlist from it plus four string-array resources and replaces it, and SAVE writes
 * it under a given id. CANCEL is caught in onStartCommand on the main thread, so it can flag and
 * cancel the loader or expander that the worker is running; the worker checks for cancellation
 * after each long step. EXPAND and SAVE depend on an earlier LOAD or setSharedPlaylist, or they
 * end in an error status.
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

public class Podcast14368_PlaylistManager extends IntentService {
    /**
     * Written by LOAD, EXPAND and setSharedPlaylist, and read by EXPAND and SAVE, so whatever the
     * last successful step produced is what the next action works on.
     */
    private static Playlist sharedPlaylist;
    /**
     * Volatile because the main thread cancels this from onStartCommand and onDestroy while the
     * worker thread in onHandleIntent is using it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Replaced with a new loader on every load and every save, so a cancel reaches whichever one
     * is current.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * In-memory copy of the persisted status; broadcasts read this field for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL and not cleared afterwards, so any later LOAD or EXPAND handled by the
     * same instance also ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Every result and error goes out through this manager, so only receivers inside the app's own
     * process see them.
     */
    private LocalBroadcastManager broadcastManager;

    public Podcast14368_PlaylistManager() {
        super("Podcast14368_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which runs only when the age is
     * above 0, whereas a LOAD intent without this extra defaults to one day.
     */
    static Intent buildLoadIntent(final Context ctx, final String filename) {
        final Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast14368.PlaylistManager.action.LOAD", null, ctx, Podcast14368_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when the loader is cancelled
     * or has failed. A failed loader sets ERROR_LOADING. A cancelled one leaves the status at
     * LOADING, and the caller reports the cancellation.
     */
    private Playlist loadPlaylist(final String aFilename, final long aMaxAge) {
        Playlist playlist = null;
        PlaylistStatus errorStatus = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The clock is read before the load, so the age is measured from when loading
                // began.
                final long now = System.currentTimeMillis();
                this.playlistStore.load(this, aFilename);
                if (!this.playlistStore.isCancelled()) {
                    if (!this.playlistStore.isFailed()) {
                        // Example: a file stamped two hours ago gives diff 7,200,000 ms, under a
                        // one-day max age of 86,400,000, so it is FRESH; a timestamp in the future
                        // gives a negative diff and counts as STALE.
                        final long diff = now - this.playlistStore.timestamp;
                        if (aMaxAge > 0L && (diff < 0L || diff > aMaxAge)) {
                            this.setStatus(PlaylistStatus.STALE);
                        }
                        else {
                            playlist = this.playlistStore.getPlaylist(this);
                            this.setStatus(PlaylistStatus.FRESH);
                            // AudioService hears about the new playlist before onHandleIntent
                            // stores it in sharedPlaylist and sends PLAYLIST_LOADED.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            }
            catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
                this.setStatus(errorStatus);
            }
            catch (IOException e2) {
                e2.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
                this.setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so any component can ask for it even while the service is
     * stopped; it returns UNKNOWN when nothing has been stored, and valueOf only ever sees names
     * written by saveStatusPref.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences statusPrefs = ctx.getSharedPreferences("com.mivorio.dev430593.app453820.Podcast14368.PlaylistManager", Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev430593.app453820.Podcast14368.PlaylistManager.";
    }

    /**
     * Lets another component supply the playlist that a later EXPAND or SAVE will use, without
     * going through LOAD.
     */
    static void setSharedPlaylist(final Playlist aPlaylist) {
        Podcast14368_PlaylistManager.sharedPlaylist = aPlaylist;
    }

    private void savePlaylist(final Playlist aPlaylist, final String aPlaylistId) {
        // A null playlist, or a null or empty id, skips the save and falls through to ERROR_SAVING
        // and an error broadcast that carries the id as its FILENAME extra.
        if (aPlaylist != null && aPlaylistId != null && !"".equals(aPlaylistId)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new Playlist.PlaylistLoader(aPlaylist);
            if (this.playlistStore == null) {
                return;
            }
            try {
                this.playlistStore.save(this, aPlaylistId);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(aPlaylistId);
                // Returning here means the error tail below runs only for rejected input or an
                // IOException from save.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(aPlaylistId, null);
    }

    /**
     * Keeps the field and the preference in step; commit writes synchronously, so a readStatus
     * made after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus aStatus) {
        this.status = aStatus;
        this.saveStatusPref("STATUS", aStatus);
    }

    private void broadcastPlaylistSaved(final String aPlaylistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev430593.app453820.Podcast14368.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", aPlaylistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(final String aKey, final PlaylistStatus aStatus) {
        final SharedPreferences statusPrefs = this.getSharedPreferences("com.mivorio.dev430593.app453820.Podcast14368.PlaylistManager", Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            final SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(aKey, aStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current field, so each caller sets the failure status
     * first, and every call site here does so.
     */
    private void broadcastError(final String aFilename, final String aPlaylistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev430593.app453820.Podcast14368.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS", this.status.name());
        if (aFilename != null) {
            intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", aFilename);
        }
        if (aPlaylistId != null) {
            intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID", aPlaylistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return Podcast14368_PlaylistManager.sharedPlaylist;
    }

    /**
     * These three helpers test the persisted status, so they report whatever the last setStatus
     * wrote, even from a service instance that has since been destroyed.
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent reaches the worker thread, since every broadcast path depends
        // on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING, so a save in progress is not marked
        // cancelled when the service is destroyed.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isRunning() || this.playlistStore.isPending())) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.Podcast14368.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load, including the empty-filename failure just below.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME");
                // Default maximum age is one day.
                final long maxAge = intent.getLongExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(filename, maxAge);
                // A cancelled loader makes loadPlaylist return null with the status still LOADING,
                // so this check must come before the null test to turn that into CANCELLED_LOADING
                // instead of PLAYLIST_NOT_LOADED.
                if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev430593.app453820.Podcast14368.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast goes out, so
                        // receivers calling getSharedPlaylist get the one just loaded.
                        Podcast14368_PlaylistManager.sharedPlaylist = playlist;
                        broadcast.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                }
                // Reaching here means a null result without cancellation, so the status is STALE,
                // NOT_FOUND or ERROR_LOADING, and the STATUS extra tells receivers which.
                final Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev430593.app453820.Podcast14368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS", this.status.name());
                broadcast.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(broadcast);
            }
            else if ("com.mivorio.dev430593.app453820.Podcast14368.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist sharedPlaylist = Podcast14368_PlaylistManager.sharedPlaylist;
                if (sharedPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                // The id is captured up front so that later error broadcasts can name the
                // playlist.
                final String playlistId = sharedPlaylist.id;
                // All four ids are passed to getStringArray below, so each must name a
                // string-array resource.
                final int filesResId = intent.getIntExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descsResId = intent.getIntExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String savePlaylistId = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a FILENAME that is not empty; a missing FILENAME
                // passes this test but is then rejected by savePlaylist with ERROR_SAVING.
                final boolean savePlaylist = !"".equals(savePlaylistId) && intent.getBooleanExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded = null;
                // A CANCEL that came before expansion started skips the expand and sets
                // CANCELLED_EXPANDING here, which the status check below uses to avoid sending a
                // second broadcast.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, sharedPlaylist.id);
                }
                else if (sharedPlaylist != null) {
                    final Resources res = this.getResources();
                    if (res != null) {
                        this.playlistExpander = new Playlist.PlaylistExpander(sharedPlaylist.id, sharedPlaylist.title);
                        if (this.playlistExpander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descs = res.getStringArray(descsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            final Playlist.PlaylistExpander expander = this.playlistExpander;
                            // The expander copies the header fields from the current playlist,
                            // then expand merges the four arrays and build returns the new
                            // playlist.
                            expander.author = sharedPlaylist.author;
                            expander.imageUrl = sharedPlaylist.imageUrl;
                            expander.description = sharedPlaylist.description;
                            expander.link = sharedPlaylist.link;
                            expanded = expander.expand(files, titles, descs, trackTypes).build();
                        }
                    }
                }
                // Checked again after expanding, because a CANCEL can arrive while expand is
                // running; a cancelled expansion is discarded even if build produced a result.
                if (this.cancelled || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    if (this.status != PlaylistStatus.CANCELLED_EXPANDING) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    return;
                }
                if (expanded != null) {
                    // Order on success: the status becomes EXPANDED, AudioService is told, the
                    // shared playlist is replaced and announced, and an optional save then moves
                    // the status on to SAVING and then SAVED or ERROR_SAVING.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist.
                    // sharedPlaylist is replaced with the expanded one just below.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        final Intent expandedBroadcast = new Intent();
                        expandedBroadcast.setAction("com.mivorio.dev430593.app453820.Podcast14368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Podcast14368_PlaylistManager.sharedPlaylist = expanded;
                        expandedBroadcast.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedBroadcast);
                    }
                    if (savePlaylist) {
                        this.savePlaylist(expanded, savePlaylistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else if ("com.mivorio.dev430593.app453820.Podcast14368.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // With no shared playlist, or a null or empty FILENAME, this ends in ERROR_SAVING
                // and an error broadcast instead of a save.
                this.savePlaylist(Podcast14368_PlaylistManager.sharedPlaylist, intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME"));
            }
            else {
                // Cancellation is handled in onStartCommand.
                "com.mivorio.dev430593.app453820.Podcast14368.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL acts at once rather than
     * waiting behind the task the worker is running.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.Podcast14368.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is set first so that the worker's next check sees it even when no
                // loader or expander exists yet.
                this.cancelled = true;
                if (this.playlistStore != null) {
                    this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy and its own
                // cancellation checks.
                this.stopSelf();
            }
        }
        // The CANCEL intent is still handed to the superclass; if it reaches onHandleIntent, it
        // falls into the last branch, which does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
