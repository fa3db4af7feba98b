/*
 * Shows one episode of a podcast playlist and controls its playback and download. onStart binds
 * two services, an audio player and an audio cache, and registers three local broadcast receivers;
 * onStop saves the cache, unbinds both services and unregisters the receivers. The connection
 * callbacks match the shown playlist against the service's playlist and restore saved positions.
 * The receivers keep the buttons, seek bar, status text and download menu items current as the
 * service reports new states, positions, tracks and download events. User actions call the bound
 * service directly, or start it with an action intent when it is not bound. showTrack sets
 * trackIndex and redraws everything for that item, so most helpers read the episode on screen
 * through trackIndex.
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

/**
 * Most helpers find the episode on screen with playlist.getItem(trackIndex) and treat a missing
 * item or index -1 as nothing shown, so trackIndex and playlist must change together. The usual
 * way to change them is showTrack.
 */
public class Podcast19465_Episode extends MivorioActivity {

    /**
     * Gates the download, cancel and delete options-menu items and the context menu's two download
     * entries. When it is false, onPrepareOptionsMenu hides all three options items whatever the
     * cache reports.
     */
    private static boolean downloadsAllowed;
    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    // Instance state
    int podcastId = -1;
    /**
     * -1 means no track shown yet. Only showTrack and the saved-state read in onCreate assign it,
     * and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item, so the share case in
     * onOptionsItemSelected can't be reached from the menu.
     */
    private boolean shareEnabled = false;
    /**
     * onStart overwrites it with the user's default from PodcastPreferences. The play button and
     * the context "Play" entry use it, while the context "Stream" entry always passes STREAM.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    /**
     * Runs the delayed status restore that follows a DELETED broadcast.
     */
    private final Handler handler = new Handler();

    /**
     * True only after onServiceConnected gets a non-null service. onServiceDisconnected and onStop
     * reset it.
     */
    private boolean serviceBound;
    /**
     * Set before each bindService call so onStart won't bind a second time while a connection is
     * pending. onStop clears it after unbinding.
     */
    private boolean serviceConnecting;
    /**
     * Null until the connection delivers a service, and again after a disconnect or onStop.
     * Receivers and menu handlers can run while it is null, so most callers check it first.
     */
    private AudioService audioService;
    /**
     * Unlike serviceBound, this becomes true even when the binder's reference yields null, which
     * is why onStart's reload branch also checks cacheService.
     */
    private boolean cacheBound;
    private boolean cacheConnecting;
    /**
     * Answers every download-state question (getState, isDownloaded, getProgress). While it is
     * null those helpers report NONE or false, and the download menu items stay hidden.
     */
    private AudioCacheService cacheService;

    /**
     * Non-null only between onStart and onStop. onStart registers a receiver only while its field
     * is null, so one is never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Taken from Podcast19465_PlaylistManager, or replaced by the audio service's own instance
     * when both hold the same playlist. Then getCurrentIndex and playbackState read the service's
     * live queue.
     */
    private Playlist playlist;

    /**
     * Lazily looked up by id wherever needed. updatePlaybackButtons keeps exactly one of play and
     * pause visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The area around both buttons. It carries the context menu, and its click listener is swapped
     * between play and pause with the playback state.
     */
    private View buttonsView;
    /**
     * onStop sets it to null, so getSeekBar, resetSeekBar and refreshProgress look it up again
     * with findViewById.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cleared in onStop with seekBar. updateStatusText and setStatusMessage look it up again on
     * first use.
     */
    private TextView statusView;
    private ProgressBar downloadProgress;

    /**
     * All four stay null until onCreateOptionsMenu inflates the menu. Every helper that changes
     * their visibility checks for null first.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Stored by onToolbarSwatchReady when the swatch gives a colour, and painted on the
     * music-controls and header backgrounds.
     */
    private int toolbarColor;
    /**
     * Colour applied to the play and pause icons and to the time, status, track and date texts.
     * applyToolbarTint replaces it with the swatch tint or the theme's text colour.
     */
    private int toolbarTint = -536870913;

    /**
     * Kept as fields so updatePlaybackButtons can point the buttons area at one instance or the
     * other without creating new listeners.
     */
    private Podcast19465_Episode.PlayClickListener playClickListener = new Podcast19465_Episode.PlayClickListener();
    private Podcast19465_Episode.PauseClickListener pauseClickListener = new Podcast19465_Episode.PauseClickListener();
    // Service connection
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // After a successful bind it first redraws progress, then reconciles playlists. With a
        // playlist on screen, the service receives ours when its own is empty, or when it differs
        // and is not preparing, playing or paused; a matching service playlist replaces ours. With
        // no playlist on screen, the service's playlist is adopted only when it runs player type 2
        // and names this class.
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service only through serviceReference, whose get() can return null.
            // In that case the connection is ignored: serviceBound stays false and no UI is
            // touched.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            if (audioService == null)
                return;

            // Set only after the null check, so serviceBound true means audioService is usable.
            serviceBound = true;
            // Sync our UI with the current player state
            refreshProgress();

            // Playlist from the manager or saved state: reconcile it with the service rather than
            // adopting the service's list outright.
            if (playlist != null) {
                // Get current playlist from service and compare to the one we are showing
                Playlist serviceList = audioService.getPlaylist();
                // Make sure the service has a playlist
                if (serviceList == null || serviceList.size() == 0) {

                    // Empty playlist - free to set to ours
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value the STATE_CHANGED and TRACK_CHANGED handlers
                    // require, so broadcasts about this playlist reach this screen's UI.
                    audioService.playerType = 2;

                } else {
                    // Service is already running a playlist, make sure it is the one we're showing
                    boolean isPlaylist = playlist.isSamePlaylist(serviceList);

                    // Adopt the service's own instance so later checks of getCurrentIndex()
                    // and playbackState read the live queue rather than a stale copy.
                    if (isPlaylist) {
                        // It is ours
                        playlist = serviceList;

                    } else {
                        // It is something different, only change if service isn't playing
                        if (serviceList.playbackState != AudioService.PlaybackState.Preparing && serviceList.playbackState != AudioService.PlaybackState.Playing && serviceList.playbackState != AudioService.PlaybackState.Paused) {

                            // A stopped or idle service is taken over by the shown playlist. One
                            // in Preparing, Playing or Paused keeps its own queue.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Forces onPrepareOptionsMenu to run again now that audioService is set, so "go to
                // current track" reflects the service's queue.
                supportInvalidateOptionsMenu();

                // Check if currently playing track has changed
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    // Correct track, if paused see if this track is playing in the service
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        // Runs only when the shown track is also the playlist's current index and
                        // the service is paused. If the service's item is this track, the status
                        // blink stops, matching the Paused handling elsewhere.
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null && currentTrack.isSameAs(audioService.getCurrentItem()))
                            stopStatusBlink();// Same track, stop blinking
                    }
                }
            } else {
                // No current playlist, ask the service
                Playlist serviceList = audioService.getPlaylist();

                // A null or empty service playlist leaves the screen without a playlist, so
                // showTrack isn't called and nothing is drawn from it.
                if (serviceList != null && (serviceList.size() > 0)) {

                    // If service is running a downloads list, use it
                    if (audioService.getPlayerType() == 2) {
                        // Is it the same playlist we're showing?
                        String className = getClass().getName();
                        // Either an exact match of this class's name with serviceList.className or
                        // a substring match on classNameFragment is enough to adopt the playlist.
                        if (className.equals(serviceList.className) || (className.contains(serviceList.classNameFragment))) {
                            // This matches, go ahead and use it
                            playlist = serviceList;
                            // showTrack sets trackIndex to the service's current index and redraws
                            // title, status, progress and menus for it.
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Called when the connection is lost, not on unbind. serviceConnecting keeps its value;
        // onStop clears both flags.
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Loads the shared cache file and merges this podcast's file. Then, if a track is on
        // screen, it shows that track's download status and, unless the audio service is on this
        // exact track, its saved position. It finishes by updating the download menu items.
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            if (cacheService != null) {
                // Load playlist cache
                cacheService.setCurrentFile("audio_cache.dat");
                // setCurrentFile comes before loadAndMerge, and onStart repeats the same pair when
                // the cache is already bound. The LOADED broadcast handler reacts to either file
                // name.
                cacheService.loadAndMerge("Podcast19465_cache.dat");

                if (playlist != null) {
                    // trackIndex may still be -1 here. The null check on the returned item keeps
                    // status and progress untouched in that case.
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null) {
                        updateStatusFor(current.uri);

                        // When the service is on this track of this playlist, refreshProgress
                        // shows its live position. The saved cache position is restored only when
                        // that is not so, and would otherwise overwrite the live one.
                        boolean inQueue = audioService == null ? false : playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

                        if (!inQueue)
                            restoreProgress(current.uri);
                    }

                    // The cache state is now known, so the download, cancel and delete items can
                    // be set from it.
                    updateDownloadMenuItems();
                }
            }
        }

        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Each run flips the current-time text between visible and invisible. When and how often it
     * runs is up to BlinkController's start and stop.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // Starts false, so the first run hides the text and the second shows it again.
        private boolean blinkVisible;

        public final void run() {
            // If currentTimeView hasn't been looked up yet, the run does nothing and blinkVisible
            // doesn't flip.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms through the seek bar while the service is playing. The chain
     * ends on pause, or once onStop nulls seekBar or audioService.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (seekBar == null || audioService == null)
                return;

            if (audioService.isPlaying() || audioService.isPaused()) {
                // The bar moves only when the service is on this playlist and this track. While
                // playing another track the runnable still reposts without touching the bar.
                boolean inQueue = playlist == null ? false : playlist.isSamePlaylist(audioService.getPlaylist());
                if (inQueue && audioService.currentTrackIndex == trackIndex) {
                    int seekPosition = audioService.getPosition();
                    // A position of 0 or less shows the bar at 0 and "0:00". For example, -1 from
                    // a service not yet positioned shows 0:00.
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                // Only post again if still playing
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000L);
            }
        }
    };

	@Override
    protected String getActivityTitleForAnalytics() {
        // Same string as the toolbar title that onCreate sets.
        return getString(R.string.Podcast19465_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

	@Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

	/**
	 * Runs each time the menu is prepared, including after every supportInvalidateOptionsMenu
	 * call, and recomputes visibility from the current service and cache state.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {

                boolean inQueue = playlist.isSamePlaylist(audioService.getPlaylist());
                // Visible only when the service holds this playlist, has a current index, and that
                // index differs from the shown one. For example, shown 2 and current 5 gives
                // visible; current 2 or -1 gives hidden.
                int currentTrackIndex = playlist.getCurrentIndex();

                // Show if this is the track in the queue
                goToCurrentTrackItem.setVisible(inQueue && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex));

            } else
                goToCurrentTrackItem.setVisible(false);
        }

        // Download actions need the preference flag, a bound cache service and a playlist.
        // Otherwise all three items are hidden.
        if (downloadsAllowed && cacheService != null && playlist != null) {
            String currentUrl = getCurrentUrl();
            AudioItem current = playlist.getItem(trackIndex);
            // Only allow download and cancel for streaming site audio
            boolean enableDownloadActions = (current != null && current.isDownloadable() && !cacheService.isDownloaded(currentUrl));

            // canStartDownload rejects QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. A cancelled or
            // unknown file can therefore be downloaded again.
            if (downloadItem != null) downloadItem.setVisible(enableDownloadActions && canStartDownload(currentUrl));
            // Shown here for QUEUED or DOWNLOADING. updateDownloadMenuItems shows it for
            // DOWNLOADING alone, through isDownloading.
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(enableDownloadActions && isQueuedOrDownloading(currentUrl));
            // Independent of enableDownloadActions, because that flag is false exactly when the
            // file is already downloaded.
            if (deleteItem != null) deleteItem.setVisible(current != null && current.isDownloadable() && cacheService.isDownloaded(getCurrentUrl()));
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps references to the four items whose visibility the helpers later change, and either
     * promotes or removes the share item according to shareEnabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the item is forced into the action bar with its share icon.
        if (shareEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Removing the item means findItem(R.id.share) later returns null.
            menu.removeItem(R.id.share); }


        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Each handled item breaks out of the switch and returns true. Unknown ids go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    // -1 from getCurrentIndex means the playlist has no current track, so a toast
                    // is shown instead of navigating.
                    if (currentTrackIndex != -1)
                        showTrack(currentTrackIndex);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            }
            case R.id.download:
                // With the cache bound, it calls the service directly. Otherwise it starts the
                // cache service with a DOWNLOAD action carrying the URL and AUTOPLAY false, so the
                // request still goes through without a binding.
                if (cacheService != null)
                    cacheService.download(getCurrentUrl(), false);
                else {
                    Intent service = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    service.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUrl());
                    service.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(service);
                }

                break;

            case R.id.cancel_download:
                // Only acts through a bound cache service. No intent is sent when it is not bound.
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentUrl());

                break;

            case R.id.delete:
                // Same direct-or-intent pattern as download, using the DELETE action and only the
                // URL extra.
                if (cacheService != null)
                    cacheService.deleteFile(getCurrentUrl());
                else {
                    Intent service = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    service.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUrl());
                    startService(service);
                }

                break;

            case R.id.stop:
                // Stop entire playlist from this activity
                if (isPlaylistPlaying()) {
                    // Sent only when the service holds this playlist. The STOP intent goes through
                    // startService, and the resulting STATE_CHANGED broadcast updates the UI.
                    startService(new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }

                break;

            case R.id.rewind:
                // Seeks whatever track the service is on, which may not be the shown one. The
                // cache position is reset for the playlist's current item, and the seek bar only
                // when the shown track is the playing one.
                if (isPlaylistPlaying()) {

                    // Rewind to the beginning of the track
                    audioService.seekTo(0);

                    // If the cache service is enabled, need to set the position
                    if (cacheService != null && playlist != null) {
                        // Set the progress of current track to 0
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            // Clearing the stored position keeps a later resume or the download
                            // screen from jumping back to the old spot.
                            cacheService.setProgress(current.uri, 0);
                        }
                    }

                    // Only fix up the UI if the seek bar is still there
                    if (getSeekBar() != null) {
                        // If another track of the playlist is playing, the shown track's bar keeps
                        // its own position.
                        if (isPlayingCurrentTrack()) {
                            // Set the display and progress to 0
                            getSeekBar().setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }

                break;

            case R.id.preferences:
                Intent preferences = new Intent(Podcast19465_Episode.this, PodcastPreferences.class);
                startActivity(preferences);
                break;

            // Builds "title (artist, album, date) uri", leaving out empty parts. For example,
            // title "T", artist "A", album "B" and an unparseable date give "T (A, B) " followed
            // by the track URI. A date that can't be parsed adds nothing.
            case R.id.share:
                // Build the text
                String postText = "";
                // Falls back to the activity title only when there is no playlist. With a playlist
                // but no item at trackIndex, title becomes the empty postText.
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        boolean hasAuthor = false;
                        boolean hasSubtitle = false;
                        boolean hasPubDate = false;
                        String description = track.title;
                        String author = track.artist;
                        String subtitle = track.album;
                        String pubDate = track.date;

                        if (author != null && author.length() > 0) hasAuthor = true;
                        if (subtitle != null && subtitle.length() > 0) hasSubtitle = true;
                        if (pubDate != null && pubDate.length() > 0) hasPubDate = true;

                        if (hasAuthor || hasSubtitle || hasPubDate) {
                            // The parenthesis opens when any of author, subtitle or date is
                            // non-empty. With only an unparseable date, the result is "T ()".
                            description += " (";
                            if (hasAuthor) {
                                description += author;
                                if (hasSubtitle) {
                                    description += ", " + subtitle;
                                }
                                if (hasPubDate) {
                                    Date d = DateParser.parse(pubDate);
                                    if (d != null) {
                                        // Date shown abbreviated and without time, e.g. an
                                        // abbreviated month and day in the device's locale.
                                        description += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasSubtitle) {
                                description += subtitle;
                                if (hasPubDate) {
                                    Date d = DateParser.parse(pubDate);
                                    if (d != null) {
                                        description += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPubDate) {
                                Date d = DateParser.parse(pubDate);
                                if (d != null)
                                    description += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            description += ")";
                        }
                        postText = description + " " + track.uri;
                    }
                    title = postText;
                }

                // Start the share activity
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The built text is placed into the listening_to string and sent as plain text to
                // whichever app the user picks.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(shareIntent);
                break;

            default:
                return super.onOptionsItemSelected(item);

        }
        return true;
    }

    /**
     * Built for the play button, pause button and buttons area. Ids 11 to 19 match the cases in
     * onContextItemSelected. Without both a bound cache service and a playlist, only the header
     * title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Returns before the header and items are added when no menu was given.
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem current = playlist.getItem(trackIndex);
            boolean enableDownloadActions = (current != null && current.isDownloadable() && !cacheService.isDownloaded(getCurrentUrl()));
            // True for a downloadable track that isn't cached yet. That track gets download,
            // cancel and stream choices; other tracks get play instead.
            if (enableDownloadActions) {
                // Only allow download for streaming site audio
                if (downloadsAllowed && canStartDownload(getCurrentUrl())) {
                    // Download-and-play and plain download appear together, and only while the
                    // preference flag allows downloads and canStartDownload passes.
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Only allow streaming if no current fetch
                boolean showStreamOption = false;
                String currentUrl = getCurrentUrl();
                if (cacheService != null) {
                    // The stream choice appears only when the file is not already streaming,
                    // downloading, downloaded, playing or paused. For example, QUEUED or CANCELLED
                    // still offers it.
                    CacheItem.CacheStatus status = cacheService.getState(currentUrl);
                    // Allow streaming for certain states only
                    showStreamOption = (status != CacheItem.CacheStatus.STREAMING &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING &&
                            status != CacheItem.CacheStatus.PAUSED
                    );
                }
                if (showStreamOption)
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);

                // Pause is offered only while the service is on this track and playing. Stop also
                // covers the paused case.
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }


            } else if (audioService == null) {
                // No audio service yet, offer the play item
                if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
            } else {
                // The audio service is there
                // If the current track isn't playing, add the play menu item
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    // Play is offered unless this very track is currently playing.
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }

            }

            // Based on the seek bar, which can show a saved position before playback, so rewind
            // may be offered for a track that isn't playing.
            if (seekBar != null) {
                if (seekBar.getProgress() > 0) {
                    addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
                }
            }

            if (cacheService.isDownloaded(getCurrentUrl())) {
                // Offered for any track the cache reports as downloaded, in either branch above.
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }

        }
    }

    /**
     * Adds nothing if the menu already has the id, so repeated calls or the superclass's own items
     * can't give the same choice twice.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int menuItemId, int titleResourceId) {
        if (menu.findItem(menuItemId) == null)
            menu.add(0, menuItemId, 0, titleResourceId);
    }

    /**
     * Only the cases that break (11 with a valid track, 14 and 15) reach the analytics event at
     * the end. The others return true at once, and 11 without a track returns true with no event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 11: // Download and play
                if (playlist != null) {
                    // A missing item at trackIndex skips the download entirely.
                    AudioItem track = playlist.getItem(trackIndex);

                    // Make sure track is valid
                    if(track != null) {
                        // Create unique request code
                        int requestCode = RequestCodes.next();

                        // The request code comes from RequestCodes.next() so each pending intent
                        // is distinct.
                        String trackTitle = track.title;

                        // Create a pending intent to start the play episode activity
                        PendingIntent downloadIntent = Podcast19465.createPlayPendingIntent(Podcast19465_Episode.this, playlist, trackIndex, trackTitle, requestCode);
                        // Autoplay is requested here, unlike the plain download, and the pending
                        // intent from Podcast19465 opens playback once the download finishes.
                        // Without a binding, the same three pieces travel as extras on a DOWNLOAD
                        // intent.
                        if (cacheService != null)
                            cacheService.startDownload(getCurrentUrl(), false, true, downloadIntent);
                        else {
                            // Use the cache service instead
                            Intent service = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUrl());
                            service.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                            service.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", downloadIntent);
                            startService(service);
                        }
                        break;
                    }
                }
                return true;

            case 12: // Download
                if (cacheService != null)
                    cacheService.download(getCurrentUrl(), false);
                else {
                    Intent service = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    service.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUrl());
                    service.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(service);
                }

                return true;

            case 13: // Cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }

                return true;

            case 14: // Stream
                // Streams even when the user's default mode would download first.
                playEpisode(PlayMode.STREAM);

                break;

            case 15: // Play
                // Uses the preference read in onStart, the same mode as the play button.
                playEpisode(playbackMode); // Play based on user setting
                break;

            case 16: // Pause
                if (isPlayingCurrentTrack()) {

                    // pausePlayback checks again that this track is the service's current one
                    // before changing any state.
                    pausePlayback();
                }

                return true;

            case 17: // Stop playlist
                // Stops the whole service queue, not only this track, and only when the service
                // holds this playlist.
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case 18: // Rewind
                // Same steps as the Rewind options item. Only the playlist's current item gets its
                // stored position reset.
                if (isPlaylistPlaying()) {

                    // Rewind to the beginning of the track
                    audioService.seekTo(0);

                    // If the cache service is enabled, need to set the position
                    if (cacheService != null && playlist != null) {
                        // Set the progress of current track to 0
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            cacheService.setProgress(current.uri, 0);
                        }
                    }

                    // Only fix up the UI if the seek bar is still there
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            // Set the display and progress to 0
                            getSeekBar().setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;

            case 19: // Delete
                // Same direct-or-intent pattern as the Delete options item.
                if (cacheService != null)
                    cacheService.deleteFile(getCurrentUrl());
                else {
                    Intent service = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    service.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentUrl());
                    startService(service);
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only after Download-and-play, Stream or Play, so the event counts play requests
        // from the context menu.
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast19465");

        return true;
    }

    /**
     * Pauses playback if this episode is the one playing in the service.
     */
    private void pausePlayback() {
        // True only when both services and the playlist are present and the service is on this
        // exact track of this playlist.
        boolean inQueue = (audioService != null && playlist != null) ? playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex : false;

        // Only make state changes if playing this item
        if (audioService != null && playlist != null && inQueue) {

            // Set the cache state to PAUSED and allow the broadcast to change the UI playing/paused buttons
            if (cacheService != null)
                cacheService.setState(getCurrentUrl(), CacheItem.CacheStatus.PAUSED);

            // The pause goes through a PAUSE intent rather than the bound object. Setting the
            // cache state first lets the STATUS_CHANGE broadcast update the status text.
            Intent pauseIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }

    }

    /**
     * Finds the bar by id only while the field is null. onStop clears it, so the next call after a
     * restart finds it again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Returns the bar's progress, or 0 without a bar. playEpisode sends it as SEEK_TO and stores
     * it as the cache progress, so a position dragged while stopped becomes the start point.
     */
    private int getSeekPosition() {
        int seekPosition = 0;

        // Was the seek bar cleared at some point?
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }

        return seekPosition;
    }

    /**
     * Checks this track's index in the playlist first; if isValidIndex fails, nothing happens. Local files
     * and assets always play, and live streams and non-downloadable remote tracks are streamed at
     * once the same way. Downloadable remote tracks play from the cache, stream, or start a
     * download depending on playMode.
     */
    private void playEpisode(PlayMode playMode) {
        // Without a playlist or with an out-of-range trackIndex, nothing happens and no message is
        // shown.
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {

                // Gives the service this playlist before starting it, so TRACK_INDEX in the PLAY
                // intent indexes into it. When not bound, the intent alone carries the request.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }

                AudioItem currentTrack = playlist.getItem(trackIndex);

                if (currentTrack != null) {

                    // Local files, assets, live streams and non-downloadable items skip the cache
                    // checks and play at once.
                    if (currentTrack.isLocalFile() || currentTrack.isAsset() || currentTrack.isLiveStream() || !currentTrack.isDownloadable()) {
                        // Start audio service, in so doing make sure this is the selected track
                        Intent service = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        service.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                        service.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

                        // Storing the same position in the cache keeps the saved progress in step
                        // with where playback is asked to start.
                        int seekPosition = getSeekPosition();
                        service.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPosition);
                        if (cacheService != null)
                            cacheService.setProgress(currentTrack.uri, seekPosition);

                        // A provisional status shown before the service starts. STATE_CHANGED
                        // broadcasts replace it once the service reports Preparing or Playing.
                        updateStatusText(currentTrack.isRemote() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                        // Starts the service and binds to it if not yet bound, so playback can
                        // outlive this activity's binding.
                        startPlayerService(service);
                    } else {
                        // Is this item a stream?
                        if (!currentTrack.isLiveStream() && currentTrack.isDownloadable()) {

                            // Non-local-file - has download link
                            // Check cache
                            if (cacheService != null) {
                                String currentFile = currentTrack.uri;

                                // A cached file plays from the cache whatever playMode says.
                                if (cacheService.isDownloaded(currentFile)) {
                                    // Already downloaded: play from cache

                                    Intent service = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    service.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                                    service.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

                                    int seekPosition = getSeekPosition();
                                    service.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPosition);
                                    cacheService.setProgress(currentTrack.uri, seekPosition);

                                    // inQueue is true when the service's current item has this
                                    // track's URL. The status then reads STREAMING if the service
                                    // reports it is still streaming this file.
                                    boolean inQueue = audioService == null ? false : isCurrentFile(audioService.getCurrentItem().uri);

                                    updateStatusText((inQueue && audioService.isStreaming()) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                    startPlayerService(service);
                                } else {
                                    // STREAM plays from the network now. Any other mode starts a
                                    // download instead of playing.
                                    if (playMode == PlayMode.STREAM) {
                                        // Not cached: start streaming
                                        // Start audio service, in so doing make sure this is the selected track
                                        Intent service = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                        service.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                                        service.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

                                        int seekPosition = getSeekPosition();
                                        service.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekPosition);
                                        cacheService.setProgress(currentTrack.uri, seekPosition);

                                        boolean inQueue = audioService == null ? false : isCurrentFile(audioService.getCurrentItem().uri);
                                        // If the service already plays this file from the cache,
                                        // the status shows PLAYING; otherwise STREAMING.
                                        updateStatusText((inQueue && audioService.isCached()) ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);

                                        startPlayerService(service);
                                    } else {

                                        // Start download
                                        if (canStartDownload(currentTrack.uri)) {
                                            String fromUri = currentTrack.uri;
                                            // An empty URI does nothing and shows no toast.
                                            if (fromUri != null && fromUri.length() > 0) {

                                                // Need writable external storage
                                                if (StorageUtils.isExternalStorageAvailable()) {

                                                    // Save the current seek position so that download activity can pick it back up
                                                    int seekPosition = getSeekPosition();
                                                    // The position is saved before the download starts,
                                                    // so playback after the download can resume there.
                                                    cacheService.setProgress(currentTrack.uri, seekPosition);
                                                    // A false return means the cache service did not
                                                    // start the download, and the user is told by toast.
                                                    boolean started = cacheService.download(fromUri, true);
                                                    if (!started) {
                                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                                    }
                                                } else {
                                                    // Not writable, post error message
                                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // No cache service, post error
                                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * STOPPED and READY clear the text. Any other status shows its own label from
     * CacheStatus.getLabel.
     */
    private void updateStatusText(CacheItem.CacheStatus status) {

        // Looked up lazily because onStop nulls the field.
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }

        if (statusView != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusView.setText("");
            } else {
                String message = status.getLabel(this);
                statusView.setText(message);
            }
        }
    }

    /**
     * Shows raw text such as buffering, byte progress or an error message, bypassing the status
     * labels.
     */
    private void setStatusMessage(String message) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }

        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * False when the cache isn't bound, so no download choice appears then. For example, NONE or
     * CANCELLED allows a download, and QUEUED does not.
     */
    private boolean canStartDownload(String fromUrl) {
        boolean allow = false;

        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getState(fromUrl);
            allow = (status != CacheItem.CacheStatus.QUEUED &&
                    status != CacheItem.CacheStatus.DOWNLOADING &&
                    status != CacheItem.CacheStatus.DOWNLOADED &&
                    status != CacheItem.CacheStatus.PLAYING);
        }

        return allow;
    }

    /**
     * Matches DOWNLOADING only, not QUEUED. updateDownloadMenuItems uses it for the cancel item.
     */
    private boolean isDownloading(String fromUri) {
        boolean downloading = false;

        if (cacheService != null)
            downloading = cacheService.getState(fromUri) == CacheItem.CacheStatus.DOWNLOADING;

        return downloading;
    }

    /**
     * Matches QUEUED as well as DOWNLOADING. onPrepareOptionsMenu and the context menu use it for
     * cancel.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        boolean queuedOrDownloading = false;

        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getState(fromUri);
            queuedOrDownloading = status == CacheItem.CacheStatus.QUEUED ||
                    status == CacheItem.CacheStatus.DOWNLOADING;
        }

        return queuedOrDownloading;
    }

    /**
     * Returns the cache's status unless it is NONE or the cache isn't bound, then defaultStatus.
     * For example, a stream the cache doesn't track resolves to PLAYING when PLAYING is the
     * default.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus defaultStatus) {

        CacheItem.CacheStatus resolve;

        if (cacheService != null)
            resolve = cacheService.getState(uri);
        else
            resolve = CacheItem.CacheStatus.NONE;

        if (resolve == CacheItem.CacheStatus.NONE) {
            resolve = defaultStatus;
        }

        return resolve;
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. Broadcast handlers compare
     * incoming URIs against it, so nothing matches until a track is shown.
     */
    private String getCurrentUrl() {
        String url = "";

        if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null)
                url = track.uri;
        }

        return url;
    }

    /**
     * Null and empty URIs never match, even though getCurrentUrl itself can return "".
     */
    private boolean isCurrentFile(String fromUri) {
        return (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl()));
    }

    /**
     * Leaves the status text unchanged when the cache isn't bound.
     */
    private void updateStatusFor(String fromUri) {
        if (cacheService != null) {
            updateStatusText(cacheService.getState(fromUri));
        }
    }

    /**
     * Unlike updateStatusFor, it returns NONE when the cache isn't bound instead of doing nothing.
     */
    private CacheItem.CacheStatus getStatusOf(String fromUri) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

        if (cacheService != null) {
            status = cacheService.getState(fromUri);
        }

        return status;
    }

    /**
     * Looks the bar up lazily. It is shown again only by a PROGRESS broadcast for the shown URL.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Positions of 0 or less reset the bar to 0, so a fresh track never keeps a position left from
     * before.
     */
    private void restoreProgress(String fromUri) {
        // Does nothing without a bound cache, so the bar keeps whatever it showed before.
        if (cacheService != null) {
            // Restore last saved position, set current time string and progress bar
            int seekPosition = cacheService.getProgress(fromUri);
            if (seekPosition > 0 && getSeekBar() != null) {
                // Raises the max to at least the saved position so setProgress isn't clamped. For
                // example, a max of 0 with a saved 90000 becomes 90000.
                seekBar.setMax(Math.max(seekBar.getMax(), seekPosition));
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
            } else if (seekPosition <= 0) {
                resetSeekBar();
            }
        }
    }

    /**
     * Starting before binding keeps the service running after onStop unbinds. When already bound,
     * the binding is reused and only the progress display is refreshed.
     */
    private void startPlayerService(Intent service) {
        // Start service
        startService(service);

        if (!serviceBound) {
            // Set before bindService so onStart doesn't issue a second bind while this one is
            // pending.
            serviceConnecting = true;
            bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else
            refreshProgress();
    }

    /**
     * Visible when the service holds this playlist and the playlist's current index differs from
     * trackIndex. The menu is invalidated only when the visibility actually changes.
     */
    private void updateGoToTrackMenu() {
        if (goToCurrentTrackItem != null) {
            boolean currentState = goToCurrentTrackItem.isVisible();
            boolean desiredState = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());

            if (currentState != desiredState) {
                goToCurrentTrackItem.setVisible(desiredState);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the same rules as onPrepareOptionsMenu but changes only items whose visibility
     * differs, and invalidates the menu once at the end if any changed. It can be called from
     * every receiver without causing needless redraws.
     */
    private void updateDownloadMenuItems() {
        boolean invalidate = false;

        if (cacheService != null && playlist != null) {

            String currentUrl = getCurrentUrl();

            AudioItem current = playlist.getItem(trackIndex);

            boolean enableDownloadActions = (current != null && current.isDownloadable() && !cacheService.isDownloaded(currentUrl));
            if (downloadItem != null) {
                boolean current_setting = downloadItem.isVisible();
                boolean new_setting = enableDownloadActions && canStartDownload(currentUrl);
                if (current_setting != new_setting) {
                    downloadItem.setVisible(new_setting);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean current_setting = cancelDownloadItem.isVisible();
                // Cancel follows isDownloading here, so a QUEUED file shows cancel only after the
                // next onPrepareOptionsMenu pass.
                boolean new_setting = enableDownloadActions && isDownloading(currentUrl);
                if (current_setting != new_setting) {
                    cancelDownloadItem.setVisible(new_setting);
                    invalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean current_setting = deleteItem.isVisible();
                boolean new_setting = current != null && current.isDownloadable() && cacheService.isDownloaded(getCurrentUrl());
                if (current_setting != new_setting) {
                    deleteItem.setVisible(new_setting);
                    invalidate = true;
                }
            }
        }
        else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    invalidate = true;
                }
            }

            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    invalidate = true;
                }
            }
        }

        if (invalidate)
            supportInvalidateOptionsMenu();
    }

    /**
     * Sets up the screen, wires the play and pause buttons, and reads the saved trackIndex. The
     * playlist, services and receivers are set up later in onStart, which runs after this.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast19465_activity_title);

        // Inflate the custom content section
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // With View.NO_ID, the inflated layout keeps the ids it declares.
            stub.setLayoutResource(R.layout.episode_controls);
            // The inflated layout keeps its own ids, so findViewById(R.id.play) and the others
            // below find its views.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            // If inflation returns no view, the stub is hidden so the empty area takes no space.
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        // Make sure play button is registered
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            // Both buttons and the buttons area also open the context menu on long press, which is
            // how its download and stream choices are reached.
            playButton.setOnClickListener(playClickListener);

            // Register play button for context menu
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);

            // Register pause button for context menu
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {

            // Register for context menu
            registerForContextMenu(buttonsView);
        }

        // Index of this podcast among the app's activities, used in showTrack to look up the app
        // name for analytics.
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast19465");
        }

        // Check for saved state
        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is absent. onSaveInstanceState always writes
            // "Track", so -1 survives a round trip unchanged.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent fromIntent = getIntent();
            if (fromIntent != null) {
                int intentIndex = fromIntent.getIntExtra("TRACK_INDEX", -1);
                // Get the playlist from the playlist manager
                playlist = Podcast19465_PlaylistManager.getCurrentPlaylist();
                // Now show this track
                showTrack(intentIndex);
            }
        }

        // Try to load ad
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        // onDelayedAdLoad repeats the same call into the same layout.
        AdLoader.loadAd(this, contentAdLayout);
        // Set volume control, since we use the media player
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyToolbarTint to take the text colour from the toolbar theme instead of a
        // swatch.
        applyToolbarTint(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Ends the activity before passing the back press on to the superclass.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int tint) {
        // -1 means no swatch colour, so the backgrounds keep their layout colours. The tint is
        // still applied, and a tint of -1 falls back to the theme.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTint(tint);
    }

    /**
     * -1 resolves the colour from the toolbar_theme attribute. If that attribute is 0, toolbarTint
     * keeps its previous value. The result is painted on the icons with SRC_IN, which keeps their
     * shape but replaces their colour.
     */
    private void applyToolbarTint(int cTint) {
        if (cTint == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                cTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                toolbarTint = cTint;
            }
        } else
            toolbarTint = cTint;

        // Views are looked up fresh here rather than through the cached fields, so the tint also
        // works before those fields are set.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarTint);
        }

        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(toolbarTint);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(toolbarTint);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(toolbarTint);
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(toolbarTint);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Gets the playlist, shows the saved or requested track, reads the play mode, binds both
     * services, registers the receivers, then draws progress. Services connect later, so their
     * callbacks redraw with live state once bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            // Get playlist from the manager
            playlist = Podcast19465_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // Is this track being displayed now?
            int showTrackIndex = trackIndex;
            // A saved trackIndex wins over the TRACK_INDEX in the intent. The intent is used only
            // when no track is shown yet.
            if (showTrackIndex != -1) {
                showTrack(showTrackIndex);
            } else {
                // Can we get a track index from the intent?
                Intent fromIntent = getIntent();
                if (fromIntent != null) {
                    int intentIndex = fromIntent.getIntExtra("TRACK_INDEX", -1);
                    if (intentIndex != -1) {
                        showTrack(intentIndex);
                    }
                }
            }
        }

        // Read on every start, so a change made in the preferences screen applies when the user
        // comes back.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds without starting the audio service. BIND_AUTO_CREATE creates it for the binding,
        // and startPlayerService starts it properly when playback begins.
        if (!serviceBound && !serviceConnecting) {
            serviceConnecting = true;

            // Bind to the audio service
            Intent service = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext(), AudioService.class);
            service.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);

        }

        // The cache service is both started and bound, so it keeps running for downloads after
        // onStop unbinds.
        if (!cacheBound && !cacheConnecting) {
            cacheConnecting = true;

            // Start and bind the cache service
            Intent cacheService = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheService);
            bindService(cacheService, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        } else if (cacheBound && cacheService != null) {
            // Load playlist cache
            cacheService.setCurrentFile("audio_cache.dat");
            // When the cache is still bound, reloading the files picks up changes made while this
            // screen was hidden.
            cacheService.loadAndMerge("Podcast19465_cache.dat");


        }

        if (audioReceiver == null) {
            // Create audio service receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            // All five audio actions go to one receiver, which tells them apart by action string.
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (fileDownloaderReceiver == null) {
            // Create file downloader receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        if (cacheReceiver == null) {
            // Create the cache service receiver
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Usually audioService is still null here, so this call only looks up the seek bar. The
        // connection callback calls refreshProgress again once bound.
        refreshProgress();
    }

    /**
     * Only starts when currentTimeView is already looked up. The text is made visible first so the
     * blink doesn't begin hidden.
     */
    private void startStatusBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.start();

            // Make the text visible
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stopping doesn't restore visibility, so the time text may stay hidden if the last flip hid
     * it.
     */
    private void stopStatusBlink() {
        if (blinkController != null)
            blinkController.stop();
    }

    /**
     * Mirrors the STATE_CHANGED handling in AudioServiceReceiver, but uses the service's current
     * state instead of a broadcast, and only while the service is on the shown track.
     */
    private void syncWithService() {
        // Update the buttons, status and progress based on current playing state

        if (audioService != null && isPlayingCurrentTrack()) {
            // Runs only while the service is on the shown track. On any other track the buttons
            // show play and the blink stops.
            updatePlaybackButtons(audioService.isPlaying());
            // Now adjust status and progress
            AudioService.PlaybackState serviceState = audioService.getPlaybackState();

            if (serviceState == AudioService.PlaybackState.Playing) {
                refreshProgress();
                startStatusBlink();
                updateStatusText(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.PLAYING));
            } else if (serviceState == AudioService.PlaybackState.Paused) {
                stopStatusBlink();
                updateStatusText(CacheItem.CacheStatus.PAUSED);
            } else if (serviceState == AudioService.PlaybackState.Stopped) {
                // Stopped resets the bar and blinks the "0:00" text. The status shows the cache's
                // state, or STOPPED, which clears the text.
                resetSeekBar();
                startStatusBlink();
                updateStatusText(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.STOPPED));
            } else if (serviceState == AudioService.PlaybackState.Preparing) {
                startStatusBlink();

                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(trackIndex);
                    // "Buffering" applies only to a downloadable file that isn't cached. Local and
                    // cached files keep the status they already show.
                    if (currentTrack != null && currentTrack.isDownloadable() && (cacheService == null || !cacheService.isDownloaded(currentTrack.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        } else if (audioService != null) {
            // The service is on another track, so this screen offers play.
            updatePlaybackButtons(false);
            stopStatusBlink();
        }
    }

    /**
     * True when the service holds this playlist, whatever its playback state.
     */
    private boolean isPlaylistPlaying() {
        boolean inProgress = false;

        if (audioService != null && playlist != null)
            inProgress = playlist.isSamePlaylist(audioService.getPlaylist());

        return inProgress;
    }

    /**
     * Compares with the playlist's current index, so no service binding is needed.
     */
    private boolean isCurrentTrack() {
        return playlist != null && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Uses the service's currentTrackIndex, not the playlist's, to decide whether the shown track
     * is the one being played.
     */
    private boolean isPlayingCurrentTrack() {
        boolean playing = false;

        if (audioService != null && playlist != null)
            playing = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

        return playing;
    }

    /**
     * Looked up lazily. startStatusBlink depends on this field being set by an earlier call.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Sets the bar to 0 without changing its max, then shows "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    /**
     * Always re-finds the seek bar. When the service is prepared on this track, it shows live
     * duration and position and starts the once-a-second updater. Otherwise it shows the saved
     * cache position. It then reinstalls the drag listener and sets the buttons.
     */
    private void refreshProgress() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean inQueue = playlist == null ? false : playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrent = inQueue && audioService.currentTrackIndex == trackIndex;

            // isPrepared guards getDuration and getPosition, which are read only from a player
            // that has loaded this track.
            if (audioService.isPrepared() && isCurrent) {
                int total = 0, position = 0;

                total = audioService.getDuration();
                seekBar.setMax(total);
                position = audioService.getPosition();

                String currentTimeString = "0:00";
                if (position > 0) {
                    // Show the current time
                    seekBar.setProgress(position);
                    currentTimeString = TimeFormatter.formatTime(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(currentTimeString);

                String totalTimeLabel;
                if (total > 0)
                    totalTimeLabel = TimeFormatter.formatTime(total);
                else
                    totalTimeLabel = "0:00";
                setTotalTimeText(totalTimeLabel);

                // Starts the progressUpdater chain. It ends by itself once the service is no
                // longer playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);

            } else {

                AudioItem current = playlist == null ? null : playlist.getItem(trackIndex);

                // Not the live track: show the saved position, growing the max if needed, as
                // restoreProgress does.
                if (cacheService != null && current != null) {
                    int seekPosition = cacheService.getProgress(current.uri);
                    if (seekPosition > 0) {
                        seekBar.setMax(Math.max(seekBar.getMax(), seekPosition));
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else
                    seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Only user drags act. The service seeks only when it is on this track, but the
                // new position is always saved in the cache, so the next play starts there through
                // getSeekPosition.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(fromUser && audioService != null) {
                        boolean inQueue = playlist == null ? false : playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrent = inQueue && audioService.currentTrackIndex == trackIndex;
                        if (isCurrent) {
                            audioService.seekTo(progress);
                        }
                        String timeString = TimeFormatter.formatTime(progress);

                        setCurrentTimeText(timeString);

                        // Save position in cache
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUrl(), progress);
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Shows pause only when the service is playing this exact track.
            updatePlaybackButtons(audioService.isPlaying() && isCurrent);
        }
    }

    /**
     * Exactly one of play and pause is visible. A tap on the surrounding area does the same as the
     * visible button, e.g. pause while playing.
     */
    private void updatePlaybackButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);

    }

    /**
     * Does nothing without a playlist or an item at the index. Otherwise it sets trackIndex and
     * fills title, position, date and description. It then refreshes download status, duration,
     * saved progress and menus, and ends with the service's live state.
     */
    private void showTrack(int showTrackIndex) {
        if (playlist != null) {
            // Get track title, description, date to display on episode screen
            AudioItem track = playlist.getItem(showTrackIndex);
            if (track != null) {
                String trackTitle = track.title;
                String description = track.description;
                String date = "";
                String pubDate = track.date;
                if (pubDate != null && pubDate.length() > 0) {
                    Date d = DateParser.parse(pubDate);
                    Date now = new Date();
                    if (d != null) {
                        // Relative to now, with minute resolution and abbreviated units and month.
                        CharSequence timespan = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        date = timespan.toString();
                    } else {
                        // If a date was specified but we couldn't parse it, display the raw string
                        date = pubDate;
                    }
                }


                // Set title
                TextView titleView = (TextView)findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText(trackTitle);

                String position = "";
                TextView positionView = (TextView)findViewById(R.id.track_text);
                // Assigned before the status, progress and menu helpers below, which all read the
                // track through trackIndex and getCurrentUrl.
                trackIndex = showTrackIndex;
                if ((trackIndex != -1) && playlist != null) {
                    // Shown 1-based. For example, index 0 in a 12-item playlist formats with 1 and
                    // 12.
                    position = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (positionView != null) {
                        positionView.setText(position);
                        positionView.setVisibility(View.VISIBLE);
                    }
                }
                else if (positionView != null) {
                    positionView.setVisibility(View.GONE);
                }

                // Set date - if valid
                TextView dateView = (TextView)findViewById(R.id.date_text);

                if (date != null && date.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(date);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionView = (TextView)findViewById(R.id.description_text);
                if (descriptionView != null) {
                    if (description == null)
                        descriptionView.setText(getString(R.string.no_description));
                    else
                        descriptionView.setText(description);
                }

                // These artist views are hidden unless artist is non-empty.
                TextView heading = (TextView)findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                TextView left = (TextView)findViewById(R.id.artist_text);
                String artist = "";
                if (artist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (left != null) {
                        left.setText(artist);
                        left.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (left != null) {
                        left.setVisibility(View.GONE);
                    }
                }

                // Show download status for this file
                updateStatusFor(track.uri);

                // The download bar stays visible only while this track is DOWNLOADING, so
                // switching tracks hides another file's progress.
                CacheItem.CacheStatus status = getStatusOf(track.uri);
                if (status != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                int duration = track.duration;
                // The bar's max becomes duration*1000, e.g. 300 gives 300000. With 0 or less, the
                // max and total text keep their previous values.
                if (duration > 0) {
                    String totalTimeString = TimeFormatter.formatDuration(duration);
                    setTotalTimeText(totalTimeString);
                    if (getSeekBar() != null) {
                        seekBar.setMax(duration * 1000);
                    }
                }

                // Restore last saved position
                restoreProgress(track.uri);

                updateGoToTrackMenu();
                updateDownloadMenuItems();

                // Runs last, so live service state replaces the saved progress and cached status
                // set above.
                syncWithService();

                // Track analytics for this view
                getActivityTitleForAnalytics();
                // The category includes the app name found with podcastId.
                Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")", "Show Track", trackTitle);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Unbinds both services and unregisters the three receivers. It then drops the cached status
     * view and seek bar so they are looked up again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Must run before cacheService is set to null below, since it needs the live service to
        // save.
        AudioCacheService.saveCacheIfChanged(this, cacheService);

        // Unbinds even while a bind is still pending. A bindService call must be paired with
        // unbindService whether or not the connection arrived.
        if (serviceBound || serviceConnecting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceConnecting = false;
            audioService = null;
        }

        if (cacheBound || cacheConnecting) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheConnecting = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        statusView = null;
        // Nulling seekBar also ends the progressUpdater chain, which returns early when seekBar is
        // null.
        seekBar = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Read back in onCreate. onStart then shows that track in preference to the intent's
        // index.
        savedState.putInt("Track", trackIndex);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Try to load ad
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, contentAdLayout);
    }

    /**
     * The new intent replaces the old one, so a later onStart reads TRACK_INDEX from it. The
     * playlist changes only if the manager has one.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Set this new intent as this activity's intent, we can get it back later
            setIntent(intent);

            // Get playlist from the manager
            // This may not be the same one as our initial playlist
            Playlist tempPlaylist = Podcast19465_PlaylistManager.getCurrentPlaylist();
            if (tempPlaylist != null)
                playlist = tempPlaylist;

            int intentIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (intentIndex != -1) {
                showTrack(intentIndex);
            }
        }
    }

    /**
     * Plays with the user's default mode and records an analytics event.
     */
    class PlayClickListener implements View.OnClickListener {

        public final void onClick(View view) {
            playEpisode(playbackMode);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast19465");
        }
    }

    /**
     * Pauses only when the service is on this track.
     */
    class PauseClickListener implements View.OnClickListener {

        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Reacts to the audio service's state, position, track and error broadcasts. STATE_CHANGED
     * gets the same status handling as syncWithService, but only when the broadcast's item is this
     * screen's current track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");

                // Requires player type 2, a current item in the broadcast, the shown track being
                // the playlist's current index, and the same item. Any other STATE_CHANGED resets
                // this screen's bar and shows play.
                if (playerType == 2
                        && playlist != null && item != null && (playlist.getCurrentIndex() == trackIndex)
                        && item.isSameAs(playlist.getCurrentItem())) {

                    updatePlaybackButtons(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);

                    // Now adjust status and progress
                    AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(state);

                    if (serviceState == AudioService.PlaybackState.Playing) {
                        refreshProgress();
                        startStatusBlink();
                        updateStatusText(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.PLAYING));
                    } else if (serviceState == AudioService.PlaybackState.Paused) {
                        stopStatusBlink();
                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (serviceState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startStatusBlink();

                        updateStatusText(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.STOPPED));
                    } else if (serviceState == AudioService.PlaybackState.Preparing) {
                        startStatusBlink();

                        if (playlist != null) {
                            AudioItem currentTrack = playlist.getItem(trackIndex);
                            if (currentTrack != null && currentTrack.isDownloadable() && (cacheService == null || !cacheService.isDownloaded(currentTrack.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // Only Playing reruns the go-to-track check. Other states leave the menu item
                    // as it is.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                        updateGoToTrackMenu();

                } else {
                    // Not this track, reset the seek bar
                    resetSeekBar();

                    // Another track's state change still starts the blink on this screen's reset
                    // time.
                    updatePlaybackButtons(false);
                    startStatusBlink();
                }
            } else if("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                // Position has changed
                String uri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                // Moves the bar only for the shown file, and saves the position so the downloads
                // screen resumes from it.
                if (isCurrentFile(uri)) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }

                    // Also save the progress so that if the user selects stop or exits, then the downloads display will get the most recent position
                    if (cacheService != null) {
                        cacheService.setProgress(uri, position);
                    }
                }
            } else if("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do for text changes
            } else if("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
                // Track has changed
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
                // Redraw only when the service has moved to a different index of this playlist. An
                // index of -1 is passed to showTrack unchanged.
                if (newTrackIndex != trackIndex && isPlaylistPlaying() && audioService.getPlayerType() == 2) {
                    // Redraws only when the service holds this playlist with player type 2 and has
                    // moved to a different index.
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                // An error counts only while bound to the audio service.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Download progress, cancellation and errors from the file downloader, each handled only when
     * the broadcast's URL is the shown track's.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Get data that tells us which file it is
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        long completed = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);

                        // With a known total, shows "x of y" and the progress bar. The bar hides
                        // once completed reaches the total, e.g. 500 of 500 units.
                        if (total > 0) {
                            String template = context.getString(R.string.downloading_x_of_y_bytesize);
                            String progress = TimeFormatter.formatProgress(context, completed, total, template);
                            setStatusMessage(progress);

                            // Both values go through toProgressValue so the bar's max and progress
                            // share one int scale.
                            int completedKb = TimeFormatter.toProgressValue(completed);
                            int totalKb = TimeFormatter.toProgressValue(total);
                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalKb);
                                downloadProgress.setProgress(completedKb);
                                downloadProgress.setVisibility(completedKb < totalKb ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            // An unknown total, 0 or less, shows only the bytes received so far
                            // and leaves the bar untouched.
                            String template = context.getString(R.string.downloading_x_bytesize);
                            String progress = TimeFormatter.formatBytes(context, completed, template);
                            setStatusMessage(progress);
                        }

                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Get data that tells us which file it is
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        updateStatusText(CacheItem.CacheStatus.CANCELLED);

                        hideDownloadProgress();

                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
                // Get data that tells us which file it is
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        // Get the error message from the broadcast
                        String error = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            // A message from the broadcast takes priority over the generic ERROR
                            // label.
                            setStatusMessage(context.getString(R.string.error_message, error));
                        } else {
                            updateStatusText(CacheItem.CacheStatus.ERROR);
                        }

                        hideDownloadProgress();

                        updateDownloadMenuItems();
                    }
                }
            }

        }
    }

    /**
     * Cache-service events for the shown track: load, download start and finish, delete, cancel,
     * error and status changes. Each updates status text and download menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                // A file was loaded - make sure for the correct file
                String cacheFile = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                if (cacheFile != null) {
                    // Either of the two files onStart and the connection callback load can change
                    // what the menu should show.
                    if (cacheFile.equals("audio_cache.dat") || cacheFile.equals("Podcast19465_cache.dat")) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {

                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (fromUri.equals(getCurrentUrl())) {

                        // DOWNLOADED and ALREADY_IN_CACHE are handled the same way: hide the bar,
                        // update the menu, mark as downloaded.
                        hideDownloadProgress();

                        updateDownloadMenuItems();

                        updateStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        // Set state of file to downloaded
                        if (cacheService != null && playlist != null) {
                            // Current position, if the service is on this track
                            int currentPosition = isPlayingCurrentTrack() ? audioService.getPosition() : -1;

                            // Save the current position on download finish
                            if (currentPosition != -1) {

                                // If the service is on this track, its position is saved along
                                // with the DOWNLOADED state, so a switch to the cached copy can
                                // resume there. Otherwise only the state is set.
                                cacheService.setProgressWithState(fromUri, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
                            } else
                                cacheService.setState(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                // A file was deleted - make sure for the correct file
                String deletedFile = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (deletedFile != null && deletedFile.length() > 0) {
                    if (deletedFile.equals(getCurrentUrl())) {
                        setStatusMessage(context.getString(R.string.status_deleted));

                        // The "deleted" message stays until the delayed task shows the real state:
                        // PLAYING or PAUSED from the audio service, or the cache status when the
                        // audio service is stopped or unbound.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                public void run() {

                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheItem.CacheStatus.PAUSED);
                                        } else {
                                            if (cacheService != null)
                                                updateStatusText(cacheService.getState(getCurrentUrl()));
                                        }

                                    } else if (cacheService != null) {
                                        updateStatusText(cacheService.getState(getCurrentUrl()));
                                    }

                                    updateDownloadMenuItems();
                                }
                            }, 4500L); // Show the deleted message for 4.5 seconds
                        }

                        Toast.makeText(Podcast19465_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        updateStatusText(CacheItem.CacheStatus.CANCELLED);

                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        // Get the error message from the broadcast
                        String error = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, error));
                        } else {
                            updateStatusText(CacheItem.CacheStatus.ERROR);
                        }

                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentUrl())) {
                        // Indicates state change for a specific file
                        String extra = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
                        if (extra != null) {
                            // The extra holds a CacheStatus constant name. valueOf turns it back
                            // into the enum before updateStatusText picks the label.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(extra);

                            updateStatusText(status);

                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }
}
