/*
 * Shows one episode of a playlist and controls its playback and offline download through two bound
 * services, an audio player and an audio cache. onStart takes the playlist and track, binds both
 * services and registers three local broadcast receivers, and onStop saves the cache and releases
 * all of them. The receivers and the service connection callbacks push playback, position and
 * download state back into the seek bar, play and pause buttons, status text and menu items. The
 * episode shown is chosen by trackIndex, which loadTrack sets and getCurrentFile reads. The cache
 * service is keyed by each item's uri and stores playback positions, so a track resumes where it
 * was left.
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
 * Lifecycle order matters here: the service fields start null and are filled asynchronously by the
 * two ServiceConnection callbacks, so most helpers check for null services and quietly do less
 * until the bind completes.
 */
public class Podcast11656_Episode extends MivorioActivity {

    /**
     * Cached seek bar view, set to null again in onStop so that getSeekBar and syncSeekBar look it
     * up afresh. loadTrack sets its max to the duration in seconds times 1000, so its progress is
     * handled as milliseconds in that path.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Container around the play and pause buttons; updateControls points its click listener at
     * pause while playing and at play otherwise, so tapping anywhere on it toggles playback.
     */
    private View buttonsView;
    /**
     * Options menu item that jumps to the track the playlist marks as current; it stays null until
     * onCreateOptionsMenu has run, which is why every use checks for null.
     */
    private MenuItem gotoCurrentItem;

    /**
     * These three items are captured in onCreateOptionsMenu so that updateMenuItems can change
     * their visibility later, when cache broadcasts arrive, without waiting for the menu to be
     * rebuilt.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Background color taken from the toolbar swatch and applied to the controls area and the
     * episode header.
     */
    private int toolbarColor;
    /**
     * Lazily looked up status line, shared by setStatusText and setStatusMessage; onStop sets it
     * to null so the next use looks it up again.
     */
    private TextView statusText;

    private ProgressBar downloadProgress;
    /**
     * audioServiceBinding becomes true as soon as bindService is requested, and audioServiceBound
     * only once onServiceConnected succeeds; onStart checks both so that a bind still in flight is
     * not requested a second time.
     */
    private boolean audioServiceBinding;
    private boolean audioServiceBound;
    /**
     * Runs the delayed status restore that follows a delete broadcast on the main thread.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;

    // Toggles the current time label on and off while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                // A run with blinkVisible true shows the label and then clears the flag, so
                // successive runs alternate between visible and invisible; stopBlinking ends the
                // cycle with the label visible.
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stays -1 until onCreate resolves it from AppUtils; loadTrack uses it to name the app in the
     * analytics event category.
     */
    int podcastId = -1;

    /**
     * Gates the download entries of both the options menu and the context menu; as a static
     * boolean it starts false, and while it is false those entries stay hidden.
     */
    private static boolean downloadsEnabled;

    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu instead of
     * promoting it to the toolbar.
     */
    private boolean showShareItem = false;

    /**
     * Index into playlist of the episode on screen; -1 means none has been loaded. It is saved
     * under the key "Track" and reapplied in onCreate and onStart.
     */
    private int trackIndex = -1;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Color applied to the control icons and text; applyToolbarTint replaces it with a given text
     * color or with the toolbar theme's text color.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * Mode used by the play button and the Play context item; onStart refreshes it from
     * PodcastPreferences each time, so a change made on the preferences screen applies on return.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    /**
     * One checker shared by all instances, used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11656_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // setInflatedId with NO_ID lets the inflated root keep the id from its own layout
            // instead of taking one from the stub.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            // If inflation yields no view, the stub is hidden so that it takes no space in the
            // layout.
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only after the stub has been inflated, so views that come from
        // the inflated layout can be found.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering for the context menu makes a long press on either button or on the
            // container open onCreateContextMenu, which offers download, stream, pause, stop,
            // rewind and delete depending on state.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast11656");
        }
        // Bundle.getInt returns 0 when the key is absent, so a bundle without "Track" would select
        // the first item rather than -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // The intent carries the episode to show under "TRACK_INDEX"; -1 means the extra
                // is absent.
                int idx = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast11656_PlaylistManager.getCurrentPlaylist();
                loadTrack(idx);
            }
        }

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);

        // Routes the hardware volume keys to the music stream while this screen is in front, even
        // when nothing is playing yet.
        int volumeControlStream = AudioManager.STREAM_MUSIC;
        setVolumeControlStream(volumeControlStream);

        // -1 means no color is known yet, so the tint comes from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTint(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTint(textColor);
    }

    private void applyToolbarTint(int textColor) {
        // -1 means no color given: take it from the toolbar theme
        if (textColor == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // When the attribute resolves to 0, tintColor keeps its previous value, which starts
            // as the field default.
            if (toolbarThemeAttr != 0) {
                Context styleId = ThemeUtils.createThemedContext(this, toolbarThemeAttr);
                textColor = ThemeUtils.getTextColor(styleId);
                tintColor = textColor;
            }
        } else {
            tintColor = textColor;
        }

        // Views are looked up by id on each call rather than cached, so the tint also reaches
        // views that were inflated after earlier calls.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        // SRC_IN paints the tint only where the icon has pixels, so the shape keeps its alpha and
        // takes the tint's color.
        if (playIcon != null) playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setTextColor(tintColor);
        TextView status = (TextView)findViewById(R.id.status_text);
        if (status != null) status.setTextColor(tintColor);
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor(tintColor);

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) trackText.setTextColor(tintColor);
        TextView date = (TextView)findViewById(R.id.date_text);
        if (date != null) date.setTextColor(tintColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Finds the seek bar on first use and caches it in the field that onStop and syncSeekBar also
     * reset.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast11656_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return Podcast11656_Episode.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist manager is asked only when no playlist is held, so a playlist adopted from
        // the service or from onNewIntent survives a stop and start.
        if (playlist == null) {
            playlist = Podcast11656_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A track already chosen before the stop is reloaded so its views and saved position
            // are refreshed; otherwise the intent extra picks the track, and nothing is loaded
            // when that extra is missing.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    int idx = intent.getIntExtra("TRACK_INDEX", -1);
                    if (idx != -1) {
                        loadTrack(idx);
                    }
                }
            }
        }

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // bindService is asynchronous: audioServiceBound turns true only in
        // audioConnection.onServiceConnected, so the pending flag is what prevents a duplicate
        // bind during that gap.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, so it keeps running after onStop unbinds
        // it, for example while a download continues.
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast11656_cache.dat");
            }
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and sets
        // the field to null, so every start registers exactly one instance of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        syncSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        // Unbinding also covers a bind that is still pending, so a late connection callback cannot
        // arrive after the activity has stopped.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // The cached views are dropped so that the next start looks them up again through the lazy
        // getters.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries the ad in the same container used by onCreate.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can reload the same episode after recreation.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist playlist = Podcast11656_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (newTrackIndex != -1) {
                loadTrack(newTrackIndex);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                gotoCurrentItem.setVisible(playlistActive && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // downloadable means a remote item without a downloaded copy. Download also needs
        // canDownload, cancel needs a queued or downloading state, and delete needs a remote item
        // with a downloaded copy; without the cache service or a playlist all three are hidden.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String filename = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && (item.isRemote() && !audioCacheService.isDownloaded(filename));
            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canDownload(filename));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(filename));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFile()));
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        int msg;

        switch (item.getItemId()) {
            // The toast text starts as "no playlist" and becomes "no current track" when a
            // playlist exists but its current index is -1; a valid index loads that track with no
            // toast.
            case R.id.goto_current_track:
                msg = R.string.error_no_playlist;
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                        return true;
                    }
                    msg = R.string.no_current_track;
                }
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.rewind:
                // Rewind seeks the service to 0 and stores 0 for the playlist's current item,
                // which is the track being played and not necessarily the one shown. The on-screen
                // bar is reset only when the shown track is the one playing.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.share:
                // The shared text is the activity title, or with a playlist, a line built from the
                // shown item as title, an optional parenthetical of artist, album and short date,
                // then a space and the uri. For example, "Ep 5" with artist "Host" and no album or
                // date gives "Ep 5 (Host) " followed by the uri.
                String message = "";
                String title = this.getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String trackTitle = audioItem.title;
                        String trackArtist = audioItem.artist;
                        String album = audioItem.album;
                        boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        String pubDateStr = audioItem.date;
                        boolean trackHasDate = pubDateStr != null && pubDateStr.length() > 0;

                        if (hasArtist || hasAlbum || trackHasDate) {
                            trackTitle += " (";

                            if (hasArtist) {
                                trackTitle += trackArtist;
                                if (hasAlbum) {
                                    trackTitle += ", " + album;
                                }
                                if (trackHasDate) {
                                    // A date that DateParser cannot parse is left out of the
                                    // parenthetical, while the artist and album parts are still
                                    // added.
                                    Date d = DateParser.parse(pubDateStr);
                                    if (d != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackTitle += album;
                                if (trackHasDate) {
                                    Date d = DateParser.parse(pubDateStr);
                                    if (d != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (trackHasDate) {
                                Date d = DateParser.parse(pubDateStr);
                                if (d != null) {
                                    trackTitle += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            trackTitle += ")";
                        }

                        String url = audioItem.uri;
                        trackTitle += " ";
                        trackTitle += url;

                        message = trackTitle;
                    }
                    // With a playlist the built message replaces the title, so it stays empty when
                    // no item exists at trackIndex; without a playlist the activity title is what
                    // gets shared.
                    title = message;
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The text goes through the listening_to format string, with title as its
                // argument.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

                startActivity(shareIntent);
                return true;
            case R.id.stop:
                // Stop is sent only when the service holds this playlist, so another screen's
                // playback is left alone.
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                // A bound cache service is called directly; otherwise the same request goes to the
                // service as a DELETE intent carrying the uri as FROM_URI. Download below follows
                // the same pattern, with AUTOPLAY set to false.
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows the item at index and makes it the current episode. When the playlist has no item
     * there, nothing changes, not even trackIndex. Afterwards it restores the saved position,
     * refreshes the menu items, syncs with the live service state and logs an analytics event.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String desc = item.description;
                String dateText = "";
                // A parseable date becomes a relative span measured against now in minute steps; a
                // date that cannot be parsed is shown as its raw string, and an empty or missing
                // date hides the date view.
                if (item.date != null && item.date.length() > 0) {
                    Date d = DateParser.parse(item.date);
                    Date currentDate = new Date();
                    if (d != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(d.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = item.date;
                    }
                }
                TextView titleText = (TextView)findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The display is one-based: trackIndex 0 in a playlist of 12 items gives
                    // x_of_y with 1 and 12.
                    String trackString = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateTextView = (TextView)findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView descText = (TextView)findViewById(R.id.description_text);
                if (descText != null) {
                    if (desc == null) {
                        desc = getString(R.string.no_description);
                    }
                    descText.setText(desc);
                }
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);

                // artist starts empty here, so the length check always takes the else branch,
                // which hides the heading, the line and the text.
                String artist = "";

                int length = artist.length();
                if (length > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // The item's uri is the key for every cache service query, just as getCurrentFile
                // returns.
                String filename = item.uri;

                updateStatusFor(filename);
                // The download bar is hidden unless the cache reports DOWNLOADING; with the cache
                // service unbound, getCacheStatus gives NONE, so it is hidden.
                if (getCacheStatus(filename) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                int totalSeconds = item.duration;
                // Durations are whole seconds: 90 sets the total label and a seek bar max of
                // 90000. A duration of 0 or less leaves the previous max and total label in place.
                if (totalSeconds > 0) {
                    String timeString = TimeFormatter.formatDuration(totalSeconds);
                    setTotalTime(timeString);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setMax(totalSeconds * 1000);
                    }
                }
                // The saved position is applied before updateFromService, so a live service state
                // for this track can still override it.
                restoreProgress(filename);
                updateGotoItem();
                updateMenuItems();
                updateFromService();
                getActivityTitleForAnalytics();
                // The event category names the app resolved from podcastId, and the label is the
                // episode title.
                Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    private CacheItem.CacheStatus getCacheStatus(String filename) {
        // NONE is returned while the cache service is unbound, which callers treat as no cached
        // state.
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            status = audioCacheService.getState(filename);
        }
        return status;
    }

    /**
     * Playing shows the pause button and hides play; otherwise the reverse. The container's click
     * handler follows the same choice, so both the buttons and the container toggle consistently.
     */
    private void updateControls(boolean playing) {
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
        if (playButton != null) { playButton.setVisibility(playing ? View.GONE : View.VISIBLE); }
        if (pauseButton != null) { pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE); }
    }

    private boolean isPlayingThisTrack() {
        // True only when the service holds this same playlist and its current track index equals
        // the shown trackIndex.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * The menu is invalidated only when the visibility actually changes, which avoids rebuilding
     * the options menu on every track load or playing broadcast.
     */
    private void updateGotoItem() {
        if (gotoCurrentItem != null) {
            boolean visible = gotoCurrentItem.isVisible();
            boolean shouldBeShown = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (visible != shouldBeShown) {
                gotoCurrentItem.setVisible(shouldBeShown);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the service's current state to this screen without waiting for a broadcast, using
     * the same per-state handling as AudioServiceReceiver. When the service is playing a different
     * track, the screen shows the play button and stops blinking.
     */
    private void updateFromService() {
        if (audioService != null && isPlayingThisTrack()) {
            boolean playing = audioService.isPlaying();
            updateControls(playing);
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                syncSeekBar();
                stopBlinking();
                String filename = getCurrentFile();
                // resolveCacheState prefers any cache state over the fallback; for example a
                // downloaded file shows DOWNLOADED while playing, and PLAYING appears only when
                // the cache reports NONE.
                CacheItem.CacheStatus status = resolveCacheState(filename, CacheItem.CacheStatus.PLAYING);
                setStatusText(status);
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                setStatusText(CacheItem.CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                String filename = getCurrentFile();
                CacheItem.CacheStatus status = resolveCacheState(filename, CacheItem.CacheStatus.STOPPED);
                setStatusText(status);
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Only remote items can buffer; an item already downloaded plays from the
                    // cache, so no buffering message is shown for it.
                    if (item != null && item.isRemote()) {
                        // if there is no existing cache (we check that below), we
                        // need to notify the user that we are buffering.
                        if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        } else if (audioService != null) {
            updateControls(false);
            stopBlinking();
        }
    }

    private void resetSeekBar() {
        // Sets the bar and the time label back to zero without changing its max.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. The receivers require a
     * non-empty name before comparing, so "" matches no broadcast.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index, not the service's track index, with the shown
     * track.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Reads the bar position for use as the start point in playEpisode; it returns 0 when the view
     * is missing.
     */
    private int getSeekProgress() {
        SeekBar seekBar = getSeekBar();
        return seekBar != null ? seekBar.getProgress() : 0;
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    /**
     * Wires the bound audio service to this screen and decides whose playlist wins, this
     * activity's or the one the service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // If the binder's reference yields no service, nothing is marked bound, and the next
            // onStart sees the pending flag still set.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;
            syncSeekBar();
            // With a playlist of our own there are three cases: a service with none or an empty
            // one gets ours; a service with the same playlist hands us its instance so both share
            // current index and state; a different one is replaced only if it is not preparing,
            // playing or paused, so active playback elsewhere continues.
            if (playlist != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(activePlaylist)) {
                    playlist = activePlaylist;
                } else {
                    if (activePlaylist.playbackState != AudioService.PlaybackState.Preparing
                        && activePlaylist.playbackState != AudioService.PlaybackState.Playing
                        && activePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // The goto and download items depend on the service, so the menu is rebuilt now
                // that it is known.
                supportInvalidateOptionsMenu();

                // Reconnecting to a service paused on this exact item restarts the blinking time
                // label.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String activityClassName = Podcast11656_Episode.this.getClass().getName();
                    if (activityClassName.equals(activePlaylist.className) || activityClassName.contains(activePlaylist.classNameFragment)) {
                        playlist = activePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the service process goes away; setting the field to null makes the
            // helpers treat playback as absent until the next bind.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Does nothing while the cache service is unbound, so the status line keeps its previous text.
     */
    private void updateStatusFor(String filename) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getState(filename);
            setStatusText(status);
        }
    }

    /**
     * Shows free text such as buffering, errors or progress. A later setStatusText call replaces
     * it.
     */
    private void setStatusMessage(final String message) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Only positive saved positions are applied. A stored 0 resets the bar to 0.
     */
    private void restoreProgress(String filename) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(filename);
            if (progress > 0) {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null) {
                    // Raising the max first keeps SeekBar from clamping the value; for example,
                    // with max 0 before the duration is known, a saved 45000 raises the max to
                    // 45000.
                    seekBar.setMax(Math.max(seekBar.getMax(), progress));
                    seekBar.setProgress(progress);
                    String timeString = TimeFormatter.formatTime(progress);
                    setCurrentTime(timeString);
                }
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    /**
     * Only DOWNLOADING counts here; updateMenuItems uses it for the cancel item, while
     * onPrepareOptionsMenu and the context menu also count QUEUED.
     */
    private boolean isDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getState(filename);
        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getState(filename);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Any state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING allows a download, so NONE,
     * CANCELLED and ERROR all return true; it returns false while the cache service is unbound.
     */
    private boolean canDownload(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getState(filename);
        return status != CacheItem.CacheStatus.QUEUED
            && status != CacheItem.CacheStatus.DOWNLOADING
            && status != CacheItem.CacheStatus.DOWNLOADED
            && status != CacheItem.CacheStatus.PLAYING
            ;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        PlayMode mode;
        Intent intent;
        switch(item.getItemId()) {
            case ID_MENU_PLAY:
                // Play uses the preferred mode, whereas Stream below forces STREAM whatever the
                // preference says.
                mode = playbackMode;
                playEpisode(mode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast11656");
                return true;
            case ID_MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case ID_MENU_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            case ID_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one built from an equal intent. The cache service receives it either
                        // directly or as the AUTOPLAY_INTENT extra together with AUTOPLAY true.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast11656.createPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast11656");
                        return true;
                    }
                }
                // The item is consumed even when there is no playlist or no item at trackIndex, in
                // which case nothing is started.
                return true;
            case ID_MENU_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case ID_MENU_STREAM:
                mode = PlayMode.STREAM;
                playEpisode(mode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast11656");
                return true;
            case ID_MENU_PAUSE:
                // Pausing is allowed only when the service is playing the shown track;
                // pausePlayback checks the same condition itself.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            case ID_MENU_STOP:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case ID_MENU_REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Ids of the context menu items, matched in onContextItemSelected; addMenuItem uses them to
     * avoid adding the same item twice.
     */
    private static final int ID_MENU_PLAY = 15;
    private static final int ID_MENU_STREAM = 14;
    private static final int ID_MENU_DOWNLOAD = 12;
    private static final int ID_MENU_CANCEL_DOWNLOAD = 13;
    private static final int ID_MENU_DELETE = 19;
    private static final int ID_MENU_PAUSE = 16;
    private static final int ID_MENU_STOP = 17;
    private static final int ID_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int ID_MENU_REWIND = 18;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null) {
            return;
        }

        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        // A remote item without a downloaded copy may get download, cancel, stream, pause and stop
        // entries; other items get play, pause and stop depending on the service. Rewind and
        // delete are added after either branch.
        if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFile())) {
            if (downloadsEnabled && canDownload(getCurrentFile())) {
                addMenuItem(menu, ID_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, ID_MENU_DOWNLOAD, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItem(menu, ID_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            String filename = getCurrentFile();
            boolean canStream = false;
            if (audioCacheService != null) {
                CacheItem.CacheStatus status = audioCacheService.getState(filename);
                // Streaming is offered unless the file is already streaming, downloading,
                // downloaded, playing or paused. For example, a file in state NONE or CANCELLED
                // shows Stream.
                canStream = status != CacheItem.CacheStatus.STREAMING
                    && status != CacheItem.CacheStatus.DOWNLOADING
                    && status != CacheItem.CacheStatus.DOWNLOADED
                    && status != CacheItem.CacheStatus.PLAYING
                    && status != CacheItem.CacheStatus.PAUSED;
            }
            if (canStream) {
                addMenuItem(menu, ID_MENU_STREAM, R.string.audio_context_menu_stream);
            }

            if (isPlayingThisTrack() && audioService.isPlaying()) {
                addMenuItem(menu, ID_MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, ID_MENU_STOP, R.string.audio_context_menu_stop);
            }
        } else if (audioService == null) {
            if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                addMenuItem(menu, ID_MENU_PLAY, R.string.audio_context_menu_play);
            }
        } else {
            // Play appears unless this track is playing, Pause only while it plays, and Stop while
            // it plays or is paused.
            if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                addMenuItem(menu, ID_MENU_PLAY, R.string.audio_context_menu_play);
            }
            if (isPlayingThisTrack() && audioService.isPlaying()) {
                addMenuItem(menu, ID_MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, ID_MENU_STOP, R.string.audio_context_menu_stop);
            }
        }
        // Reads the seek bar field directly, so Rewind appears only after a lookup has filled it
        // and its position is above zero.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, ID_MENU_REWIND, R.string.audio_context_menu_rewind);
        }
        if (audioCacheService.isDownloaded(getCurrentFile())) {
            addMenuItem(menu, ID_MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Adds an item in group 0 with order 0 unless one with the same id is present; for example,
     * Pause from the first branch is not added twice.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int id) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, id);
        }
    }

    /**
     * Receives playback broadcasts from the audio service and mirrors them on screen, filtering by
     * player type, playlist position and item identity.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");
                // A state change applies only for player type 2, when the playlist's current index
                // is the shown track and the broadcast item matches that index's item.
                // Enum.valueOf needs the STATE extra to be exactly the name of a PlaybackState
                // constant.
                if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                    updateControls(playerState == AudioService.PlaybackState.Playing);

                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        syncSeekBar();
                        stopBlinking();
                        String filename = getCurrentFile();
                        CacheItem.CacheStatus status = resolveCacheState(filename, CacheItem.CacheStatus.PLAYING);
                        setStatusText(status);
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        String filename = getCurrentFile();
                        CacheItem.CacheStatus status = resolveCacheState(filename, CacheItem.CacheStatus.STOPPED);
                        setStatusText(status);
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                // if there is no existing cache (we check that below), we
                                // need to notify the user that we are buffering.
                                if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                        // Preparing returns early, so only the Playing state reaches the goto
                        // update afterwards.
                        return;
                    }
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    // A state change for another player, track or item shows this screen as idle:
                    // zeroed bar, play button, steady time label.
                    resetSeekBar();
                    updateControls(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                // Positions for other files are ignored. The accepted position updates the bar and
                // label and is stored in the cache service, so it is remembered after this screen
                // closes.
                if (isCurrentFile(filename)) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(position);
                        String currentTime = TimeFormatter.formatTime(position);
                        setCurrentTime(currentTime);
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filename, position);
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update for the now playing text
            } else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service when it advances to another track of this playlist, so the
                // screen keeps showing what is playing.
                int oldIndex = trackIndex;
                int index = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
                // The track is followed only while this playlist is the one in the service, and a
                // repeat of the current index is ignored.
                if (index != oldIndex && isPlaylistActive()) {
                    loadTrack(index);
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the service is bound; the broadcast does not say
                // which file failed.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * STOPPED and READY clear the status line, and every other state shows its localized label
     * from getLabel.
     */
    private void setStatusText(final CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Example: if the cache reports DOWNLOADED for the file, that is returned; if it reports NONE
     * or the service is unbound, the caller's fallback, such as PLAYING or STOPPED, is returned.
     */
    private CacheItem.CacheStatus resolveCacheState(String filename, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status = audioCacheService != null
            ? audioCacheService.getState(filename)
            : CacheItem.CacheStatus.NONE;
        return status != CacheItem.CacheStatus.NONE ? status : fallback;
    }

    /**
     * Same pattern as the audio service flags: binding is set when bindService is requested, bound
     * when the connection arrives.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Loads the shared cache file merged with this podcast's own file, then refreshes status
        // and menu items. The saved position is restored only when the audio service is not on
        // this track, because syncSeekBar shows the live position instead.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast11656_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String filename = item.uri;
                        updateStatusFor(filename);
                        boolean reloaded = false;
                        if (audioService != null) {
                            reloaded = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        }
                        if (!reloaded) {
                            restoreProgress(filename);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Receives cache service broadcasts and applies those for the shown file, or, for LOADED, for
     * the two cache files this screen loads.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                // LOADED for any other cache file is ignored, since only these two are merged
                // here.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast11656_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromFilename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromFilename != null && fromFilename.length() > 0) {
                    String currentFilename = getCurrentFile();
                    if (fromFilename.equals(currentFilename)) {
                        updateMenuItems();
                    }
                }
            } else if (
                "com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    String fromFilename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                    if (fromFilename != null && fromFilename.length() > 0) {
                        String currentFilename = getCurrentFile();
                        if (fromFilename.equals(currentFilename)) {
                            hideDownloadProgress();
                            updateMenuItems();

                            // The status shows DOWNLOADED right away, before the cache record is
                            // updated, so the label does not wait on the service.
                            setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                            if (audioCacheService != null && playlist != null) {
                                // Keeps the playback position along with the DOWNLOADED state when
                                // the audio service is on this track. Otherwise -1 marks "no
                                // position" and only the state is set.
                                int progress = isPlayingThisTrack() ? audioService.getPosition() : -1;
                                if (progress != -1) {
                                    audioCacheService.setProgressWithState(fromFilename, progress, CacheItem.CacheStatus.DOWNLOADED);
                                } else {
                                    audioCacheService.setState(fromFilename, CacheItem.CacheStatus.DOWNLOADED);
                                }
                            }
                        }
                    }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                String fromFilename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromFilename != null && fromFilename.length() > 0) {
                    String currentFilename = getCurrentFile();
                    if (fromFilename.equals(currentFilename)) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // The "deleted" message stays for 4500 ms, and then the status is rebuilt
                        // from whatever the services report at that moment; the values are read
                        // when the runnable runs, not when it is posted.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getState(getCurrentFile()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getState(getCurrentFile()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // The toast is shown at once, independent of the delayed status restore.
                        Toast.makeText(Podcast11656_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromFilename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromFilename != null && fromFilename.length() > 0) {
                    String currentFilename = getCurrentFile();
                    if (fromFilename.equals(currentFilename)) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String fromFilename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromFilename != null && fromFilename.length() > 0) {
                    String currentFilename = getCurrentFile();
                    if (fromFilename.equals(currentFilename)) {
                        String message = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action names its file in the FILE extra rather than FROM_URI, and its
                // STATUS extra must be the exact name of a CacheStatus constant for valueOf.
                String fromFilename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if (fromFilename != null && fromFilename.length() > 0) {
                    String currentFilename = getCurrentFile();
                    if (fromFilename.equals(currentFilename)) {
                        String status = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
                        if (status != null) {
                            CacheItem.CacheStatus st = CacheItem.CacheStatus.valueOf(status);
                            setStatusText(st);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks the bar up lazily and hides it; it is shown again only by a progress broadcast for the
     * shown file.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Same visibility rules as onPrepareOptionsMenu, except that cancel uses isDownloading. Each
     * item is changed only when its visibility differs, and the menu is invalidated once at the
     * end only if something changed.
     */
    private void updateMenuItems() {
        boolean updated = false;
        if (audioCacheService != null && playlist != null) {
            String filename = getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && (item.isRemote() && !audioCacheService.isDownloaded(filename));

            if (downloadItem != null) {
                if (downloadItem.isVisible() != (downloadable && canDownload(filename))) {
                    downloadItem.setVisible(downloadable && canDownload(filename));
                    updated = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible() != (downloadable && isDownloading(filename))) {
                    cancelDownloadItem.setVisible(downloadable && isDownloading(filename));
                    updated = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible() != (item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFile()))) {
                    deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentFile()));
                    updated = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                updated = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                updated = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                updated = true;
            }
        }
        if (updated) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Receives progress, cancel and error broadcasts from the file downloader and applies only
     * those whose FROM_URI is the shown file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromFilename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromFilename != null && fromFilename.length() > 0) {
                    String currentFilename = getCurrentFile();
                    if (fromFilename.equals(currentFilename)) {
                        long progress = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);

                        // With a known total the status shows "x of y" and the bar is updated;
                        // with an unknown total of 0 only the bytes received so far are shown, and
                        // the bar is left as it was.
                        if (total > 0) {
                            String progressMessage = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(progressMessage);

                            // Both byte counts go through TimeFormatter.toProgressValue before
                            // reaching ProgressBar, which takes int values.
                            int intProgress = TimeFormatter.toProgressValue(progress);
                            int intTotal = TimeFormatter.toProgressValue(total);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(intTotal);
                                downloadProgress.setProgress(intProgress);
                                // The bar hides itself once progress reaches the total, so a
                                // finished download leaves no full bar behind.
                                downloadProgress.setVisibility(intProgress < intTotal ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String progressMessage = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(progressMessage);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromFilename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromFilename != null && fromFilename.length() > 0) {
                    String currentFilename = getCurrentFile();
                    if (fromFilename.equals(currentFilename)) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromFilename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromFilename != null && fromFilename.length() > 0) {
                    String currentFilename = getCurrentFile();
                    if (fromFilename.equals(currentFilename)) {
                        String message = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, message));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        // After an error or a cancel the progress bar is hidden, and the menu
                        // items are recomputed so Download can be offered again.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Current phase of the blinking time label, flipped on each blinkController run.
     */
    private boolean blinkVisible;

    /**
     * Called for the Paused state, so the time label blinks while playback is paused.
     */
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlinking() {
        // Nothing happens until currentTimeText has been looked up; otherwise the controller stops
        // and the label is forced visible, so blinking never ends with the time hidden.
        if (blinkController != null && currentTimeText != null) {
            blinkController.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Uses the preference-driven mode, like the Play context item.
            PlayMode mode = playbackMode;
            playEpisode(mode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast11656");
        }
    }

    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Hands the playlist to the service with continuous play before choosing a source. Local and
     * bundled files and live streams play directly. For remote, non-live items there are three paths: a downloaded
     * copy plays from cache, STREAM mode streams, and otherwise the file is downloaded with
     * autoplay. In every path, the seek bar position is saved first as the starting point.
     */
    private void playEpisode(PlayMode mode) {
        // Nothing happens unless trackIndex is a valid index; with the service bound, it is given
        // this playlist with player type 2 and autoplay before the source is chosen.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                int playerType = 2;
                String filename = currentItem.uri;
                // Local and bundled items and live streams need no cache service. The progress save
                // is skipped when that service is not bound.
                if (currentItem.isLocalFile() || currentItem.isAsset() || currentItem.isLiveStream()) {
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", playerType);

                    // Each path sends the bar position as SEEK_TO and stores the same value in the
                    // cache, so playback starts where the bar shows.
                    int seekTo = getSeekProgress();
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filename, seekTo);
                    }

                    // Live streams are labeled STREAMING and local or bundled files PLAYING.
                    CacheItem.CacheStatus status = currentItem.isLiveStream() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                    setStatusText(status);

                    startAudioService(intent);
                    return;
                } else if (!currentItem.isLiveStream() && currentItem.isRemote()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.isDownloaded(currentItem.uri)) {
                            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", playerType);

                            int seekTo = getSeekProgress();
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(filename, seekTo);

                            CacheItem.CacheStatus status;
                            // A downloaded file still shows STREAMING while the service is
                            // streaming this same file, so the label follows what the service is
                            // doing rather than the cache.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                status = CacheItem.CacheStatus.STREAMING;
                            } else {
                                status = CacheItem.CacheStatus.PLAYING;
                            }
                            setStatusText(status);

                            startAudioService(intent);
                        } else if (mode == PlayMode.STREAM) {
                            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", playerType);

                            int seekTo = getSeekProgress();
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(filename, seekTo);

                            CacheItem.CacheStatus status;
                            // The reverse case: STREAM mode shows PLAYING when the service is
                            // already playing this file from its cache.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCached()) {
                                status = CacheItem.CacheStatus.PLAYING;
                            } else {
                                status = CacheItem.CacheStatus.STREAMING;
                            }
                            setStatusText(status);

                            startAudioService(intent);
                        } else if (canDownload(filename)) {
                            // if we don't already have a cache for this file, let's download it and play the local cache
                            if (filename != null && filename.length() > 0) {
                                // A download needs external storage; each failure path shows a
                                // toast instead of a status change. The options menu Download
                                // action passes false as the second argument to this call.
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    int seekTo = getSeekProgress();
                                    audioCacheService.setProgress(filename, seekTo);
                                    boolean success = audioCacheService.download(filename, true);
                                    if (!success) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // A remote item cannot be played in any mode while the cache service is
                        // unbound, because every remote path needs it.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * null and "" never count as the current file, even when getCurrentFile also returns "".
     */
    private boolean isCurrentFile(String filename) {
        String currentFile = getCurrentFile();
        return filename != null && filename.length() > 0 && filename.equals(currentFile);
    }

    /**
     * The service is started before binding so that it keeps playing after this screen unbinds.
     * When already bound, the bar is synced now; otherwise audioConnection syncs it once
     * connected.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncSeekBar();
        }
    }

    private void pausePlayback() {
        // Acts only when the service is on this playlist and track. The cache state is set to
        // PAUSED before the PAUSE intent is sent, so the record reads paused even before the
        // service reports it.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }
            startService(new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    private void syncSeekBar() {
        // The view is looked up on every call, which also refreshes the field that onStop set to
        // null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean isCurrentPlaylist = this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;

        // For the track the service has prepared, the bar takes the service's duration and
        // position, and the one-second updater is scheduled while it plays. Otherwise the saved
        // cache position is shown, with the max raised so it is not clamped.
        if (audioService.isPrepared() && isCurrentTrack) {
            int t = audioService.getDuration();
            seekBar.setMax(t);
            t = audioService.getPosition();
            String currentTime;
            if (t > 0) {
                seekBar.setProgress(t);
                currentTime = TimeFormatter.formatTime(t);
            } else {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }
            setCurrentTime(currentTime);
            t = audioService.getDuration();

            String totalTime = "0:00";
            if (t > 0) {
                totalTime = TimeFormatter.formatTime(t);
            }
            setTotalTime(totalTime);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            AudioItem item = null;
            if (this.playlist != null) {
                item = this.playlist.getItem(this.trackIndex);
            }

            if (audioCacheService != null && item != null) {
                int savedProgress = audioCacheService.getProgress(item.uri);
                if (savedProgress > 0) {
                    seekBar.setMax(Math.max(seekBar.getMax(), savedProgress));
                    seekBar.setProgress(savedProgress);
                    setCurrentTime(TimeFormatter.formatTime(savedProgress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                // Without the cache service or an item, the bar is zeroed but the time label is
                // left unchanged.
                seekBar.setProgress(0);
            }
        }

        // User drags seek the service only when it is on the shown track, but the position is
        // always stored in the cache, so a later play from this screen starts from the dragged
        // point.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser || audioService == null) {
                    return;
                }

                boolean isCurrentPlaylist = Podcast11656_Episode.this.playlist != null && Podcast11656_Episode.this.playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == Podcast11656_Episode.this.trackIndex;

                if (isCurrentTrack) {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.formatTime(progress));

                if (audioCacheService != null) {
                    audioCacheService.setProgress(getCurrentFile(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Leaves the play and pause buttons consistent with the service state after every sync.
        updateControls(audioService.isPlaying() && isCurrentTrack);
    }

    /**
     * Refreshes the bar from the service and posts itself again every 1000 ms while playing. When
     * paused it updates once and stops rescheduling, and syncSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public void run() {
            if (seekBar == null || audioService == null) {
                return;
            }

            if (audioService.isPlaying() || audioService.isPaused()) {

                // Only the shown track moves the bar; while another track plays, the loop keeps
                // running without touching this screen.
                boolean isCurrentTrack = playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentTrackIndex == trackIndex;

                if (isCurrentTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        String currentTime = TimeFormatter.formatTime(position);
                        setCurrentTime(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        String currentTime = "0:00";
                        setCurrentTime(currentTime);
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

}
