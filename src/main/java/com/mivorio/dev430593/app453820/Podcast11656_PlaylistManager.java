/*
 * Runs playlist work on the IntentService's single worker thread: LOAD reads a playlist file
 * through a PlaylistLoader, EXPAND builds a larger playlist from the current one plus string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in the volatile field and in private shared preferences, so static helpers such as
 * readStatus and isLoadingOrExpanding can report progress to other components. Results go out as
 * local broadcasts (PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or
 * ERROR), and a successful load or expansion also replaces the static current playlist. A CANCEL
 * intent is acted on at once in onStartCommand, on the main thread, by flagging the loader or
 * expander that is running.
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

public class Podcast11656_PlaylistManager extends IntentService {

    /**
     * Written from the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcastError copies its name into the ERROR notice, so it must be set before that call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives each service instance; EXPAND and SAVE start from whatever
     * an earlier LOAD or EXPAND left here.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the loader for both loading and saving; onStartCommand and onDestroy may flag it
     * cancelled from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL intent; once set, a LOAD or EXPAND handled afterwards by this instance ends
     * as cancelled.
     */
    private volatile boolean cancelled;
    
    public Podcast11656_PlaylistManager() {
        super("Podcast11656_PlaylistManager");
    }

    /**
     * Builds a LOAD request for the given file; the max age of 0 turns off the staleness check in
     * loadPlaylist, which only compares ages when the limit is positive.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent i = new Intent("com.mivorio.dev430593.app453820.Podcast11656.PlaylistManager.action.LOAD", null,
                context, Podcast11656_PlaylistManager.class);
        i.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", playlistFilename);
        i.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns null when the loader is cancelled or fails, or the file is stale, missing or
     * unreadable. A loader failure sets ERROR_LOADING; on a cancel the status is left as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load runs, so the time spent reading is not added to
                // the file's age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(Podcast11656_PlaylistManager.this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    if (playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist; // == null
                }
                // With a one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms before now
                // is stale; a timestamp in the future gives a negative age and is stale too.
                long age = now - playlistLoader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    // playlist has expired
                    setStatus(PlaylistStatus.STALE);
                    return playlist; // == null
                }
                playlist = playlistLoader.getPlaylist(Podcast11656_PlaylistManager.this);
                // FRESH is stored before AudioService hears of the new playlist, so a readStatus
                // during that call already sees FRESH.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev430593.app453820.Podcast11656.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefsName() {
        return "com.mivorio.dev430593.app453820.Podcast11656.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, because every broadcast helper sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        /*
         * Let the saving finish if it's in progress
         */
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may pass a null intent when the system restarts the service; there is no
        // work to do then.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        
        if ("com.mivorio.dev430593.app453820.Podcast11656.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored first, so isLoadingOrExpanding reports true for the whole load,
            // even one that later fails.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME");
            // defaults to one day
            final long maxAgeMillis = intent.getLongExtra(
                    "com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

            // A missing or empty name fails at once with ERROR_LOADING, and the ERROR notice then
            // carries no file name if it was null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel takes priority over the result: even when a playlist came back, a
                // cancel flag on the service, loader or expander overwrites the status set by
                // loadPlaylist with CANCELLED_LOADING.
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev430593.app453820.Podcast11656.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static current playlist is replaced before the broadcast goes out,
                        // so receivers can read it through getCurrentPlaylist.
                        Podcast11656_PlaylistManager.setCurrentPlaylist(playlist);
                        i.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", filename);
                        i.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    // A null result without a cancel means loadPlaylist already set STALE,
                    // NOT_FOUND or ERROR_LOADING, and that status goes into the notice so
                    // receivers can tell the cases apart.
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev430593.app453820.Podcast11656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                }
            }
        } else if ("com.mivorio.dev430593.app453820.Podcast11656.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Works on a local copy of the shared static, so a later setCurrentPlaylist cannot
            // swap it mid-expansion.
            Playlist basePlaylist = currentPlaylist;
            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist newPlaylist = null;
            final String basePlaylistId = basePlaylist.id;
            final int filesResId = intent.getIntExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra(
                    "com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra(
                    "com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String toFilename = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME");
            // Saving needs the SAVE_AFTER_EXPANDING flag and a name other than the empty one; a
            // null name passes this test, but savePlaylist then ends with ERROR_SAVING.
            final boolean saveIfSuccess = !"".equals(toFilename) && intent.getBooleanExtra(
                    "com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            // A cancel received before this point ends the expansion before any resources are
            // read.
            if (cancelled) {
                // expansion was cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            } else if (basePlaylist == null) {
                newPlaylist = null;
            } else {
                Resources res = getResources();
                if (res == null) {
                    newPlaylist = null;
                } else {
                    // The expander is stored in the field before expansion, so a CANCEL handled in
                    // onStartCommand can reach it.
                    playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.folder);
                    if (playlistExpander != null) {
                        // Each id must name a string-array resource; getStringArray throws
                        // Resources.NotFoundException for an id that doesn't, including the
                        // default of 0.
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Link, description, title and category are copied from the base before
                        // expand, so the new playlist keeps them.
                        playlistExpander.link = basePlaylist.link;
                        playlistExpander.description = basePlaylist.description;
                        playlistExpander.title = basePlaylist.title;
                        playlistExpander.category = basePlaylist.category;
                        newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // As on the load path, the expander's cancel flag wins over any playlist it produced.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                // Expansion was cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylistId);
            } else if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                
                // Let the AudioService know the playlist was expanded.
                AudioService.onPlaylistExpanded(newPlaylist);

                if (newPlaylist != null) {
                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev430593.app453820.Podcast11656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    Podcast11656_PlaylistManager.setCurrentPlaylist(newPlaylist);
                    i.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    broadcastManager.sendBroadcast(i);
                }

                // Saving runs only after EXPANDED has been stored and broadcast; savePlaylist then
                // moves the status on to SAVING, and then SAVED or ERROR_SAVING.
                if (saveIfSuccess) {
                    savePlaylist(newPlaylist, toFilename);
                }
            } else {
                // Reached when no new playlist was produced, for example when getResources
                // returned null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylistId);
            }
        } else if ("com.mivorio.dev430593.app453820.Podcast11656.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // SAVE always writes the static current playlist; with none loaded, savePlaylist
            // reports ERROR_SAVING.
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        } else if ("com.mivorio.dev430593.app453820.Podcast11656.PlaylistManager.action.CANCEL".equals(action)) {
            // Handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a CANCEL takes effect while the worker is still busy with an
        // earlier intent instead of waiting its turn in the queue.
        if (intent != null && "com.mivorio.dev430593.app453820.Podcast11656.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            Podcast11656_PlaylistManager.this.stopSelf();
        }
        // super still queues the intent, so CANCEL also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(final Playlist playlist, final String toFilename) {
        // A null playlist, a null name and an empty name all fail before any file is touched.
        if (playlist == null || toFilename == null || "".equals(toFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(toFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new loader replaces the field, so the CANCEL and onDestroy checks now see the saver;
        // onDestroy leaves it running while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(Podcast11656_PlaylistManager.this, toFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(toFilename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(toFilename, null);
            }
        }
    }

    /**
     * Every status change goes through here, so the volatile field and the stored copy that
     * readStatus sees stay in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus("STATUS", newStatus);
    }

    private void storeStatus(final String key, PlaylistStatus s) {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev430593.app453820.Podcast11656.PlaylistManager", MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, s.name());
                // commit writes synchronously, so the stored status is in place before the worker
                // moves on to the next step.
                editor.commit();
            }
        }
    }
    
    /**
     * Reads the stored status rather than a live instance, so any component can call it, even
     * while the service is not running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Broadcast the PLAYLIST_SAVED notice for the given file.
     * 
     * @param filename
     */
    private void broadcastSaved(final String filename) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev430593.app453820.Podcast11656.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcast the ERROR notice with the current status and, where given,
     * the file name and the playlist ID.
     * 
     * @param filename
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev430593.app453820.Podcast11656.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Replaces the playlist that EXPAND and SAVE start from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
