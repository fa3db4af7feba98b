/*
 * Runs playlist work on a background IntentService queue: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it, each picked by the intent's action.
 * Every step writes a PlaylistStatus both to a field and to SharedPreferences, so the static
 * getStatus helpers can read progress from any context without the service instance. Results go to
 * AudioService and out as local broadcasts. The loaded or expanded playlist is kept in a static
 * field that later expand and save requests read. Cancel requests are caught in onStartCommand on
 * the main thread, ahead of the queue, and stop loaders and expanders that are already running.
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

public class Podcast15893_PlaylistManager extends IntentService {
    /**
     * Intent actions matched in onStartCommand and onHandleIntent; the three work actions are
     * queued and run one at a time, while the cancel action acts at once.
     */
    private static final String actionLoad = "com.mivorio.dev430593.app453820.Podcast15893.PlaylistManager.action.LOAD";
    private static final String actionExpand = "com.mivorio.dev430593.app453820.Podcast15893.PlaylistManager.action.EXPAND";
    private static final String actionSave = "com.mivorio.dev430593.app453820.Podcast15893.PlaylistManager.action.SAVE";
    private static final String actionCancel = "com.mivorio.dev430593.app453820.Podcast15893.PlaylistManager.action.CANCEL";

    /**
     * Shared by all instances and callers: set when a load or expand result is broadcast, and read
     * as the source for expand and save requests.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader playlistIo;
    /**
     * Set only by a cancel request and never cleared, so any later load or expand this instance
     * handles reports cancellation.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;


    public Podcast15893_PlaylistManager() {
        super("Podcast15893_PlaylistManager");
    }


    /**
     * Builds a LOAD request with a max age of 0, which turns off the staleness check in
     * loadPlaylist; without the extra, onHandleIntent would use one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                actionLoad, null,
                context,
                Podcast15893_PlaylistManager.class);
        intent.putExtra(getExtraPrefix() + "FILENAME", filename);
		intent.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when loading succeeds and the file is fresh enough, setting FRESH;
     * otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING as the status. A
     * cancelled loader returns null without changing the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        playlistIo = new Playlist.PlaylistLoader();
        PlaylistStatus errorStatus = null;
        if (playlistIo != null) {
            try {
                // The time is read before the load so that time spent loading does not count
                // toward the file's age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistIo.load(this, filename);
                if (!playlistIo.isCancelled() && !playlistIo.isFailed()) {
                    long fileAgeMillis = (currentTimeMillis - playlistIo.timestamp);
                    // Example: with a max age of one day (86,400,000 ms) and a file timestamp two
                    // days old, the age is 172,800,000 ms, so the status becomes STALE. A negative
                    // age, meaning a timestamp in the future, is stale too.
                    if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = playlistIo.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent checks for cancellation, so
						// it may get a playlist whose load is later reported as cancelled.
						AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (playlistIo.isFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Only one status is written, for the exception caught or the failed loader; a
            // successful path has already set its own status.
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when none has been stored yet;
     * the stored text is always an enum name written by putStatusPreference.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(getPreferenceFileName(), Context.MODE_PRIVATE);
        if (prefs != null) {
            String statusName = "STATUS";
            String statusStr = prefs.contains(statusName) ? prefs.getString(statusName, PlaylistStatus.UNKNOWN.name()) : null;
            if (statusStr != null) {
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each of these checks reads the persisted status once; getStatus never returns null, so the
     * null test is only a guard.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status != null && status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status != null && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status != null && (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper uses it, and IntentService calls onCreate
        // before handing any intent to onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A running or pending loader is left alone while saving, so a save in progress is not cut
        // off when the service is destroyed; an active expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistIo != null && (playlistIo.isRunning() || playlistIo.isPending())) {
                playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (actionLoad.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
                long maxPlaylistAgeMillis = intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename is reported as ERROR_LOADING without touching the
                // loader.
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxPlaylistAgeMillis);
                    // Cancellation is checked after the load, since onStartCommand can set it at
                    // any time while loadPlaylist runs.
                    if (!cancelled && (playlistIo == null || !playlistIo.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            broadcastPlaylistLoaded(filename, loadedPlaylist);
                        } else {
                            // A null result here means the file was stale, missing or failed to
                            // load; loadPlaylist has already set the matching status, which the
                            // broadcast carries.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (actionExpand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static reference is copied once so the whole expansion uses one playlist
                // even if another caller replaces the static field meanwhile.
                final Playlist playlist2Expand = currentPlaylist;
                if (playlist2Expand != null) {
                    String unexpandedPlaylistId = playlist2Expand.id;
                    // Each resource id defaults to 0 when its extra is absent and is passed
                    // straight to getStringArray.
                    int filesResId = intent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
                    // An empty filename turns off saving; a null filename still reads the flag,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist2Expand.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist2Expand.id, playlist2Expand.title);
                            if (expander != null) {
                                String[] contentFiles = resources.getStringArray(filesResId);
                                String[] contentTitles = resources.getStringArray(titlesResId);
                                String[] contentDescriptions = resources.getStringArray(descriptionsResId);
                                String[] contentTrackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist takes its author, description, image and
                                // link from the current playlist.
                                expander.author = playlist2Expand.author;
                                expander.description = playlist2Expand.description;
                                expander.imageUrl = playlist2Expand.imageUrl;
                                expander.link = playlist2Expand.link;
                                expandedPlaylist = expander.expand(contentFiles, contentTitles, contentDescriptions, contentTrackTypes).build();
                            }
                        }
                    }
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        // The status check keeps a second CANCELLED_EXPANDING broadcast from going
                        // out when the early cancel branch above has already sent one.
                        if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, unexpandedPlaylistId);
                        }
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // Saving runs after the EXPANDED broadcast, so the persisted status then
                        // moves on to SAVING and SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
			else if (actionSave.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static playlist holds at this moment; a null playlist or
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(getExtraPrefix() + "FILENAME"));
            } else if (actionCancel.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Writes the playlist through a new loader built from it, and ends in SAVED with a saved
     * broadcast or in ERROR_SAVING with an error broadcast. It is shared by the SAVE action and
     * save-after-expand.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            boolean saved = false;
            setStatus(PlaylistStatus.SAVING);
            playlistIo = new Playlist.PlaylistLoader(playlist);
            if (playlistIo == null) {
                return;
            }
            try {
                playlistIo.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!saved) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so the field, used in broadcasts and onDestroy, and
     * the preference, used by the static getters, stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPreference("STATUS", status);
    }

    private void putStatusPreference(String statusKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(getPreferenceFileName(), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (actionCancel.equals(action)) {
                cancelled = true;
                if (playlistIo != null) {
                    playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any expander still active; the cancel
                // intent is still queued afterwards, and onHandleIntent ignores it.
                stopSelf();
            }
		}
        // Passing every intent on keeps IntentService's queueing for the work actions.
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Public so receivers can build filters for the broadcast actions; it differs from the extra
	 * prefix, so both must be used exactly as written.
	 */
	public static String getActionPrefix() {
        return "com.mivorio.dev430593.app453820.Podcast15893.PlaylistManager.";
    }

    private static String getExtraPrefix() {
        return "com.mivorio.dev430593.app453820.PlaylistManager.extra.";
    }

    private static String getPreferenceFileName() {
        return "com.mivorio.dev430593.app453820.Podcast15893.PlaylistManager";
    }

	/**
	 * The static current playlist is updated before the broadcast goes out, so receivers that call
	 * getCurrentPlaylist get the new one.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(getExtraPrefix() + "FILENAME", filename);
            intent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a stale file from a missing or unreadable one.
        intent.putExtra(getExtraPrefix() + "STATUS", status.name());
        intent.putExtra(getExtraPrefix() + "FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
	/**
	 * Shared by every failure path; filename and playlist id are added only when given, so
	 * receivers must handle both being absent.
	 */
	private void broadcastError(String filename, String unexpandedPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getExtraPrefix() + "STATUS", status.name());
        if (filename != null) {
            intent.putExtra(getExtraPrefix() + "FILENAME", filename);
        }
        if (unexpandedPlaylistId != null) {
            intent.putExtra(getExtraPrefix() + "PLAYLIST_ID", unexpandedPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the expanded playlist becomes current before receivers are told.
            setCurrentPlaylist(playlist);
            intent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    /**
     * Sent only after save returns without an IOException.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getExtraPrefix() + "FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

}
