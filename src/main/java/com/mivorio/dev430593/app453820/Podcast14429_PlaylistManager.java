/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts whose actions start with
 * getActionPrefix(). A load stores its result in the static loadedPlaylist. A later expand intent
 * reads that playlist, builds a fuller one from string-array resources, stores it back and may
 * save it, while a save intent writes whatever loadedPlaylist holds. Each stage also writes a
 * PlaylistStatus to private SharedPreferences, so other components can query progress through the
 * static helpers without a service instance. Cancel requests arrive on the main thread in
 * onStartCommand and reach the worker through volatile fields.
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

import com.mivorio.dev430593.app453820.Playlist.PlaylistExpander;
import com.mivorio.dev430593.app453820.Playlist.PlaylistLoader;
import com.mivorio.dev430593.app453820.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast14429_PlaylistManager extends IntentService {

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    private static final String STATUS_KEY = "STATUS";
    private static final String PREFS_NAME = "com.mivorio.dev430593.app453820.Podcast14429.PlaylistManager";
    
    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise the stored string must be the
     * exact name of a PlaylistStatus constant, as putStatus writes it, because valueOf accepts
     * nothing else.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = 
    			contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (settings != null && settings.contains(STATUS_KEY)) {
    		String statusName = settings.getString(STATUS_KEY, status.name());
    		status = PlaylistStatus.valueOf(statusName);
    	}
    	return status;
    }
    
	/**
	 * Like the two helpers below, this reads the persisted status rather than the instance field,
	 * so it answers from any component even when no service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) 
	{
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING || 
				currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) 
	{
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) 
	{
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

    /**
     * ACTION_LOAD spells out this same prefix followed by action.LOAD, and every broadcast action
     * appends broadcast.<EVENT> to it.
     */
    public static String getActionPrefix() {
		return "com.mivorio.dev430593.app453820.Podcast14429.PlaylistManager.";
	}

    /**
     * Builds an intent that loads the playlist from the given file without
     * checking its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast14429_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero makes the maxAgeInMillis > 0 test in loadPlaylist false, so the stale check is
        // skipped; leaving the extra out would instead apply the one-day default in
        // onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    private LocalBroadcastManager broadcastManager;
    /**
     * The loader and the expander are assigned on the worker thread in onHandleIntent but
     * cancelled from the main thread in onStartCommand and onDestroy, hence volatile.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared, so any LOAD or EXPAND this same instance handles
     * afterwards ends with a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value passed to setStatus; the error and not-loaded broadcasts
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives the service instance between intents; LOAD and EXPAND store into it,
     * and EXPAND and SAVE read from it.
     */
    private static Playlist loadedPlaylist;

    public Podcast14429_PlaylistManager() {
        super("Podcast14429_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// The loader is left alone while saving, since savePlaylist reuses the loader field for
    	// the write; a running or pending load is marked CANCELLED, which is checked once load
    	// returns.
    	if (status != PlaylistStatus.SAVING) {
	    	if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
				    loader.state = LoaderState.CANCELLED;
				}
			}
    	}
    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning())  {
    			expander.cancel();
    		}
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted before any work, so isLoadingOrExpanding reports it for the
            	// whole load.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the age limit defaults to one day, 86,400,000 ms.
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                	Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                	// Cancellation wins over any result: the CANCEL flag, a cancelled loader, or
                	// an expander cancelled during an earlier expand in this instance each yield
                	// CANCELLED_LOADING even if a playlist was read.
                	if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			sendErrorBroadcast(filename, null);
                	} else if (playlist != null) {
                		if (playlist != null) {
                    		// broadcast playlist loaded event with the playlist id
                    		Intent broadcastIntent = new Intent();
                    		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    		// Stored before broadcasting so a receiver that calls
                    		// getLoadedPlaylist sees the new playlist.
                    		loadedPlaylist = playlist;
                    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    		broadcastManager.sendBroadcast(broadcastIntent);
                    	}
                	} else {
                		Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                		broadcastManager.sendBroadcast(broadcastIntent);
                	}
                } else {
                	// A null or empty filename never reaches the loader and is reported as
                	// ERROR_LOADING.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action))  {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expanding works on whatever the last load, expand or setLoadedPlaylist left
            	// here; with nothing there, the final else reports ERROR_EXPANDING without a
            	// playlist id.
            	Playlist playlistArg = loadedPlaylist;
            	if (playlistArg != null) {
	            	Playlist playlist = null;
	            	String playlistId = playlistArg.id;
	            	// A missing resource ID defaults to 0, which names no resource, so
	            	// getStringArray below would throw Resources.NotFoundException; callers must
	            	// supply all four arrays.
	            	int filesResourceId = intent.getIntExtra(Podcast14429_PlaylistManager.EXTRA_FILES_RES_ID, 0);
	            	int titlesResourceId = intent.getIntExtra(Podcast14429_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResourceId = intent.getIntExtra(Podcast14429_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResourceId = intent.getIntExtra(Podcast14429_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename passes the empty-string test, so with the flag set
	            	// savePlaylist is still called and then reports ERROR_SAVING.
	            	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Podcast14429_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
	            	// Checked before building the expander, so a cancel that arrived earlier skips
	            	// the resource work.
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		sendErrorBroadcast(null, playlistArg.id);
	            	} else if (playlistArg != null) {
		            	Resources resources = getResources();
						if (resources != null) {
		            		expander = new PlaylistExpander(playlistArg.id, playlistArg.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								expander.author = playlistArg.author;
								expander.link = playlistArg.link;
								expander.description = playlistArg.description;
								expander.imageUrl = playlistArg.imageUrl;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
		            	}
	            	}
	            	// Re-checked after expand because a cancel can arrive while it runs; the
	            	// status test keeps the early-cancel branch above from broadcasting a second
	            	// error.
	            	if (cancelled || expander != null && expander.isCancelled()) {
	            		if (status != PlaylistStatus.CANCELLED_EXPANDING) {
	            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            			sendErrorBroadcast(null, playlistId);
	            		}
	            	} else {
	            		if (playlist != null) {
	                		setStatus(PlaylistStatus.EXPANDED);
		                	// AudioService is told about the expanded playlist before the
		                	// broadcast goes out and before any save.
		                	AudioService.onPlaylistExpanded(playlist);
		                	if (playlist != null) {
		                		// broadcast playlist expanded event with the playlist id
		                		Intent broadcastIntent = new Intent();
		                		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                		// Replacing loadedPlaylist with the expanded playlist means a
		                		// later SAVE writes the expanded version.
		                		loadedPlaylist = playlist;
		                		broadcastIntent.putExtra(Podcast14429_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
		                		broadcastManager.sendBroadcast(broadcastIntent);
		                	}
		                	if (saveAfterExpanding) {
		                		savePlaylist(playlist, filename);
		                	}
	            		} else {
	            		    setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		    sendErrorBroadcast(null, playlistId);
	            		}
	            	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		sendErrorBroadcast(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(Podcast14429_PlaylistManager.EXTRA_FILENAME);
            	// Writes the static loadedPlaylist; if none is loaded, savePlaylist reports
            	// ERROR_SAVING.
            	savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		// Handled here on the main thread because onHandleIntent runs queued intents one after
    		// another and would see CANCEL only after the current work ended; the super call still
    		// queues this intent, which onHandleIntent then ignores.
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (loader != null) {
    			    loader.state = LoaderState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			stopSelf();
    		}
    	}
		return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Requires a playlist and a non-empty filename; any other input, or an IOException from the
     * write, falls through to ERROR_SAVING with an error broadcast, while success returns early
     * after PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Replaces any loader left by a load, so from here on onDestroy and onStartCommand act
        	// on this saving loader.
        	loader = new PlaylistLoader(playlist);
    		if (loader == null) {
    			return;
    		}
    		try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSavedBroadcast(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
    }

	private void sendPlaylistSavedBroadcast(String filename) {
		// broadcast playlist saved event with the filename
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Podcast14429_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The broadcast carries the current status name, so callers must call setStatus first;
	 * filename and playlist id are added only when they are non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Podcast14429_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Podcast14429_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Podcast14429_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
    	loader = new PlaylistLoader();
    	if (loader != null) {
    		try {
    			// Taken before load, so the time spent reading does not count toward the age. For
    			// example, with the one-day limit of 86,400,000 ms and a timestamp 25 hours
    			// (90,000,000 ms) earlier, the age exceeds the limit and the result is STALE.
    			long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			// A cancelled load returns null with the status still LOADING; onHandleIntent then
    			// sets CANCELLED_LOADING.
    			if (loader.isCancelled() || loader.isFailed()) {
    				if (loader.isFailed()) {
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				}
    				return null;
    			}
    			long age = now - loader.timestamp;
    			// A negative age, meaning a timestamp later than now, also counts as stale; a
    			// limit of 0 or less skips both tests.
    			if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
    				setStatus(PlaylistStatus.STALE);
    				return null;
    			} else {
					Playlist playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
    			}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return null;
	}

	/**
	 * Keeps the field and the stored preference in step: the field feeds this instance's
	 * broadcasts, and the preference feeds readStatus elsewhere.
	 */
	private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	putStatus(STATUS_KEY, status);
    }

	private void putStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				// commit writes to disk before returning, so the status is stored before the work
				// that follows setStatus runs.
				editor.commit();
			}
		}
	}
    
    /**
     * Static fields initialize in textual order, so ACTION_PREFIX must stay declared above
     * ACTION_EXPAND and ACTION_SAVE, which build on it.
     */
    private static final String ACTION_PREFIX = getActionPrefix();

	private static final String ACTION_LOAD = "com.mivorio.dev430593.app453820.Podcast14429.PlaylistManager.action.LOAD";
    
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    
    static final String EXTRA_FILENAME = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME";
    
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID";
    
    static final String EXTRA_STATUS = "com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Lets a caller supply the playlist that the next EXPAND or SAVE intent acts on, without a
	 * LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
}
