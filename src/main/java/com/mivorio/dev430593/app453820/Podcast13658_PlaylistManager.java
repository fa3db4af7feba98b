/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and a status value persisted in private shared
 * preferences, which other components read through getStatus and the is* helpers. A load reads a
 * saved playlist file, rejects it if it is older than a maximum age, stores it in the static
 * currentPlaylist and notifies AudioService. An expand builds a new playlist from four
 * string-array resources plus the current playlist's metadata, replaces currentPlaylist and can
 * chain into a save. Cancel requests are caught in onStartCommand on the main thread, which sets
 * flags that the worker thread checks after each step.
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

public class Podcast13658_PlaylistManager extends IntentService {
	
    /**
     * Preferences file holding the status string under PREF_STATUS; written by putStatusPref and
     * read by the static getStatus.
     */
    static final String PREFS_NAME = "com.mivorio.dev430593.app453820.Podcast13658.PlaylistManager";

	static final String PREF_STATUS = "STATUS";	
	
    /**
     * Results are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process see them; every broadcast adds CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ACTION_ERROR =
            "com.mivorio.dev430593.app453820.Podcast13658.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            "com.mivorio.dev430593.app453820.Podcast13658.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            "com.mivorio.dev430593.app453820.Podcast13658.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev430593.app453820.Podcast13658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            "com.mivorio.dev430593.app453820.Podcast13658.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
	public static final String EXTRA_FILENAME =
            "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME";
    /**
     * A long; when absent from an ACTION_LOAD intent it defaults to one day, and 0 or less turns
     * the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Resource IDs of string arrays for ACTION_EXPAND; a missing extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev430593.app453820.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS";

	/**
	 * Static fields initialise in textual order, so ACTION_PREFIX must stay above the action
	 * constants built from it, or they would start with "null".
	 */
	public static final String ACTION_PREFIX = getActionPrefix();
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Handled in onStartCommand, before the intent reaches the worker queue.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status written; broadcastError copies it into EXTRA_STATUS, so
     * setStatus has to run before each error broadcast.
     */
    private volatile PlaylistStatus status;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it is shared by every instance and outlives the service, which stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return "com.mivorio.dev430593.app453820.Podcast13658.PlaylistManager.";
	}
	
    /**
     * Passes a max age of 0L, which disables the staleness check, unlike the one-day default used
     * when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast13658_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    public Podcast13658_PlaylistManager() {
        super("Podcast13658_PlaylistManager");
        // Set only in memory here; the preferences keep whatever status an earlier instance wrote
        // until the next setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Saves the given playlist to the phone's filesystem
     * 
     * @param playlist the playlist to save
     * @param filename the filename to save the playlist in
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// Stays true unless the save completes, so a null playlist, a null or empty filename or an
    	// IOException all end in ERROR_SAVING.
    	boolean error = true;
    	
    	if(playlist != null && filename != null && !"".equals(filename)) {

    		// Persisted before writing, so isSavingOrExpanding reports true during the save and
    		// onDestroy leaves the loader running.
    		setStatus(PlaylistStatus.SAVING);
	    	playlistLoader = new Playlist.PlaylistLoader(playlist);	    	
	    	if(playlistLoader != null) {
	    		try {
					playlistLoader.save(this, filename);
					error = false;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} 
	    		catch (IOException e) {
					e.printStackTrace();				
				}
	    	}
    	}

    	if(error) {
    		setStatus(PlaylistStatus.ERROR_SAVING);    		
    		broadcastError(filename, null);
    	}
    }

    /**
     * Loads a playlist from the phone's filesystem
     * 
     * @param filename the filename to load from
     * @param maxAgeMillis the maximum age, in milliseconds, of the saved playlist; 0 or less means no limit
     * @return the loaded playlist or null if not found or too old
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
    	
    	PlaylistStatus errorStatus;

    	// Kept in a field so a cancel arriving on the main thread can mark this loader CANCELLED
    	// while load is running.
    	playlistLoader = new Playlist.PlaylistLoader();
    	
    	if(playlistLoader != null) {

	    	try {
				// Taken before the load, so the age is measured from when the request started.
				long now = System.currentTimeMillis();

    			playlistLoader.load(this, filename);

				// Here pl stays null; a failed load is marked ERROR_LOADING, and onHandleIntent
				// checks for cancellation itself.
				if(playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					// loader was exited (or cancelled)
					if(playlistLoader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// Example: timestamp 1,000 and now 86,402,000 give an age of 86,401,000, above
					// a DAY_IN_MILLIS limit of 86,400,000, so the playlist is STALE; a negative
					// age (timestamp after now) is stale too.
					long playlistAge = now - playlistLoader.timestamp;
					
					// playlist is considered stale
					if(maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						
						setStatus(PlaylistStatus.STALE);
						
						// Returns null, which onHandleIntent reports as PLAYLIST_NOT_LOADED with
						// status STALE.
						return pl;
					}
					
					pl = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent stores the playlist in
					// currentPlaylist and broadcasts it.
					AudioService.onPlaylistLoaded(pl);
				}

			}
	    	catch(FileNotFoundException e) {
				// A missing file becomes NOT_FOUND and is reported as PLAYLIST_NOT_LOADED, not as
				// an error broadcast.
				errorStatus = PlaylistStatus.NOT_FOUND;
				setStatus(errorStatus);
	    	}
	    	catch(IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(errorStatus);
			}
		}
    	
		return pl;
	}

	/**
	 * Returns UNKNOWN until a status has been written; Enum.valueOf throws
	 * IllegalArgumentException if the stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if(settings != null && settings.contains(PREF_STATUS)) {
			status = Enum.valueOf(PlaylistStatus.class, settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref(PREF_STATUS, status);
	}
	
	private void putStatusPref(String name, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously on the worker thread, so the new status is visible
				// to getStatus callers once setStatus returns.
				editor.commit();
			}
		}
	}
	
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist pl) {
    	currentPlaylist = pl;
    }


	/**
	 * broadcastManager is assigned in onCreate, so the broadcast helpers work only after the
	 * service has been created.
	 */
	private void broadcastSaved(String filename) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);

	}
	
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);

	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Written before the filename is checked, so even an invalid request passes
				// through LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if(filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, maxAgeInMillis);
					// Cancellation is checked before the result, so a cancel that lands after a
					// successful load still reports CANCELLED_LOADING and leaves currentPlaylist
					// unchanged; the cancelled flag also stays set for later requests handled by
					// this same instance.
					if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);						
						broadcastError(filename, null);
					}
					else if(pl != null) {
						if(pl != null) {
							Intent bintent = new Intent();
							bintent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaced only on success; a stale, missing or failed load keeps the
							// previous playlist.
							currentPlaylist = pl;
							
							bintent.putExtra(EXTRA_FILENAME, filename);
							bintent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							
							broadcastManager.sendBroadcast(bintent);
						}
					}
					else {
						Intent bintent = new Intent();
						bintent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Carries STALE, NOT_FOUND or ERROR_LOADING.
						bintent.putExtra(EXTRA_STATUS, status.name());
						bintent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(bintent);
					}
				}
				else {
					// Reached for a null or empty filename; no load is attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Local copy shadowing the static field, so later reads in this branch use the
				// playlist as it was when expansion began.
				Playlist currentPlaylist = Podcast13658_PlaylistManager.getCurrentPlaylist();
				
				if(currentPlaylist != null) {

					// Captured up front so the error broadcasts below can name the playlist.
					String currentPlaylistId = currentPlaylist.id;

					// A 0 left by a missing extra is not a valid resource ID, and getStringArray
					// then throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Only an empty filename turns saving off; a null filename keeps it on and
					// savePlaylist then ends in ERROR_SAVING.
					if("".equals(filename)) {
						savePlaylist = false;
					}
					
					// Do not expand if we cancelled
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point skips the expansion entirely.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);						
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else {
						if(currentPlaylist != null) {
							Resources res = this.getResources();
							
							if(res != null) {
						    	// Stored in the field so onStartCommand and onDestroy can cancel
						    	// it; title, id and the metadata copied below come from the
						    	// current playlist.
						    	playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

						    	if(playlistExpander != null) {
						    		String filesArray[] = res.getStringArray(filesResId);
						    		String titlesArray[] = res.getStringArray(titlesResId);
						    		String descriptionsArray[] = res.getStringArray(descriptionsResId);
						    		String trackTypesArray[] = res.getStringArray(trackTypesResId);

						    		playlistExpander.description = currentPlaylist.description;
						    		playlistExpander.link = currentPlaylist.link;
						    		playlistExpander.author = currentPlaylist.author;
						    		playlistExpander.imageUrl = currentPlaylist.imageUrl;
						    		
						    		// The four arrays are passed in the order files, titles,
						    		// descriptions, track types.
						    		expandedPlaylist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
					    		}
							}
						}
					}
					
					// A cancel during expansion wins even when expand returned a playlist, so
					// nothing is stored or saved.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);						
						broadcastError(null, currentPlaylistId);
					}
					else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the expanded playlist; the static field is replaced with
						// it just below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if(expandedPlaylist != null) {
							Intent bintent = new Intent();
							bintent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							
							Podcast13658_PlaylistManager.currentPlaylist = expandedPlaylist;
							
							bintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							broadcastManager.sendBroadcast(bintent);
						}
						// Runs after the EXPANDED broadcast, so the status moves EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if(savePlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else {
					// No playlist has been loaded or set yet, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist writes SAVING again only when its inputs are valid; with a null
				// playlist the status goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Podcast13658_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}

		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
	        if(ACTION_CANCEL.equals(intent.getAction())) {
	        	// Marks the loader CANCELLED and cancels the expander directly, since the worker
	        	// thread may be inside load or expand.
	        	cancelled = true;
				if(playlistLoader != null) {
		    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	    	
				}
				
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}

				// onDestroy then runs its own cleanup; the cancel intent is still passed to super
				// below and reaches onHandleIntent, which ignores it.
				stopSelf();
	        }
		}
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any request is handled, since every result is sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is left alone while a save is in progress, so stopping the service does not
		// interrupt the write.
		if(status != PlaylistStatus.SAVING && playlistLoader != null) {
			if(playlistLoader.isRunning() || playlistLoader.isPending()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	// tell loader to stop itself			
			}
		}
		
		if(playlistExpander != null) {
			if(playlistExpander.isPending() || playlistExpander.isRunning()) {
	    		playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * These read the persisted status, so callers need only a context, not a running service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
