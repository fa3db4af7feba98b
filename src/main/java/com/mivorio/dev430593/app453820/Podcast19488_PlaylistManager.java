/*
 * Runs playlist loading, expansion and saving as queued background work, and reports each outcome
 * through local broadcasts. It also writes a PlaylistStatus to shared preferences, so other
 * components can check progress through the static getStatus and is... helpers without holding the
 * service. onHandleIntent handles requests one at a time on the worker thread, while
 * onStartCommand sees a cancel request first and flags the running loader or expander. The static
 * currentPlaylist is the shared state: load and expand replace it on success, expand reads it as
 * its source, and save writes it out. Status is always written before the broadcast that reports
 * it.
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

public class Podcast19488_PlaylistManager extends IntentService {
    /**
     * Shared start of every intent and broadcast action; receivers must match the full constants
     * below, not this prefix alone.
     */
    private static final String actionPrefix="com.mivorio.dev430593.app453820.Podcast19488.PlaylistManager.";

    // Intent action values
    private static final String ACTION_LOAD = actionPrefix+"action.LOAD";
    private static final String ACTION_EXPAND = actionPrefix+"action.EXPAND";
    private static final String ACTION_SAVE = actionPrefix+"action.SAVE";
    private static final String ACTION_CANCEL = actionPrefix+"action.CANCEL";

    // Broadcast action values
    public static final String BROADCAST_PLAYLIST_LOADED = actionPrefix+"broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix+"broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = actionPrefix+"broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = actionPrefix+"broadcast.ERROR";

    /**
     * Extras use their own prefix, which differs from actionPrefix, so senders and receivers must
     * use these constants rather than rebuilding the strings.
     */
    private static final String extraPrefix="com.mivorio.dev430593.app453820.PlaylistManager.";

    // Extra values
    public static final String EXTRA_PLAYLIST_ID = extraPrefix+"extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = extraPrefix+"extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = extraPrefix+"extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = extraPrefix+"extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix+"extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix+"extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix+"extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix+"extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the PlaylistStatus name on error and not-loaded broadcasts, so receivers can tell
     * NOT_FOUND, STALE, cancelled and error cases apart.
     */
    private static final String EXTRA_STATUS = extraPrefix+"extra.STATUS";

    /**
     * Static, so it outlives one service instance and can be read through getCurrentPlaylist; it
     * is replaced only after a successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it; savePlaylist also reuses it for the saving loader.
     */
    private volatile Playlist.PlaylistLoader playlistFile = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Mirrors the value last written to preferences by setStatus; broadcasts read it for
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Set only by a cancel request and never cleared, so once set it makes every later load or
     * expand handled by this instance report as cancelled.
     */
    private volatile boolean cancelled = false;

    public static String getActionPrefix() {
        return actionPrefix;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved playlist however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast19488_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads preferences rather than the status field, so it works when no service instance is
     * running; the file name must match the one writeStatus uses. A stored string that is not an
     * enum name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev430593.app453820.Podcast19488.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null) {
            if (preferences.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    public Podcast19488_PlaylistManager() {
        super("Podcast19488_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING, playlistFile is the loader doing the save, so its state is left alone; a
        // running expander is cancelled in any case.
        if(status != PlaylistStatus.SAVING) {
            if (playlistFile != null &&
                    (playlistFile.isRunning() || playlistFile.isPending())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the max age defaults to one day.
                // createLoadIntent always passes 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // An empty or missing name is rejected before any file access; with a null name
                // the error broadcast carries no filename extra.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
                    // Cancellation wins over the result: loadPlaylist may already have set FRESH
                    // and called AudioService.onPlaylistLoaded, yet status becomes
                    // CANCELLED_LOADING and currentPlaylist is not replaced. An expander left
                    // cancelled by an earlier expand in this instance also counts.
                    if(cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sendBroadcast, so a receiver that calls
                                // getCurrentPlaylist gets the new playlist.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(Podcast19488_PlaylistManager.EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(Podcast19488_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Reached for STALE, NOT_FOUND or ERROR_LOADING; status already holds
                            // which one it was, set inside loadPlaylist.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once, so the whole expansion works on a single source even if
                // currentPlaylist is replaced meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                Playlist loadedPlaylist = null;
                if(sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = sourcePlaylist.id;
                    boolean savePlaylist = false;
                    // All four array ids must be passed: a missing extra defaults to 0, which is
                    // not a valid resource id, so getStringArray cannot resolve it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename extra gives null, which passes this test; savePlaylist
                    // then rejects the null name and reports ERROR_SAVING.
                    if(!"".equals(fileName)) {
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if(!cancelled) {
                        if (sourcePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Kept in the field, not only a local, so a cancel arriving on the
                                // main thread can reach this expander while expand runs.
                                playlistExpander =  new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    Playlist.PlaylistExpander expander = playlistExpander;
                                    expander.title = sourcePlaylist.title;
                                    expander.description = sourcePlaylist.description;
                                    expander.author = sourcePlaylist.author;
                                    expander.imageUrl = sourcePlaylist.imageUrl;
                                    // The source's title, description, author and image URL are copied
                                    // onto the expander first, so the expanded playlist keeps
                                    // them.
                                    loadedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after expand, because a cancel can arrive while it runs; a cancel
                    // before it is reported here too, once.
                    if(cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (loadedPlaylist != null) {
                            // Status is EXPANDED before any listener hears of the result; if
                            // saving follows, it moves on to SAVING and then SAVED or
                            // ERROR_SAVING, each with its own broadcast.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the expanded playlist, before currentPlaylist is
                            // switched to it.
                            AudioService.onPlaylistExpanded(loadedPlaylist);
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(Podcast19488_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (savePlaylist) {
                                savePlaylist(loadedPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The save uses whatever currentPlaylist holds when this intent is handled, which
                // may be a playlist loaded or expanded by an earlier queued intent.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null) {
            final String action = intent.getAction();
            // Cancel is handled here because onStartCommand runs on the main thread and so is not
            // stuck behind the work running in onHandleIntent. stopSelf then ends the service, and
            // onDestroy repeats the cancellation for anything still pending.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if(playlistFile != null) {
            try {
                // Taken before load, so age counts the time spent loading as well.
                long now = System.currentTimeMillis();

                playlistFile.load(this, fileName);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // Example: with maxAge of one day (86,400,000 ms) and a file timestamp two
                    // days old, age is 172,800,000, which exceeds maxAge, so the result is STALE
                    // and null is returned. A timestamp in the future gives a negative age, which
                    // is also rejected whenever maxAge is positive.
                    long age = (now - playlistFile.timestamp);
                    // a max age of zero or less accepts a playlist of any age
                    if(maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                // Caught before IOException because it is a subclass; a missing file gets its own
                // NOT_FOUND status instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, a null name and an empty name all skip the save and fall through to
        // ERROR_SAVING below.
        if(playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if(playlistFile != null) {
                try {
                    playlistFile.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    // Returning here is what keeps a successful save from reaching the error
                    // status and broadcast at the end.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String pref, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev430593.app453820.Podcast19488.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString(pref, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows, and getStatus callers see the value that matches it.
                edit.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so callers must call setStatus before this to report the right
        // outcome.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if(playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The saved broadcast carries only the filename; receivers needing the playlist read
     * getCurrentPlaylist.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Podcast19488_PlaylistManager.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
