/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A LOAD reads a file into the static
 * currentPlaylist. An EXPAND builds a larger playlist from that current playlist and four
 * string-array resources, and can then save it. A SAVE writes currentPlaylist to a file. Every
 * step records a PlaylistStatus both in a field and in private shared preferences, so other
 * components can poll it through the static helpers. CANCEL is acted on in onStartCommand, on the
 * main thread, by flagging and cancelling the loader and expander that the worker is using.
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

public class Podcast21818_PlaylistManager extends IntentService
{
    /**
     * These are the four actions this service accepts. CANCEL is acted on in onStartCommand before
     * it is queued, so it can interrupt work already running on the worker thread.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev430593.app453820.Podcast21818.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev430593.app453820.Podcast21818.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev430593.app453820.Podcast21818.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev430593.app453820.Podcast21818.PlaylistManager.action.CANCEL";
    /**
     * These broadcasts go out through LocalBroadcastManager, so only receivers registered in this
     * app's process get them. Error and not-loaded broadcasts also carry EXTRA_STATUS, which says
     * why.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev430593.app453820.Podcast21818.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev430593.app453820.Podcast21818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev430593.app453820.Podcast21818.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev430593.app453820.Podcast21818.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev430593.app453820.Podcast21818.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RESOURCE_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RESOURCE_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * BASE_NAME is both the shared-preferences file name used by getStatus and putStatus and the
     * base of getActionPrefix.
     */
    private static final String BASE_NAME = "com.mivorio.dev430593.app453820.Podcast21818.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * This is static so that it outlives one service instance. A later EXPAND or SAVE intent, or
     * another class through getCurrentPlaylist, reads what an earlier LOAD stored here.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;

    public Podcast21818_PlaylistManager()
    {
        super("Podcast21818_PlaylistManager");
    }

    static Intent createLoadIntent(Context c, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, c, Podcast21818_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist only when the loader neither failed nor was cancelled and the
     * file is fresh enough. In every other case it returns null and leaves the reason in status:
     * STALE, NOT_FOUND or ERROR_LOADING. The loader is stored in the field so onStartCommand and
     * onDestroy can cancel it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAge_millisecs)
    {
        PlaylistStatus newStatus = null;
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before load runs, so a slow load does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
                {
                    // check if playlist is too old
                    long age_millisecs = now - playlistLoader.timestamp;
                    // Example: with the one-day default of 86400000 ms, a file stamped two days
                    // ago has an age of 172800000 and is STALE. A timestamp in the future gives a
                    // negative age, which also counts as stale.
                    if (maxAge_millisecs > 0 && (age_millisecs < 0 || age_millisecs > maxAge_millisecs))
                    {
                        newStatus = PlaylistStatus.STALE;
                    }
                    else
                    {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before the LOADED broadcast goes
                        // out in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistLoader.isFailed())
                {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                }
            }
            catch (FileNotFoundException e)
            {
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            // After a cancel newStatus stays null and the status stays LOADING. The caller then
            // reports the cancellation.
            if (newStatus != null)
                setStatus(newStatus);
        }

        return playlist;
    }

    /**
     * Reads the status persisted by putStatus, so any component with a ContextWrapper can check
     * progress without binding to the service. It returns UNKNOWN if nothing was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper c)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences(BASE_NAME, Context.MODE_PRIVATE);
        if (sp != null)
        {
            if (sp.contains(STATUS))
            {
                String statusName = sp.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    static public String getActionPrefix()
    {
        return BASE_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. The save loader replaces whatever loader
     * was in the field, which is why onDestroy checks for SAVING before it cancels that field.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
            {
                return;
            }
            try
            {
                if (false)
                {
                    throw (IOException) null;
                }
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // This is reached when the playlist is null, when the filename is null or empty, or when
        // save throws IOException. Each of these is reported as ERROR_SAVING.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * This keeps the volatile field and the persisted copy in step, so the static getStatus sees
     * what the worker thread sees.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        putStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value)
    {
        SharedPreferences sp = getSharedPreferences(BASE_NAME, MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is on disk before the next step
                // or broadcast runs.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from the status field, so callers must call setStatus with the error
     * state before calling this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper c)
    {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and also as saving in isSaving, because an expand can end
     * in a save.
     */
    static boolean isLoading(ContextWrapper c)
    {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper c)
    {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The manager is set here, before any intent reaches onHandleIntent, because every
        // broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel any loading or expanding that is still in progress.
        if (status != PlaylistStatus.SAVING)
        {
            // The loader is left alone while SAVING because during a save this field holds the
            // save loader.
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService delivers these intents one after another, so a LOAD, EXPAND and SAVE never
        // overlap on the worker thread.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                Playlist playlist = null;
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max age means one day. createLoadIntent passes 0, which turns the
                // check off.
                long maxAge_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAge_millisecs);

                // A cancel can show up in three places: the service flag, the loader's state, or
                // the expander. Any one of them turns the result into CANCELLED_LOADING.
                if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
                {
                    // A null playlist here means stale, not found or failed. The status that
                    // loadPlaylist left tells receivers which one.
                    if (playlist == null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful load, so a failed
                            // load keeps the previous playlist available to EXPAND and SAVE.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on whatever LOAD, a previous EXPAND or setCurrentPlaylist left
                // here. Without one of those it fails straight away.
                Playlist playlist = currentPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;

                // The track lists are passed as resource ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes the empty check, so the extra alone decides. A save
                // then reaches savePlaylist with null and ends as ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before the resources are read stops the work before any
                // expander is built.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null)
                {
                    Resources r = getResources();
                    if (r != null)
                    {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null)
                        {
                            // All four resource ids must be supplied. Each one falls back to 0
                            // when its extra is missing.
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);
                            playlistExpander.description = playlist.description;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlistExpander.author = playlist.author;
                            playlistExpander.link = playlist.link;
                            // The expander copies the playlist's metadata set just above and adds
                            // the tracks from the four arrays.
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // This catches a cancel that arrived while expand was running on this thread.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else
                {
                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the broadcast, and
                        // currentPlaylist is replaced below, so a following SAVE writes the
                        // expanded version.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding)
                        {
                            // The status moves from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING, each with its own broadcast.
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever currentPlaylist holds at the moment the intent is handled,
                // which may be the result of an earlier expand.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as soon as startService is called, unlike onHandleIntent,
        // which waits for earlier intents to finish.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // The flag stays set for the life of this service instance, so later LOAD and
                // EXPAND intents handled by the same instance also report as cancelled.
                cancelled = true;

                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                // stopSelf asks the service to stop, and onDestroy then cancels again anything
                // still running or pending.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed to the superclass, which queues it like any other
        // intent. In onHandleIntent its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
