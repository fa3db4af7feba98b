/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each requested by an intent action, and reports each outcome through local broadcasts carrying a
 * status name, file name or playlist id. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static helpers can query progress from other components
 * without a reference to the service. A loaded or expanded playlist is kept in a static field and
 * passed to AudioService. Expansion builds on that stored playlist and a save writes it out, so
 * both need an earlier load or expand in the same process. Cancel requests are caught on the main
 * thread in onStartCommand, which flags the work and cancels the active loader or expander.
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
 * IntentService for loading, expanding and saving playlists.
 */
public class Podcast19466_PlaylistManager extends IntentService {
    /**
     * Set only by onStartCommand on the main thread and read by the worker thread, hence volatile;
     * onHandleIntent checks it around the work to report a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader was created last, for a load or a save, so onStartCommand and
     * onDestroy can cancel it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The expander from the latest expansion; it stays set afterwards, so later cancellation
     * checks in onHandleIntent also look at it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives this service instance and is shared with callers of
     * getCurrentPlaylist; replaced after a successful load or expansion or through
     * setCurrentPlaylist, and used as the input for expand and save.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the status last given to setStatus; broadcasts report this one, while
     * readStatus serves the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Commands accepted by onHandleIntent, except that a cancel is acted on in onStartCommand.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Outcomes sent through the local broadcast manager, each with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Extra keys shared by command intents and outgoing broadcasts; FILENAME, PLAYLIST_ID and
     * STATUS also appear in broadcasts.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS";

    /**
     * One day: 1000 ms × 60 × 60 × 24 = 86,400,000 ms, used only when a load intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;

    public static String getActionPrefix() {
        return "com.mivorio.dev430593.app453820.Podcast19466.PlaylistManager.";
    }

    public Podcast19466_PlaylistManager() {
        super("Podcast19466_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which loadPlaylist treats as no age limit, so a file loaded without
     * cancellation or error is accepted however old it is.
     */
    static Intent createLoadIntent(final Context ctx, final String filenameUri) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, ctx,
                Podcast19466_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filenameUri);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the serializer reports
     * cancellation or an error. An error sets ERROR_LOADING; a cancellation leaves the status as it
     * was, LOADING when called from onHandleIntent, for the caller to report.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // began and compared with the timestamp the loader records.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillis = now - loader.timestamp;
                    // A max age of zero or less skips the age check; otherwise the age must lie in
                    // 0..maxAge. With maxAge 86,400,000 and a timestamp two hours old, 7,200,000
                    // passes and the status is FRESH; an age of 90,000,000, or a timestamp later
                    // than now, gives STALE and a null result.
                    if (maxAgeMillis <= 0L || ((ageMillis >= 0L && ageMillis <= maxAgeMillis))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores
                        // and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, caught before the broader IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the preferences file that persistStatus writes, so any context of the app can query
     * it; UNKNOWN is returned until a status is stored. The stored text goes to valueOf, so it
     * must be a PlaylistStatus constant name, as persistStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(
                "com.mivorio.dev430593.app453820.Podcast19466.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * True while the persisted status says a load or an expansion is in progress; SAVING and the
     * end states give false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        boolean loadingOrExpanding = false;

        PlaylistStatus status = readStatus(wrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loadingOrExpanding = true;
        }

        return loadingOrExpanding;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        boolean expanding = false;

        PlaylistStatus status = readStatus(wrapper);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }

        return expanding;
    }

    /**
     * Unlike isLoadingOrExpanding, this counts SAVING rather than LOADING as busy.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        boolean savingOrExpanding = false;

        PlaylistStatus status = readStatus(wrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            savingOrExpanding = true;
        }

        return savingOrExpanding;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance; every outcome broadcast goes through it and so stays
        // inside the app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel if in the middle of saving a file.
        if (status != PlaylistStatus.SAVING) {
            // Setting the loader's state to CANCELLED is how a running or pending load is asked to
            // stop.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, SAVING included.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so even an empty request then
                // moves on to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filenameUri = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filenameUri != null && !"".equals(filenameUri)) {
                    Playlist p = loadPlaylist(filenameUri, maxAgeMillis);
                    // A cancel from onStartCommand, a cancelled loader or a cancelled expander
                    // left from an earlier expansion all take the CANCELLED_LOADING branch, even
                    // when a playlist came back.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (p != null) {
                            if (p != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = p;
                                loadedIntent.putExtra(EXTRA_FILENAME, filenameUri);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filenameUri);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        // The error broadcast carries CANCELLED_LOADING and the file name.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filenameUri, null);
                    }
                } else {
                    // A null or empty name skips loading; the error broadcast then omits the name
                    // when it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filenameUri, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the stored playlist, not on anything in the intent; without
                // one it ends as ERROR_EXPANDING with neither file name nor id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist parent = currentPlaylist;
                if (parent != null) {
                    final String parentId = parent.id;
                    // The four string array resource ids default to 0 when absent; the arrays are
                    // read from this service's resources and passed to the expander in this order.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    Playlist expandedPlaylist = null;
                    final String filenameUri = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the flag is set and the name isn't empty; a null name still
                    // counts, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filenameUri)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (!cancelled) {
                        Resources res = null;
                        if (parent != null && (res = getResources()) != null) {
                            expander = new Playlist.PlaylistExpander(
                                    parent.id, parent.title);
                            if(expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = res
                                        .getStringArray(trackTypesResId);

                                // Copies the parent's link, author, description and image URL onto
                                // the expander; the id and title went in through the constructor.
                                expander.link = parent.link;
                                expander.author = parent.author;
                                expander.description = parent.description;
                                expander.imageUrl = parent.imageUrl;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel before or during the expansion is reported once, as CANCELLED_EXPANDING.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentId);
                    } else if (expandedPlaylist != null) {
                        // Order: status EXPANDED, AudioService notified, stored playlist replaced,
                        // broadcast sent, then the optional save, which moves the status to SAVING
                        // and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filenameUri);
                        }
                    } else {
                        // Reached when no playlist was built and nothing was cancelled; reported
                        // with the parent's id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, parentId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is stored now; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filenameUri = intent.getStringExtra(EXTRA_FILENAME);
                Playlist p = currentPlaylist;
                savePlaylist(p, filenameUri);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // Updates the field that broadcasts read and the persisted copy that readStatus reads;
        // each caller sets the status before broadcasting so both agree with the broadcast.
        status = newStatus;
        persistStatus("STATUS", status);
    }

    private void persistStatus(String name, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev430593.app453820.Podcast19466.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so the status is stored before setStatus returns
                // and before any broadcast that follows.
                editor.commit();
            }
        }
    }

    private void savePlaylist(final Playlist playlist, final String filenameUri) {
        // Needs a playlist and a non-empty name; otherwise ERROR_SAVING is broadcast, with the
        // name only when it isn't null.
        if (playlist != null && filenameUri != null && !"".equals(filenameUri)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel arriving during the save targets this loader,
            // though onDestroy leaves it alone while SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filenameUri);
                    // SAVED and the saved broadcast follow only when save returns without an
                    // IOException.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filenameUri);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filenameUri, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameUri, null);
        }
    }

    private void broadcastPlaylistSaved(final String filenameUri) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filenameUri);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastError(final String filenameUri, final String parentId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name so receivers can tell the cause apart; the file name and
        // playlist id are added only when not null.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filenameUri != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filenameUri);
        }
        if (parentId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, parentId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker thread is still busy with an earlier intent.
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then also cancels a running or pending
                // loader or expander.
                stopSelf();
            }
        }

        // Every intent, a cancel included, is still passed on and queued for onHandleIntent, where
        // the cancel action does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
