/*
 * Shows one episode of a playlist and drives its playback and download through two bound services:
 * AudioService plays the audio, and AudioCacheService keeps downloads, cache status and saved
 * positions per URL. onStart picks the playlist and track, binds both services and registers three
 * local broadcast receivers. onStop saves the cache, unbinds, unregisters and drops the seek bar
 * and status views. loadTrack renders the chosen item, and the service callbacks, the receivers
 * and a one-second position runnable keep the seek bar, time texts, status line, play/pause
 * buttons and menus in step. playlist, trackIndex, audioService and audioCacheService are shared
 * by these paths and stay null or -1 until set.
 */
package com.mivorio.dev430593.app453820;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast13658_Episode extends MivorioActivity
{
	// Whether downloading episodes is offered
    private static boolean downloadsAllowed;
    
	/**
	 * Static helper shared by every instance; isParentReachable asks it whether the parent screen
	 * can be reached, passing the string "material".
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
	
    /**
     * Obtained in onCreate; the three receivers are registered on it in onStart and unregistered
     * in onStop.
     */
    private LocalBroadcastManager localBroadcastManager; // Local broadcasts

    /**
     * The four option menu items are captured in onCreateOptionsMenu and stay null until then, so
     * every method that toggles them checks for null first. updateMenuItems, updateGotoTrackMenu
     * and onPrepareOptionsMenu set their visibility.
     */
    private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Looked up lazily from the layout, sized and shown by download progress broadcasts, and
	 * hidden by hideDownloadProgress.
	 */
	private ProgressBar downloadProgress;
	/**
	 * Cached view reference; onStop sets it to null, so setStatusText and setStatusMessage look it
	 * up again after a restart.
	 */
	private TextView statusText;
    /**
     * Null between onStop and the next lookup. positionUpdater and updateSeekBar treat null as
     * nothing to update, and that is what ends the one-second refresh loop after onStop.
     */
    private SeekBar seekBar;
    
    /**
     * Stays -1 until onCreate resolves it through AppUtils from this podcast's class name;
     * loadTrack passes it to AppUtils.getAppName for the analytics category.
     */
    int podcastId = -1;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlButtons;
    /**
     * Flipped by the blink runnable on every tick: the next tick shows the time text when it is
     * true and hides it when it is false.
     */
    private boolean statusVisible;
    private int toolbarSwatchColor;
    private int toolbarTextColor = -536870913;
    /**
     * Can end up as the very object the service holds, because the service connection swaps it for
     * the service playlist when isSamePlaylist says they match. After that, changes the service
     * makes to it are seen here.
     */
    private Playlist playlist;
    
    /**
     * -1 means nothing is loaded. loadTrack sets it only after playlist.getItem(index) returns an
     * item, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1; // Current track index in playlist

    /**
     * serviceBinding is set when bindService is called, and serviceBound is set when the
     * connection delivers a live service. onStart skips binding when either is set, and onStop
     * unbinds when either is set and then clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioService audioService;
    
    /**
     * Same pair of flags for the cache service connection, handled the same way in onStart and
     * onStop.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    
    /**
     * When false, onCreateOptionsMenu removes the share item; when true, the item is pinned to the
     * toolbar with an icon.
     */
    private boolean shareEnabled = false; // Share menu
    private AudioCacheService audioCacheService;

    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver; // Local broadcasts
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Created once and reused: updateControlButtons swaps the buttons container's click listener
     * between these two instead of making new ones.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private PlayClickListener playClickListener = new PlayClickListener();
    /**
     * Start mode used by the play button and the Play context entry; onStart replaces it with the
     * user's default from PodcastPreferences. STREAM plays an uncached remote episode directly.
     * With any other mode, such an episode is downloaded with autoplay before it plays.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private final Handler uiHandler = new Handler();
	
	// Updates the seek bar once a second while playing
	private Runnable positionUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// The loop keeps itself alive: each run reposts itself after 1000 ms only while the
			// service is playing. Pausing, stopping, losing the service or onStop clearing seekBar
			// ends it, and updateSeekBar restarts it.
			if ((seekBar != null) && (audioService != null) &&
				(audioService.isPlaying() ||  // Playing
				 audioService.isPaused()))    // Paused
			{
				// The bar follows the service only when the service is on this playlist and this
				// track. For another track the runnable still reposts itself while playing but
				// leaves the bar alone.
				if (((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) &&
					 (audioService.currentTrackIndex == trackIndex))
				{
			        int pos = audioService.getPosition();
			        // A position of 0 or less, for example before the player has started, shows
			        // "0:00" instead of a formatted value.
			        if (pos > 0)
			        {
			        	seekBar.setProgress(pos);
			        	setCurrentTime(TimeFormatter.formatTime(pos));
			        }
			        else
			        {
			        	seekBar.setProgress(0);
			        	setCurrentTime("0:00");
			        }
				}

	        	if (audioService.isPlaying())  // Playing
	        	{
		            seekBar.postDelayed(positionUpdater, 1000);
	        	}
			}
		}
	};
	
	private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
		// Reconciles this screen's playlist with the one the service holds, then refreshes the
		// controls, the menus and the blink state.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
        {
			// When sevice is connected, check on playlist
            ServiceBinder binder = (ServiceBinder) service;
            // We pass in weak reference in case we leak memory
            audioService = (AudioService) binder.serviceReference.get();
            // The binder holds only a weak reference, which may already be cleared. Returning here
            // leaves serviceBound false and keeps serviceBinding set, so onStop still unbinds.
            if (audioService == null)
            {
            	return;
            }

            serviceBound = true;

            updateSeekBar(); // Sets play and pause buttons visibility
            
            if (playlist != null)
            {
            	// Check if current service playlist and our playlist are the
            	// same
            	Playlist servicePlaylist = audioService.getPlaylist();
            	if ((servicePlaylist == null) ||
            		servicePlaylist.size() == 0)
            	{
            		// Don't have service playlist yet, use ours
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the same value this screen sends as the PLAYER_TYPE extra,
                    // checks in STATE_CHANGED broadcasts, and checks on connection when it has no
                    // playlist of its own.
                    audioService.playerType = 2;
            	}
            	else if (playlist.isSamePlaylist(servicePlaylist))  // Use theirs
            		playlist = servicePlaylist;
            	
                else
            	{
                	// Playlists differ. If the service playlist is idle,
                	// use ours; otherwise leave theirs as is.
                	if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
                		(servicePlaylist.playbackState != AudioService.PlaybackState.Playing) &&
                		(servicePlaylist.playbackState != AudioService.PlaybackState.Paused))
                	{
                		audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                	}
            	}
            	
                // The goto-track and download items depend on the service, which was still null
                // when the menu was last prepared.
                supportInvalidateOptionsMenu();
                
                // Is this track playing but paused? If so, stop blinking
                if ((audioService != null) &&
                	(playlist.getCurrentIndex() == trackIndex) &&
                	(audioService.state == AudioService.PlaybackState.Paused))
                {
                	AudioItem item = playlist.getCurrentItem(); // Active item
                	if (item != null)
                	{
                		// isSameAs compares against the service's own current item, so blinking
                		// stops only when the paused file really is this track.
                		if (item.isSameAs(audioService.getCurrentItem())) // Active file?
                		{
                        	stopBlinking();
                		}
                	}
                }
                
                return;
            }
            else  // No playlist yet
            {
            	// Check for current service playlist
            	Playlist servicePlaylist = audioService.getPlaylist();
            	// With no playlist of our own, the service's playlist is taken only when it was
            	// set by a type 2 player and its recorded class name equals this activity's name
            	// or contains the recorded fragment. The service's current index is then loaded.
            	if ((servicePlaylist != null) &&
            		(servicePlaylist.size() > 0))
            	{
            		if (audioService.getPlayerType() == 2)
                	{
                		String activityName = getClass().getName();
                		if (activityName.equals(servicePlaylist.className) ||
                			activityName.contains(servicePlaylist.classNameFragment))
                		{
                			// Use theirs
                			playlist = servicePlaylist;
                        	loadTrack(playlist.getCurrentIndex());  	
                		}
                	}
            	}
            }
        }

		@Override
		public final void onServiceDisconnected(ComponentName className)
        {
        	// Called when the service is lost unexpectedly; the binding stays registered and
        	// serviceBinding stays set, so onStop still unbinds.
        	serviceBound = false;
        	audioService = null;
        }
    };
    
	private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // We pass in weak reference in case we leak memory
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            // Marked bound even when the weak reference is empty, so onStart won't bind again
            // until onStop clears the flag; the null check below then skips all cache work.
            audioCacheBound = true;
            if (audioCacheService != null)
            {
                // Set cache filename one more time
            	audioCacheService.setCurrentFile("audio_cache.dat");
            	// Merges this podcast's own cache file into the shared one. The LOADED broadcast
            	// for either file name later triggers updateMenuItems.
            	audioCacheService.loadAndMerge("Podcast13658_cache.dat");  
            	
	            // Without a playlist, status, progress and menus wait for loadTrack, which
	            // performs the same steps once a track is shown.
	            if (playlist != null)
	            {
	            	AudioItem item = playlist.getItem(trackIndex);
	                if (item != null)
	                {
	                    updateStatus(item.uri);

		            	// Is this the same as the playing file? If so, the
		            	// position comes from the service instead of the cache.
		            	boolean isSameAsPlaying = (audioService != null);
		            	if (isSameAsPlaying)
		            	{
			            	isSameAsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
			            					 (audioService.currentTrackIndex == trackIndex);
		            	}
		            	if (!isSameAsPlaying)
			            	restoreProgress(item.uri);
	                }
	                // Is this file downloaded?
	                updateMenuItems();
	            }
            }
        }

		@Override
		public final void onServiceDisconnected(ComponentName className)
        {
        	// Clears the reference so no cache call reaches a dead service; onStop still unbinds
        	// because audioCacheBinding stays set.
        	audioCacheBound = false;
        	audioCacheService = null;
        }
    };
    
    // Blinking current time text
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentText != null)
			{
				// Shows the view when statusVisible was true and then inverts the flag, so
				// consecutive ticks alternate between visible and invisible.
				timeCurrentText.setVisibility(statusVisible ?
						View.VISIBLE : View.INVISIBLE);
	            // Switch view visibility
	            statusVisible = !statusVisible;
			}
		}
	});
	
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
    protected boolean isToolbarEnabled()
	{
    	return true;
	}

	/**
	 * Supplies the layout to the base class; the controls inside it are inflated later from a
	 * ViewStub in onCreate.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

   	/**
   	 * Tints the play and pause icons and colors the time, status, track and date texts with one
   	 * color. Passing -1 resolves the text color from the theme's toolbar_theme attribute, and if
   	 * that attribute is unset (0), the previous toolbarTextColor stays. Any other value is used as
   	 * it is and kept in toolbarTextColor.
   	 */
   	private void applyToolbarColor(final int color)
   	{
        final ImageView playButton;
        final ImageView pauseButton;
	    final TextView timeCurrentText;
	    final TextView statusText;
	    final TextView timeTotalText;
	    final TextView songName;
	    final TextView artistText;

        if (color == -1)
        {
           	final int toolbarAttribute = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
           	if (toolbarAttribute != 0)
           	{
           		final Context toolbarStyle = ThemeUtils.createThemedContext(this, toolbarAttribute);
           		toolbarTextColor = ThemeUtils.getTextColor(toolbarStyle);
           	}
        }
        else
        {
            toolbarTextColor = color;
        }

        playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        	playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        	pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null)
        	timeCurrentText.setTextColor(toolbarTextColor);
        statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
        	statusText.setTextColor(toolbarTextColor);
        timeTotalText = (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null)
        	timeTotalText.setTextColor(toolbarTextColor);
        songName = (TextView) findViewById(R.id.track_text);
        if (songName != null)
        	songName.setTextColor(toolbarTextColor);
        artistText = (TextView) findViewById(R.id.date_text);
        if (artistText != null)
        	artistText.setTextColor(toolbarTextColor);
	}

	/**
	 * A swatch of -1 leaves the backgrounds untouched; any other value colors the controls strip
	 * and the episode header. The text color is always applied, and -1 there falls back to the
	 * theme inside applyToolbarColor.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int textColor)
	{
		if (swatchColor != -1)
		{
			toolbarSwatchColor = swatchColor;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarSwatchColor);
			final LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(toolbarSwatchColor);
		}
		applyToolbarColor(textColor);
	}
    
	@Override
    protected String getActivityTitleForAnalytics()
    {
    	return getString(R.string.Podcast13658_activity_title);
    }
    
	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * Sets up views and listeners only; onStart, which runs next, chooses the playlist and track
	 * and binds the services.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast13658_activity_title);

		// Inflate the episode controls
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the id declared in episode_controls on the inflated root, so later
			// lookups find it by that id and not by the stub's id.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

        // The button fields start out null, so on a fresh instance these lookups always run.
        // Registering the buttons for a context menu gives long-press access to the entries built
        // in onCreateContextMenu.
        if (playButton == null)
        	playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
        	playButton.setOnClickListener(playClickListener);
        	registerForContextMenu(playButton);
        }
        if (pauseButton == null)
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
        	pauseButton.setOnClickListener(pauseClickListener);
        	registerForContextMenu(pauseButton);
        }
        if (controlButtons == null)
        	controlButtons = findViewById(R.id.buttons);
        if (controlButtons != null)
        	registerForContextMenu(controlButtons);

        if (podcastId == -1)
        	podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast13658");

        // The restored index is loaded here only when a playlist already exists; otherwise onStart
        // loads trackIndex once it has fetched the playlist.
        if (savedInstanceState != null)
        {
        	trackIndex = savedInstanceState.getInt("Track");
        	if ((playlist != null) && (trackIndex != -1))
        		loadTrack(trackIndex);
        }

        // The playlist manager's current playlist replaces ours before the intent's TRACK_INDEX is
        // loaded.
        if ((playlist != null) && (trackIndex == -1))
        {
        	final Intent intent = getIntent();
        	if (intent != null)
        	{
        		final int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        		playlist = Podcast13658_PlaylistManager.getCurrentPlaylist();
        		loadTrack(intentTrackIndex);
        	}
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks for the theme's toolbar text color; onToolbarSwatchReady may recolor the views
        // later.
        applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Reuses this instance for a new episode request: the manager's current playlist replaces ours
	 * if it has one, and a TRACK_INDEX of -1 keeps the track already shown. setIntent lets a later
	 * onStart read the new extras when trackIndex is still -1.
	 */
	@Override
	public void onNewIntent(final Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			final Playlist newPlaylist = Podcast13658_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
				playlist = newPlaylist;
			final int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (intentTrackIndex != -1)
				loadTrack(intentTrackIndex);
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// onCreate reads this back under the same key, and onStart then reloads that track.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Entries are added with no group and no ordering; the findItem check keeps an id from
	 * appearing twice in the same menu.
	 */
	private void addMenuItem(final ContextMenu menu, final int id,
			final int stringResourceId)
	{
		// Add it only if not already created
		if (menu.findItem(id) == null)
			menu.add(Menu.NONE, id, Menu.NONE, stringResourceId);
	}

	// Handle the context menu choices
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem)
	{
		Intent i;
		
		// Ids 11 to 19 are the ones onCreateContextMenu adds. Cases that return leave at once.
		// Only Stream, Play, and Download-and-play with a valid item break out of the switch and
		// reach the Play analytics event below.
		switch (menuItem.getItemId())
		{
			case 11: // Download and play
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
				    	// Set up play intent for after download finishes
						int downloadRequestId = RequestCodes.next();
						PendingIntent playIntent = Podcast13658.createPlayIntent(
														  this,
														  playlist,
														  trackIndex,
														  item.title,
														  downloadRequestId);
	
			    		// With a bound cache service the download starts directly. Otherwise a
			    		// DOWNLOAD intent starts the service with the URL, autoplay on, and the
			    		// pending play intent.
			    		if (audioCacheService != null)
			    		{
			        		audioCacheService.startDownload(getCurrentFileUrl(),
			    							 false,
			    							 true,
			    							 playIntent);
			    		}
			        	else
			        	{
			    	    	i = new Intent(
			    					"com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD",
								    null,
								    getApplicationContext(),
								    AudioCacheService.class);
	
			    	    	i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI",
			    					    getCurrentFileUrl());
			    	    	i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
			    	    	i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT",
			    	    			        playIntent);
			        	    startService(i);
			        	} // end else
			    		break;
					} // end if
				} // end if
				return true;

			// Same split as Download-and-play, but with autoplay off and no play intent.
			case 12: // Download
		    	if (audioCacheService != null)
		    	{
		    		audioCacheService.download(getCurrentFileUrl(),
		    							 false);
		    	}
		    	else
		    	{
				    i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD",
								    null,
								    getApplicationContext(),
								    AudioCacheService.class);
					
					i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI",
						       getCurrentFileUrl());
					i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
			        startService(i);
		    	}
				return true;
				
			// Cancelling needs the bound service; with none bound, this entry does nothing.
			case 13: // Cancel download
		    	if (audioCacheService != null)
		    	{
				    audioCacheService.cancelDownload(getCurrentFileUrl());
		    	}
				return true;

			case 14: // Stream
				playEpisode(PlayMode.STREAM);
				break;

			case 15: // Play
				playEpisode(playMode);
				break;
				
			case 16: // Pause
				// Only if current track is playing
				if (isPlayingCurrent())
					pausePlayback();
				return true;
				
			case 17: // Stop
				// Only if current playlist is playing
				if (isCurrentPlaylistActive())
				{
	                i = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP",
	                		null,
	                		getApplicationContext(),
	                		AudioService.class);
	                startService(i);
				}
				return true;

			// Seeks the service to 0 and zeroes the saved position of playlist.getCurrentItem(),
			// which need not be the item at trackIndex. The seek bar is reset only when the
			// service is on this track.
			case 18: // Rewind
				// Only if current playlist is active
				if (isCurrentPlaylistActive())
				{
	            	audioService.seekTo(0);
	            	
	            	if (audioCacheService != null)
	            	{
	            		if (playlist != null)
	            		{
	            			AudioItem item = playlist.getCurrentItem();
	            			if (item != null)
	            				audioCacheService.setProgress(item.uri, 0);
	            		}
	            	}
	            	
	            	// Only if current track is playing
					if (getSeekBar() != null)
					{
						if (isPlayingCurrent())
						{
		            		seekBar.setProgress(0);
		            		setCurrentTime("0:00");
		            	}
					}
				} // end if
				return true;
			
			// Deletion goes through the bound service when there is one, and through a DELETE
			// intent otherwise. The DELETED broadcast then updates the status and the menus.
			case 19: // Delete download
		    	if (audioCacheService != null)
		    	{
				    audioCacheService.deleteFile(getCurrentFileUrl());
		    	}
		    	else
		    	{
		    		i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE",
		    							  null,
		    							  getApplicationContext(),
		    							  AudioCacheService.class);

		    		i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI",
		    				   getCurrentFileUrl());
		    		startService(i);
		    	}
				return true;

			default:
				return super.onContextItemSelected(menuItem);
		} // end switch

		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play",
					"Podcast13658");
		return true;
	} // end onContextItemSelected

   	// Shows the given track and updates status, progress and menus
   	private void loadTrack(final int index)
   	{
   		// An index with no item returns before trackIndex changes, leaving the previous track on
   		// screen.
   		if (playlist != null)
   	    {
   	        final AudioItem item = playlist.getItem(index);
   	        if (item == null)
   	        	return;

   	        trackIndex = index;
   	        final String title = item.title;
   	        final String description = item.description;
   	        String dateText = "";
   	        // Dates are shown relative to now at minute resolution and abbreviated. A date
   	        // DateParser can't read is shown as the raw string, and a missing or empty one hides
   	        // the date line.
   	        if ((item.date != null) &&
   	        	(item.date.length() > 0))
   	        {
   	            final Date d = DateParser.parse(item.date);
   	            final Date currentTime = new Date();
   	            if (d != null)
   	                dateText = DateUtils.getRelativeTimeSpanString(d.getTime(),
   	                									  currentTime.getTime(),
   	                									  DateUtils.MINUTE_IN_MILLIS,
   	                									  DateUtils.FORMAT_ABBREV_RELATIVE |
   	                									  DateUtils.FORMAT_ABBREV_MONTH).toString();
   	            else
   	                dateText = item.date;
   	        }
   	        // Show it
       	    final TextView trackText = (TextView) findViewById(R.id.title_text);
       	    if (trackText != null)
       	    	trackText.setText(title);

       	    final TextView trackXofY = (TextView) findViewById(R.id.track_text);
       	    // Shows the 1-based position: trackIndex 0 in a 12-item playlist passes 1 and 12 to
       	    // the x_of_y string.
       	    if ((trackIndex != -1) &&
       	    	(playlist != null)) // Item exists
       	    {
       	    	final String text = getString(R.string.x_of_y,
       	    								  trackIndex + 1,
       	    								  playlist.size());
       	    	if (trackXofY != null)
       	    	{
       	    		trackXofY.setText(text);
           	        trackXofY.setVisibility(View.VISIBLE);
       	    	}
       	    }
       	    else
       	    {
       	        if (trackXofY != null)
               	    trackXofY.setVisibility(View.GONE);
       	    }

            final TextView text1 = (TextView) findViewById(R.id.date_text);
            if ((dateText != null) &&
            	(dateText.length() > 0))
            {
                if (text1 != null)
                {
                    text1.setText(dateText);
                    text1.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (text1 != null)
                    text1.setVisibility(View.GONE);
            }

            // Show the description
            final String descriptionToUse = (description != null) ?
            								description :
            								getString(R.string.no_description);
            final TextView descriptionText = (TextView) findViewById(R.id.description_text);
            if (descriptionText != null)
            	descriptionText.setText(descriptionToUse);
            
            // Only show "Artist" if not empty
            final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
            final View artistLine = findViewById(R.id.artist_line);
            final TextView artistText = (TextView) findViewById(R.id.artist_text);
            if (("").length()  // artist
            	  > 0)
            {
            	if (artistHeading != null)
            		artistHeading.setVisibility(View.VISIBLE);
            	if (artistLine != null)
            		artistLine.setVisibility(View.VISIBLE);
             	if (artistText != null)
            	{
            		artistText.setText(""); // artist
            		artistText.setVisibility(View.VISIBLE);
            	}
            }
            else
            {
            	if (artistHeading != null)
            		artistHeading.setVisibility(View.GONE);
            	if (artistLine != null)
            		artistLine.setVisibility(View.GONE);
             	if (artistText != null)
            		artistText.setVisibility(View.GONE);
            }

            // Update status text from cache, and make sure download progress
            // isn't hanging around
            updateStatus(item.uri);
            // Hide download progress if not downloading
            if (getCacheState(item.uri) != CacheItem.CacheStatus.DOWNLOADING)
            	hideDownloadProgress();
            
            // Update time total text
            if (item.duration > 0)
            {
    	        setTotalTime(TimeFormatter.formatDuration(item.duration));
    	        if (getSeekBar() != null)
            		seekBar.setMax(item.duration * 1000);
            }

            // Restore the saved position from the cache
            restoreProgress(item.uri);
            
            // Menus and controls are refreshed last so they see the new trackIndex.
            updateGotoTrackMenu();

            updateMenuItems();
            // Does nothing until the service is bound; after that it sets the buttons, blinking
            // and status for the newly shown track.
            updatePlaybackState();

    	    getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")",
						"Show Track",
						title);
   	    }
   	} // end loadTrack

  @Override
  public void onStart()
  {
	  super.onStart();
	  
	  // A playlist kept from an earlier start is reused; otherwise the manager's current one is
	  // fetched. A known trackIndex wins over the intent's TRACK_INDEX, so coming back to this
	  // screen keeps the episode shown.
	  if (playlist == null)
		  playlist = Podcast13658_PlaylistManager.getCurrentPlaylist();
	  if (playlist != null)
	  {
	        int intentTrackIndex;
	        
	        if (trackIndex != -1)
	        {
	        	loadTrack(trackIndex);
	        }
	        else   // Check for track in intent
	        {
				final Intent intent = getIntent();
				if (intent != null)
				{
			        intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			     	if (intentTrackIndex != -1)
			        {
			     		loadTrack(intentTrackIndex);
			        }
				}
	        }
	  }
    
      // Read on every start, so a preference changed on the preferences screen applies on return.
      playMode = PodcastPreferences.getDefaultPlayMode(this);
	  
	  // Audio service
      if (!serviceBound)
      {
      	if (!serviceBinding)
      	{
      		// The START intent carries player type 2 and is only bound here, not started; PLAY
      		// intents sent through startAudioService start the service later.
      		serviceBinding = true;
    	  	final Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START",
			  	   					null,
			  	   					getApplicationContext(),
			  	   					AudioService.class);
			intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
      		bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      	}
      }

      // Audio cache
      if (!audioCacheBound)
      {
      	if (!audioCacheBinding)
      	{
      		audioCacheBinding = true;
    	  	// The cache service is started as well as bound, so it keeps running after onStop
    	  	// unbinds; BIND_IMPORTANT raises its priority while it is bound.
    	  	final Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START",
			  	   					null,
			  	   					getApplicationContext(),
			  	   					AudioCacheService.class);
			startService(intent);
      		bindService(intent,
      				    audioCacheConnection,
      				    Context.BIND_AUTO_CREATE |
      				    Context.BIND_IMPORTANT);
      	}
      }
      else if (audioCacheService != null)
      {
            // When already bound, the same two cache files are set and merged again, as on
            // connection.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast13658_cache.dat");
      }
      
      // Local broadcasts (music player)
	  if (audioServiceReceiver == null)
	  {
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so each start registers it exactly once.
        IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
        localIntentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
        localIntentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
        localIntentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
        localIntentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
        localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        audioServiceReceiver = new AudioServiceReceiver();
        if (audioServiceReceiver != null)
        	localBroadcastManager.registerReceiver(audioServiceReceiver,
                    					localIntentFilter);
	  }
      
      // Local broadcasts (file downloader)
	  if (fileDownloaderReceiver == null)
	  {
        IntentFilter extFilFilter = new IntentFilter("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
        extFilFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS");
        extFilFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED");
        extFilFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR");
        extFilFilter.addCategory(Intent.CATEGORY_DEFAULT);
        fileDownloaderReceiver = new FileDownloaderReceiver();
        if (fileDownloaderReceiver != null)
        	localBroadcastManager.registerReceiver(fileDownloaderReceiver,
                                    		extFilFilter);
	  }

	  // Audio cache service	  
	  if (audioCacheReceiver == null)
	  {
        IntentFilter cacheServiceFilter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
        cacheServiceFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
        cacheServiceFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
        cacheServiceFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
        cacheServiceFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
        cacheServiceFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
        cacheServiceFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
        cacheServiceFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING");
        cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
        audioCacheReceiver = new AudioCacheServiceReceiver();
        if (audioCacheReceiver != null)
        	localBroadcastManager.registerReceiver(audioCacheReceiver,
	            					cacheServiceFilter);
	  }
      
      // Update seekbar: audio service connection can take time
      updateSeekBar();
  }

  @Override
  public void onStop()
  {
	  super.onStop();
	  // The cache is saved before the reference is dropped below; a null service is passed when
	  // the cache was never connected.
	  AudioCacheService.saveCacheIfChanged(this, audioCacheService);

	  // Unbinding while a bind is still pending also withdraws it, so the connection callbacks
	  // don't fire after onStop.
	  if (serviceBound || serviceBinding)
	  {
		  unbindService(audioServiceConnection);
		  serviceBound = false;
		  serviceBinding = false;
		  audioService = null;
	  }

	  if (audioCacheBound || audioCacheBinding)
	  {
		  unbindService(audioCacheConnection);
		  audioCacheBound = false;
		  audioCacheBinding = false;
		  audioCacheService = null;
	  }

	  if (audioServiceReceiver != null)
	  {
		  localBroadcastManager.unregisterReceiver(audioServiceReceiver);
		  audioServiceReceiver = null;
	  }
	  if (fileDownloaderReceiver != null)
	  {
		  localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
		  fileDownloaderReceiver = null;
	  }
	  if (audioCacheReceiver != null)
	  {
		  localBroadcastManager.unregisterReceiver(audioCacheReceiver);
		  audioCacheReceiver = null;
	  }

	  // Dropping these views forces fresh lookups after a restart, and a null seekBar ends
	  // positionUpdater on its next tick.
	  statusText = null;
	  seekBar = null;
  }

  @Override
  public void onPause()
  {
	  super.onPause();
  }

  @Override
  public void onDestroy()
  {
	  super.onDestroy();
  }

  /**
   * Looks the seek bar up once and keeps it until onStop clears it; returns null when the layout
   * has none.
   */
  private SeekBar getSeekBar()
  {
    if (seekBar == null)
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    return seekBar;
  }

  /**
   * Start position for PLAY intents, taken from the seek bar; 0 when there is no bar.
   */
  private int getSeekPosition()
  {
	  if (getSeekBar() != null)
		  return seekBar.getProgress();
	  return 0;
  }
		    
  final class PauseClickListener implements View.OnClickListener
  {
		private PauseClickListener()
		{
		}

		@Override
		public final void onClick(final View view)
		{
			pausePlayback();
		}
  } // end PauseClickListener

  /**
   * Pauses only when the service is on this playlist and this track; otherwise the click is
   * ignored. The cache entry is marked PAUSED before the PAUSE intent is sent.
   */
  private void pausePlayback()
  {
        // Check if playing
        if ((audioService != null) &&
        	isCurrentPlaylistActive() &&
        	(audioService.currentTrackIndex == trackIndex))
        {
         	if (audioCacheService != null)
        		audioCacheService.setState(getCurrentFileUrl(),
					   				 CacheItem.CacheStatus.PAUSED);

            startService(new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE",
		        		       		 null,
		        		       		 getApplicationContext(),
		        		       		 AudioService.class));
        }
  } // end pausePlayback

  // Starts the audio service with the intent and binds to it if not bound yet
  private void startAudioService(final Intent intent)
  {
	  startService(intent);
	  // Without a bound service, the seek bar refresh is left to the connection callback, which
	  // calls updateSeekBar once it connects.
	  if (!serviceBound)
	  {
		  serviceBinding = true;
		  bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		  return;
	  }
	  updateSeekBar();
  }

  // Plays the current track, from the cache, as a stream or after downloading
  private void playEpisode(final PlayMode mode)
  {
	  // When bound, the service is handed this playlist, player type 2 and autoplay before any
	  // PLAY intent names trackIndex.
	  if ((playlist != null) && playlist.isValidIndex(trackIndex))
	  {
		  if (audioService != null)
		  {
			  audioService.setPlaylist(playlist);
			  audioService.playerType = 2;
			  audioService.setAutoPlay(true);
		  }

		  final AudioItem item = playlist.getItem(trackIndex);
		  if (item != null)
		  {
			  // Local files and assets play directly. Live streams and non-remote items play
			  // directly marked STREAMING. Remote episodes need the cache service: they play from
			  // the cache if downloaded, stream in STREAM mode, or else download with autoplay if
			  // isDownloadable allows. A remote episode that is neither downloaded nor
			  // downloadable in a non-stream mode starts nothing.
			  if (!item.isLocalFile() && !item.isAsset())
			  {
				  if (!item.isLiveStream() && item.isRemote())
				  {
					  if (audioCacheService != null)
					  {
						  if (audioCacheService.isDownloaded(item.uri))
						  {
							  // Already downloaded: play from the cache
							  final Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY",
									  null,
									  getApplicationContext(),
									  AudioService.class);
							  intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
							  intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
							  // Every PLAY intent carries the seek bar position as SEEK_TO and
							  // also stores it in the cache, so playback starts where the bar
							  // shows.
							  final int position = getSeekPosition();
							  intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);
							  audioCacheService.setProgress(item.uri, position);
							  // STREAMING is shown only when the service's current item is this
							  // file and the service reports streaming; otherwise PLAYING is
							  // shown.
							  setStatusText(((audioService != null) &&
									  isCurrentFile(audioService.getCurrentItem().uri) &&
									  audioService.isStreaming()) ?
									  CacheItem.CacheStatus.STREAMING :
									  CacheItem.CacheStatus.PLAYING);
							  startAudioService(intent);
						  }
						  else if (mode == PlayMode.STREAM)
						  {
							  final Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY",
									  null,
									  getApplicationContext(),
									  AudioService.class);
							  intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
							  intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
							  final int position = getSeekPosition();
							  intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);
							  audioCacheService.setProgress(item.uri, position);
							  // Mirror of the rule above: PLAYING only when the service's current
							  // item is this file and it is cached, otherwise STREAMING.
							  setStatusText(((audioService != null) &&
									  isCurrentFile(audioService.getCurrentItem().uri) &&
									  audioService.isCached()) ?
									  CacheItem.CacheStatus.PLAYING :
									  CacheItem.CacheStatus.STREAMING);
							  startAudioService(intent);
						  }
						  else if (isDownloadable(item.uri))
						  {
							  // Download first, then play
							  final String fileUrl = item.uri;
							  // An empty URL does nothing. Missing external storage or a refused
							  // download is reported with a long toast.
							  if ((fileUrl != null) && (fileUrl.length() > 0))
							  {
								  if (StorageUtils.isExternalStorageAvailable())
								  {
									  audioCacheService.setProgress(item.uri, getSeekPosition());
									  // download(url, true) asks for autoplay once the file is
									  // stored; a false result means the download did not start.
									  if (!audioCacheService.download(fileUrl, true))
										  Toast.makeText(this,
												  R.string.error_unable_to_start_download,
												  Toast.LENGTH_LONG).show();
								  }
								  else
									  Toast.makeText(this,
											  R.string.error_external_storage_not_available,
											  Toast.LENGTH_LONG).show();
							  }
						  }
					  }
					  else
						  Toast.makeText(this,
								  R.string.error_unable_to_access_cache,
								  Toast.LENGTH_LONG).show();
				  }
				  else
				  {
					  // Live stream: play it directly
					  final Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY",
							  null,
							  getApplicationContext(),
							  AudioService.class);
					  intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
					  intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
					  final int position = getSeekPosition();
					  intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);
					  if (audioCacheService != null)
						  audioCacheService.setProgress(item.uri, position);
					  setStatusText(CacheItem.CacheStatus.STREAMING);
					  startAudioService(intent);
				  }
			  }
			  else
			  {
				  // Local file: play it directly
				  final Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY",
						  null,
						  getApplicationContext(),
						  AudioService.class);
				  intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
				  intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
				  final int position = getSeekPosition();
				  intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);
				  if (audioCacheService != null)
					  audioCacheService.setProgress(item.uri, position);
				  setStatusText(CacheItem.CacheStatus.PLAYING);
				  startAudioService(intent);
			  }
		  }
	  }
  } // end playEpisode

  // Returning false means not downloadable, otherwise it's downloadable.
  private boolean isDownloadable(final String fileUrl)
  {
  	if (audioCacheService == null)
  		return false;

  	// NONE, PAUSED, STREAMING, CANCELLED and ERROR all count as downloadable here; DOWNLOADED and
  	// PLAYING are excluded along with QUEUED and DOWNLOADING.
  	CacheItem.CacheStatus status = audioCacheService.getState(fileUrl);
  	// Let us download anything except for queued downloads and actual downloads
  	boolean downloadable = ((status != CacheItem.CacheStatus.QUEUED) &&
  						   	(status != CacheItem.CacheStatus.DOWNLOADING) &&
  						   	(status != CacheItem.CacheStatus.DOWNLOADED) &&
  						   	(status != CacheItem.CacheStatus.PLAYING));
  	return downloadable;
  }  // end isDownloadable

  /**
   * True for QUEUED or DOWNLOADING, and false without a cache service; it decides the cancel
   * entries in the context menu and in onPrepareOptionsMenu.
   */
  private boolean isQueuedOrDownloading(final String fileUrl)
  {
  	if (audioCacheService == null)
  		return false;

  	CacheItem.CacheStatus status = audioCacheService.getState(fileUrl);
  	boolean queuedOrDownloading = ((status == CacheItem.CacheStatus.QUEUED) ||
  						   	       (status == CacheItem.CacheStatus.DOWNLOADING));
  	return queuedOrDownloading;
  } // end isQueuedOrDownloading

  /**
   * Narrower than isQueuedOrDownloading: a queued file does not count, which keeps the cancel item
   * hidden in updateMenuItems until the download actually runs.
   */
  private boolean isDownloading(final String fileUrl)
  {
  	if (audioCacheService == null)
  		return false;

  	CacheItem.CacheStatus status = audioCacheService.getState(fileUrl);
  	boolean downloading = (status == CacheItem.CacheStatus.DOWNLOADING);
  	return downloading;
  } // end isDownloading
		    
  // For audio center
  private void updateSeekBar()
  {
	    // Looks the seek bar up afresh on every call and does nothing until both the bar and the
	    // service exist.
	    seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) &&
        	(audioService != null))
        {
        	// Only the active playlist and active item follow the service position
        	boolean activeItem = (playlist != null) &&
        						 playlist.isSamePlaylist(audioService.getPlaylist());
        	activeItem = activeItem && (audioService.currentTrackIndex == trackIndex);

        	// Prepared and active: the max and position come from the service, and the one-second
        	// updater restarts if it is playing. Otherwise the position saved in the cache for
        	// this track is shown, raising the max when needed because SeekBar clamps progress to
        	// its max. For example, a saved 90000 with max 60000 sets the max to 90000.
        	if (audioService.isPrepared() &&
        		activeItem)
        	{
              	seekBar.setMax(audioService.getDuration());
                final int pos = audioService.getPosition();
                if (pos > 0)
                {
                	seekBar.setProgress(pos);
	               	setCurrentTime(TimeFormatter.formatTime(pos));
                }
                else
                {
                	seekBar.setProgress(0);
	               	setCurrentTime("0:00");
                }

                final int length = audioService.getDuration();
                setTotalTime((length > 0) ?
                			 TimeFormatter.formatTime(length) :
                			 "0:00");
		        if (audioService.isPlaying())  // Playing
		           seekBar.postDelayed(positionUpdater, 1000);

        	} // end if
        	else // Not playing
        	{
        		AudioItem item = ((playlist != null) ?
        						  playlist.getItem(trackIndex) : null);
        		if ((audioCacheService != null) &&
        			(item != null))
        		{
                	int pos = audioCacheService.getProgress(item.uri);
                	if (pos > 0)
                	{
                		seekBar.setMax(Math.max(seekBar.getMax(), pos));
                		seekBar.setProgress(pos);
	                	setCurrentTime(TimeFormatter.formatTime(pos));
                	}
                	else
                	{
                		seekBar.setProgress(0);
	                	setCurrentTime("0:00");
                	}
        		}
        		else
       		 		seekBar.setProgress(0);
        	} // end else

            // Replaced on every call, and only user drags act on it. The service seeks only when
            // it is on this playlist and track. The time text and this track's cached position
            // update either way, so the next play starts from the dragged spot through
            // getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            	{
            		@Override
                	public final void onProgressChanged(final SeekBar seekBar,
                								  final int progress,
                								  final boolean fromTouch)
                	{
                        if (fromTouch && (audioService != null))
                        {
                        	boolean activeItem = (playlist != null) &&
                    		playlist.isSamePlaylist(audioService.getPlaylist());
                        	// Only seek the service when this track is the active one
                        	if (activeItem)
                        		if (audioService.currentTrackIndex == trackIndex)
                        		{
	                            	audioService.seekTo(progress);
	                            }

                        	setCurrentTime(TimeFormatter.formatTime(progress));

	                	    if (audioCacheService != null)
	                		    audioCacheService.setProgress(getCurrentFileUrl(), progress);
                        }
                    }
                
            		@Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {}
                
            		@Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {}
            });   // end setOnSeekBarChangeListener
        	
        	// Button visibility
        	updateControlButtons(audioService.isPlaying() &&  // Playing
        	    				 activeItem);                 // Active playlist
        } // end if
  } // end updateSeekBar

  private void stopBlinking()
  {
		if (blinkController != null)
			blinkController.stop();
  }

  /**
   * Needs the time text view, which setCurrentTime looks up on first use; before that, nothing
   * blinks.
   */
  private void startBlinking()
  {
		if ((blinkController != null) &&
			(timeCurrentText != null))
		{
			blinkController.start();
            // Make sure this one is showing
            timeCurrentText.setVisibility(View.VISIBLE);
		}
  }
		    
  /**
   * Zeroes the bar and the time text; used when playback stops or another player reports its
   * state.
   */
  private void resetProgress()
  {
	    if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
	    if (seekBar != null)
	    	seekBar.setProgress(0);
		setCurrentTime("0:00");
  }
  
  // Cache status of the file, or the given default if the cache has none
  private CacheItem.CacheStatus resolveCacheState(final String url,
	  	      								 final CacheItem.CacheStatus defaultStatus)
  {
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null)
			status = audioCacheService.getState(url);
		// With no cache service or no entry, a playing track shows PLAYING and a stopped one shows
		// STOPPED, which setStatusText renders as an empty line.
		if (status == CacheItem.CacheStatus.NONE)
			status = defaultStatus;
		return status;
  }
  
  private void setStatusText(final CacheItem.CacheStatus status)
  {
	    if (statusText == null)
        	statusText = (TextView) findViewById(R.id.status_text);
	    if (statusText != null)
	    {
	    	// STOPPED and READY clear the line; every other status shows its localized label.
	    	if ((status == CacheItem.CacheStatus.STOPPED) ||
	    		(status == CacheItem.CacheStatus.READY))
	    		statusText.setText("");
	    	else
	    		statusText.setText(status.getLabel(this));
	    }
  }

  /**
   * Free text for messages that are not a cache status, such as buffering, download progress,
   * deletion or error details.
   */
  private void setStatusMessage(final String message)
  {
	    if (statusText == null)
        	statusText = (TextView) findViewById(R.id.status_text);
	    if (statusText != null)
	    	statusText.setText(message);
  }
  
  final class PlayClickListener implements View.OnClickListener
  {
		private PlayClickListener()
		{
		}

		/**
		 * Starts playback in the user's default mode, then logs the Play event.
		 */
		@Override
		public final void onClick(final View view)
		{
			playEpisode(playMode);
	    	getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play",
						"Podcast13658");
		}
  } // end PlayClickListener

  /**
   * Also swaps the container's click listener, so tapping the buttons area pauses while playing
   * and plays otherwise.
   */
  private void updateControlButtons(final boolean isPlaying)
  {
        if (playButton == null)
        	playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        if (controlButtons == null)
        	controlButtons = findViewById(R.id.buttons);
        if (controlButtons != null)
        	controlButtons.setOnClickListener(isPlaying ?
        								  	  pauseClickListener :
        								  	  playClickListener);
        if (playButton != null)
            playButton.setVisibility(isPlaying ?
      		   		  					  View.GONE :
      		   		  					  View.VISIBLE);
    	if (pauseButton != null)
    		pauseButton.setVisibility(isPlaying ?
	   		  						          View.VISIBLE :
	   		  						          View.GONE);
    } // end updateControlButtons
		    
  /**
   * Caches the view on first use; when the layout has no such view, the call does nothing.
   */
  private void setCurrentTime(final String time)
  {
	  	if (timeCurrentText == null)
        	timeCurrentText = (TextView) findViewById(R.id.time_current);
	  	if (timeCurrentText != null)
	  		timeCurrentText.setText(time);
  }
		    
  private void setTotalTime(final String time)
  {
	  	if (timeTotalText == null)
        	timeTotalText = (TextView) findViewById(R.id.time_total);
	  	if (timeTotalText != null)
	  		timeTotalText.setText(time);
   }
  
  	// Update menu items based on download status
  	private void updateMenuItems()
  	{
  		// Only actual visibility changes set refreshMenu, so the menu is invalidated at most once
  		// per call and not at all when nothing changed.
  		boolean refreshMenu = false;	

  		if ((audioCacheService != null) &&
  			(playlist != null))
  		{
	  		String currentFileUrl = getCurrentFileUrl();
	  		AudioItem audioItem = playlist.getItem(trackIndex);
	  		// True only for a remote item that is not yet in the cache. The download and cancel
	  		// items depend on it.
	  		boolean audioItemExists = (audioItem != null) &&
	  								   audioItem.isRemote() &&
	  								  !audioCacheService.isDownloaded(currentFileUrl);

  		    // Downloading
	  		if (downloadItem != null)
	  		{
	  			boolean downloadItemVisible = downloadItem.isVisible();
			    boolean visible = false;

			    if (audioItemExists)
			    {
			    	// Download shows only for a remote file that is not yet downloaded and whose
			    	// status allows a new download.
			    	visible = isDownloadable(currentFileUrl);
			    }
			    if (downloadItemVisible != visible)
			    {
				    downloadItem.setVisible(visible);
		   			refreshMenu = true;
		   		}
	  		}  // end if download item

	  		// Cancel downloading
	  		if (cancelDownloadItem != null)
	  		{
	  			boolean cancelDownloadItemVisible = cancelDownloadItem.isVisible();
			    boolean visible = false;

			    if (audioItemExists)
				    visible = isDownloading(currentFileUrl);
			    if (cancelDownloadItemVisible != visible)
			    {
			    	cancelDownloadItem.setVisible(visible);
		   			refreshMenu = true;
			    }
	  		}  // end if cancel download item

	  		// Deleting downloaded
	  		if (deleteItem != null)
	  		{
	  			boolean deleteItemVisible = deleteItem.isVisible();
			    boolean visible = false;
				// Delete does not use the flag above: it shows for any downloaded remote item.
				visible = (audioItem != null) && audioItem.isRemote() &&
				    		  audioCacheService.isDownloaded(getCurrentFileUrl());

			    if (deleteItemVisible != visible)
			    {
			    	deleteItem.setVisible(visible);
		   			refreshMenu = true;
		   		}
			} // end if delete item
  		}
  		else  // No cache service or no playlist yet
  		{
		    // Downloading
	  		if (downloadItem != null)
	  		{
		    	if (downloadItem.isVisible())
		    	{
		    		downloadItem.setVisible(false);
		   			refreshMenu = true;
		    	}
	  		}

	  		// Cancel downloading
	  		if (cancelDownloadItem != null)
	  		{
		    	if (cancelDownloadItem.isVisible())
		    	{
		    		cancelDownloadItem.setVisible(false);
		   			refreshMenu = true;
		    	}
	  		}

	  		// Deleting downloaded
	  		if (deleteItem != null)
	  		{
		    	if (deleteItem.isVisible())
		    	{
		    		deleteItem.setVisible(false);
		   			refreshMenu = true;
		    	}
	  		}
  		} // end else

        // Invalidating makes onPrepareOptionsMenu run again, and that method recomputes the same
        // items with the downloadsAllowed gate.
        if (refreshMenu)
        	supportInvalidateOptionsMenu();
  	} // end updateMenuItems

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
	    final MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
	    
	    // References are kept for later visibility changes. findItem returns null for ids missing
	    // from the inflated menu, and every user of these fields checks for null.
	    gotoTrackItem = menu.findItem(R.id.goto_current_track);
	    downloadItem = menu.findItem(R.id.download);
	    cancelDownloadItem = menu.findItem(R.id.cancel_download);
	    deleteItem = menu.findItem(R.id.delete);

	    // Share
	    if (shareEnabled)
	    {
	    	MenuItem share = menu.findItem(R.id.share);
	    	if (share != null)
	    	{
	    		share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
	    	}
	    }
	    else
	    	menu.removeItem(R.id.share);
	    return super.onCreateOptionsMenu(inflater, menu, true);
	} // end onCreateOptionsMenu

	/**
	 * Builds the long-press menu from the current cache and playback state; with no cache service
	 * or no playlist, only the header is set. Each entry's id matches a case in
	 * onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu,
									final View v,
									final ContextMenu.ContextMenuInfo menuInfo)
	{
	    super.onCreateContextMenu(menu, v, menuInfo);

	    if (menu == null)
	    	return;
	    
	    menu.setHeaderTitle(R.string.audio_context_menu_title);

	    if (audioCacheService != null)
	    {
	    	if (playlist != null)
	    	{
	    		final AudioItem audioItem = playlist.getItem(trackIndex);
	    		boolean audioItemExists = (audioItem != null) &&
	    								   audioItem.isRemote() &&
	    								   !audioCacheService.isDownloaded(getCurrentFileUrl());
	    		
	    		// For a remote episode not yet downloaded, this branch offers: the download
	    		// entries when downloads are allowed; cancel while queued or downloading; stream
	    		// unless it is already streaming, downloading, downloaded, playing or paused; and
	    		// pause or stop when the service is on this track.
	    		if (audioItemExists)
	    		{
	        		if (downloadsAllowed &&
	        			isDownloadable(getCurrentFileUrl()))
	        		{
	        			addMenuItem(menu,
										11,
										R.string.audio_context_menu_download_and_play);
	        			addMenuItem(menu,
				    				   12,
	        			               R.string.audio_context_menu_download);
	        		}
	        		if (isQueuedOrDownloading(getCurrentFileUrl()))
	        			addMenuItem(menu,
					    				 13,
					    				 R.string.audio_context_menu_cancel_download);
		 			CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
					String fileUrl = getCurrentFileUrl();
					if (audioCacheService != null)
						status = audioCacheService.getState(fileUrl);
					boolean streamable = (status != CacheItem.CacheStatus.STREAMING) &&
										 (status != CacheItem.CacheStatus.DOWNLOADING) &&
										 (status != CacheItem.CacheStatus.DOWNLOADED) &&
										 (status != CacheItem.CacheStatus.PLAYING) &&
										 (status != CacheItem.CacheStatus.PAUSED);
	        		if (streamable)
		    	   		addMenuItem(menu,
						    				 14,
						    				 R.string.audio_context_menu_stream);
			        if (isPlayingCurrent() &&
			            audioService.isPlaying())
	    	    		addMenuItem(menu,
					    				 16,
					    				 R.string.audio_context_menu_pause);
	        		if (isPlayingCurrent() &&
	        			(audioService.isPlaying() ||  // Playing
	        			 audioService.isPaused()))    // Paused
			        	addMenuItem(menu,
				    				 17,
				    				 R.string.audio_context_menu_stop);
	    		}
	    		else // It has already been downloaded
	    		{
	        		// This branch also covers local and non-remote items. With no service,
	        		// isPlayingCurrent is false, so only Play is added.
	        		if (audioService == null)
	        		{
	        			if (!isPlayingCurrent() ||
	        				!audioService.isPlaying())
			        		addMenuItem(menu,
				    					 15,
				    					 R.string.audio_context_menu_play);
	        		}
	        		else // Audio service in play...
	        		{
	        			if ((!isPlayingCurrent() ||
	        			     !audioService.isPlaying()))
			        		addMenuItem(menu,
				    					15,
				    					R.string.audio_context_menu_play);
			        	if (isPlayingCurrent() &&
			        		audioService.isPlaying())
			        		addMenuItem(menu,
					    				 16,
					    				 R.string.audio_context_menu_pause);

			        	if (isPlayingCurrent() &&
			        		(audioService.isPlaying() ||  // Playing
			        		 audioService.isPaused()))    // Paused
			        		addMenuItem(menu,
				    					 17,
				    					 R.string.audio_context_menu_stop);
	        		}
	    		} // end else
	    		
	    		// Rewind is offered whenever the bar is past 0, whether that position came from
	    		// the service or from the cache.
	    		if (seekBar != null)
	    		{
	    			int pos = seekBar.getProgress();
	    			if (pos > 0)
    		    		addMenuItem(menu,
			    					 18,
			    					 R.string.audio_context_menu_rewind);
	    		}

	    		// Downloaded
	    		if (audioCacheService.isDownloaded(getCurrentFileUrl()))
	    		{
    		    	addMenuItem(menu,
			    					19,
			    					R.string.audio_context_menu_delete);
	    		}
	    	} // end if
	    } // end if
	}  // end onCreateContextMenu
				    
	@Override
	public void onResume()
    {
        super.onResume();
    } // end onResume

    /**
     * Same per-state handling as the STATE_CHANGED broadcast, but read from the bound service;
     * loadTrack calls it so a newly shown track gets matching controls.
     */
    private void updatePlaybackState()
    {
    	if (audioService == null)
    		return;
    	
    	// Another track's state is not shown here: the controls take the idle look.
    	if (!isPlayingCurrent())
    	{
    		updateControlButtons(false);
    		startBlinking();
    		return;
    	}
    	
    	boolean isPlaying = audioService.isPlaying();
    	updateControlButtons(isPlaying);
    	AudioService.PlaybackState state = audioService.getPlaybackState();
    	if (state == AudioService.PlaybackState.Playing)
    	{
            updateSeekBar(); // Update when play state changes
            startBlinking();
            // Show status as "Downloaded" or "Streaming", etc.
            CacheItem.CacheStatus status = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING);
            setStatusText(status);
    	}
    	else if (state == AudioService.PlaybackState.Paused)
    	{
            stopBlinking();
            // Show status as "Paused"
            setStatusText(CacheItem.CacheStatus.PAUSED);
    	}
    	else if (state == AudioService.PlaybackState.Stopped)
    	{
            // Reset progress bar UI
            resetProgress();
            startBlinking();
            // Show status as "Streaming" or "Downloaded"
            CacheItem.CacheStatus status = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED);
            setStatusText(status);
    	}
    	else if (state == AudioService.PlaybackState.Preparing)
    	{
            startBlinking();
	    	if (playlist != null)
	    	{
		        final AudioItem item = playlist.getItem(trackIndex);
		        if ((item != null) &&
		        	item.isRemote())
		        {
                    // The buffering message shows only for a remote file that is not in the cache.
                    if ((audioCacheService == null) ||
                    	!audioCacheService.isDownloaded(item.uri))
                		setStatusMessage(getString(R.string.buffering));
		        }
	    	}
    	}
    } // end updatePlaybackState
			    
  /**
   * Does nothing until the cache service is bound; the cache connection calls it again for the
   * loaded track.
   */
  private void updateStatus(final String fileUrl)
  {
   	if (audioCacheService != null)
   	{
		CacheItem.CacheStatus status = audioCacheService.getState(fileUrl);
		setStatusText(status);
   	}
  }  // end updateStatus
		    
  /**
   * Shows the cached position for a file and raises the bar's max when the saved value exceeds it;
   * a missing or zero position resets to "0:00". Needs the cache service to be bound.
   */
  private void restoreProgress(final String fileUrl)
  {
        if (audioCacheService != null)
        {
        	final int progress = audioCacheService.getProgress(fileUrl);
        	if ((progress > 0) &&
        		(getSeekBar() != null))
        	{
        		seekBar.setMax(Math.max(seekBar.getMax(), progress));
        		seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatTime(progress));
        	}
        	else if (getSeekBar() != null)
        	{
        		seekBar.setProgress(0);
				setCurrentTime("0:00");
        	}
        }
  }  // end restoreProgress
    
  /**
   * Looks the bar up once; it stays hidden until a progress broadcast with a known total shows it.
   */
  private void hideDownloadProgress()
  {
    if (downloadProgress == null)
    	downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    if (downloadProgress != null)
    	downloadProgress.setVisibility(View.GONE);
  } 

  /**
   * Goto-track appears when the service holds this playlist but the playlist's current item is
   * another track. The menu is invalidated only when the visibility flips.
   */
  private void updateGotoTrackMenu()
  {
	    if (gotoTrackItem != null)
	    {
	    	final boolean currentMenuVisibility = gotoTrackItem.isVisible();
	    	final boolean newMenuVisibility =
	    			       (audioService != null) &&
	    			       (trackIndex != -1) &&
	    			       isCurrentPlaylistActive() &&
	    			       !isCurrentTrack();
	    	// Only refresh the menu when the visibility actually changes
	    	if (currentMenuVisibility != newMenuVisibility)
	    	{
	    		gotoTrackItem.setVisible(newMenuVisibility);
	    		supportInvalidateOptionsMenu();
	    	}
	    } // end if
  } // end updateGotoTrackMenu
  
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
        // Same rule as updateGotoTrackMenu, except that it also hides the item when the playlist
        // has no current index (-1).
        if (gotoTrackItem != null)
        {
	    	if (playlist != null)
	    	{
	    		if (audioService != null)
	    		{
            		boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            		int currentTrackIndex = playlist.getCurrentIndex();
            		gotoTrackItem.setVisible(playlistPlaying &&
            							     (currentTrackIndex != -1) &&
            							     (currentTrackIndex != trackIndex));
	    		}
	    		else
	    		{
	    			gotoTrackItem.setVisible(false);
	    		}
	    	}
	    	else
	    		gotoTrackItem.setVisible(false);
        }

        // Download, cancel and delete show only with downloads allowed, a bound cache and a
        // playlist; cancel here also covers queued files.
        if (downloadsAllowed &&
    		(audioCacheService != null) &&
    		(playlist != null))
  		{
	  		String currentFileUrl = getCurrentFileUrl();
	  		AudioItem audioItem = playlist.getItem(trackIndex);
	  		boolean audioItemExists = (audioItem != null) &&
	  								   audioItem.isRemote() &&
	  								  !audioCacheService.isDownloaded(currentFileUrl);
		    if (downloadItem != null)
		    	downloadItem.setVisible(audioItemExists &&
		    							isDownloadable(currentFileUrl));

		    if (cancelDownloadItem != null)
		    	cancelDownloadItem.setVisible(audioItemExists &&
		    			                      isQueuedOrDownloading(currentFileUrl));
		    
		    if (deleteItem != null)
		    {
				deleteItem.setVisible((audioItem != null) && audioItem.isRemote() &&
						audioCacheService.isDownloaded(getCurrentFileUrl()));
		    }
  		}
  		else  // No cache service or no playlist yet
  		{
		    // Downloading
	  		if (downloadItem != null)
		    	downloadItem.setVisible(false);

	  		// Cancel downloading
	  		if (cancelDownloadItem != null)
		    	cancelDownloadItem.setVisible(false);

	  		// Deleting downloaded
	  		if (deleteItem != null)
		    	deleteItem.setVisible(false);
  		} // end else
	    
  		return super.onPrepareOptionsMenu(menu);
	} // end onPrepareOptionsMenu

  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
  {
	    Intent intent;
	    // Cases that return handle the action themselves; preferences and share break out to the
	    // shared startActivity call below with the intent they built.
	    switch (item.getItemId())
	    {
	    	case R.id.goto_current_track:
	    		if (playlist != null)
	    		{
	    			final int currentTrackIndex = playlist.getCurrentIndex();
	    			if (currentTrackIndex != -1)
            			loadTrack(currentTrackIndex);
	    			else
       					Toast.makeText(Podcast13658_Episode.this,
       								   R.string.no_current_track,
       								   Toast.LENGTH_LONG).show();
	    		}
	    		else
   					Toast.makeText(Podcast13658_Episode.this,
   								   R.string.error_no_playlist,
   								   Toast.LENGTH_LONG).show();
	    		return true;
	    		
			// Same fallback as the context menu: a direct call when bound, otherwise a DOWNLOAD
			// intent with autoplay off.
			case R.id.download:
			    if (audioCacheService != null)
		        {
			    	audioCacheService.download(getCurrentFileUrl(),
			    					     false);  // No autoplay
		        }
		    	else
		    	{
		    		final Intent downloadIntent = new Intent(
						"com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(),
						AudioCacheService.class);
		    		
		    		downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI",
			    					        getCurrentFileUrl());
		    		downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
		        	startService(downloadIntent);
		    	}
			    return true;
				
			case R.id.cancel_download:
			    if (audioCacheService != null)
			       audioCacheService.cancelDownload(getCurrentFileUrl());
			    return true;
			
			case R.id.delete:
			    if (audioCacheService != null)
				    audioCacheService.deleteFile(getCurrentFileUrl());
			    else
			    {
			    	Intent i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE",
			    							  null,
			    							  getApplicationContext(),
			    							  AudioCacheService.class);

			    	i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI",
			    				   getCurrentFileUrl());
			    	startService(i);
			    }
			    return true;

			case R.id.preferences:
				intent = new Intent(this,
						            PodcastPreferences.class);
				break;
				
			// Same rewind logic as context entry 18: seek the service to 0, zero the playlist's
			// current item in the cache, and reset the bar only for the playing track.
			case R.id.rewind:
				// Only if current playlist is active
				if (isCurrentPlaylistActive())
				{
	            	audioService.seekTo(0);
	            	
	            	if (audioCacheService != null)
	            	{
	            		if (playlist != null)
	            		{
	            			AudioItem currentItem = playlist.getCurrentItem();
	            			if (currentItem != null)
	            				audioCacheService.setProgress(currentItem.uri, 0);
	            		}
	            	}
	            	
	            	// Only if current track is playing
					if (getSeekBar() != null)
					{
						if (isPlayingCurrent())
						{
		            		seekBar.setProgress(0);
		            		setCurrentTime("0:00");
		            	}
					}
				} // end if
				return true;
			
			case R.id.stop:
				// Only if current playlist is active
				if (isCurrentPlaylistActive())
				{
	                Intent stopIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP",
	                							   null,
	                							   getApplicationContext(),
	                							   AudioService.class);
	                startService(stopIntent);
				}
				return true;

			// Builds "title (details) uri", where details lists the artist, then the album, then
			// the date, each only if present; a date DateParser can't read is left out. For
			// example, title "Ep 5", album "Show", no artist and no date give "Ep 5 (Show)"
			// followed by a space and the uri. Without a playlist, the activity title is shared
			// instead.
			case R.id.share:
				String message = "";
				String titleText = getTitle().toString();
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String pubDate = audioItem.date;
						boolean hasArtist = (artist != null) &&
							  			    (artist.length() > 0);
						boolean hasAlbum = (album != null) &&
							                (album.length() > 0);
						boolean hasDate = (pubDate != null) &&
				                           (pubDate.length() > 0);
						if (hasArtist ||
				    	  	hasAlbum  ||
				    	  	hasDate)
						{
							String contentTitle = title + " (";
							if (hasArtist)
							{
								contentTitle += artist;
								if (hasAlbum)
									contentTitle += ", " + album;
								if (hasDate)
								{
									final Date d = DateParser.parse(pubDate);
									if (d != null)
										contentTitle += ", " +
														DateUtils.formatDateTime(this,
																   				 d.getTime(),
																   				 DateUtils.FORMAT_SHOW_DATE |
																						DateUtils.FORMAT_ABBREV_ALL);
								}
							} // end if(hasArtist)
							else if (hasAlbum)
							{
								contentTitle += album;
								if (hasDate)
								{
									final Date d = DateParser.parse(pubDate);
									if (d != null)
										contentTitle += ", " +
														DateUtils.formatDateTime(this,
																   				 d.getTime(),
																   				 DateUtils.FORMAT_SHOW_DATE |
																						DateUtils.FORMAT_ABBREV_ALL);
								}
							} // end if(hasAlbum)
							// Date only
							else if (hasDate)
							{
								final Date d = DateParser.parse(pubDate);
								if (d != null)
									contentTitle += DateUtils.formatDateTime(this,
																	   		 d.getTime(),
																	   		 DateUtils.FORMAT_SHOW_DATE |
																					DateUtils.FORMAT_ABBREV_ALL);
							}
							title = contentTitle + ")";
						}
						message = title + " " + audioItem.uri;
					} // end if (audioItem != null)
					titleText = message;
				} // end if (playlist != null)

				// The text is placed into the listening_to string, and ACTION_SEND lets the user
				// pick an app to share with.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT,
								getString(R.string.listening_to, titleText));
				break;

			default:
				return super.onOptionsItemSelected(item);
	    } // end switch
	    
	    startActivity(intent);
	    return true;
  } // end onOptionsItemSelected

  /**
   * True when the service holds this playlist, whatever track it is on.
   */
  private boolean isCurrentPlaylistActive()
  {
    return ((audioService != null) &&
            (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
  }
  	
  /**
   * Stricter than isCurrentPlaylistActive: the service's track index must also equal trackIndex.
   */
  private boolean isPlayingCurrent()
  {
    return ((audioService != null) &&
            (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            (audioService.currentTrackIndex == trackIndex));
  }
  	
  /**
   * Compares against the playlist's own current index, not the service's; false without a
   * playlist.
   */
  private boolean isCurrentTrack()
  {
    return ((playlist != null) ?
    		playlist.getCurrentIndex() == trackIndex :
    		false);
  }
  
  /**
   * Returns "" when there is no playlist or no item. The receivers require a non-empty URL before
   * comparing, so "" never matches a broadcast.
   */
  private String getCurrentFileUrl()
  {
  	if (playlist != null)
  	{
  		final AudioItem item = playlist.getItem(trackIndex);
  		return ((item != null) ?
  				item.uri : "");
  	}
  	else
  		return "";
  }

  /**
   * False for null or empty input, so an empty current URL never counts as a match.
   */
  private boolean isCurrentFile(final String fileUrl)
  {
  	return (fileUrl != null) &&
  		   (fileUrl.length() > 0) &&
  		   fileUrl.equals(getCurrentFileUrl());
  }
  
  /**
   * Returns NONE when the cache is not bound, whereas resolveCacheState substitutes a default for
   * NONE.
   */
  private CacheItem.CacheStatus getCacheState(final String url)
  {
	  	CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
	  	if (audioCacheService != null)
	  		status = audioCacheService.getState(url);
	  	return status;
  }
    
	// Inner classes
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Reacts to AudioService broadcasts while it is registered, between onStart and onStop.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		   final String action = intent.getAction();
		   if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action))
		   {
				final String stateString = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
				final int pt = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
				final AudioItem item = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");
				// If none of these are true, then some other player
				// is letting us know it's done. In that case, restore ours
				// with progress at 0.
				if ((pt == 2) &&
					(playlist != null) &&
					(item != null) &&
					(playlist.getCurrentIndex() == trackIndex) &&
					(item.isSameAs(playlist.getCurrentItem())))
				{
					// Same per-state handling as updatePlaybackState. valueOf needs the
					// broadcast's STATE string to name a PlaybackState constant.
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					boolean currentlyPlaying = (state == AudioService.PlaybackState.Playing);
					updateControlButtons(currentlyPlaying);
					
                    if (state == AudioService.PlaybackState.Playing)
                    {
                    	updateSeekBar(); // Update when play state changes
                        startBlinking();
                        CacheItem.CacheStatus status = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING);
                        setStatusText(status);
                    }
                    else if (state == AudioService.PlaybackState.Paused)
                    {
                        stopBlinking();
                        // Show status as "Paused"
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped)
                    {
                    	// Stopped means starting from scratch
                        resetProgress();
                        startBlinking();
                        // Show status as "Streaming" or "Downloaded"
                        CacheItem.CacheStatus status = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED);
                        setStatusText(status);
                    }
		    	    else if (state == AudioService.PlaybackState.Preparing)
		    	    {
                        startBlinking();
                        if (playlist != null)
                        {
                        	AudioItem currentItem = playlist.getItem(trackIndex);
                        	if ((currentItem != null) &&
                        		currentItem.isRemote() &&
                        		((audioCacheService == null) ||
                        		 !audioCacheService.isDownloaded(currentItem.uri)))
                        		setStatusMessage(getString(R.string.buffering));
                        }
		    	    } // end Preparing
		    	    
                    // Only a change to Playing recomputes the goto-track item.
                    if (state == AudioService.PlaybackState.Playing)
                    	updateGotoTrackMenu();
				} // end if
				else
				{
					// Different player is stopping, so
					// restore our state.
					resetProgress();
					updateControlButtons(false);
					startBlinking();
				} // end else
		   } // end STATE_CHANGED
		   else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action))
		   {
				// Positions reported for this file update the bar and the time text and are stored
				// in the cache as this track's progress.
				final String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
				if (isCurrentFile(file))
				{
					final int progress = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					}
	                if (audioCacheService != null)
	                	audioCacheService.setProgress(file, progress);
				}
			}
			else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Now-playing text is not shown here
			}
			else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action))
			{
				// Follows the service to its new track only while the service plays this playlist
				// and the index differs, so a repeat of the current index causes no reload.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
				if ((newTrackIndex != trackIndex) && isCurrentPlaylistActive())
					loadTrack(newTrackIndex);
			}
			else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action))
		    {
		    	// Any playback error sets ERROR here while the service is bound, whichever file it
		    	// concerns.
		    	if (audioService != null)
		    		setStatusText(CacheItem.CacheStatus.ERROR);
		    }  // end BROADCAST_ERROR
		} // end onReceive
	}  // end AudioServiceReceiver

	/**
	 * Reacts to cache broadcasts; every action except LOADED applies only when its URL equals the
	 * URL of the track shown.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(final Context context,
	    					  final Intent intent)
	    {
	    	final String action = intent.getAction();
	    	if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action))
    		{
	    		// Only the shared cache file or this podcast's own cache file triggers a menu
	    		// update.
	    		final String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
	    		if ((filename != null) &&
	    			(filename.equals("audio_cache.dat") ||
	    			 filename.equals("Podcast13658_cache.dat")))
	    		{
			    	updateMenuItems();
	    		}
    		}
	    	else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action))
	    	{
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if ((fromUri != null) &&
					(fromUri.length() > 0) &&
					 fromUri.equals(getCurrentFileUrl()))
				{
			        updateMenuItems();
				}
	    	}
	    	else if (("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action)) ||
	    			 ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
	    	{
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if ((fromUri != null) &&
					(fromUri.length() > 0) &&
					 fromUri.equals(getCurrentFileUrl()))
				{
					hideDownloadProgress();
		        	updateMenuItems();
		        	// The playback position is stored with the DOWNLOADED status so the cache
		        	// entry survives this screen being destroyed. -1 means the service is not on
		        	// this track, and then only the status is written.
		        	setStatusText(CacheItem.CacheStatus.DOWNLOADED);

			    	// Save cache info in case activity dies
			    	if (audioCacheService != null)
			    	{
			    		if (playlist != null)
			    		{
			    			int position = -1;
			    			if (isPlayingCurrent())
			    				position = audioService.getPosition();

			    			if (position != -1)
			    				audioCacheService.setProgressWithState(fromUri,
			    					  	 			 position,
			    					  	 			 CacheItem.CacheStatus.DOWNLOADED);
			    			else
			    				audioCacheService.setState(fromUri,
				    					 				 CacheItem.CacheStatus.DOWNLOADED);
			    		} // end if playlist
			    	} // end if cache service
				} // end if
			}
	    	else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action))
			{
				// Shows the deleted message now. After 4500 ms it restores PLAYING or PAUSED from
				// the service when bound, otherwise the cache state of the track shown at that
				// time, and refreshes the menus.
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if ((fromUri != null) &&
					(fromUri.length() > 0) &&
					fromUri.equals(getCurrentFileUrl()))
				{
					setStatusMessage(context.getString(R.string.status_deleted));
					// Delay back to original status
	            	if (uiHandler != null)
	            	{
	                    uiHandler.postDelayed(new Runnable()
	                    {
	                    	@Override
	                   	    public final void run()
	                   	    {
	                   	    	if (audioService != null)
	                   	    	{
	                   	    		if (audioService.isPlaying())
	                   	    			setStatusText(CacheItem.CacheStatus.PLAYING);
	                   	    		else if (audioService.isPaused())  // Paused
	                   	    			setStatusText(CacheItem.CacheStatus.PAUSED);                   	    		
	                   	    		else if (audioCacheService != null)
		              	    			setStatusText(audioCacheService.getState(getCurrentFileUrl()));
	                   	    	}  // end if audio service
	                    	    else if (audioCacheService != null)
	                    	    	setStatusText(audioCacheService.getState(getCurrentFileUrl()));
	                   	    	updateMenuItems();
	                    	}
						}, 4500); // end postDelayed
	            	}  // end if
					Toast.makeText(Podcast13658_Episode.this,
								   context.getString(R.string.downloaded_file_deleted),
							       Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if ((fromUri != null) &&
					(fromUri.length() > 0) &&
					fromUri.equals(getCurrentFileUrl()))
				{
					// Cancelled downloads show CANCELLED and refresh the menu so the download
					// entry can come back.
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
			}
	        else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action))
		    {
				final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if ((fromUri != null) &&
					(fromUri.length() > 0) &&
					fromUri.equals(getCurrentFileUrl()))
				{
					// A non-empty ERROR_MESSAGE is shown inside the error_message string;
					// otherwise the generic ERROR label is shown.
					String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
					if ((errorMessage == null) ||
						(errorMessage.length() == 0))
						setStatusText(CacheItem.CacheStatus.ERROR);
					else
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
			        updateMenuItems();
				}
		    }  // end BROADCAST_ERROR
	        else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action))
	        {
				final String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
				if ((file != null) &&
					(file.length() > 0) &&
					file.equals(getCurrentFileUrl()))
				{
		    		// The status name must match a CacheStatus constant for valueOf; a missing
		    		// STATUS extra is ignored.
		    		String statusString = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
		    		if (statusString != null)
		    		{
		    			CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
		    			setStatusText(status);
			        	updateMenuItems();
		    		}
				} // end if
	        } // end BROADCAST_STATUS_CHANGE
	    } // end onReceive
	}  // end AudioCacheServiceReceiver

	/**
	 * Handles raw download progress, cancellation and errors from the file downloader for the
	 * track shown.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context,
							  final Intent intent)
		{
		   final String action = intent.getAction();
		   if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action))
		   {
			   final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
			   if ((fromUri != null) &&
				   (fromUri.length() > 0) &&
				   fromUri.equals(getCurrentFileUrl()))
			   {
				   final long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
				   final long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);
				   // With a known size, the text shows both amounts and the bar is sized with both
				   // values converted by toProgressValue. The bar stays visible only while
				   // progress is below the total, so it hides at completion; for example,
				   // 5,000,000 of 20,000,000 bytes keeps it visible. An unknown total (0) shows
				   // only the bytes downloaded and leaves the bar as it is.
				   if (totalBytes > 0)
				   {
						String progressText = TimeFormatter.formatProgress(context,
																	  progressBytes,
																	  totalBytes,
																	  context.getString(R.string.downloading_x_of_y_bytesize));
		       		    setStatusMessage(progressText);
				   	     
				        int progressInt = TimeFormatter.toProgressValue(progressBytes);
				        int totalInt = TimeFormatter.toProgressValue(totalBytes);
			        	if (downloadProgress == null)
			        		downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
			        	if (downloadProgress != null)
				        {
				        	downloadProgress.setMax(totalInt);
				        	downloadProgress.setProgress(progressInt);
				 		    downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
			        	}
				   } // end if total bytes
				   else
				   {
						String progressText = TimeFormatter.formatBytes(context,
									  progressBytes,
									  context.getString(R.string.downloading_x_bytesize));
		        	    setStatusMessage(progressText);
				   }
				   // Runs on every progress tick for this file; updateMenuItems invalidates the
				   // menu only when some visibility actually changes.
				   updateMenuItems();
			   }
		   }  // end PROGRESS
		  	   
		   else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action))
		   {
			   final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
			   if ((fromUri != null) &&
				   (fromUri.length() > 0) &&
				   fromUri.equals(getCurrentFileUrl()))
			   {
					setStatusText(CacheItem.CacheStatus.CANCELLED);
			   	    hideDownloadProgress();
			   	    updateMenuItems();
			   }
       	} // end CANCELLED
		  	   
       	else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action))
       	{
			   final String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
			   if ((fromUri != null) &&
				   (fromUri.length() > 0) &&
				   fromUri.equals(getCurrentFileUrl()))
			   {
				   String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
				   if ((errorMessage == null) ||
					   (errorMessage.length() == 0))
					   setStatusText(CacheItem.CacheStatus.ERROR);
				   else
					   setStatusMessage(context.getString(R.string.error_message, errorMessage));
			       // Errors, like cancellations, hide the progress bar and refresh the menus so
			       // the download entries reflect the new status.
			       hideDownloadProgress();
			       updateMenuItems();
			   }
       	} // end ERROR
		} // end onReceive
	}  // end FileDownloaderReceiver
	  
}    // end Podcast13658_Episode class
