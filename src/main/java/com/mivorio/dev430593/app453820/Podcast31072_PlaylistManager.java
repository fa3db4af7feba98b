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
 * An {@link IntentService} subclass for loading, expanding and saving this application's playlist.
 * <p>Helper methods exist to create the Intents to trigger the actions and to read the status of requests.
 * Results and errors are reported through local broadcasts.
 */
public class Podcast31072_PlaylistManager extends IntentService {

    /** Prefix for actions and broadcasts; also the name of the status preferences file. */
    private static final String PLAYLISTMANAGER_ACTIONS_PKG =
                                "com.mivorio.dev430593.app453820.Podcast31072.PlaylistManager";

    /** Prefix for the intent extras. */
    private static final String EXTRA_PKG = "com.mivorio.dev430593.app453820.PlaylistManager.extra";

    private static final String ACTION_LOAD = PLAYLISTMANAGER_ACTIONS_PKG + ".action.LOAD";
    private static final String ACTION_EXPAND = PLAYLISTMANAGER_ACTIONS_PKG + ".action.EXPAND";
    private static final String ACTION_SAVE = PLAYLISTMANAGER_ACTIONS_PKG + ".action.SAVE";
    private static final String ACTION_CANCEL = PLAYLISTMANAGER_ACTIONS_PKG + ".action.CANCEL";

    /** Last loaded or expanded playlist. */
    private static Playlist loadedPlaylist;

    /** Playlist expanded broadcast. */
    public static final String PLAYLIST_EXPANDED_ACTION = PLAYLISTMANAGER_ACTIONS_PKG + ".broadcast.PLAYLIST_EXPANDED";
    /** Playlist loaded broadcast. */
    public static final String PLAYLIST_LOADED_ACTION = PLAYLISTMANAGER_ACTIONS_PKG + ".broadcast.PLAYLIST_LOADED";
    /** No playlist could be loaded (e.g. not found or stale). */
    public static final String PLAYLIST_NOT_LOADED_ACTION = PLAYLISTMANAGER_ACTIONS_PKG + ".broadcast.PLAYLIST_NOT_LOADED";
    /** Playlist saved broadcast. */
    private static final String PLAYLIST_SAVED_ACTION = PLAYLISTMANAGER_ACTIONS_PKG + ".broadcast.PLAYLIST_SAVED";
    /** Error or cancellation broadcast. */
    public static final String ERROR_NOTICE_ACTION = PLAYLISTMANAGER_ACTIONS_PKG + ".broadcast.ERROR";

    /** File to be loaded or saved to. */
    public static final String FILENAME_EXTRA = EXTRA_PKG + ".FILENAME";

    /** Name of the current {@link PlaylistStatus}, sent along with error and not-loaded broadcasts. */
    private static final String STATUS_EXTRA = EXTRA_PKG + ".STATUS";

    /** ID of the playlist concerned by a broadcast. */
    public static final String PLAYLIST_EXTRA = EXTRA_PKG + ".PLAYLIST_ID";

    /** Maximum age of the loaded data; 0 or less accepts data of any age. */
    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PKG + ".MAX_AGE_MILLISECS";
    /**
     * Used only when a load intent lacks the max-age extra. 86,400,000 ms is 24 hours.
     * createLoadIntent always sends 0 instead.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = DateUtils.DAY_IN_MILLIS;

    /** String array resource ids used to expand the playlist. */
    public static final String FILES_PARAM = EXTRA_PKG + ".FILES_RES_ID";
    public static final String TITLES_PARAM = EXTRA_PKG + ".TITLES_RES_ID";
    public static final String DESCRIPTIONS_PARAM = EXTRA_PKG + ".DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_PARAM = EXTRA_PKG + ".TRACK_TYPES_RES_ID";

    /** Whether the expanded playlist is saved to {@link #FILENAME_EXTRA}. */
    public static final String SAVE_AFTER_EXPANDING_PARAM = EXTRA_PKG + ".SAVE_AFTER_EXPANDING";

    /** Loader used for the current load or save operation; kept in a field so it can be cancelled. */
    private volatile Playlist.PlaylistLoader playlistFile;

    /** Expander used for the current expand operation; kept in a field so it can be cancelled. */
    private volatile Playlist.PlaylistExpander expander;

    /** Set when a cancel request arrives. */
    private volatile boolean cancelled;

    /** Helper for sending local broadcasts. */
    private LocalBroadcastManager broadcastManager;

    /** Current status, also stored in the preferences. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Podcast31072_PlaylistManager() {
        // IntentService uses this name for its worker thread, which runs onHandleIntent for one
        // intent at a time.
        super("Podcast31072_PlaylistManager");
    }

    /**
     * Creates the Intent that starts this service to load the given playlist file.
     */
    static Intent createLoadIntent(Context ctx, String filename){
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Podcast31072_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // a max age of 0 disables the staleness check
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }


    /**
     * Loads the playlist from the given file.
     *
     * @return the loaded playlist, or null if it could not be loaded or is older than maxAgeMillis
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis){
        Playlist newPlaylist = null;
        playlistFile = new Playlist.PlaylistLoader(); //So cancelation is possible as early as creation!
        if(playlistFile == null) //Rare
            return null;
        try{
            // Taken before open() so the time spent opening doesn't count toward the data's age.
            long now = System.currentTimeMillis();

            playlistFile.load(this, filename);

            // A cancel returns without changing the status; the caller tells it by checking the
            // loader and the cancelled flag. A failure sets ERROR_LOADING.
            if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                if (playlistFile.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return newPlaylist;
            }

            // With maxAgeMillis 86,400,000, a file stamped 25 hours ago gives dataAge 90,000,000
            // and is STALE. A timestamp in the future gives a negative age and is also STALE.
            long dataAge = now - playlistFile.timestamp;
            if (maxAgeMillis > 0 && (dataAge < 0 || dataAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return newPlaylist;
            }

            newPlaylist = playlistFile.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // Reached only after a successful read. The loaded-playlist field and the broadcast
            // follow later, in onHandleIntent.
            AudioService.onPlaylistLoaded(newPlaylist);
        } catch (FileNotFoundException ignored) {
            // A missing file is an expected outcome, so it isn't logged.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return newPlaylist;
    }

    /**
     * @param ctx
     * @return status from pref
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Same file and key that setStatus writes, so the last status can be read without a
        // running service.
        SharedPreferences prefs = ctx.getSharedPreferences(PLAYLISTMANAGER_ACTIONS_PKG, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")){
            String strVal = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws for a stored string that isn't a PlaylistStatus name.
            status = PlaylistStatus.valueOf(strVal);
        }
        return status;
    }

    /** Generic for Actions and Broadcast Actions Strings */
    public static String getActionPrefix(){ return PLAYLISTMANAGER_ACTIONS_PKG + "."; }

    static void setLoadedPlaylist(Playlist playlist){ loadedPlaylist = playlist; }

    /** Saves the playlist to the given file and broadcasts the result. */
    private void savePlaylist(Playlist playlist, String filename){
        // Missing input fails before a loader is created. broadcastError leaves out a null file
        // name.
        if(playlist == null || filename == null || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before writing so onDestroy sees SAVING and leaves the save running.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistLoader(playlist);

        if(playlistFile == null) //Rare
            return;
        try{
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus){
        // The field is read by onDestroy. The preference is read by readStatus from other
        // components.
        status = newStatus;
        saveStatusPref("STATUS", newStatus);
    }
    
    private void broadcastPlaylistSaved(String fileName){
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Podcast31072_PlaylistManager.FILENAME_EXTRA, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    private void saveStatusPref(String key, PlaylistStatus status){
        SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_ACTIONS_PKG, Context.MODE_PRIVATE);
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                editor.putString(key, status.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /** Broadcasts the current status as an error, with the file name and playlist ID when given. */
    private void broadcastError(String fileName, String playlistId){
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_NOTICE_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, so callers set the error status before calling this.
        broadcast.putExtra(STATUS_EXTRA, status.name());
        if(fileName != null)
            broadcast.putExtra(Podcast31072_PlaylistManager.FILENAME_EXTRA, fileName);
        if(playlistId != null)
            broadcast.putExtra(Podcast31072_PlaylistManager.PLAYLIST_EXTRA, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getLoadedPlaylist(){ return loadedPlaylist; }

    static boolean isExpanding(ContextWrapper ctx){
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx){
        PlaylistStatus current = readStatus(ctx);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx){
        PlaylistStatus current = readStatus(ctx);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any loading or expanding still in progress.
     */
    @Override
    public void onDestroy(){
        // A save in progress is not cancelled here, so the file write can finish.
        if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning()
                                                        || playlistFile.isPending()))
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * `IntentService` calls this to run the calls requested through `startService()`
     */
    @Override
    protected void onHandleIntent(Intent intent){
        if (intent != null) {
            String action = intent.getAction();
            if(ACTION_LOAD.equals(action)){
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Podcast31072_PlaylistManager.FILENAME_EXTRA);
                // createLoadIntent sets 0, which turns off the age check. The default applies only
                // to intents built elsewhere.
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
                                        MAX_AGE_MILLISECS_DEFAULT);

                if(filename == null || "".equals(filename)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

                // A cancel can arrive on the main thread during the load, so it is checked
                // afterwards. A mark from any of the three sources reports CANCELLED_LOADING.
                if(cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                   (expander != null && expander.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // ** Notify there was an ERROR OR broadcast no Playlist **
                if(newPlaylist == null){
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
                    broadcast.putExtra(STATUS_EXTRA, status.name());
                    broadcast.putExtra(FILENAME_EXTRA, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }

                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_LOADED_ACTION);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced only on success, and before the broadcast, so receivers calling
                // getLoadedPlaylist get this playlist. A failed load keeps the previous one.
                loadedPlaylist = newPlaylist;
                broadcast.putExtra(FILENAME_EXTRA, filename);
                broadcast.putExtra(PLAYLIST_EXTRA, newPlaylist.id);
                broadcastManager.sendBroadcast(broadcast);
            }
            else if(ACTION_EXPAND.equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist that was already loaded or set through
                // setLoadedPlaylist.
                Playlist currentPlaylist = loadedPlaylist;

                if(currentPlaylist == null){
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept so error broadcasts can still name the playlist.
                String playlistId = currentPlaylist.id;

                // All four ids are required. A missing extra leaves 0, which is not a valid
                // resource id, and getStringArray throws for it.
                int filesResId          = intent.getIntExtra(FILES_PARAM, 0);
                int titlesResId         = intent.getIntExtra(TITLES_PARAM, 0);
                int descriptionsResId   = intent.getIntExtra(DESCRIPTIONS_PARAM, 0);
                int typesResId          = intent.getIntExtra(TRACK_TYPES_PARAM, 0);

                String newFilename = intent.getStringExtra(Podcast31072_PlaylistManager.FILENAME_EXTRA);
                // An empty name turns saving off. A null name passes here, and savePlaylist then
                // reports ERROR_SAVING.
                boolean saveToFile = !"".equals(newFilename)
                        && intent.getBooleanExtra(Podcast31072_PlaylistManager.SAVE_AFTER_EXPANDING_PARAM, false);
                Playlist newPlaylist = null;

                // A cancel that arrived before this point skips the expansion.
                if(cancelled){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }else if (currentPlaylist != null) {

                    Resources res = getResources();

                    if(res != null){
                        // Stored in the field before expand() so a cancel from onStartCommand or
                        // onDestroy can reach it mid-run.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                        if(expander != null){
                            String[] fileArr = res.getStringArray(filesResId);
                            String[] titlesArr = res.getStringArray(titlesResId);
                            String[] descriptionsArr = res.getStringArray(descriptionsResId);
                            String[] typesArr = res.getStringArray(typesResId);

                            expander.author = currentPlaylist.author;
                            expander.description = currentPlaylist.description;
                            expander.imageUrl = currentPlaylist.imageUrl;
                            expander.link = currentPlaylist.link;

                            newPlaylist = expander.expand(fileArr, titlesArr, descriptionsArr, typesArr).build();
                        }
                    }
                }

                // Checked before the result so a cancelled run is reported as cancelled, not as an
                // error.
                if(expander != null && expander.isCancelled()){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if(newPlaylist != null){
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    
                    if(newPlaylist != null){
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers see the expanded playlist
                        // through getLoadedPlaylist.
                        loadedPlaylist = newPlaylist;
                        broadcast.putExtra(Podcast31072_PlaylistManager.PLAYLIST_EXTRA, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Runs after the EXPANDED broadcast. The status then moves to SAVING, then to
                    // SAVED or ERROR_SAVING.
                    if(saveToFile){
                        savePlaylist(newPlaylist, newFilename);
                    }
                }
                else{ //newPlaylist  == null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if(ACTION_SAVE.equals(action)){
                setStatus(PlaylistStatus.SAVING);
                // A null loaded playlist or file name ends in ERROR_SAVING and an error broadcast.
                savePlaylist(loadedPlaylist, intent.getStringExtra(Podcast31072_PlaylistManager.FILENAME_EXTRA));
            }
            else if(ACTION_CANCEL.equals(action)){
                //@see onStartCommand
            }
        }
    }
    
    /**
     * IntentService queues intents and runs them one by one, so a queued cancel would only run
     * after the work it should stop. Cancels are therefore handled here, on the main thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here, not queued for onHandleIntent()
        if(intent != null){
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)){
                // Volatile because it is set here on the main thread and read on the worker
                // thread.
                cancelled = true;

                if(playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if(expander != null)
                    expander.cancel();
                // onDestroy follows and cancels whatever is still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
