/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a larger playlist from the loaded one plus string-array resources, and SAVE writes the loaded
 * playlist to a file, while CANCEL is acted on in onStartCommand on the main thread. Every step
 * records a PlaylistStatus in both the volatile field and private SharedPreferences, so the static
 * getStatus and isLoading helpers can poll it from any context. Outcomes go out as local
 * broadcasts carrying file name, playlist id or status. EXPAND and SAVE work on the static
 * loadedPlaylist, which only LOAD, EXPAND or setLoadedPlaylist fill.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast30615_PlaylistManager extends IntentService {

	/**
	 * Prefix for extra keys, so a key is built as, for example, this prefix plus
	 * ".PlaylistManager.extra.FILENAME"; action and broadcast names use the longer getActionPrefix
	 * instead.
	 */
	private static final String ACTION_EXTRA_PREFIX = "com.mivorio.dev430593.app453820";

	/**
	 * Static, so it outlives a single service instance; it is written on the worker thread here
	 * and through setLoadedPlaylist, and read through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Action names append "action.LOAD", "action.EXPAND", "action.SAVE" or "action.CANCEL" to
	 * this; broadcast names append "broadcast." plus an event name.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev430593.app453820.Podcast30615.PlaylistManager.";
	}

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/** Set to true when a cancel operation is requested */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Starts as UNKNOWN for each new instance while the persisted preference keeps the last value;
	 * sendErrorBroadcast and the not-loaded broadcast copy its current name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Podcast30615_PlaylistManager() {
		super("Podcast30615_PlaylistManager");
	}

	/**
	 * Stores a max age of 0, which loadPlaylist treats as "accept any age"; the 24-hour default in
	 * onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Podcast30615_PlaylistManager.class);
		intent.putExtra(ACTION_EXTRA_PREFIX + ".PlaylistManager.extra.FILENAME", fileName );
		intent.putExtra(ACTION_EXTRA_PREFIX + ".PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the status ends as FRESH; STALE, NOT_FOUND, ERROR_LOADING and
	 * cancellation all return null. Example: start at 10000 ms, file timestamp 4000, age 6000;
	 * with a max age of 5000 the result is STALE and null.
	 */
	private Playlist loadPlaylist(String fileName, final long maxAgeMilliSecs) {

		Playlist playlist = null;
		
		// Kept in the field rather than a local so a CANCEL or onDestroy on the main thread can
		// flag this loader mid-load.
		playlistLoader = new Playlist.PlaylistLoader();
		if ( playlistLoader != null ) {
			
			try {

					long startTimeMillis = System.currentTimeMillis();
					
					// Load the playlist file
					playlistLoader.load( this, fileName );

					// On cancel no status is set here, so the status stays LOADING from
					// onHandleIntent.
					if ( (!playlistLoader.isCancelled()) && (!playlistLoader.isFailed()) ) {

						// A timestamp later than the start gives a negative age, which counts as
						// stale unless the max age is zero or less.
						long ageMilliSecs = startTimeMillis - playlistLoader.timestamp;

						if ( (maxAgeMilliSecs <= 0) || ((ageMilliSecs >= 0) && (ageMilliSecs <= maxAgeMilliSecs)) ) {

							// Get the loaded playlist
							playlist = playlistLoader.getPlaylist( this );

							setStatus( PlaylistStatus.FRESH );

							// AudioService hears of the playlist here, before onHandleIntent runs
							// its cancel check and sends the loaded broadcast.
							AudioService.onPlaylistLoaded(playlist);

						} else {
							setStatus( PlaylistStatus.STALE );
						}
					} else if ( playlistLoader.isFailed() ) {
						setStatus( PlaylistStatus.ERROR_LOADING );
					}

			} catch (FileNotFoundException e) {

				// Caught before IOException because FileNotFoundException is its subclass;
				// otherwise a missing file would report ERROR_LOADING.
				setStatus( PlaylistStatus.NOT_FOUND );

			} catch (IOException e) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
			
		}
		
		return playlist;
	}
	
	static void setLoadedPlaylist( Playlist playlist ) {
		loadedPlaylist = playlist;
	}

	/**
	 * The error flag stays true unless save returns normally, so a null playlist, a null or empty
	 * name, or an IOException all end in ERROR_SAVING and an ERROR broadcast whose file name is
	 * omitted when null.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {

		boolean error = true;
		
		if ( playlist != null ) {
			
			if ( fileName != null && !"".equals(fileName) ) {

				setStatus( PlaylistStatus.SAVING );

				// Replaces the field with a loader wrapping the playlist; onDestroy skips
				// cancelling it while the status is SAVING.
				playlistLoader = new Playlist.PlaylistLoader( playlist );

				if ( playlistLoader == null ) return;

				try {

					playlistLoader.save( this, fileName );

					error = false;
					setStatus( PlaylistStatus.SAVED );

					sendSavedBroadcast( fileName );

				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
		
		if ( error ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			sendErrorBroadcast( fileName, null );
		}
	}

	/**
	 * Reads the persisted value, so it answers even when no service instance is running; it
	 * returns UNKNOWN when the key was never written.
	 */
	static PlaylistStatus getStatus( ContextWrapper context ) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences( "com.mivorio.dev430593.app453820.Podcast30615.PlaylistManager", MODE_PRIVATE);
		if ( preferences != null ) {
			if ( preferences.contains( "STATUS") ) {
				status = PlaylistStatus.valueOf( preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name()) );
			}
		}

		return status;
	}

	static boolean isExpanding( ContextWrapper context ) {
		return (getStatus( context ) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading( ContextWrapper context ) {
		PlaylistStatus status = getStatus( context );
		// EXPANDING also counts as loading, so callers waiting on a load also wait out an
		// expansion.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = getStatus( context );
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		saveStatusPref( "STATUS", status );
	}

	private void saveStatusPref( String key, PlaylistStatus status ) {
		SharedPreferences preferences = getSharedPreferences( "com.mivorio.dev430593.app453820.Podcast30615.PlaylistManager", MODE_PRIVATE);
		if ( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null ) {
                editor.putString( key, status.name() );
                editor.commit();
            }
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance( this );

	}

    @Override
	public void onDestroy() {
		// An in-progress save is deliberately left to finish; only a pending or running load, or
		// an expansion, is cancelled.
		if ( (status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()) ) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ( playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()) ) playlistExpander.cancel();
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is set before the file name is checked, so an empty name moves LOADING
				// to ERROR_LOADING.
				setStatus( PlaylistStatus.LOADING );
				final String fileName = intent.getStringExtra(ACTION_EXTRA_PREFIX + ".PlaylistManager.extra.FILENAME");
				// The fallback 24 * 60 * 60 * 1000 is 86,400,000 ms, one day.
				final long maxAgeMilliSecs = intent.getLongExtra(ACTION_EXTRA_PREFIX + ".PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000 );
				if ( fileName != null && !"".equals(fileName) ) {

					Playlist playlist = loadPlaylist( fileName, maxAgeMilliSecs );

					// Checked before the null test, so a cancel reports CANCELLED_LOADING and
					// skips the loaded broadcast even when a playlist was read.
					if ( cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						sendErrorBroadcast( fileName, null );
						return;
					}

					if ( playlist != null ) {

						// If a playlist as successfully loaded, broadcast a message to that effect
						if ( playlist != null ) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_LOADED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// Set before the broadcast so a receiver calling getLoadedPlaylist
							// gets this playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(ACTION_EXTRA_PREFIX + ".PlaylistManager.extra.FILENAME", fileName);
							broadcastIntent.putExtra(ACTION_EXTRA_PREFIX + ".PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast( broadcastIntent );

						}

					} else {

						// Broadcast that the playlist could not be loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// Carries NOT_FOUND, STALE or ERROR_LOADING.
						broadcastIntent.putExtra(ACTION_EXTRA_PREFIX + ".PlaylistManager.extra.STATUS", status.name() );
						broadcastIntent.putExtra(ACTION_EXTRA_PREFIX + ".PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast( broadcastIntent );

					}
					
				} else {

					setStatus( PlaylistStatus.ERROR_LOADING );
					sendErrorBroadcast( fileName, null );

				}

            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

				setStatus( PlaylistStatus.EXPANDING );

				Playlist playlist = null;
                // A local snapshot, so reassigning the static field after expansion does not
                // change the playlist this block refers to.
                final Playlist loadedPlaylist = Podcast30615_PlaylistManager.loadedPlaylist;
                if ( loadedPlaylist != null ) {
                    String loadedPlaylistId = loadedPlaylist.id;
					final int filesResId = intent.getIntExtra(ACTION_EXTRA_PREFIX + ".PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(ACTION_EXTRA_PREFIX + ".PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(ACTION_EXTRA_PREFIX + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(ACTION_EXTRA_PREFIX + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra(ACTION_EXTRA_PREFIX + ".PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a null file name with the flag set still asks
					// for a save, which savePlaylist then reports as ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(fileName)) && intent.getBooleanExtra(ACTION_EXTRA_PREFIX + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// Only a cancel that arrived before expansion starts is caught here; one
					// arriving during expand is seen through playlistExpander.isCancelled below.
					if ( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						sendErrorBroadcast( null, loadedPlaylist.id );
						return;
					} else {
						if ( loadedPlaylist != null ) {
	                        Resources resources = getResources();
	                        if ( resources != null ) {
	                            // The expander starts from the loaded playlist's id and title;
	                            // image, link, author and description are copied before the
	                            // resource arrays are expanded.
	                            playlistExpander = new Playlist.PlaylistExpander( loadedPlaylist.id, loadedPlaylist.title );
	                            if ( playlistExpander != null ) {
	                                String[] files = resources.getStringArray( filesResId );
	                                String[] titles = resources.getStringArray( titlesResId );
	                                String[] descriptions = resources.getStringArray( descriptionsResId );
	                                String[] trackTypes = resources.getStringArray( trackTypesResId );
	                                Playlist.PlaylistExpander expander = playlistExpander;
	                                expander.imageUrl = loadedPlaylist.imageUrl;
	                                expander.link = loadedPlaylist.link;
	                                expander.author = loadedPlaylist.author;
	                                expander.description = loadedPlaylist.description;
	                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
	                            }
	                        }
	                    }
					}

					// Cancellation takes priority over a built playlist, so a cancelled expansion
					// never reaches AudioService or the static field.
					if ( (playlistExpander != null) && playlistExpander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						sendErrorBroadcast( null, loadedPlaylistId );
					} else if ( playlist != null ) {

						setStatus( PlaylistStatus.EXPANDED );

						AudioService.onPlaylistExpanded(playlist);
						
						if ( playlist != null ) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded version.
							Podcast30615_PlaylistManager.loadedPlaylist = playlist;
							broadcastIntent.putExtra(ACTION_EXTRA_PREFIX + ".PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast( broadcastIntent );

						}
						
						if ( saveAfterExpanding ) {
							// Saving overwrites EXPANDED with SAVING, then SAVED or ERROR_SAVING.
							savePlaylist( playlist, fileName );
						}

					} else {

						setStatus( PlaylistStatus.ERROR_EXPANDING );
						sendErrorBroadcast( null, loadedPlaylistId );

					}
				} else {

					setStatus( PlaylistStatus.ERROR_EXPANDING );
					sendErrorBroadcast( null, null );

				}
				
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {

				setStatus( PlaylistStatus.SAVING );

				final String fileName = intent.getStringExtra(ACTION_EXTRA_PREFIX + ".PlaylistManager.extra.FILENAME");

				// Uses the static playlist, which is null if no load, expansion or
				// setLoadedPlaylist has happened, giving ERROR_SAVING.
				savePlaylist( loadedPlaylist, fileName );

            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {

				// Handled in onStartCommand

            }
        }
    }

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches an operation already
	 * running in onHandleIntent; the CANCEL intent is still queued by super and does nothing
	 * there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null ) {

			final String action = intent.getAction();

			// If this is a cancel action...
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {

				// Cancel the service
				cancelled = true;

				// If the loading or expanding service is running in another thread, stop any loading and expanding in progress
				if ( playlistLoader != null ) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if ( playlistExpander != null ) playlistExpander.cancel();

				// stopSelf leads to onDestroy, which cancels the loader and expander again if they
				// are still pending or running.
				stopSelf();

			}

		}
		return super.onStartCommand(intent, flags, startId);

	}

	private void sendSavedBroadcast( String fileName ) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra(ACTION_EXTRA_PREFIX + ".PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast( broadcastIntent );
	}

	/**
	 * Sends whatever status is current, so each caller sets the error status first; null arguments
	 * leave their extras out.
	 */
	private void sendErrorBroadcast( String fileName, String playlistId ) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( getActionPrefix() + "broadcast.ERROR" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra(ACTION_EXTRA_PREFIX + ".PlaylistManager.extra.STATUS", status.name());
		if ( fileName != null ) broadcastIntent.putExtra(ACTION_EXTRA_PREFIX + ".PlaylistManager.extra.FILENAME", fileName);
		if ( playlistId != null ) broadcastIntent.putExtra(ACTION_EXTRA_PREFIX + ".PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast( broadcastIntent );
	}

	/**
	 * Returns null until a playlist has been loaded, expanded or set.
	 */
	static Playlist getLoadedPlaylist() {
		return Podcast30615_PlaylistManager.loadedPlaylist;
	}
}
