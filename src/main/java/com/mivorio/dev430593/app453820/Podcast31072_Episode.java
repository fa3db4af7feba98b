/*
 * Shows one podcast episode from a playlist and controls its playback and offline copy through two
 * bound services, AudioService for playback and AudioCacheService for downloads and saved
 * positions. onStart loads the playlist and picks the track from saved state or the TRACK_INDEX
 * extra. It then binds both services and registers three local broadcast receivers; onStop saves
 * the cache, unbinds both services and unregisters the receivers. Button, options-menu and
 * context-menu actions go out as direct service calls when a service is bound, or as start-service
 * intents otherwise. Player, downloader and cache broadcasts come back to update the seek bar,
 * status text, play/pause controls and menu visibility, and each one is filtered to the episode on
 * screen.
 */
package com.mivorio.dev430593.app453820;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

public class Podcast31072_Episode extends MivorioActivity
{
    /**
     * Gates the download, cancel and delete options in onPrepareOptionsMenu and the two download
     * entries of the context menu. Because it is static, every instance of this screen shares one
     * value; while it is false those entries stay hidden in those two places.
     */
    private static boolean downloadsEnabled;

    /**
     * Set from the binder in audioConnection and cleared on disconnect or in onStop. Every use is
     * null-checked because broadcasts and menu actions can arrive before binding completes.
     */
    private AudioService audioService;
    /**
     * True only after onServiceConnected got a live service. serviceBinding marks a bind that was
     * requested but hasn't connected yet. onStart checks both flags so that it asks for a binding
     * only once, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    /**
     * Set by audioCacheConnection. Download state, saved playback positions and cache status for
     * each URI are read from it. When it is null, most queries fall back to NONE or false.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Unlike serviceBound, this is set before the null check on the binder reference. A connection
     * whose service reference is gone therefore still counts as bound, and onStop unbinds it.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Playlist shown by this screen. onServiceConnected may swap it for the service's own instance
     * when both describe the same playlist, so that the current index and playback state are then
     * read from the object the service updates.
     */
    private Playlist playlist;

    /**
     * Index of the episode on screen, or -1 when none is shown yet. showTrack changes it only when
     * the index maps to an item, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * Resolved once in onCreate and used only to name the analytics category in showTrack.
     */
    int podcastId = -1;
    /**
     * Reloaded from PodcastPreferences in every onStart. STREAM sends PLAY at once for a file that
     * isn't cached, and any other mode starts a download in playTrack.
     */
    private PlayMode playMode = PlayMode.STREAM;

    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView statusText;
    /**
     * Phase flag of the blink runnable, which flips it on each tick so that the current-time text
     * alternates between visible and invisible.
     */
    private boolean statusVisible;
    /**
     * Runs the delayed status refresh that follows a DELETED broadcast.
     */
    private final Handler handler = new Handler();
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private boolean shareEnabled = false;
    /**
     * ARGB tint for the play/pause icons and the time, status, track and date texts.
     * applyToolbarColor replaces it with the toolbar text color or the theme's text color.
     */
    private int accentColor = 0xDFFFFFFF;
    private int toolbarSwatchColor;

    /**
     * One checker shared by all instances; isParentReachable asks it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names that count as parents of this screen, taken from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private PlayClickListener playListener = new PlayClickListener();

    /**
     * Starts the shown track in the current playMode and logs a "Play" event. The buttons view
     * uses the same listener while nothing is playing.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        public void onClick(View v)
        {
            playTrack(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast31072");
        }
    }

    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Pauses only when the service is on this exact track, as pausePlayback checks.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * Reconciles the playlist with the service's playlist when AudioService connects. A local
     * playlist is handed over unless the service is busy with another one. Without a local
     * playlist, the service's playlist is adopted if it came from this kind of screen.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder only carries a reference to the service. If get() yields null, the method
            // returns before serviceBound is set, so the connection is treated as not ready.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            if (audioService == null)
                return;
            serviceBound=true;
            // Refreshes the seek bar and controls at once, since before binding they could only
            // show the saved position.
            updateSeekBar();
            if (playlist != null)
            {
                // Adopt the service's playlist if it is the same one, otherwise hand ours over unless the service is busy
                Playlist copy = audioService.getPlaylist();
                if (copy == null || copy.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    // Player type 2 tags the service as driven by an episode screen.
                    // AudioServiceReceiver ignores state changes that carry any other type.
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(copy))
                    playlist = copy;
                else if (copy.playbackState != AudioService.PlaybackState.Preparing
                        && copy.playbackState != AudioService.PlaybackState.Playing
                        && copy.playbackState != AudioService.PlaybackState.Paused)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The "go to current track" item depends on the service's playlist, so the menu is
                // rebuilt now that the service is known.
                supportInvalidateOptionsMenu();
                // When the service is paused on the very item shown here, the time display stops
                // blinking and stays steady.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
                        stopBlink();
                }
            }
            else
            {
                // No local playlist: the service's playlist is taken only if it is non-empty, was
                // set by player type 2, and names this class exactly or contains its fragment.
                // Otherwise the field goes back to null so that another screen's playlist isn't
                // displayed.
                playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() > 0 && audioService.getPlayerType() == 2)
                {
                    String className = Podcast31072_Episode.this.getClass().getName();
                    if (className.equals(playlist.className) || className.contains(playlist.classNameFragment))
                        showTrack(playlist.getCurrentIndex());
                    else
                        playlist = null;
                }
                else
                    playlist = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound=false;
            audioService = null;
        }
    };

    /**
     * When AudioCacheService connects, it loads the cache data and shows the status and saved
     * position of the shown episode.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound =true;
            if (audioCacheService == null)
                return;

            // Selects the shared cache file first and then merges this podcast's own file into it.
            // onStart repeats the same two calls in the same order when the service is already
            // bound.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast31072_cache.dat");

            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    refreshCacheStatus(item.uri);
                    // Only restore the saved position when this track isn't the one loaded in the player
                    if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex)
                        restoreDownloadProgress(item.uri);
                }
                // The download, cancel and delete items can only be decided once the cache service
                // answers.
                updateMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound =false;
            audioCacheService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Finds the controls and wires them, resolves the podcast id and the starting track, then
        // loads the ad and sets the volume stream and initial toolbar tint.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast31072_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // Replaces the stub with the episode controls layout; if inflation yields no view, the
            // stub is hidden.
            stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View result = stub.inflate();
            if (result == null)
                stub.setVisibility(View.GONE);
        }

        // The view fields are filled lazily by this find-if-null pattern throughout the class.
        // Here it fills them so that the listeners can be attached.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playListener);
            // Long-press on the play, pause or buttons view opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        if (podcastId == -1)
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast31072");

        // The restored index is kept even when no playlist is held yet; onStart then calls
        // showTrack with it once the playlist is loaded.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        // Only when no track has been chosen: the TRACK_INDEX extra is used with the manager's
        // loaded playlist. showTrack ignores -1 or any index without an item.
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int message = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast31072_PlaylistManager.getLoadedPlaylist();
                showTrack(message);
            }
        }

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The hardware volume keys then adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyToolbarColor(Color.WHITE);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Brings download, cancel and delete visibility in line with the cache state of the shown URI.
     * It invalidates the menu only when some item actually changes. Without the cache service or a
     * playlist, all three are hidden. Example: for a downloadable episode that is already
     * downloaded, isDownloadable is false, so download and cancel are hidden and delete is shown.
     */
    private void updateMenuItems()
    {
        boolean invalidate = false;
        if (audioCacheService == null || playlist == null)
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                invalidate = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }

            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        else
        {
            // getCurrentFile returns an empty string when no item is at trackIndex; item is then
            // null, and every flag below is false.
            String fromUri = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(fromUri);

            if (downloadItem != null)
            {
                boolean currentlyVisible = downloadItem.isVisible();
                boolean shouldBeVisible = isDownloadable && canDownload(fromUri);
                if (currentlyVisible != shouldBeVisible)
                {
                    downloadItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                boolean currentlyVisible = cancelDownloadItem.isVisible();
                // Here only an active DOWNLOADING state shows cancel. onPrepareOptionsMenu, which
                // the invalidate triggers, also counts QUEUED.
                boolean shouldBeVisible = isDownloadable && isDownloading(fromUri);
                if (currentlyVisible != shouldBeVisible)
                {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }

            if (deleteItem != null)
            {
                boolean currentlyVisible = deleteItem.isVisible();
                boolean shouldBeVisible = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFile());
                if (currentlyVisible != shouldBeVisible)
                {
                    deleteItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }
        }

        // A rebuild then runs onPrepareOptionsMenu, which recomputes these items again.
        if (invalidate)
            supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Keeps references to the toggled items so that updateMenuItems and updateGotoMenuItem can
        // change them later without a Menu at hand.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // The share action is forced onto the toolbar with its icon when shareEnabled is set, and
        // is removed from the menu otherwise.
        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The base class receives the inflater and the menu along with the flag true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // "Go to current track" is shown only when the service is on this playlist at a valid
        // index other than the one shown. Example: viewing index 2 while the service plays index 5
        // shows it; viewing index 5 hides it.
        if (gotoCurrentItem != null)
        {
            if (playlist == null || audioService == null)
                gotoCurrentItem.setVisible(false);
            else
            {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isPlayingPlaylist && currentIndex != -1 && currentIndex != trackIndex);
            }
        }

        // Same rules as updateMenuItems, except that cancel also counts a QUEUED download.
        // Everything is hidden when downloads are off or the cache service or playlist is missing.
        if (downloadsEnabled && audioCacheService != null && playlist != null)
        {
            String fromUri = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(fromUri);

            if (downloadItem != null)
                downloadItem.setVisible(isDownloadable && canDownload(fromUri));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fromUri));

            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFile()));
        }
        else
        {
            if (downloadItem != null)
                downloadItem.setVisible(false);

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);

            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        // Download and delete fall back to start-service intents when the cache service isn't
        // bound, while cancel only acts on a bound service. Rewind and stop act only when the
        // service holds this playlist.
        switch (item.getItemId())
        {
            case R.id.preferences:
                // Launch Preference activity
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // The cancel is sent only when the cache service is bound; the item is consumed either
            // way.
            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                return true;
            case R.id.delete:
                if (audioCacheService != null)
                    audioCacheService.deleteFile(getCurrentFile());
                else
                {
                    // Fallback when unbound: the cache service is started with a DELETE action and
                    // the URI as FROM_URI, so the delete still happens.
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentFile(), false);
                else
                {
                    // AUTOPLAY false makes this a plain download, unlike the download-and-play
                    // context entry.
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Seeks the service to 0 and zeroes the saved position of the service's current item.
            // The bar is reset only when the service is on the track shown here, because the bar
            // shows this episode.
            case R.id.rewind:
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop:
                // STOP is sent as an intent to AudioService, and its STATE_CHANGED broadcast then
                // updates the controls.
                if (isPlaylistActive())
                    startService(new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                return true;

            case R.id.goto_current_track:
                if (playlist != null)
                {
                    // The variable first holds the service's current index, and if that is -1 it
                    // is reused for the string resource shown in the toast.
                    int option = playlist.getCurrentIndex();
                    if (option != -1)
                    {
                        showTrack(option);
                        return true;
                    }
                    else
                        option = R.string.no_current_track;
                    Toast.makeText(this, option, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;

            case R.id.share:
            {
                // The share text is built as: title, then a parenthesized list of author, subtitle
                // and short date, then a space and the episode URI. Example: title "Ep 1" with
                // author "A" and no subtitle or date gives "Ep 1 (A) " followed by the URI. A date
                // that DateParser can't parse adds nothing, so a date-only episode with such a
                // date gives "Ep 1 () ".
                String message = "";
                String shareText = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem episode = playlist.getItem(trackIndex);
                    if (episode != null)
                    {
                        String title = episode.title;
                        String author = episode.artist;
                        String subtitle = episode.album;
                        String date = episode.date;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        // Only the first present field appears without a leading comma; later
                        // fields are appended with ", ".
                        if (hasAuthor || hasSubtitle || hasDate)
                        {
                            title += " (";
                            if (hasAuthor)
                            {
                                title += author;
                                if (hasSubtitle)
                                    title += ", " + subtitle;
                                if (hasDate)
                                {
                                    Date itemDate = DateParser.parse(date);
                                    if (itemDate != null)
                                        title += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasSubtitle)
                            {
                                title += subtitle;
                                if (hasDate)
                                {
                                    Date itemDate = DateParser.parse(date);
                                    if (itemDate != null)
                                        title += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasDate)
                            {
                                Date itemDate = DateParser.parse(date);
                                if (itemDate != null)
                                    title += DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            title += ")";
                        }
                        title += " ";
                        message = title + episode.uri;
                    }
                    // With a playlist but no item at trackIndex, message is still empty, so the
                    // shared text is empty instead of the screen title.
                    shareText = message;
                }
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                // The assembled text is inserted into the listening_to format string before being
                // sent as plain text.
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                intent = i;
                startActivity(intent);
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Entries are numbered 11 to 19 and handled in onContextItemSelected. An episode that
        // can't be downloaded or is already downloaded gets play, pause and stop; otherwise the
        // download, cancel and stream entries come first. Without the cache service or a playlist,
        // only the header is set.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item == null || !item.isDownloadable() || audioCacheService.isDownloaded(getCurrentFile()))
            {
                // With no service, isPlayingCurrentTrack is false, so the condition short-circuits
                // and Play is added without touching the null service.
                if (audioService == null)
                {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                        addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                else
                {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying())
                        addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                    // Pause requires active playback of this track; stop also accepts the paused
                    // state.
                    if (isPlayingCurrentTrack() && audioService.isPlaying())
                        addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                        addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else
            {
                if (downloadsEnabled && canDownload(getCurrentFile()))
                {
                    addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile()))
                    addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                CacheItem.CacheStatus status;
                String fromUri = getCurrentFile();
                // Streaming is offered only when the URI's cache state is none of streaming,
                // downloading, downloaded, playing or paused. The state is read once into status
                // inside the expression.
                boolean streamAvailable = audioCacheService != null &&
                        ((status = audioCacheService.getState(fromUri)) != CacheItem.CacheStatus.STREAMING &&
                         status != CacheItem.CacheStatus.DOWNLOADING &&
                         status != CacheItem.CacheStatus.DOWNLOADED &&
                         status != CacheItem.CacheStatus.PLAYING &&
                         status != CacheItem.CacheStatus.PAUSED);
                if (streamAvailable)
                    addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);

                // isPlayingCurrentTrack is checked first and implies a non-null service, which
                // makes the isPlaying and isPaused calls valid.
                if (isPlayingCurrentTrack() && audioService.isPlaying())
                    addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }

            // Rewind is offered only when the bar has moved past 0, whether from playback or from
            // a restored position.
            if (seekBar != null && seekBar.getProgress() > 0)
                addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);

            if (audioCacheService.isDownloaded(getCurrentFile()))
                addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Adds the entry only if no entry with that id exists yet, so the same id can't appear twice
     * in the menu.
     */
    private static void addContextMenuItem(ContextMenu menu, int id, int resourceId)
    {
        if (menu.findItem(id) == null)
            menu.add(0, id, 0, resourceId);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        final int id = item.getItemId();
        // The ids match those added in onCreateContextMenu: 15 play, 16 pause, 17 stop, 18 rewind,
        // 19 delete, 11 download and play, 12 download, 13 cancel, 14 stream.
        switch (id)
        {
            case 15:
                // Uses the preferred playMode, while id 14 forces STREAM.
                playTrack(playMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast31072");
                return true;

            case 16:
                if (isPlayingCurrentTrack())
                    pausePlayback();
                return true;

            case 17:
                if (isPlaylistActive())
                    startService(new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                return true;

            case 18:
                // Same rewind as the options menu: seek to 0, zero the saved position, and reset
                // the bar only for the track being played.
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setProgress(currentItem.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 19:
                if (audioCacheService != null)
                    audioCacheService.deleteFile(getCurrentFile());
                else
                {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            case 11:
                // Builds a pending intent that plays this track of this playlist, then starts a
                // download with it. It is passed to startDownload when bound, or as
                // AUTOPLAY_INTENT with AUTOPLAY true in the DOWNLOAD intent otherwise.
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        int requestCode = RequestCodes.next();
                        PendingIntent pi = Podcast31072.getPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
                        if (audioCacheService != null)
                            audioCacheService.startDownload(getCurrentFile(), false, true, pi);
                        else
                        {
                            intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", pi);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast31072");
                    }
                }
                return true;

            case 12:
                if (audioCacheService != null)
                    audioCacheService.download(getCurrentFile(), false);
                else
                {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13:
                // As in the options menu, cancel has no intent fallback when the service is
                // unbound.
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                return true;

            case 14://stream
                playTrack(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast31072");
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * True when the bound service holds the same playlist as this screen, whatever track it is on.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String fromUri)
    {
        if (audioCacheService == null)
            return false;
        return audioCacheService.getState(fromUri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Unlike isDownloading, a download still waiting in the queue also counts here.
     */
    private boolean isQueuedOrDownloading(String fromUri)
    {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus state = audioCacheService.getState(fromUri);
        return state == CacheItem.CacheStatus.QUEUED || state == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * A download is allowed in any state other than queued, downloading, downloaded or playing,
     * for example NONE, CANCELLED or ERROR. Without the cache service it returns false.
     */
    private boolean canDownload(String fromUri)
    {
        if (audioCacheService == null)
            return false;
        CacheItem.CacheStatus state = audioCacheService.getState(fromUri);
        return state != CacheItem.CacheStatus.QUEUED &&
               state != CacheItem.CacheStatus.DOWNLOADING &&
               state != CacheItem.CacheStatus.DOWNLOADED &&
               state != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Hands the playlist to the bound service first, then sends PLAY with the bar position. Direct
     * links and local files always play. External downloadable items play from the cache when
     * downloaded, stream in STREAM mode, or else start a download. Live streams and other items
     * that can't be downloaded stream directly.
     */
    private void playTrack(PlayMode playMode)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            // The playlist goes to the service before the PLAY intent, so the intent's TRACK_INDEX
            // refers to this playlist. Auto-play lets playback start once the track is ready.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            Intent intent;
            AudioItem item = playlist.getItem(trackIndex);
            if (item == null)
                return;
            // Assets, local files, live streams and items marked not downloadable skip the cache
            // checks and play directly.
            if (item.isAsset() || item.isLocalFile() || item.isLiveStream() || !item.isDownloadable())
            {
                intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                // The bar's progress is the start position in milliseconds. It is also saved as
                // the item's progress so that the cache remembers where playback began.
                int position = getSeekPosition();
                intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);
                if (audioCacheService != null)
                    audioCacheService.setProgress(item.uri, position);
                // Remote items show STREAMING and local ones PLAYING until the service broadcasts
                // its real state.
                setStatusText(item.isRemote() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                startAndBindService(intent);
                return;
            }
            else if (!item.isLiveStream() && item.isDownloadable())
            {
                if (audioCacheService != null)
                {
                    String fromUri;
                    // A downloaded item is played by index, and its status shows STREAMING only if
                    // the service is already streaming this same file.
                    if (audioCacheService.isDownloaded(item.uri))
                    {
                        intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                        int position = getSeekPosition();
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);
                        audioCacheService.setProgress(item.uri, position);
                        setStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                        startAndBindService(intent);
                    }
                    else
                    {
                        // In STREAM mode an item that isn't cached plays at once. Its status shows
                        // PLAYING if the service reports this file as cached, and STREAMING
                        // otherwise.
                        if (playMode == PlayMode.STREAM)
                        {
                            intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);
                            audioCacheService.setProgress(item.uri, position);
                            setStatusText((audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCached()) ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                            startAndBindService(intent);
                        }
                        else if (canDownload(item.uri))
                        {
                            fromUri = item.uri;
                            if (fromUri != null && fromUri.length() > 0)
                            {
                                if (StorageUtils.isExternalStorageAvailable())
                                {
                                    // The bar position is saved before the download starts. The
                                    // second argument is true here, while the plain download
                                    // actions pass false and pair it with AUTOPLAY false in their
                                    // intent form.
                                    audioCacheService.setProgress(item.uri, getSeekPosition());
                                    if (!audioCacheService.download(fromUri, true))
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                                else
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                else
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    public void onStart()
    {
        // Loads the playlist and shows the track, reads the play mode, binds both services and
        // registers the receivers. Because of the null and flag checks, calling it again while
        // already started doesn't bind or register twice.
        super.onStart();
        if (playlist == null)
            playlist = Podcast31072_PlaylistManager.getLoadedPlaylist();
        if (playlist != null)
        {
            // A track restored in onCreate is shown first; otherwise the launching intent's
            // TRACK_INDEX is used, and -1 leaves nothing shown.
            if (trackIndex != -1)
                showTrack(trackIndex);
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int message = intent.getIntExtra("TRACK_INDEX", -1);
                    if (message != -1)
                        showTrack(message);
                }
            }
        }

        // Read on every start, so a change made in PodcastPreferences applies when the user
        // returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // Binding with a START intent and PLAYER_TYPE 2 creates the service if needed without
            // starting playback.
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it can outlive this screen's
            // unbind in onStop and keep downloading.
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast31072_cache.dat");
        }

        if (audioServiceReceiver == null)
        {
            // Player broadcasts for state, now-playing text, position, track change and errors.
            // All three receivers are registered with LocalBroadcastManager, so only broadcasts
            // inside the app reach them.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (fileDownloaderReceiver == null)
        {
            // Download progress, cancel and error events; FileDownloaderReceiver doesn't handle
            // DOWNLOADED, because the cache receiver handles it.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Shows the saved or live position right away, before the audio service connects.
        updateSeekBar();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The cache is saved before the service reference is dropped a few lines below, so that it
        // can still be read here.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        // Unbinds even when only a bind request is pending, and resets both flags so that the next
        // onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBinding)
        {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheBinding = false;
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
        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Dropping the views makes them be looked up again later. A null seekBar also ends the
        // progressUpdater loop at its next tick.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back as "Track" in onCreate; -1 is stored when nothing was shown.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared checker whether the "material" parent can be reached from here.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast31072_activity_title);
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            // setIntent makes later getIntent calls see the new extras. The playlist is replaced
            // only when the manager has one loaded, and TRACK_INDEX -1 keeps the current track.
            setIntent(intent);
            Playlist playlist = Podcast31072_PlaylistManager.getLoadedPlaylist();
            if (playlist != null)
                this.playlist = playlist;
            int message = intent.getIntExtra("TRACK_INDEX", -1);
            if (message != -1)
                showTrack(message);
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * An empty or null URI never matches, so an empty string from getCurrentFile can't be mistaken
     * for a match.
     */
    private boolean isCurrentFile(String file)
    {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    /**
     * True only when the service holds this playlist and its track index equals the shown one. A
     * non-null service is implied whenever this returns true.
     */
    private boolean isPlayingCurrentTrack()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Compares only the playlist's own current index with the shown track, without asking the
     * service.
     */
    private boolean isCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private CacheItem.CacheStatus getCacheState(String fromUri)
    {
        if (audioCacheService != null)
            return audioCacheService.getState(fromUri);
        else
            return CacheItem.CacheStatus.NONE;
    }

    /**
     * Marks the file PAUSED in the cache before sending PAUSE, so the cache state is already set
     * when the service's STATE_CHANGED broadcast arrives.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
        {
            if (audioCacheService != null)
                audioCacheService.setState(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            startService(new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    private void setStatusMessage(String text)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(text);
    }

    /**
     * Idle states (STOPPED, READY) blank the text, and every other state shows its localized
     * label.
     */
    private void setStatusText(CacheItem.CacheStatus cacheStatus)
    {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
        {
            if (cacheStatus == CacheItem.CacheStatus.STOPPED || cacheStatus == CacheItem.CacheStatus.READY)
                statusText.setText("");
            else
                statusText.setText(cacheStatus.getLabel(this));
        }
    }

    /**
     * URI of the episode at trackIndex, or an empty string without a playlist or item. Every
     * filter in the receivers compares against this value.
     */
    private String getCurrentFile()
    {
        String fromUri = "";
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                fromUri = item.uri;
        }
        return fromUri;
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Handles downloader progress, cancel and error broadcasts for the episode on screen;
     * broadcasts for any other URI are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile()))
                {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0L);
                    // With a known total, the status shows "x of y" and the progress bar stays
                    // visible until progress equals total. A total of 0 means the length is
                    // unknown, so only the bytes received so far are shown and the bar is left
                    // untouched.
                    if (totalBytes > 0)
                    {
                        String format = context.getString(R.string.downloading_x_of_y_bytesize);
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, format));
                        int progress = TimeFormatter.toProgressValue(progressBytes);
                        int total = TimeFormatter.toProgressValue(totalBytes);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        String format = context.getString(R.string.downloading_x_bytesize);
                        setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, format));
                    }

                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                boolean handled = fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile());
                if (handled)
                {
                    // A cancelled or failed download hides the progress bar and resets the menu.
                    // An error message from the broadcast is shown when present, and the generic
                    // ERROR label otherwise.
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                boolean handled = fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile());
                if (handled)
                {
                    String error = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, error));
                    else
                        setStatusText(CacheItem.CacheStatus.ERROR);

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Sets the status text from the URI's cache state; it does nothing while the cache service is
     * unbound.
     */
    private void refreshCacheStatus(String fromUri)
    {
        if (audioCacheService != null)
            setStatusText(audioCacheService.getState(fromUri));
    }

    /**
     * Returns the bar's progress in milliseconds as the start position for PLAY, or 0 when the bar
     * can't be found.
     */
    private int getSeekPosition()
    {
        int position = 0;
        if (getSeekBar() != null)
            position = seekBar.getProgress();
        return position;
    }

    /**
     * Restores the saved playback position of the URI onto the seek bar, not a download figure.
     * Example: with max 60000 and a saved 90000, the max grows to 90000 before progress is set, so
     * the value isn't clipped.
     */
    private void restoreDownloadProgress(String fromUri)
    {
        int progress;
        // A saved progress of 0 means nothing is stored, and the bar is reset to 0.
        if (audioCacheService != null && (progress = audioCacheService.getProgress(fromUri)) > 0 && getSeekBar() != null)
        {
            seekBar.setMax(Math.max(seekBar.getMax(), progress));
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.formatTime(progress));
        }
        else if (audioCacheService != null && getSeekBar() != null)
        {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
        }
    }

    /**
     * Shows pause while playing and play otherwise, and points a tap on the buttons view at the
     * matching listener.
     */
    private void setControlsVisible(boolean isPlaying)
    {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    private void startAndBindService(Intent playIntent)
    {
        // The service is started before binding so that playback continues after this screen
        // unbinds. A bound service only needs the bar refreshed.
        startService(playIntent);
        if (!serviceBound)
        {
            serviceBinding = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
            updateSeekBar();
    }

    private void showTrack(int index)
    {
        // An index with no item leaves everything unchanged, including trackIndex.
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String date = "";
                if (item.date != null && item.date.length() > 0)
                {
                    // Dates DateParser can read are shown relative to now (for example "3 days
                    // ago"); unreadable dates are shown as their raw string.
                    Date itemDate = DateParser.parse(item.date);
                    Date nowDate = new Date();
                    if (itemDate != null)
                        date = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), nowDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        date = item.date;
                }

                TextView textView = (TextView)findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(title);

                textView = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null)
                {
                    // The position is shown 1-based: index 0 in a playlist of 12 items is passed
                    // as 1 and 12 to the x_of_y format.
                    String value = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null)
                    {
                        textView.setText(value);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else if (textView != null)
                    textView.setVisibility(View.GONE);

                textView = (TextView)findViewById(R.id.date_text);
                if (date != null && date.length() > 0)
                {
                    if (textView != null)
                    {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else if (textView != null)
                    textView.setVisibility(View.GONE);

                textView = (TextView)findViewById(R.id.description_text);
                if (textView != null)
                {
                    if (description == null)
                        description = getString(R.string.no_description);
                    textView.setText(description);
                }

                String artist = "";
                View artistLine = findViewById(R.id.artist_line);
                textView = (TextView)findViewById(R.id.artist_heading);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                if (artist.length() > 0)
                {
                    if (textView != null)
                        textView.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // The progress bar stays visible only while this episode is still downloading.
                refreshCacheStatus(item.uri);
                if (getCacheState(item.uri) != CacheItem.CacheStatus.DOWNLOADING)
                    hideDownloadProgress();

                // Duration is in seconds and the bar in milliseconds: 1800 seconds gives a max of
                // 1,800,000. The max is set before restoreDownloadProgress so that the restored
                // position fits.
                if (item.duration > 0)
                {
                    setTotalTime(TimeFormatter.formatDuration(item.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(item.duration * 1000); // milliseconds
                }
                restoreDownloadProgress(item.uri);

                // The menu items and controls depend on trackIndex, so they are refreshed after it
                // changes.
                updateGotoMenuItem();
                updateMenuItems();
                updatePlaybackState();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    // Brings the controls and status text in line with the audio service's current state
    private void updatePlaybackState()
    {
        // Same mapping as the STATE_CHANGED handler, but read from the bound service. Preparing
        // shows "buffering" only for an episode that isn't downloaded and returns without a status
        // label, and other unlisted states return early too.
        if (audioService != null && isPlayingCurrentTrack())
        {
            setControlsVisible(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getPlaybackState();
            CacheItem.CacheStatus cacheStatus;
            if (state == AudioService.PlaybackState.Playing)
            {
                updateSeekBar();
                startBlink();
                cacheStatus = getStatusOrDefault(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
            }
            else if (state == AudioService.PlaybackState.Paused)
            {
                stopBlink();
                cacheStatus = CacheItem.CacheStatus.PAUSED;
            }
            else if (state == AudioService.PlaybackState.Stopped)
            {
                resetSeekBar();
                startBlink();
                cacheStatus = getStatusOrDefault(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
            }
            else
            {
                if (state == AudioService.PlaybackState.Preparing)
                {
                    startBlink();
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)))
                            setStatusMessage(getString(R.string.buffering));
                    }
                }
                return;
            }
            setStatusText(cacheStatus);
        }
        else if (audioService != null)
        {
            // The service is busy elsewhere or idle, so this screen shows play and a blinking
            // time.
            setControlsVisible(false);
            startBlink();
        }
    }

    /**
     * Looks up the seek bar once it has been cleared (for example in onStop) and caches it again.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");

                int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");
                // A state change is applied only when it is for player type 2 and the playlist's
                // current index is the shown track holding the same item. Any other change resets
                // this screen to idle: position 0, play shown, time blinking.
                if (playerType != 2 || playlist == null || item == null || playlist.getCurrentIndex() != trackIndex || !item.isSameAs(playlist.getCurrentItem()))
                {
                    resetSeekBar();
                    setControlsVisible(false);
                    startBlink();
                    return;
                }
                AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(state);
                setControlsVisible(currentState == AudioService.PlaybackState.Playing);
                CacheItem.CacheStatus cacheStatus;
                switch (currentState)
                {
                    case Playing:
                        updateSeekBar();
                        startBlink();
                        cacheStatus = getStatusOrDefault(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                        break;
                    case Paused:
                        stopBlink();
                        cacheStatus = CacheItem.CacheStatus.PAUSED;
                        break;
                    case Stopped:
                        resetSeekBar();
                        startBlink();
                        cacheStatus = getStatusOrDefault(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                        break;
                    case Preparing:
                        startBlink();
                        if (playlist != null)
                        {
                            item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)))
                                setStatusMessage(getString(R.string.buffering));
                        }
                        return;
                    default:
                        return;
                }
                setStatusText(cacheStatus);
                // Once playback starts, the "go to current track" item may need to appear or
                // disappear.
                if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                    updateGotoMenuItem();
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                // Position updates for the shown file move the bar and time and are saved in the
                // cache, so the position can be restored later.
                if (isCurrentFile(fromUri))
                {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null)
                        audioCacheService.setProgress(fromUri, position);
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Now-playing text isn't shown on this screen
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action))
            {
                // This local shadows the field. The screen follows the service to its new track in
                // this playlist, and an index with no item leaves the screen as it is.
                int trackIndex = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast31072_Episode.this.trackIndex && isPlaylistActive())
                    showTrack(trackIndex);
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action))
            {
                // Player errors show the generic label, but only while the service is bound.
                if (audioService != null)
                    setStatusText(CacheItem.CacheStatus.ERROR);
            }
        }
    }

    /**
     * Same rule as onPrepareOptionsMenu, except that isCurrentTrack reads the playlist's index,
     * which the service updates when the playlists are one object. The menu is invalidated only on
     * a change.
     */
    private void updateGotoMenuItem()
    {
        if (gotoCurrentItem != null)
        {
            boolean currentlyVisible = gotoCurrentItem.isVisible();
            boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (currentlyVisible != shouldBeVisible)
            {
                gotoCurrentItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    /**
     * Blinking starts only once currentTimeText has been found, which setCurrentTime does. Before
     * that this is a no-op. The text is made visible here so that each blink cycle begins from a
     * visible state.
     */
    protected void startBlink()
    {
        if (blinkController != null && currentTimeText != null)
        {
            blinkController.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    protected void stopBlink()
    {
        if (blinkController != null)
            blinkController.stop();
    }

    /**
     * Each tick shows the time when statusVisible is true and hides it otherwise, then flips the
     * flag, so the time text alternates on every tick.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * Polls the service position into the bar every 1000 ms while playing. A paused service gets
     * one last update and no repost, and a null seekBar after onStop ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar == null)
                return;
            if (audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                // Only the track shown here moves the bar; for any other track, the loop keeps
                // running without touching the bar while the service plays.
                boolean isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                if (isPlaying)
                {
                    int position = audioService.getPosition();
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                long nextUpdate = 1000;
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, nextUpdate);
            }
        }
    };

    private void updateSeekBar()
    {
        // The bar is always looked up again, since onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean isPlaying = false;
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
                isPlaying = true;
            // A prepared service playing this track supplies the max, position and total from the
            // player, and polling starts if it is playing. Otherwise the saved position for the
            // episode is shown.
            if (audioService.isPrepared() && isPlaying)
            {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null)
                {
                    int position = audioCacheService.getProgress(item.uri);
                    if (position > 0)
                    {
                        seekBar.setMax(Math.max(seekBar.getMax(), position));
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                    seekBar.setProgress(0);
            }

            // The listener is set again on every refresh. A user drag seeks the service only when
            // it is on this track, but the saved position is always updated, so a later play
            // starts where the thumb was left.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        boolean isPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (isPlaying)
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null)
                            audioCacheService.setProgress(getCurrentFile(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // The pause button shows only when the service is playing this very track.
            setControlsVisible(audioService.isPlaying() && isPlaying);
        }
    }

    /**
     * Clears the bar and time without touching the saved position in the cache.
     */
    private void resetSeekBar()
    {
        if (getSeekBar() != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    @Override
    protected void onToolbarSwatchReady(int palette, int actionBarTextColor)
    {
        // White means no usable swatch, so the backgrounds keep their layout colors and only the
        // text tint is applied.
        if (palette != Color.WHITE)
        {
            toolbarSwatchColor = palette;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarSwatchColor);
            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null)
                episodeHeader.setBackgroundColor(toolbarSwatchColor);
        }
        applyToolbarColor(actionBarTextColor);
    }

    private void applyToolbarColor(int color)
    {
        // White is resolved to the text color of the toolbar_theme attribute. If that attribute
        // resolves to 0, accentColor keeps its previous value and the old tint is reapplied.
        if (color == Color.WHITE)
        {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                Context themed = ThemeUtils.createThemedContext(this, theme);
                color = ThemeUtils.getTextColor(themed);
                accentColor = color;
            }
        }
        else
            accentColor = color;
        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView)findViewById(R.id.pause);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(accentColor);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(accentColor);
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    /**
     * Handles cache broadcasts for the episode on screen, refreshing the status text, progress bar
     * and menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                // Only loads of the two cache files this screen merges refresh the menu.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast31072_cache.dat")))
                    updateMenuItems();
                return;
            }
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                boolean handled = fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile());
                if (handled)
                    updateMenuItems();
                return;
            }
            // A finished download, or one already cached, hides the progress bar, updates the menu
            // and marks the file DOWNLOADED.
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                boolean handled = fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile());
                if (handled)
                {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                    if (audioCacheService != null && playlist != null)
                    {
                        // -1 stands for a service that is not on this track, and then only the
                        // DOWNLOADED state is stored, with no position.
                        int position = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                        if (position != -1)
                            audioCacheService.setProgressWithState(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
                        else
                            audioCacheService.setState(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                    }
                }
                return;
            }
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                boolean handled = fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile());
                if (handled)
                {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null)
                    {
                        // "Deleted" stays visible for 4500 ms, then the status is recomputed from
                        // the player or cache state and the menu is updated.
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    else if (audioCacheService != null)
                                        setStatusText(audioCacheService.getState(getCurrentFile()));
                                }
                                else if (audioCacheService != null)
                                    setStatusText(audioCacheService.getState(getCurrentFile()));
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast31072_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
                return;
            }
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                boolean handled = fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile());
                if (handled)
                {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                boolean handled = fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile());
                if (handled)
                {
                    String error = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, error));
                    else
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // This action carries the URI in the FILE extra, not FROM_URI, and the status as
                // an enum constant name that valueOf maps back.
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                boolean handled = fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile());
                if (handled)
                {
                    String statusValue = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
                    if (statusValue != null)
                    {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusValue);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Returns the cache state of the URI unless it is NONE or the service is unbound, in which
     * case the given default is used. Example: a file with no cache entry during playback gives
     * PLAYING.
     */
    private CacheItem.CacheStatus getStatusOrDefault(String fromUri, CacheItem.CacheStatus defaultStatus)
    {
        CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getState(fromUri) : CacheItem.CacheStatus.NONE;
        if (status == CacheItem.CacheStatus.NONE)
            status = defaultStatus;
        return status;
    }
}
