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
 * This class carries out the work of loading, expanding and saving a playlist in its own thread
 * and reports the results with local broadcasts.
 * <p>
 * If an intent with action ACTION_CANCEL is received while this class is carrying out a load or
 * expand, the load or expand is cancelled and the service stops itself.
 */
public class Podcast25407_PlaylistManager extends IntentService {

    /**
     * USER_PREFS is this prefix without its trailing dot, so changing the prefix also renames the
     * preferences file and loses any stored status.
     */
    private static final String PREFIX = "com.mivorio.dev430593.app453820.Podcast25407.PlaylistManager.";

    // Prefix used in the names of the extras
    private static final String EXTRA_PREFIX = "com.mivorio.dev430593.app453820.PlaylistManager.";

    /**
     * Broadcast action sent when a playlist has been loaded successfully.
     */
    public static final String BROADCAST_ACTION_LOADED = PREFIX
            + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action sent when a playlist has been expanded successfully.
     */
    public static final String BROADCAST_ACTION_EXPANDED = PREFIX
            + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action sent when a playlist has been saved successfully.
     */
    public static final String BROADCAST_ACTION_SAVED = PREFIX
            + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action sent when a playlist has not been loaded; EXTRA_STATUS holds the status.
     */
    public static final String BROADCAST_ACTION_NOT_LOADED = PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action sent when loading, expanding or saving a playlist fails or is cancelled;
     * EXTRA_STATUS holds the status.
     */
    public static final String BROADCAST_ACTION_ERROR = PREFIX
            + "broadcast.ERROR";

    /**
     * Action used to load a playlist: requires the EXTRA_FILENAME extra.
     */
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";

    /**
     * Action used to save the current playlist to disk: requires an EXTRA_FILENAME extra.
     * <p>
     * The savePlaylist() method is used by all actions that can save (e.g. ACTION_EXPAND).
     */
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";

    /**
     * Action used to expand the current playlist: uses the EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID,
     * EXTRA_DESCRIPTIONS_RES_ID and EXTRA_TRACK_TYPES_RES_ID extras.
     */
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    /**
     * Action used to immediately cancel any current load or expand.
     */
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Extra (String) used to name the playlist file.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Extra (long) used to give the maximum age in milliseconds of a playlist to load. If the
     * age is exceeded, the playlist is not loaded and the status set is STALE. A value of 0 or
     * less disables the check.
     */
    public static final String EXTRA_MAX_AGE_IN_MILLISECS = EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";

    /**
     * Extra (String) used to give the ID of a playlist.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Extra (int) used to hold the R.array resource id of the files used to expand the playlist.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /**
     * Extra (int) used to hold the R.array resource id of the titles used to expand the playlist.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /**
     * Extra (int) used to hold the R.array resource id of the descriptions used to expand the playlist.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra (int) used to hold the R.array resource id of the track types used to expand the playlist.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Extra (String) used to hold the status of the load, expand or save, e.g. ERROR_LOADING.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Extra (Boolean) used to indicate if the playlist should be saved after it has been expanded.
     **/
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Name of the preferences file holding the status
    private static final String USER_PREFS = PREFIX.substring(0,
            PREFIX.lastIndexOf('.'));

    // Default maximum age of a playlist to load (24 hours)
    private static final long DEFAULT_MAX_PLAYLIST_AGE_IN_MILLISECS = DateUtils.DAY_IN_MILLIS;

    // Static reference to the current playlist
    private static Playlist m_currentPlaylist;

    // These are used to track load, expand and save operations so they can be cancelled
    private volatile boolean m_cancelled;
    /**
     * Volatile because onStartCommand() writes these on the main thread while onHandleIntent()
     * runs on the worker thread. m_playlistLoader is also reused for saves.
     */
    private volatile Playlist.PlaylistLoader m_playlistLoader;
    private volatile Playlist.PlaylistExpander m_playlistExpander;

    /**
     * In-memory copy of the status. setStatus() also stores it in USER_PREFS, which is the copy
     * the static getStatus() reads.
     */
    private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager m_broadcastManager;

    /**
     * Creates a PlaylistManager IntentService with a default name.
     */
    public Podcast25407_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super(Podcast25407_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an Intent to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast25407_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check. Without this extra the 24 hour default
        // would apply.
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the playlist is stale, not found, unreadable, cancelled or failed. On
     * cancel the status is left as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long ageInMilliSecs) {
        m_playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (m_playlistLoader != null) {
            try {
                // The time is taken before loading, so the load's own duration does not count
                // toward the age.
                long currentMilliSecs = System.currentTimeMillis();

                m_playlistLoader.load(this, filename);

                if (!(m_playlistLoader.isCancelled()
                        || m_playlistLoader.isFailed())) {
                    // Example: with the 24 hour default (86400000 ms), a file modified 25 hours
                    // ago gives 90000000, which exceeds the limit, so the status is STALE. A
                    // negative difference (modified in the future) also counts as stale unless the
                    // check is disabled.
                    long timeDiff = currentMilliSecs
                            - m_playlistLoader.timestamp;

                    if (ageInMilliSecs <= 0
                            || (timeDiff >= 0 && timeDiff <= ageInMilliSecs)) {
                        playlist = m_playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before the caller sets m_currentPlaylist and sends
                        // the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Playlist is not fresh: it's too old
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (m_playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must stay ahead of IOException because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    /**
     * Reads the stored status, so it works from other components. It returns UNKNOWN if nothing
     * was stored. valueOf throws IllegalArgumentException if the stored name no longer matches a
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(USER_PREFS,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }

        return status;
    }

    /**
     * Returns the prefix used in the names of the actions and broadcasts.
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Package private method used to set the current playlist.
     *
     * @param currentPlaylist
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        m_currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, a null filename or an empty filename sets ERROR_SAVING and sends an error
     * broadcast. A null filename is simply omitted from that broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        
        else {
            setStatus(PlaylistStatus.SAVING);

            // Stored in m_playlistLoader so onDestroy() can see it. onDestroy() skips cancelling
            // the loader while the status is SAVING.
            m_playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (m_playlistLoader != null) {
                try {
                    m_playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The stored status and the in-memory status are updated together, on the calling thread.
     */
    private void setStatus(PlaylistStatus status) {
        m_status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        m_broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                USER_PREFS, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(name, status.name());
                // commit() writes synchronously, so a getStatus() call made right after this sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * This method is used any time loading, expanding or saving a playlist fails
     * or is cancelled: the broadcast carries the current status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status comes from m_status, so setStatus() must be called before this method.
        broadcastIntent.putExtra(EXTRA_STATUS, m_status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        m_broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return m_currentPlaylist;
    }

    /**
     * These checks use the stored status. It outlives the service, so LOADING or EXPANDING stays
     * stored if the process ends mid-operation.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        m_broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is saving is left alone so a save in progress is not cut off. Loads and
     * expands are cancelled.
     */
    @Override
    public void onDestroy() {
        // Need to kill any load or expand.
        if (m_status != PlaylistStatus.SAVING
                && m_playlistLoader != null
                && (m_playlistLoader.isRunning()
                || m_playlistLoader.isPending())) {
            m_playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (m_playlistExpander != null
                && (m_playlistExpander.isRunning()
                || m_playlistExpander.isPending())) {
            m_playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // We come here if we need to load a playlist
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24 hour default applies only when the extra is absent. createLoadIntent()
                // always passes 0.
                final long milliSecondsAge = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS,
                        DEFAULT_MAX_PLAYLIST_AGE_IN_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    // Cancellation is checked after the load returns, whether it came from
                    // ACTION_CANCEL or from the loader itself.
                    Playlist playlist = loadPlaylist(filename, milliSecondsAge);

                    // If cancelled just finish up
                    if (m_cancelled
                            || (m_playlistLoader != null && m_playlistLoader.isCancelled())
                            || (m_playlistExpander != null && m_playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // Finally... did we get a playlist?
                    // If we did we can send back the intent below
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // m_currentPlaylist is replaced only on a successful load, and before
                            // the broadcast, so receivers calling getCurrentPlaylist() see the new
                            // playlist.
                            m_currentPlaylist = playlist;

                            // Broadcast both the filename and the id of the playlist we've loaded
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            m_broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // We're done!
                    } else {
                        // We come here if we cannot load a playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, m_status.name());

                        // Broadcast the filename of the playlist we tried to load
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        m_broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

                else {
                    // We don't have a filename so bail
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // From here every path ends in a final status and a broadcast.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist oldPlaylist = m_currentPlaylist;

                // Nothing to expand
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String filename = "";
                boolean savePlaylistAfterExpanding = false;
                String oldPlaylistId = oldPlaylist.id;

                int filesId = 0;
                int titlesId = 0;
                int descriptionsId = 0;
                int trackTypesId = 0;

                filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null filename passes this test. If saving is then requested, savePlaylist()
                // reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    savePlaylistAfterExpanding = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // If cancelled before expanding starts, no expander is created and playlist stays
                // null.
                if (m_cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        m_playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                oldPlaylist.title);

                        if (m_playlistExpander != null) {
                            // Each id must name an existing array resource. A missing extra gives
                            // 0, and getStringArray() throws Resources.NotFoundException for it.
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources
                                    .getStringArray(descriptionsId);
                            String[] trackTypes = resources
                                    .getStringArray(trackTypesId);

                            // Copies the old playlist's metadata so the expanded playlist keeps
                            // the same author, description, image and link.
                            Playlist.PlaylistExpander expander = m_playlistExpander;
                            expander.author = oldPlaylist.author;
                            expander.description = oldPlaylist.description;
                            expander.imageUrl = oldPlaylist.imageUrl;
                            expander.link = oldPlaylist.link;

                            playlist = expander.expand(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }

                // If expanding now cancelled just finish up
                if (m_playlistExpander != null && m_playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }

                // Finally... did we get a playlist?
                // If we did we can send back the intent below
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist; m_currentPlaylist still refers
                    // to the old one at this point.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Broadcast the id of the playlist we've expanded
                        m_currentPlaylist = playlist;
                        // m_currentPlaylist is replaced before the broadcast so receivers see the
                        // expanded playlist.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        m_broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (savePlaylistAfterExpanding) {
                        // The save runs after the EXPANDED broadcast and sends its own SAVED or
                        // error broadcast.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = m_currentPlaylist;
                savePlaylist(playlist, filename);
            }

            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand() runs on the main thread, so cancelling takes effect at once instead of
        // waiting behind the current job. The CANCEL intent is still queued to onHandleIntent(),
        // where it does nothing. m_cancelled is never cleared, so it holds for the rest of this
        // service instance.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            m_cancelled = true;

            if (m_playlistLoader != null) {
                m_playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (m_playlistExpander != null) {
                m_playlistExpander.cancel();
            }

            // We terminate our service immediately if we receive an intent to
            // cancel.
            stopSelf();
        }

        // The super call is what queues the intent for onHandleIntent().
        return super.onStartCommand(intent, flags, startId);
    }
}
