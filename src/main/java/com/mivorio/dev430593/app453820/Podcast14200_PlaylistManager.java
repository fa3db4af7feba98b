/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through a persisted status and local broadcasts. LOAD reads a saved playlist and
 * checks its age. EXPAND builds a new playlist from the shared one plus four string-array
 * resources, and can save it afterward. SAVE writes the shared playlist to a file. The static
 * sharedPlaylist holds the latest loaded or expanded playlist and is set before the matching
 * broadcast goes out, while a CANCEL intent is caught in onStartCommand so it can flag the loader
 * or expander that the worker is running.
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
 * The status field and the STATUS preference are kept in step by routing every change through
 * setStatus, so static helpers can read the status without a service instance.
 */
public class Podcast14200_PlaylistManager extends IntentService {

    /**
     * The {@link Playlist} being managed.
     */
    private static Playlist sharedPlaylist;

    /**
     * The task that is currently loading or saving the playlist.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The task that is currently expanding the playlist.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The current status of the manager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Whether a cancel request has been received.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate and used by every broadcast, so results are delivered only inside the app
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    /** Prefix for all intent actions. */
    public static String getPrefix() {
        // The action and broadcast strings below start with this value; the extra keys use a
        // shorter prefix without the Podcast14200 segment.
        return "com.mivorio.dev430593.app453820.Podcast14200.PlaylistManager.";
    }

    public Podcast14200_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast14200_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast14200.PlaylistManager.action.LOAD", null,
                context, Podcast14200_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist skip the age check, so a load started from this intent
        // accepts a saved playlist of any age.
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only if the read neither failed nor was cancelled and the saved
     * timestamp is within maxAgeMilliseconds. Otherwise it returns null with status STALE,
     * NOT_FOUND or ERROR_LOADING. A failed read that throws nothing is ERROR_LOADING too; a
     * cancelled one leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        PlaylistStatus errorStatus;
        if (loader != null) {
            try {
                // The time is taken before the read, so a slow read does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with maxAge 86,400,000 (one day) and a saved timestamp 7,200,000 ms
                    // before now, age is 7,200,000, so the result is FRESH. A timestamp later than
                    // now gives a negative age and STALE unless maxAge is 0 or less.
                    if ((maxAgeMilliseconds <= 0) || ((age >= 0) && (age <= maxAgeMilliseconds))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation, so it receives the playlist even if the load is then
                        // reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    // A cancelled read that did not fail sets no status here, so LOADING stays
                    // until onHandleIntent reports CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Returning inside the try means only the catch paths reach the
                // setStatus(errorStatus) call below.
                return playlist;
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is an IOException, so it has to be caught first to yield
                // NOT_FOUND rather than ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet; valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences("com.mivorio.dev430593.app453820.Podcast14200.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status =
                    PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Replaces the playlist that SAVE writes and that EXPAND builds from.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        IOException exception = null;
        // A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
        // broadcast, and no write is attempted.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            exception = new IOException();
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field, so onDestroy and CANCEL can reach it; onDestroy leaves
            // it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    exception = ex;
                }
            }
        }
        if (exception != null) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError reads the status field, so ERROR_SAVING must be set first; a null
            // filename leaves the FILENAME extra out.
            broadcastError(filename, null);
        }
    }

    /**
     * Must run before any broadcast, because the broadcasts copy the status field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String name, PlaylistStatus value) {
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev430593.app453820.Podcast14200.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    static Playlist getSharedPlaylist() { return sharedPlaylist;  }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the stored preference, so they return the last written status, which
     * remains after the service stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before it delivers any intent, so the broadcast helpers
        // always find this set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is not marked cancelled; a pending or running load loader is
        // marked CANCELLED by setting its state directly, and a pending or running expander is
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.Podcast14200.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so an empty or missing name
                // still moves from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always puts 0.
                long maxAge = intent.getLongExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
                Playlist playlist = null;
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes priority over the result, so even a loaded playlist is
                    // reported as CANCELLED_LOADING and not published. The expander check also
                    // catches an expander left cancelled by an earlier EXPAND on this instance.
                    if (cancelled
                            || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction("com.mivorio.dev430593.app453820.Podcast14200.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast, so receivers that call
                            // getSharedPlaylist get this playlist.
                            sharedPlaylist = playlist;
                            playlistLoadedIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", filename);
                            playlistLoadedIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction("com.mivorio.dev430593.app453820.Podcast14200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        playlistNotLoadedIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS", status.name());
                        playlistNotLoadedIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev430593.app453820.Podcast14200.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion starts from the last loaded or expanded playlist; without one, it ends
                // in ERROR_EXPANDING with neither filename nor id in the error broadcast.
                Playlist existingPlaylist = sharedPlaylist;
                if (existingPlaylist != null) {
                    String playlistId = existingPlaylist.id;
                    boolean savePlaylist = false;
                    // Each id must name a string-array resource; with the default 0,
                    // getStringArray throws Resources.NotFoundException, which is not caught here.
                    int filesResId = intent.getIntExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this test, so a save requested without a
                    // filename ends in ERROR_SAVING inside savePlaylist.
                    if (!"".equals(filename)
                            && intent.getBooleanExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        savePlaylist = true;
                    }
                    // Checked before any work, so a cancel that has already arrived skips building
                    // the playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                    } else if (existingPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies the id, title, author, link, description and
                            // image URL of the existing playlist, so the expanded playlist keeps
                            // the same id in its broadcasts.
                            expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = existingPlaylist.author;
                                expander.link = existingPlaylist.link;
                                expander.description = existingPlaylist.description;
                                expander.imageUrl = existingPlaylist.imageUrl;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (cancelled || ((expander != null) && expander.isCancelled())) {
                        // The early cancel branch has already reported CANCELLED_EXPANDING; this
                        // guard stops a second error broadcast for the same request.
                        if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, which is also published just
                        // below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction("com.mivorio.dev430593.app453820.Podcast14200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = playlist;
                            playlistLoadedIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                        if (savePlaylist) {
                            // Saving runs after the EXPANDED broadcast, so receivers see
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when the resources were unavailable or the expander built no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev430593.app453820.Podcast14200.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before the call so onDestroy will not cancel the saving loader; on
                // invalid input, savePlaylist goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev430593.app453820.Podcast14200.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent runs on the worker, so
        // CANCEL takes effect here at once instead of waiting behind the running request. It is
        // still passed to super, then queued and ignored by onHandleIntent.
        if ((intent != null) && "com.mivorio.dev430593.app453820.Podcast14200.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // The flag is never cleared, so any later request handled by this instance is treated
            // as cancelled.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation for any task
            // still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastSaved(String filename) {
        final Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction("com.mivorio.dev430593.app453820.Podcast14200.PlaylistManager.broadcast.PLAYLIST_SAVED");
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent playlistNotSavedIntent = new Intent();
        playlistNotSavedIntent.setAction("com.mivorio.dev430593.app453820.Podcast14200.PlaylistManager.broadcast.ERROR");
        playlistNotSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is copied at send time, so callers set the status first. The filename
        // and id extras are added only when they are not null.
        playlistNotSavedIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            playlistNotSavedIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            playlistNotSavedIntent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(playlistNotSavedIntent);
    }
}
