/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, stream, download,
 * cancel or delete it. The activity binds to AudioService and AudioCacheService in onStart and
 * unbinds in onStop. In between, three local broadcast receivers turn service events into updates
 * of the status text, seek bar, play/pause buttons and menu items. The shown episode is chosen by
 * trackIndex within playlist, and getCurrentFile turns that pair into the uri used as the key for
 * cache state and stored positions. startPlayback chooses between playing a downloaded copy,
 * streaming, or downloading first, and the audio connection reconciles the local playlist with the
 * service's when it connects.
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

import com.mivorio.dev430593.app453820.AudioService.PlaybackState;
import com.mivorio.dev430593.app453820.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Overrides the MivorioActivity hooks for layout, toolbar, ads, parent lookup and analytics. Many
 * fields are filled lazily or by service callbacks, so most methods here check for null before
 * using a view, the playlist or either service.
 */
public class Podcast15893_Episode extends MivorioActivity {

	/**
	 * Read before the context menu offers download entries and before onPrepareOptionsMenu shows
	 * the download, cancel or delete items. While it is false none of those are offered. Being
	 * static, one value is shared by every instance of the activity.
	 */
	private static boolean downloadsEnabled;
    /**
     * Obtained in onCreate. Every receiver is registered through it in onStart and unregistered
     * through it in onStop, so these broadcasts travel only within the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Holds -1 until onCreate resolves it through AppUtils.getActivityIndex. showTrack uses it
     * only to build the analytics category name.
     */
    int podcastId = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A bgColor of -1 means no background swatch, so the stored toolbarColor and the backgrounds
     * stay as they were. The foreground colour is applied in every case, and a -1 there makes
     * applyToolbarColor fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;

            // The controls bar and the header share the toolbar colour so they read as one band
            // with it. Each lookup is null-checked because the controls come from a stub that may
            // not have inflated.
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(fgColor);
    }

    /**
     * -1 means no episode is shown yet. Only showTrack changes it, and only when the playlist has
     * an item at the new index, so it never points past the playlist through that path.
     * onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * Starts false and is read only by onCreateOptionsMenu. While it is false the share item is
     * removed from the inflated menu.
     */
    private boolean shareEnabled = false;
    /**
     * Used when no mode is forced. onStart overwrites it with
     * PodcastPreferences.getDefaultPlayMode, so the STREAM default only lasts until the first
     * start.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * A no-argument Handler binds to the Looper of the thread that builds the activity, which is
     * the main thread. Its delayed runnable can therefore touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Set from Podcast15893_PlaylistManager or taken over from AudioService on connect. When both
     * refer to the same playlist the service's instance replaces the local one, so index and
     * playback state are then read from a single object.
     */
    private Playlist playlist;
    /**
     * Looked up lazily by the download receiver and hideDownloadProgress.
     */
    private ProgressBar downloadProgress;

    /**
     * This and the next three menu items are captured in onCreateOptionsMenu and stay null until
     * the options menu has been created. updateMenuItems and updateGotoItem change their
     * visibility between menu rebuilds.
     */
    private MenuItem downloadItem;

    private MenuItem cancelDownloadItem;

    private MenuItem deleteItem;

    private MenuItem gotoCurrentTrackItem;

    /**
     * Created once and reused. updatePlayButtons swaps the container's listener between these two
     * depending on playback state.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Looked up lazily in onCreate or updatePlayButtons, since the controls come from a ViewStub.
     */
    private ImageButton playButton, pauseButton;
    private View buttonsView;

    /**
     * Caches the lookup in seekBar. onStop sets seekBar to null, so the view is found again after
     * a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private SeekBar seekBar;

    private TextView timeCurrentView;

    private TextView timeTotalView;

    /**
     * Toggled by the blink runnable. Its value decides the visibility set on the next tick, not
     * the current one.
     */
    private boolean timeTextVisible;

    /**
     * Plays with the preferred playMode, then sends a "Play" analytics event for this podcast.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast15893");
        }
    }

    /**
     * pausePlayback acts only when the service is on this playlist and this track; otherwise a tap
     * does nothing.
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Adds an entry only when its id is not yet in the menu. Repeated calls for the same id
     * therefore leave one entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, 0, title);
        }
    }

    /**
     * Inflates the controls, wires the play, pause and container views to both click handling and
     * the context menu, and then tries to show a track. The saved "Track" index wins over the
     * launching intent's TRACK_INDEX extra.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast15893_activity_title);
        // When the stub exists, it is pointed at episode_controls and inflated in place. When
        // inflate returns nothing, the stub is hidden so it takes no space.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps the id declared in its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // registerForContextMenu makes a long press on any of these three views open the menu
        // built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved only while still at -1, so an id already set is kept.
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast15893");
        }

        // onSaveInstanceState writes "Track" on every save, so a restored bundle carries the index
        // last shown, possibly -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        // Falls back to the intent's TRACK_INDEX when nothing was restored. showTrack ignores -1
        // or an index with no item.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int currentTrack = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast15893_PlaylistManager.getCurrentPlaylist();
                showTrack(currentTrack);
            }
        }

		// The same load is repeated from onDelayedAdLoad.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Hardware volume keys change the music stream while this screen is in front, matching the
        // stream the player uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyToolbarColor to derive the tint from the toolbar theme until
        // onToolbarSwatchReady supplies a real colour.
        applyToolbarColor(-1);
    }

    /**
     * Sets tintColor and then paints the play and pause icons and the five text views with it.
     * With -1 the colour comes from the text colour of a context themed with the toolbar_theme
     * attribute. If that attribute resolves to 0, tintColor keeps its previous value, which starts
     * at the field's initial value.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }

        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            // SRC_IN keeps the icon's shape and alpha but replaces its colour with the tint.
            buttonView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Each view is looked up afresh rather than through the cached fields, so calls made
        // before the caches are filled still reach the views.
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Repeats the ad load from onCreate once the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Delegates to the shared static ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * The class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * setIntent makes later getIntent calls, such as the one in onStart, see the new extras. The
     * playlist is replaced only when the manager has one, and the track changes only when the
     * extra carries a real index.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast15893_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int currentTrack = intent.getIntExtra("TRACK_INDEX", -1);
            if (currentTrack != -1) {
                showTrack(currentTrack);
            }
        }
    }

    /**
     * Nothing is added unless both the cache service and a playlist are present, so before the
     * service connects a long press shows only the header. The ids used here, 11 to 19, are the
     * ones onContextItemSelected handles.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {

            AudioItem item = playlist.getItem(trackIndex);
            // This first branch covers downloadable items that are not yet downloaded. Download
            // and stream choices depend on the cache state, and pause and stop depend on whether
            // the service is on this track.
            if (item != null && item.isDownloadable() && !audioCacheService.isDownloaded(getCurrentFile())) {
                // isDownloadable rules out queued, downloading, downloaded and playing states, so
                // these two entries appear, for example, for NONE or PAUSED.
                if (downloadsEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                // Cancel is offered only while the cache reports QUEUED or DOWNLOADING.
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                // Stream is hidden once the cache reports streaming, downloading, downloaded,
                // playing or paused for this uri.
                if (isStreamable(getCurrentFile())) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                // Stop appears while the service is on this track and either playing or paused; an
                // idle service gets no stop entry.
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // Items that are downloaded or not downloadable only get play, pause and stop.
                // Example: the service is paused on this track, so play is added because it is not
                // playing, pause is skipped, and stop is added because it is paused.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Reads the seekBar field directly, so rewind is offered only when the bar has been
            // looked up and sits past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Always allow deleting a downloaded file
            if (audioCacheService.isDownloaded(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Each case returns true even when it ends up doing nothing, such as a missing item or an
     * unbound service, so the selection is treated as handled. Unknown ids go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // Handle item selection
        switch (item.getItemId()) {
            // Download and play. A PendingIntent for playing this track is built and handed to the
            // cache service, which uses it once the download completes. Without a bound service,
            // the same uri, autoplay flag and PendingIntent go out in a DOWNLOAD intent.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem playTrack = playlist.getItem(trackIndex);
                    if (playTrack == null) {
                        return true;
                    }
                    // A fresh request code from RequestCodes.next keeps this PendingIntent
                    // distinct from earlier ones, because Android treats PendingIntents as the
                    // same when their request code and intent match.
                    int requestCode = RequestCodes.next();
                    PendingIntent playIntent = Podcast15893.getPlayPendingIntent(this, playlist, trackIndex, playTrack.title, requestCode);
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(getCurrentFile(), false, true, playIntent);
                    } else {
                        intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", playIntent);
                        startService(intent);
                    }
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast Episode", "Play", "Podcast15893");
                }
                return true;

            // Play and stream share one path: 15 uses the preferred playMode and 14 forces STREAM
            // whatever the preference.
            case 15: // play
            case 14: // stream
                if (item.getItemId() == 15) {
                    startPlayback(playMode);
                } else {
                    startPlayback(PlayMode.STREAM);
                }

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast15893");
                return true;

            // Plain download. The false flag matches AUTOPLAY false in the fallback intent, while
            // startPlayback passes true when it wants playback after the download.
            case 12: // download
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Cancel has no fallback intent, so it only works while the cache service is bound.
            case 13: // cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case 16: // pause
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;

            // Stop is sent to AudioService as an intent and only when the service holds this
            // playlist, so another player's playlist is left alone.
            case 17: // stop
                if (isServicePlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Rewind seeks the service to 0 and clears the stored position of the playlist's
            // current item, which is the track the service is on and may differ from the shown
            // one. The bar and time text are reset only when the shown track is the one playing.
            case 18: // rewind
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            // Delete mirrors download: a direct call when the cache service is bound, otherwise a
            // DELETE intent with the uri.
            case 19: // delete
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }


    /**
     * Keeps references to the four items whose visibility is changed later. Share is either forced
     * onto the toolbar with its icon or removed, depending on shareEnabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs on every menu invalidation and recomputes visibility from current state. This overrides
     * anything updateMenuItems set directly on the items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            // "Go to current track" shows only when the service holds this playlist, the playlist
            // has a current index, and that index is not the shown one. Example: the service plays
            // index 3 while index 5 is shown, so it is visible; at index 3 it is hidden.
            if (playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isSamePlaylist && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // Without downloads enabled, a bound cache service or a playlist, every download-related
        // item is hidden.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String currentTrack = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel need a downloadable item that is not already downloaded. Delete
            // needs a downloadable item that is downloaded, so at most one of the two groups can
            // show.
            boolean showDownloadButtons = item != null && item.isDownloadable();
            if (showDownloadButtons) {
                showDownloadButtons = !audioCacheService.isDownloaded(currentTrack);
            }

            if (downloadItem != null) {
                downloadItem.setVisible(showDownloadButtons && isDownloadable(currentTrack));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(showDownloadButtons && isQueuedOrDownloading(currentTrack));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFile()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share sends plain text built from the shown item. Preferences opens PodcastPreferences, and
     * the remaining cases repeat the matching context menu actions.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.share:
                // Builds "title (artist, album, date) uri", skipping empty parts. Example: title
                // "Ep 1", artist "X", no album, no date gives "Ep 1 (X) " followed by the uri. An
                // unparseable date alone leaves the parentheses empty.
                String currentTrack = "";
                // The activity title is kept only when there is no playlist. With a playlist but
                // no item at trackIndex, the shared title becomes an empty string.
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        currentTrack = audioItem.title;
                        String artistName = audioItem.artist;
                        String albumName = audioItem.album;
                        String eventDate = audioItem.date;
                        boolean hasArtistName = artistName != null && artistName.length() > 0;
                        boolean hasAlbumName = albumName != null && albumName.length() > 0;
                        boolean hasEventDate = eventDate != null && eventDate.length() > 0;
                        if (hasArtistName || hasAlbumName || hasEventDate) {
                            currentTrack += " (";
                            if (hasArtistName) {
                                currentTrack += artistName;
                                if (hasAlbumName) {
                                    currentTrack += ", " + albumName;
                                }
                                if (hasEventDate) {
                                    // Dates are shown as an abbreviated calendar date, and one
                                    // DateParser cannot read is left out rather than shown raw.
                                    Date d = DateParser.parse(eventDate);
                                    if (d != null) {
                                        currentTrack += ", " + DateUtils.formatDateTime(this,
                                                d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbumName) {
                                currentTrack += albumName;
                                if (hasEventDate) {
                                    Date d = DateParser.parse(eventDate);
                                    if (d != null) {
                                        currentTrack += ", " + DateUtils.formatDateTime(this,
                                                d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasEventDate) {
                                Date d = DateParser.parse(eventDate);
                                if (d != null) {
                                    currentTrack += DateUtils.formatDateTime(this,
                                            d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            currentTrack += ")";
                        }
                        currentTrack += " ";
                        currentTrack += audioItem.uri;
                    }
                    title = currentTrack;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to string and handed to any app that
                // accepts ACTION_SEND with plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Jumps to the playlist's current index when there is one. Otherwise the toast says
            // whether the playlist or the current track is missing.
            case R.id.goto_current_track:
                int currentIndex = -1;
                if (playlist != null) {
                    currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                }
                int messageId = R.string.no_current_track;
                if (playlist == null) {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(Podcast15893_Episode.this, messageId, Toast.LENGTH_LONG).show();
                return true;
            // Same download path as context item 12: no autoplay, with an intent fallback when the
            // cache service is not bound.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.stop:
                if (isServicePlayingPlaylist()) {
                    intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Same steps as context item 18: seek the service, clear the stored position of the
            // playing item, and reset the bar only when the shown track is the one playing.
            case R.id.rewind:
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem playingItem = playlist.getCurrentItem();
                        if (playingItem != null) {
                            audioCacheService.setProgress(playingItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Links the activity to AudioService once bound. It reconciles the local playlist with the
     * service's, refreshes the seek bar, and when there is no local playlist it adopts the
     * service's playlist if it belongs to this screen.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder. If its reference yields null, the
            // method returns without marking the service as bound.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;
            // Runs before the playlist checks, so the bar reflects whatever the service is doing
            // right now.
            updateSeekBar();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced with ours and marked as player
                // type 2.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // The same playlist means the service's instance is taken over, so index and
                    // playback state are read from one object from now on.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else {
                        PlaybackState state = servicePlaylist.playbackState;
                        // A different playlist is replaced only when the service is not preparing,
                        // playing or paused, so active playback of another list keeps running.
                        if (state != PlaybackState.Preparing && state != PlaybackState.Playing && state != PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Lets onPrepareOptionsMenu recompute the go-to item now that the service and its
                // playlist are known.
                supportInvalidateOptionsMenu();
                // When the service is paused on the shown track, blinking stops so the time stays
                // steady.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    PlaybackState state = audioService.state;
                    if (state == PlaybackState.Paused) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                            stopBlink();
                        }
                    }
                }
            } else {
                // With no local playlist, the service's list is taken over only when it is
                // non-empty, was started as player type 2, and was set up by this activity class,
                // by exact name or by containing the stored class name fragment.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String activityClassName = Podcast15893_Episode.this.getClass().getName();
                        if (activityClassName.equals(servicePlaylist.className) || activityClassName.contains(servicePlaylist.classNameFragment)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Only the references are cleared; receivers stay registered until onStop.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }

    };

    /**
     * Bound is set in the connection callback and binding is set just before bindService. Both
     * guard against binding twice, and onStop clears both after unbinding.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBinding;
    private boolean cacheBinding, cacheBound;

    /**
     * Recovers the playlist and shown track, reads the play mode, binds both services, and
     * registers the receivers. Track display runs before either connection callback, so
     * cache-dependent details in showTrack are filled in later by the connection callbacks.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Only fills an empty playlist, so one taken over from the service on an earlier start is
        // kept.
        if (playlist == null) {
            playlist = Podcast15893_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int currentTrackIndex = -1;
            // A track already shown or restored takes priority over the intent extra.
            if (trackIndex != -1) {
                currentTrackIndex = trackIndex;
                showTrack(currentTrackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    currentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    }
                }
            }
        }

        // Read on every start, so a change made on the preferences screen applies on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind Audio Service
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            // BIND_AUTO_CREATE creates AudioService if needed. The START action and player type 2
            // travel in the bind intent.
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind AudioCache Service
        if (!cacheBound && !cacheBinding) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises its priority while bound.
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast15893_cache.dat");
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // and nulls them, so each start registers one of each.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(fileDownloaderReceiver, broadcastFilter);
        }
        // The LOADED and DOWNLOADING actions are handled only by this receiver. The others update
        // status and menus for the shown file.
        if (audioCacheServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            broadcastFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            broadcastFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            broadcastFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            broadcastFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            broadcastFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            broadcastFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, broadcastFilter);
        }

        // Refreshes the bar again in case the service was already bound and never disconnected.
        updateSeekBar();
    }

    /**
     * Re-finds the seek bar and, while the service is bound, fills it from live playback or from
     * the stored position, then attaches the drag listener and sets the buttons. With no service
     * nothing changes beyond the lookup.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null) {
            boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isSameTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
            // Live values are used only when the service is prepared and on the same playlist and
            // track; otherwise the stored position of the shown item is used.
            if (audioService.isPrepared() && isSameTrack) {
                // The service's duration becomes the bar's max, so positions from getPosition and
                // later POSITION_CHANGED broadcasts fit its range.
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();
                String currentTime;
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    currentTime = TimeFormatter.formatTime(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }

                setCurrentTimeText(currentTime);
                int totalDuration = audioService.getDuration();
                String formattedDuration = totalDuration > 0 ? TimeFormatter.formatTime(totalDuration) : "0:00";

                setTotalTimeText(formattedDuration);
                if (audioService.isPlaying()) {
                    // Starts the one-second progressUpdater loop only while playing; a paused
                    // service gets a single static update.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem audioItem = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && audioItem != null) {
                    int pos = audioCacheService.getProgress(audioItem.uri);
                    String offsetStr;
                    if (pos > 0) {
                        // The max is only widened, never shrunk, so the stored position always
                        // fits. Example: max 60000 with a stored 75000 makes the max 75000.
                        seekBar.setMax(Math.max(seekBar.getMax(), pos));
                        seekBar.setProgress(pos);
                        offsetStr = TimeFormatter.formatTime(pos);
                    } else {
                        seekBar.setProgress(0);
                        offsetStr = "0:00";
                    }
                    setCurrentTimeText(offsetStr);
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A new listener replaces the old one on each call. Only drags by the user are acted
            // on, so setProgress calls from code do not seek.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // A drag seeks the service only when it is on this track. The time text and
                    // the stored position are updated either way, so the next play starts from the
                    // dragged point through getSeekPosition.
                    if (fromUser && audioService != null) {
                        boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isSameTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
                        if (isSameTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }
            });
            // isSameTrack is the local flag computed above, not the method of the same name.
            updatePlayButtons(audioService.isPlaying() && isSameTrack);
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
     * The cache is saved before unbinding, because audioCacheService is set to null afterwards.
     * Unbinding also runs while a bind is still pending, and the cached status view and seek bar
     * are dropped so they are looked up again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBinding) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        statusTextView = null;
        seekBar = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back in onCreate under the same "Track" key.
        savedInstanceState.putInt("Track", trackIndex);
    }

    private int toolbarColor;
    /**
     * Used for icons and time text until applyToolbarColor resolves a theme or swatch colour.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * STOPPED and READY clear the text. Every other status shows its label from
     * CacheStatus.getLabel.
     */
    private void setStatusText(CacheStatus state) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (state == CacheStatus.STOPPED || state == CacheStatus.READY) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Shared by setStatusText and setStatusMessage. onStop clears it so the view is found again.
     */
    private TextView statusTextView;

    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioService audioService;

    /**
     * Links the activity to AudioCacheService. It loads the cache files, then updates the status,
     * stored position and menu for the shown track.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceReference.get();
            // cacheBound is set before the null check, so onStop still unbinds even when the
            // reference yields null.
            cacheBound = true;
            if (audioCacheService == null) {
                return;
            }
            // Selects audio_cache.dat as the current cache file and merges Podcast15893_cache.dat
            // into it. The LOADED broadcast for either name later triggers updateMenuItems.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast15893_cache.dat");
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    updateStatus(item.uri);
                    // The stored position is restored only when the service is not on this
                    // playlist and track, because otherwise the live position drives the bar.
                    boolean isPlaying = false;
                    if (audioService != null) {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        isPlaying = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
                    }
                    if (!isPlaying) {
                        restoreProgress(item.uri);
                    }
                }
                updateMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Rejects null and empty names. Without that check, an empty filename would match the empty
     * string getCurrentFile returns when no item is shown.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
    }

    /**
     * Handles cache service broadcasts. Apart from LOADED, each action acts only when its uri
     * equals the shown file, and every branch returns after handling its action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent receiveredIntent) {
            String action = receiveredIntent.getAction();
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = receiveredIntent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast15893_cache.dat")) {
                        updateMenuItems();
                    }
                }
                return;
            }
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = receiveredIntent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
                return;
            }
            // DOWNLOADED and ALREADY_IN_CACHE are handled alike: hide the progress bar, refresh
            // menus, show DOWNLOADED, and record the state in the cache.
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = receiveredIntent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateMenuItems();
                    setStatusText(CacheStatus.DOWNLOADED);
					// The fromUri check repeats the outer one. Service and playlist are needed to
					// read a live position.
					if (fromUri != null && audioCacheService != null && playlist != null) {
						int pos = -1;
						if (isPlayingCurrentTrack()) {
							pos = audioService.getPosition();
						}
						// pos stays -1 when the service is not on this track. Then only the state
						// changes and the stored progress is kept.
						if (pos != -1) {
							audioCacheService.setProgressWithState(fromUri, pos, CacheStatus.DOWNLOADED);
						} else {
							audioCacheService.setState(fromUri, CacheStatus.DOWNLOADED);
						}
					}
                }
                return;
            }
            // Shows the deleted message at once, then after 4500 ms restores a status: PLAYING or
            // PAUSED from the service, otherwise the cache's state for the shown file.
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = receiveredIntent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					// The handler field is final and set at construction, so this check always
					// passes.
					if (handler != null) {
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheStatus.PAUSED);
									} else {
										if (audioCacheService != null) {
											setStatusText(audioCacheService.getState(getCurrentFile()));
										}
									}
								} else {
									if (audioCacheService != null) {
										setStatusText(audioCacheService.getState(getCurrentFile()));
									}
								}
								updateMenuItems();
							}
						}, 4500);
					}
                    // The toast is shown immediately, independent of the delayed status restore.
                    Toast.makeText(Podcast15893_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }

                return;
            }
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
                String track = receiveredIntent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (track != null && track.length() > 0 && track.equals(getCurrentFile())) {
					setStatusText(CacheStatus.CANCELLED);
					updateMenuItems();
                }
                return;
            }
            // A non-empty error message is shown through the error_message template; otherwise the
            // generic ERROR label is used.
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String track = receiveredIntent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (track != null && track.length() > 0 && track.equals(getCurrentFile())) {
					String err = receiveredIntent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
					if (err != null && err.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, err));
                    } else {
                        setStatusText(CacheStatus.ERROR);
                    }
					updateMenuItems();
				}
                return;
            }
            // This action carries its uri in the FILE extra rather than FROM_URI, and the status
            // as a CacheStatus constant name.
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fromUri = receiveredIntent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String state = receiveredIntent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
                    if (state != null) {
                        // valueOf needs the exact constant name; the string is turned back into
                        // the enum before it is shown.
                        CacheStatus currentState = CacheStatus.valueOf(state);
						setStatusText(currentState);
						updateMenuItems();
					}
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast15893_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Prefers the cache's state for the uri over the given default. Example: while playing a
     * downloaded file the cache reports DOWNLOADED, so that is shown instead of PLAYING. NONE or
     * an unbound service returns the default.
     */
    private CacheStatus resolveCacheState(String uri, CacheStatus defaultState) {
        CacheStatus cacheState = CacheStatus.NONE;
        if (audioCacheService != null) {
            cacheState = audioCacheService.getState(uri);
        }
        if (cacheState != CacheStatus.NONE) {
            return cacheState;
        }
        return defaultState;
    }

    /**
     * Mirrors AudioService events. STATE_CHANGED updates buttons, blink and status,
     * POSITION_CHANGED moves the bar and stores progress, TRACK_CHANGED follows the service to a
     * new index, and ERROR shows the error status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receiveredIntent) {
            String action = receiveredIntent.getAction();
            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                String state = receiveredIntent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                // A missing player type extra reads as 0, which fails the check for 2 below.
                int playerType = receiveredIntent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = receiveredIntent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");
                // The event counts as ours only when it comes from player type 2, the playlist's
                // current index is the shown track, and the broadcast item matches that current
                // item.
                boolean isSamePlaylist = playerType == 2 && playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem());
                if (isSamePlaylist) {
                    // The STATE extra must hold a PlaybackState constant name.
                    PlaybackState currentPlaybackState = PlaybackState.valueOf(state);
                    updatePlayButtons(currentPlaybackState == PlaybackState.Playing);
                    if (currentPlaybackState == PlaybackState.Playing) {
                        // On Playing, the bar is refreshed, which also restarts the one-second
                        // update loop.
                        updateSeekBar();
                        startBlink();

                        String uri = getCurrentFile();
                        // The cache's state wins over PLAYING when one is recorded, as in
                        // resolveCacheState.
                        setStatusText(resolveCacheState(uri, CacheStatus.PLAYING));
                        updateGotoItem();
                    } else if (currentPlaybackState == PlaybackState.Paused) {
                        // Paused stops the blink, so the time stays visible while paused.
                        stopBlink();

                        setStatusText(CacheStatus.PAUSED);
                    } else if (currentPlaybackState == PlaybackState.Stopped) {
                        // Stopped clears the bar and time and starts blinking again.
                        resetProgress();
                        startBlink();

                        String uri = getCurrentFile();
                        setStatusText(resolveCacheState(uri, CacheStatus.STOPPED));
                    } else if (currentPlaybackState == PlaybackState.Preparing) {
                        // Buffering is shown only for downloadable items not yet downloaded; a
                        // local copy needs no buffering message.
                        startBlink();
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null && trackItem.isDownloadable()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(trackItem.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                } else {
                    // Any event for another player, list or track leaves this screen showing the
                    // play button with the bar cleared.
                    resetProgress();
                    updatePlayButtons(false);
                    startBlink();
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                // Only positions for the shown file are applied. The same value updates the bar,
                // the time text and the stored progress.
                String filename = receiveredIntent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if (isCurrentFile(filename)) {
                    int seekPosition = receiveredIntent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filename, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen
            } else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
                int currentIndex = receiveredIntent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
                // The service moved to another track of this playlist, so the screen follows it.
                // Equal indexes are skipped to avoid redrawing the same track.
                if (isServicePlayingPlaylist() && currentIndex != trackIndex) {
                    showTrack(currentIndex);
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                // The ERROR status is shown only while the service is bound.
                if (audioService != null) {
                    setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Follows FileDownloader progress for the shown file. It updates the status text and progress
     * bar, and hides the bar on cancel or error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receiveredIntent) {
            String action = receiveredIntent.getAction();
            if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String track = receiveredIntent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (track != null && track.length() > 0 && track.equals(getCurrentFile())) {
                    long progress = receiveredIntent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
                    long total = receiveredIntent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);
                    // With a known total the text reads "x of y" and the bar shows progress. With
                    // an unknown total of 0 only the bytes so far are shown and the bar is left
                    // alone.
                    if (total > 0) {
                        String message = TimeFormatter.formatProgress(context, progress, total,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(message);
                        // Both byte counts go through the same toProgressValue conversion so
                        // current and max stay on one scale for the int-based ProgressBar.
                        int currentValue = TimeFormatter.toProgressValue(progress);
                        int totalValue = TimeFormatter.toProgressValue(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalValue);
                            downloadProgress.setProgress(currentValue);
                            // The bar hides itself once the current value reaches the total.
                            downloadProgress.setVisibility(currentValue < totalValue ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String status = TimeFormatter.formatBytes(context, progress,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(status);
                    }
                    // Each progress event may change which download items apply, so menus are
                    // rechecked.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String track = receiveredIntent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (track != null && track.length() > 0 && track.equals(getCurrentFile())) {
					setStatusText(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
                String track = receiveredIntent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
				if (track != null && track.length() > 0 && track.equals(getCurrentFile())) {
					String err = receiveredIntent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
					if (err != null && err.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, err));
					} else {
						setStatusText(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
            }
        }
    }

    /**
     * Shows free text in the status view. Unlike setStatusText, no CacheStatus is involved.
     */
    private void setStatusMessage(String message) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(message);
        }
    }

    /**
     * With no cache service nothing counts as streamable. Otherwise any state except streaming,
     * downloading, downloaded, playing or paused, including NONE, allows streaming.
     */
    private boolean isStreamable(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus state = audioCacheService.getState(uri);
        if (state == CacheStatus.STREAMING ||
                state == CacheStatus.DOWNLOADING ||
                state == CacheStatus.DOWNLOADED ||
                state == CacheStatus.PLAYING ||
                state == CacheStatus.PAUSED) {
            return false;
        }

        return true;
    }

    /**
     * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING block a download. PAUSED, STOPPED and NONE allow
     * one.
     */
    private boolean isDownloadable(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus state = audioCacheService.getState(uri);
        if (state == CacheStatus.QUEUED ||
                state == CacheStatus.DOWNLOADING ||
                state == CacheStatus.DOWNLOADED ||
                state == CacheStatus.PLAYING) {
            return false;
        }

        return true;
    }

    /**
     * True for QUEUED and DOWNLOADING; used by both menus to decide whether cancel applies.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus state = audioCacheService.getState(uri);
        if (state == CacheStatus.QUEUED ||
                state == CacheStatus.DOWNLOADING) {
            return true;
        }

        return false;
    }

    /**
     * Only DOWNLOADING counts here, while isQueuedOrDownloading also accepts QUEUED.
     */
    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus state = audioCacheService.getState(uri);
        if (state == CacheStatus.DOWNLOADING) {
            return true;
        }

        return false;
    }

    /**
     * Compares only the playlist's own current index with the shown track; the service is not
     * consulted.
     */
    private boolean isSameTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the service holds a playlist that isSamePlaylist accepts as this one, whatever
     * track it is on.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Adds the track check to isServicePlayingPlaylist, using the service's own currentTrackIndex.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Refreshes the bar once a second while the service plays the shown track. It stops
     * rescheduling once playback is no longer playing, so a pause ends the loop after one final
     * update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // onStop clears seekBar, so a pending run after the screen stops does nothing.
            if (seekBar == null) {
                return;
            }
            if (audioService == null || !(audioService.isPlaying() || audioService.isPaused())) {
                return;
            }
            boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isSameTrack = isSamePlaylist && audioService.currentTrackIndex == trackIndex;
            if (isSameTrack) {
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatTime(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            // The next run is posted on the seek bar, so it shares the bar's message queue.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * A positive stored position moves the bar there; 0 resets it to 0.
     */
    private void restoreProgress(String uri) {
        // Does nothing without a cache service. A positive position also widens the bar's max when
        // needed, as in updateSeekBar.
        if (audioCacheService != null) {
            int pos = audioCacheService.getProgress(uri);
            if (pos > 0) {
                if (getSeekBar() != null) {
                    seekBar.setMax(Math.max(seekBar.getMax(), pos));
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatTime(pos));
                }
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
        }
    }

    /**
     * Acts only when the service is on this playlist and track. The cache is marked PAUSED first,
     * then the PAUSE action is sent as a service intent rather than a direct call.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (isSamePlaylist && audioService.currentTrackIndex == trackIndex) {
                if (audioCacheService != null) {
                    audioCacheService.setState(getCurrentFile(), CacheStatus.PAUSED);
                }
                Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Both time setters cache their view on first use. startBlink relies on timeCurrentView having
     * been cached this way.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Each run flips the current time view between visible and invisible. The flag is read before
     * it is flipped, so the first run hides the text because the flag starts false.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                int visibility;
                if (timeTextVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                timeCurrentView.setVisibility(visibility);
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    /**
     * Looks the bar up lazily, as the progress receiver does.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Makes index the shown track and fills title, position label, date, description and status
     * from the playlist item. It then sets the duration and stored position, refreshes menus and
     * mirrors player state. An index with no item changes nothing, not even trackIndex.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String trackTitle = item.title;
                String description = item.description;
                String eventDate = item.date;
                String dateText = "";
                // A parseable date is shown relative to now at minute granularity with abbreviated
                // wording. An unparseable one is shown as the raw string, and an empty one hides
                // the date view.
                if (eventDate != null && eventDate.length() > 0) {
                    Date d = DateParser.parse(eventDate);
                    Date now = new Date();
                    if (d != null) {
                        long dateMillis = d.getTime();
                        long nowMillis = now.getTime();
                        dateText = DateUtils.getRelativeTimeSpanString(dateMillis, nowMillis,
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = eventDate;
                    }
                }

                TextView officialTitle = (TextView) findViewById(R.id.title_text);
                if (officialTitle != null) {
                    officialTitle.setText(trackTitle);
                }

                TextView trackCompactView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The label is one-based. Index 0 in a list of 12 formats x_of_y with 1 and
                    // 12.
                    String trackCompactLabel = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackCompactView != null) {
                        trackCompactView.setText(trackCompactLabel);
                        trackCompactView.setVisibility(TextView.VISIBLE);
                    }
                } else {
                    if (trackCompactView != null) {
                        trackCompactView.setVisibility(TextView.GONE);
                    }
                }

                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(TextView.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(TextView.GONE);
                    }
                }

                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description falls back to the no_description string; an empty one is
                    // shown as is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionView.setText(description);
                }

                TextView artistHeaderView = (TextView) findViewById(R.id.artist_heading);
                View artistRuleView = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                String artistName = "";
                if (artistName.length() > 0) {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(TextView.VISIBLE);
                    }
                    if (artistRuleView != null) {
                        artistRuleView.setVisibility(TextView.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artistName);
                        artistTextView.setVisibility(TextView.VISIBLE);
                    }
                } else {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(TextView.GONE);
                    }
                    if (artistRuleView != null) {
                        artistRuleView.setVisibility(TextView.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(TextView.GONE);
                    }
                }

                // Status and progress visibility depend on the cache, so before the cache service
                // connects they are left unchanged.
                updateStatus(item.uri);
                CacheStatus state = getCacheState(item.uri);
                if (state != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // A duration of 0 or less leaves the total time and bar max as they were.
                // Otherwise the max is the duration times 1000; for example, 90 gives 90000.
                int duration = item.duration;
                if (duration > 0) {
                    setTotalTimeText(TimeFormatter.formatDuration(duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(duration * 1000);
                    }
                }
                // Stored progress is applied after the max is set from the item's duration.
                restoreProgress(item.uri);

                updateGotoItem();
                updateMenuItems();

                // Brings buttons, blink and status in line with the service for the newly shown
                // track.
                syncPlayerState();
                getActivityTitleForAnalytics();
                // The category includes the app name resolved from podcastId, and the label is the
                // track title.
                Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")", "Show Track", trackTitle);
            }
        }
    }

    private void updateStatus(String uri) {
        if (audioCacheService != null) {
            CacheStatus state = audioCacheService.getState(uri);
            setStatusText(state);
        }
    }

    /**
     * NONE stands in for an unbound cache service, matching what resolveCacheState treats as no
     * recorded state.
     */
    private CacheStatus getCacheState(String uri) {
        if (audioCacheService != null) {
            return audioCacheService.getState(uri);
        }
        return CacheStatus.NONE;
    }

    /**
     * Reads the playback state straight from the service and applies the same choices as the
     * STATE_CHANGED receiver. It runs after showTrack rather than in reply to a broadcast.
     */
    private void syncPlayerState() {
        if (audioService != null && isPlayingCurrentTrack()) {
            boolean isPlaying = audioService.isPlaying();
            updatePlayButtons(isPlaying);
            PlaybackState playbackState = audioService.getPlaybackState();
            String uri = "";
            CacheStatus cacheState = CacheStatus.NONE;
            // Playing refreshes the bar and shows the cache's state or PLAYING.
            if (playbackState == PlaybackState.Playing) {
                updateSeekBar();
                startBlink();
                uri = getCurrentFile();
                cacheState = resolveCacheState(uri, CacheStatus.PLAYING);
            } else if (playbackState == PlaybackState.Paused) {
                // Paused stops the blink and shows PAUSED.
                stopBlink();

                cacheState = CacheStatus.PAUSED;
            } else if (playbackState == PlaybackState.Stopped) {
                resetProgress();
                startBlink();

                uri = getCurrentFile();
                cacheState = resolveCacheState(uri, CacheStatus.STOPPED);
            } else if (playbackState == PlaybackState.Preparing) {
                // Preparing shows buffering only for downloadable items not yet downloaded. Either
                // way it returns before the final setStatusText, so no CacheStatus label replaces
                // the message.
                startBlink();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null && currentItem.isDownloadable()) {
                        if (audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                            return;
                        }
                    }
                }
                return;
            } else {
                return;
            }
            setStatusText(cacheState);
        } else if (audioService != null) {
            updatePlayButtons(false);
            startBlink();
        }
    }

    /**
     * Unlike updateSeekBar, the bar is re-found only when the field is null, and the time text is
     * reset even if no bar exists.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopBlink() {
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    private void startBlink() {
        // Blinking starts only once timeCurrentView has been cached by setCurrentTimeText. Showing
        // the view right away keeps the text visible when blinking begins.
        if (blinkController != null && timeCurrentView != null) {
            blinkController.start();
            timeCurrentView.setVisibility(TextView.VISIBLE);
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. Callers that
     * compare uris must treat that value as no file.
     */
    private String getCurrentFile() {
        String uri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                uri = item.uri;
            }
        }
        return uri;
    }

    /**
     * Sets the three download-related items directly and invalidates the menu only when a
     * visibility actually changed. Cancel is tied here to DOWNLOADING alone, while
     * onPrepareOptionsMenu, which runs after the invalidate, also counts QUEUED.
     */
    private void updateMenuItems() {
        boolean invalidateOptionsMenu = false;
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel need a downloadable, not yet downloaded item. Delete needs a
            // downloadable item that is downloaded.
            boolean allowDownload = item != null && item.isDownloadable();
            if (allowDownload) {
                allowDownload = !audioCacheService.isDownloaded(uri);
            }
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean currentPrepared = allowDownload && isDownloadable(uri);
                if (visible != currentPrepared) {
                    downloadItem.setVisible(currentPrepared);
                    invalidateOptionsMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean currentPrepared = allowDownload && isDownloading(uri);
                if (visible != currentPrepared) {
                    cancelDownloadItem.setVisible(currentPrepared);
                    invalidateOptionsMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean currentPrepared = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFile());
                if (visible != currentPrepared) {
                    deleteItem.setVisible(currentPrepared);
                    invalidateOptionsMenu = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
        }
        // One invalidate covers any number of changes, so onPrepareOptionsMenu runs at most once
        // per call.
        if (invalidateOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows "go to current track" while the service holds this playlist and the playlist's current
     * index differs from the shown one. The menu is invalidated only when visibility changes.
     */
    private void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            boolean isMenuVisible = gotoCurrentTrackItem.isVisible();
            boolean isCurrentTrackVisible = audioService != null &&
                    trackIndex != -1 && isServicePlayingPlaylist() && !isSameTrack();
            if (isMenuVisible != isCurrentTrackVisible) {
                gotoCurrentTrackItem.setVisible(isCurrentTrackVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Plays the shown track with the given mode. The service gets this playlist with autoplay
     * first, then the item decides the route: downloadable remote items go through the cache (a
     * downloaded copy plays, STREAM streams, other modes download first), while local, bundled,
     * live or non-downloadable items play directly.
     */
    private void startPlayback(PlayMode playMode) {
        if (playlist != null) {
            // An invalid index stops here without any message.
            if (playlist.isValidIndex(trackIndex)) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null) {
                    // Downloadable items need the cache service. Local or bundled items go straight
                    // to the player, and so do items that are stream-only or not downloadable,
                    // which are streamed.
                    if (!currentItem.isLocalFile() && !currentItem.isAsset() && !currentItem.isLiveStream() && currentItem.isDownloadable()) {
                        // Repeats the live stream and downloadable checks of the enclosing
                        // condition, so it always passes when reached.
                        if (!currentItem.isLiveStream() && currentItem.isDownloadable()) {
                            // The cache service is needed to know whether a copy exists, so
                            // without it the user only sees a toast.
                            if (audioCacheService == null) {
                                Toast.makeText(Podcast15893_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                            } else {
                                if (audioCacheService.isDownloaded(currentItem.uri)) {
                                    // Play from downloads
                                    Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                                    // The bar's position becomes the start point sent with SEEK_TO
                                    // and is stored in the cache, so a dragged position survives
                                    // into playback.
                                    int progress = getSeekPosition();
                                    intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", progress);
                                    audioCacheService.setProgress(currentItem.uri, progress);
                                    CacheStatus cacheStatus = CacheStatus.PLAYING;
                                    // The label becomes STREAMING when the service is already
                                    // streaming this same file, so the status matches what is
                                    // actually playing.
                                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                        cacheStatus = CacheStatus.STREAMING;
                                    }
                                    setStatusText(cacheStatus);
                                    startPlaybackService(intent);
                                } else {
                                    if (playMode == PlayMode.STREAM) {
                                        // Play from stream
                                        Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                        intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                                        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                                        int progress = getSeekPosition();
                                        intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", progress);
                                        audioCacheService.setProgress(currentItem.uri, progress);

                                        CacheStatus cacheState = CacheStatus.STREAMING;
                                        // The reverse case: a stream request for a file the
                                        // service already plays from cache shows PLAYING.
                                        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCached()) {
                                            cacheState = CacheStatus.PLAYING;
                                        }
                                        setStatusText(cacheState);
                                        startPlaybackService(intent);
                                    } else if (isDownloadable(currentItem.uri)) {
                                        String uri = currentItem.uri;
                                        if (uri != null && uri.length() > 0) {
                                            // Download and play when finished
                                            if (StorageUtils.isExternalStorageAvailable()) {
                                                // The current bar position is saved first, so
                                                // playback after the download resumes from it.
                                                audioCacheService.setProgress(currentItem.uri, getSeekPosition());
                                                // A false result means the download could not start,
                                                // and the user is told so.
                                                boolean result = audioCacheService.download(uri, true);
                                                if (!result) {
                                                    Toast.makeText(Podcast15893_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                Toast.makeText(Podcast15893_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Direct playback uses the same PLAY intent. The position is stored only
                        // when the cache service is bound, and remote items show STREAMING, others
                        // PLAYING.
                        Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                        int progress = getSeekPosition();
                        intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", progress);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(currentItem.uri, progress);
                        }
                        setStatusText(currentItem.isRemote() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                        startPlaybackService(intent);
                    }
                }
            }
        }
    }

    /**
     * Starting the service first lets it outlive the activity's binding. An unbound service is
     * then bound with the same intent, while a bound one just gets a seek bar refresh.
     */
    private void startPlaybackService(Intent intent) {
        startService(intent);
        // Make sure we have a bound service connection
        if (!audioServiceBound) {
            // Sets the binding flag so onStop unbinds even if the connection has not arrived yet.
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Returns 0 when the bar cannot be found, so playback starts from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Shows pause while playing and play otherwise. The container's click handler follows the same
     * state, so a tap anywhere on it does the matching action.
     */
    private void updatePlayButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }
}
