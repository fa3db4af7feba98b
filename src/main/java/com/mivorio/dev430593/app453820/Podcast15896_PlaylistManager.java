/*
 * Runs playlist work on a background worker thread: LOAD reads a playlist file and checks its age,
 * EXPAND builds a fuller playlist from the current one plus string-array resources, and SAVE
 * writes the current playlist to a file. Each step records its progress in a status that is held
 * in a field and also written to private SharedPreferences, so the static query methods can read
 * it from other components without a service instance. The static current playlist links the
 * steps: LOAD or EXPAND sets it, and EXPAND and SAVE read it, so EXPAND or SAVE only work after
 * one of them has set it. Results go out as local broadcasts carrying the status name, filename or
 * playlist id, and a CANCEL intent is caught on the main thread so it can stop a job that is
 * already running.
 */
package com.mivorio.dev430593.app453820;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast15896_PlaylistManager extends IntentService
{
    public static final String EXTRA_FILENAME = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RESID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RESID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE = "com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER = "com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev430593.app453820.Podcast15896.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app453820.Podcast15896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev430593.app453820.Podcast15896.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev430593.app453820.Podcast15896.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev430593.app453820.Podcast15896.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_LOAD = "com.mivorio.dev430593.app453820.Podcast15896.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev430593.app453820.Podcast15896.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev430593.app453820.Podcast15896.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev430593.app453820.Podcast15896.PlaylistManager.action.CANCEL";

    private static final String PREF_NAME = "com.mivorio.dev430593.app453820.Podcast15896.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Replaced by each load and each save; it is volatile because the main thread reads and
     * cancels it in onStartCommand and onDestroy while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by CANCEL, the flag is never cleared in this class, so every later LOAD or EXPAND
     * handled by the same instance also reports a cancellation.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Static so the playlist outlives this service instance and stays visible to the static getter
     * between separate intents.
     */
    private static Playlist currentPlaylist;

    static Intent createLoadIntent(Context context, String filename)
    {
		Intent intent = new Intent(ACTION_LOAD, null,  context, Podcast15896_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of zero turns off the freshness check in loadPlaylist, so a playlist
        // loaded through this intent is never reported as STALE.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet; a stored string that names no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    public Podcast15896_PlaylistManager()
    {
        super("Podcast15896_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        // Appends the char '.' so callers can build names that sit under the preference name, for
        // example PREF_NAME followed by ".LOAD".
        return PREF_NAME + '.';
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel unfinished work on the playlist file,
        // but leave a save in progress alone
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistFile != null &&
                    (playlistFile.isPending() || playlistFile.isRunning()))
            {
                // The loader is stopped by setting its state field directly; the worker thread
                // then sees isCancelled() and treats the load as cancelled.
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This override runs on the main thread before the intent is queued, so CANCEL can act at
        // once while onHandleIntent is still busy with an earlier intent.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistFile != null)
                {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }

                // Ensure the service stops whilst cancelling loads

                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, which is why onHandleIntent has a
        // branch for it that does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                // Get playlist path and maximum acceptable age (one day by default)

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day (86,400,000 ms); any value of zero or less accepts
                // a file of any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

                boolean playlistExists = false;
                Playlist playlist = null;
                // A null filename passes the first check because "".equals(null) is false, and the
                // null test that follows then rejects it.
                if (!"".equals(filename) && filename != null)
                {
                    // Check whether playlist is current

                    playlist = loadPlaylist(filename, maxAge);
                    playlistExists = (playlist != null);
                    // Any one of the three cancellation signals is enough; the error broadcast
                    // then carries the CANCELLED_LOADING status that was just set.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // When no playlist came back, status holds whatever loadPlaylist last set, such as
                // STALE or NOT_FOUND, or ERROR_LOADING if the loader failed without throwing.
                if (playlistExists)
                {
                    // Send a PLAYLIST_LOADED broadcast with the playlist id and filename

                    if (playlist != null)
                    {
                        Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        outIntent.putExtra(EXTRA_FILENAME, filename);
                        outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(outIntent);
                    }
                }
                else
                {
                    // Send a PLAYLIST_NOT_LOADED broadcast with the status and filename

                    Intent outIntent = new Intent();
                    outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name tells receivers why nothing loaded, for example STALE for a
                    // file older than the maximum age, or NOT_FOUND.
                    outIntent.putExtra(EXTRA_STATUS, status.name());
                    outIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(outIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Get playlist reference
                Playlist source = getCurrentPlaylist();
                if (source != null)
                {
                    // The id is saved before expanding so the error broadcasts below can still
                    // name the source playlist after a failure or a cancellation.
                    String playlistId = source.id;

                    // Get extras

                    int filesId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    // All four ids default to 0 when absent, and Resources.getStringArray then
                    // throws Resources.NotFoundException for id 0, so callers must supply every
                    // one.
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // With a null filename the first test is true, so SAVE_AFTER alone decides; if
                    // it is true, savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER, false));

                    Playlist playlist;
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }
                    else
                    {
                        // Expand playlist

                        playlist = expandPlaylist(source, filesId, titlesId,
                                descriptionsId, trackTypesId);
                    }

                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist before the broadcast is sent
                        // and before the current playlist is replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            // Send a PLAYLIST_EXPANDED broadcast with the playlist id

                            Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source as the current playlist,
                            // so a later SAVE writes the expanded version.
                            setCurrentPlaylist(playlist);
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(outIntent);
                        }

                        // If requested, save the expanded playlist to a file

                        if (saveAfter)
                        {
                            // Saving runs on the same worker thread right after expansion and
                            // changes the status from EXPANDED to SAVING, then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }

                // Reached only when no current playlist exists, for example when EXPAND arrives
                // before any LOAD has succeeded; no filename or id is available to report.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and handles a null playlist or an empty filename
                // by reporting ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
                ;
            }
        }
    }

    /**
     * Returns the loaded playlist only when the file is fresh; in every other case it returns null
     * and leaves the reason in the status field. A local variable named status hides the field, so
     * only setStatus changes what broadcasts and readStatus see.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        // Load the playlist

        PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
        playlistFile = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistFile != null)
        {
            try
            {
                // The time is taken before the load, so the age is measured from when the request
                // began and not from when the read finished.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed())
                {
                    // Check the age of the playlist file

                    long age = (now - playlistFile.timestamp);
                    // Example: with maxAge 86,400,000 and a file timestamp 172,800,000 ms in the
                    // past, the age exceeds maxAge and the result is STALE. A negative age, from a
                    // timestamp later than now, also counts as stale unless maxAge is zero or
                    // less.
                    boolean fresh = (maxAge <= 0L) || (age >= 0L && age <= maxAge);
                    if (!fresh)
                    {
                        status = PlaylistStatus.STALE;
                        setStatus(status);
                        return playlist;
                    }

                    // The playlist is built only after the age check passes, so a stale file is
                    // never turned into a Playlist.
                    playlist = playlistFile.getPlaylist(this);
                    status = PlaylistStatus.FRESH;
                    setStatus(status);

                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (!playlistFile.isCancelled())
                {
                    // A load that failed without throwing is reported as ERROR_LOADING; a
                    // cancelled load leaves the status at LOADING, and the caller sets the
                    // cancellation status itself.
                    setStatus(status);
                }
            }
            catch (FileNotFoundException ex)
            {
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        return playlist;
    }

    /**
     * The expander is kept in a field so CANCEL and onDestroy can cancel it mid-build. Author,
     * image, title and description are copied from the source so the expanded playlist keeps them.
     */
    private Playlist expandPlaylist(Playlist source, int filesId, int titlesId,
                                    int descriptionsId, int trackTypesId)
    {
        Playlist playlist = null;
        if (source != null)
        {
            Resources res = getResources();
            if (res != null)
            {
                // The expander is stored in the field before its long build step so that a CANCEL
                // arriving during expand can reach it.
                expander = new Playlist.PlaylistExpander(source.id, source.title);
                if (expander != null)
                {
                    String[] filenames = res.getStringArray(filesId);
                    String[] titles = res.getStringArray(titlesId);
                    String[] descriptions = res.getStringArray(descriptionsId);
                    String[] trackTypes = res.getStringArray(trackTypesId);
                    expander.author = source.author;
                    expander.imageUrl = source.imageUrl;
                    expander.title = source.title;
                    expander.description = source.description;
                    // The four arrays are passed in the same order as their resource ids, so each
                    // array must list its entries in the same track order as the others.
                    playlist = expander
                            .expand(filenames, titles, descriptions, trackTypes)
                            .build();
                }
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Both a null and an empty filename count as invalid; either one, or a null playlist, goes
        // straight to the error path at the end.
        boolean filenameValid = (filename != null && !"".equals(filename));
        if (playlist != null && filenameValid)
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field while the status is SAVING means onDestroy leaves this
            // write alone and does not mark it cancelled.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null)
            {
                return;
            }
            try
            {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // The early return keeps a successful save from reaching the error status and
                // error broadcast below.
                return;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
        // Reached when the inputs are invalid or the write threw, so receivers get ERROR_SAVING
        // together with whatever filename was given, including null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field is updated first for the broadcast methods in this instance; the persisted
        // copy is for the static readStatus readers.
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    private void persistStatus(String prefName, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(prefName, value.name());
                // commit() writes synchronously, so a status read from another component straight
                // after this call already sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        // Send a PLAYLIST_SAVED broadcast with the filename

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        // Send an ERROR broadcast with the status

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so every caller calls setStatus before this method so
        // that the broadcast names the right failure.
        intent.putExtra(EXTRA_STATUS, status.name());
        // Filename and id are optional; receivers get only the ones that are non-null, and a load
        // error carries a filename while an expand error carries an id.
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
}
