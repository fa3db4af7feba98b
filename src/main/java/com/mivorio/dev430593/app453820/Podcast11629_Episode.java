/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stream, download or
 * delete it. In onStart it binds an audio playback service and an audio cache service, and onStop
 * unbinds both. Until the connection callbacks arrive, the service fields are null, so nearly
 * every method checks them first. trackIndex into playlist picks the episode: showTrack fills the
 * views, then pulls cache status, saved progress and playback state. Later changes arrive through
 * three local broadcast receivers registered in onStart and through a one-second progress poller,
 * and both menus are rebuilt from the same state.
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
 * Screen for a single episode. Its state is trackIndex and playlist, plus the two service
 * references set by the ServiceConnection callbacks. The overridden hooks below tell the base
 * activity to treat this as a detail screen with a toolbar.
 */
public class Podcast11629_Episode extends MivorioActivity {

    // Context menu item ids.
    private static final int PLAY_W_CONFIRM_STREAMING = 11;
    /**
     * The ids 11 to 19 are distinct, so the switch in onContextItemSelected can tell the entries
     * apart. addMenuItem adds an id only when the menu does not already hold it.
     */
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int STREAM = 14;
    private static final int PLAY = 15;
    private static final int PAUSE = 16;
    private static final int STOP = 17;
    private static final int REWIND = 18;
    private static final int DELETE = 19;

    /**
     * Next visibility for the current-time label. The blinkController runnable applies it and then
     * flips it on each tick.
     */
    private boolean blinkVisible;
    /**
     * Default tint, kept until applyThemeColor sets a toolbar text colour or a theme colour. It
     * tints the play and pause icons and colours the time, status, track and date labels.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Set in audioCacheConnection.onServiceConnected and nulled on disconnect and in onStop. Every
     * caller checks it for null first.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set when onStart asks to start and bind the cache service. It stops a second bind before the
     * connection arrives and makes onStop unbind even if the connection never came.
     */
    private boolean audioCacheStarted;
    /**
     * True between a cache-service connection and its disconnect or onStop.
     */
    private boolean audioCacheBound;
    /**
     * Null until audioConnection receives a binder whose service reference is non-null. It is
     * nulled again on disconnect and in onStop.
     */
    private AudioService audioService;
    /**
     * True only after audioConnection has a non-null service. When it is true, startAndBindService
     * skips binding and just refreshes the seek bar.
     */
    private boolean serviceBound;
    /**
     * Marks that a bind to the audio service is pending or done. onStart will not bind again while
     * it is set, and onStop unbinds when it is set even if serviceBound is still false.
     */
    private boolean serviceStartRequested;

    /**
     * Index into playlist of the episode on screen; -1 means none is shown yet. showTrack sets it
     * only for an index whose item exists, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;

    /**
     * Only read by onCreateOptionsMenu. When false, the share item is removed from the inflated
     * menu.
     */
    private boolean shareEnabled = false;

    /**
     * Mode the play button uses. onStart reloads it from the podcast preferences each time, while
     * the STREAM context entry passes STREAM directly instead.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Episode list being browsed. onStart and onNewIntent fetch it from the playlist manager, and
     * audioConnection may swap it for the service's matching instance so both share one current
     * index.
     */
    private Playlist playlist;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private View buttonsView;

    /**
     * Static, so shared by every instance. While false, onPrepareOptionsMenu hides the download,
     * cancel and delete items, and the context menu leaves out the download-and-play and download
     * entries.
     */
    private static boolean downloadsEnabled;

    /**
     * Static checker used by isParentReachable to decide whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The four options-menu items are looked up in onCreateOptionsMenu and stay null before that,
     * so every visibility update checks them.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Cached status label, looked up lazily by showCacheStatus and setStatusMessage. onStop clears
     * it so the next use looks it up again.
     */
    private TextView statusText;

    /**
     * Cached download progress bar, looked up lazily. It is shown only while a PROGRESS broadcast
     * reports less than the total.
     */
    private ProgressBar downloadProgress;

    /**
     * Cached seek bar in milliseconds. getSeekBar fills it lazily, updateSeekBar looks it up on
     * every call, and onStop clears it. The progress poller and several callers read the field
     * directly after a non-null getSeekBar check.
     */
    private SeekBar seekBar;

    /**
     * Last toolbar colour received. It is also painted on the controls and the episode header.
     */
    private int toolbarSwatch;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast11629_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    /**
     * Looks the view up once and caches it in seekBar. Callers check the return value and then use
     * the field, which holds the same object.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }


    /**
     * A colour of -1 means no colour was picked, so the backgrounds stay as they are. The text
     * colour is still passed on, and a -1 there makes applyThemeColor fall back to the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {

        if (color != -1) {

            toolbarSwatch = color;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatch);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarSwatch);
            }
        }

        applyThemeColor(textColor);
    }

    /**
     * The cache's own state wins unless it is NONE; only then is the given playback state used.
     * For example, if the cache reports DOWNLOADING while the track plays, the label shows
     * DOWNLOADING, not PLAYING. Without a bound cache service the playback state is returned.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String fileName, CacheItem.CacheStatus playState)
    {
        CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getState(fileName) : CacheItem.CacheStatus.NONE;
        if (status != CacheItem.CacheStatus.NONE)
        {
            return status;
        }

        return playState;
    }

    /**
     * Index of this podcast among the app's activities. It is -1 until onCreate resolves it, and
     * showTrack uses it to build the analytics category label.
     */
    int podcastId = -1;

    /**
     * With -1, the colour comes from the toolbar_theme attribute through a themed context. If that
     * attribute does not resolve (id 0), accentColor keeps its previous value. Any other value is
     * used as is. Each view is looked up afresh and skipped when absent from the layout.
     */
    private void applyThemeColor(int color) {

        if (color == -1) {
            int themeAttrId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeAttrId != 0)
            {
                Context themedContext = ThemeUtils.createThemedContext(this, themeAttrId);
                accentColor = ThemeUtils.getTextColor(themedContext);
            }
        } else {
            accentColor = color;
        }

        // SRC_IN keeps the icon's shape and alpha but replaces its colour with accentColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // false keeps the base activity from applying its own window colour; this screen paints
        // the controls and header itself in onToolbarSwatchReady.
        return false;
    }

    @Override
    public String [] getParentClassNamesArray()
    {
        // Class names read from the string array; the base activity checks them when looking for
        // this screen's parent.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    /**
     * startService keeps the service running after the activity unbinds. The bind happens only
     * once: if already bound, onServiceConnected will not fire again, so the seek bar is refreshed
     * here instead.
     */
    private void startAndBindService(Intent serviceIntent) {

        startService(serviceIntent);

        if (!serviceBound) {
            serviceStartRequested = true;

            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Skips ids already present, so the several conditions in onCreateContextMenu can ask for the
     * same entry without duplicating it.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
        }
    }

    /**
     * STOPPED and READY clear the label, and any other status shows its own label text. The view
     * is looked up lazily and the call is ignored if the layout has no status_text.
     */
    private void showCacheStatus(CacheItem.CacheStatus status)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Nothing happens unless a playlist exists and trackIndex is valid for it. Items on the
     * device, live streams, or items marked unavailable, are sent to the service directly. Remote downloadable items
     * go through the cache: play the local copy if downloaded, stream when the mode is STREAM,
     * otherwise only queue a download and return without playing.
     */
    private void startPlayback(PlayMode playMode) {

        // Nothing happens unless the shown index is valid in playlist. The playlist is handed to a
        // bound audio service before any intent is sent, so the TRACK_INDEX extra refers to this
        // list. When the service is not bound yet, only the intent carries the index.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Media player type.
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {

                // Any item that is not local, not an asset and not live goes through the cache.
                // Local files, assets and live streams skip to the direct-play branch below.
                if (!item.isLocalFile() && !item.isAsset() && !item.isLiveStream()) {
                    if (!item.isLiveStream() && item.isDownloadable()) {
                        if (audioCacheService != null) {

                            // A downloaded copy exists, so play it. The seek bar position, in
                            // milliseconds, goes both into the intent and into the cache item, so
                            // the service starts where the user left off.
                            if (audioCacheService.isDownloaded(item.uri)) {
                                // Item is downloaded, start playing the local
                                // file.

                                Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

                                int seekTo = getSeekProgress();
                                intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);

                                // Ensure that seek-to position carries through
                                // to service.
                                audioCacheService.setProgress(item.uri, seekTo);

                                // The label shows STREAMING only when the service's current item
                                // is this file and it reports streaming; otherwise it shows
                                // PLAYING. This is the mirror of the choice in the streaming
                                // branch below.
                                CacheItem.CacheStatus status =
                                        audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                showCacheStatus(status);

                                // Returning right after sending the intent keeps the later
                                // branches from running for a track that is already being played.
                                startAndBindService(intent);
                                return;
                            } else {
                                // Not downloaded, and the mode asks to stream, so play from the
                                // remote address. The progress is stored the same way as for a
                                // local copy.
                                if (playMode == PlayMode.STREAM) {
                                    // The playback mode requires streaming the
                                    // file, rather than downloading first.

                                    Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                    intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

                                    int seekTo = getSeekProgress();
                                    intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);

                                    // Ensure that seek-to position carries
                                    // through to service.
                                    audioCacheService.setProgress(item.uri, seekTo);

                                    // Shows PLAYING if the service is on this file and reports a
                                    // cached copy, and STREAMING otherwise.
                                    CacheItem.CacheStatus status =
                                            audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCached() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
                                    showCacheStatus(status);

                                    startAndBindService(intent);
                                    return;
                                } else {
                                    // File is not downloaded. Check whether we
                                    // can download it.
                                    if (canDownload(item.uri)) {

                                        // If canDownload is false because the item is already
                                        // queued, downloading, downloaded or playing, nothing is
                                        // started and the method returns quietly. An empty or null
                                        // uri is skipped too.
                                        String currentFile = item.uri;
                                        if (currentFile != null && currentFile.length() > 0) {

                                            if (StorageUtils.isExternalStorageAvailable()) {

                                                // Store the seek position with
                                                // the cache item before the
                                                // download starts.
                                                audioCacheService.setProgress(item.uri, getSeekProgress());

                                                // The position is stored before the download begins,
                                                // so a later play of the local copy can resume from
                                                // it. A false return from download means the request
                                                // was not accepted, and a toast reports it.
                                                boolean startedDownload = audioCacheService.download(currentFile, true);
                                                if (!startedDownload) {
                                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                // External storage not
                                                // available.
                                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                    // In download mode playback does not start here; the user
                                    // presses play again once the download finishes.
                                    return;
                                }
                            }
                        } else {
                            // Cache service not available, tell the user.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                            // Without a bound cache service a remote item can be neither streamed
                            // through the cache nor downloaded, so only the toast is shown.
                            return;
                        }
                    }
                } else {
                    // Play the item directly without going through the
                    // cache.
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

                    int seekTo = getSeekProgress();
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);

                    // Ensure that seek-to position carries through to
                    // service.
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekTo);
                    }

                    // Live streams are labelled STREAMING; local files and assets are labelled
                    // PLAYING.
                    showCacheStatus(item.isLiveStream() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);

                    startAndBindService(intent);
                }
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons. The surrounding buttons view gets the
     * matching listener, so a tap anywhere on it toggles the state. Views are looked up lazily and
     * skipped if absent.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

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

    /**
     * Created at construction, before onCreate wires it to the buttons. updatePlayPauseButtons
     * then swaps between this and pauseClickListener.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View target) {
            // Uses the mode from the preferences, loaded in onStart, so the result may be a
            // stream, a local play or just a queued download.
            startPlayback(playMode);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast11629");
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View target)
        {
            // pausePlayback does nothing unless the service is on this playlist and this track.
            pausePlayback();
        }
    }

    /**
     * False while there is no cache service. Otherwise a download is allowed in every state except
     * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. For example, PAUSED, NONE or ERROR return true.
     */
    private boolean canDownload(String fileName) {
        if (audioCacheService == null) {
            return false;
        } else {
            CacheItem.CacheStatus state = audioCacheService.getState(fileName);
            return state != CacheItem.CacheStatus.QUEUED && state != CacheItem.CacheStatus.DOWNLOADING && state != CacheItem.CacheStatus.DOWNLOADED && state != CacheItem.CacheStatus.PLAYING;
        }
    }

    /**
     * Used for the cancel entries, because a queued download can be cancelled as well as a running
     * one.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (audioCacheService == null) {
            return false;
        } else {
            CacheItem.CacheStatus state = audioCacheService.getState(fileName);
            return state == CacheItem.CacheStatus.QUEUED || state == CacheItem.CacheStatus.DOWNLOADING;
        }
    }

    /**
     * Narrower than isQueuedOrDownloading: a QUEUED item returns false here. updateCacheMenuItems
     * uses this test for the cancel item.
     */
    private boolean isDownloading(String fileName) {
        if (audioCacheService == null) {
            return false;
        } else {
            CacheItem.CacheStatus state = audioCacheService.getState(fileName);
            return state == CacheItem.CacheStatus.DOWNLOADING;
        }
    }

    /**
     * An index with no item leaves trackIndex and the screen unchanged. Otherwise the views are
     * filled first, then the cache status, download bar and saved progress, then the menus, and
     * last the live playback state. refreshPlayState runs after restoreProgress, so a playing
     * service can overwrite the restored position.
     */
    private void showTrack(int index) {

        if (playlist != null) {

            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;

                String showTitle = item.title;
                String showDescription = item.description;
                String pubDate = null;
                String duration = null;
                String artists = "";

	/* Pubdate relative to current time */
                if (item.date != null && item.date.length() > 0) {
                    // A date that DateParser cannot read is shown as the raw string. A parsed one
                    // becomes an abbreviated relative phrase measured to the minute against the
                    // current time.
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        CharSequence ago_or_to_go = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        pubDate = ago_or_to_go.toString();
                    } else {
                        pubDate = item.date;
                    }
                }

                TextView v = (TextView) findViewById(R.id.title_text);
                if (v != null) {
                    v.setText(showTitle);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Counts from one. For example, trackIndex 0 in a list of 12 fills the x_of_y
                    // string with 1 and 12.
                    String trackCount = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackCount);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                // A missing or empty date hides the date label rather than leaving the previous
                // track's date.
                if (pubDate != null && pubDate.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(pubDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                v = (TextView) findViewById(R.id.description_text);
                if (v != null) {
                    // A null description shows the no_description string. An empty description is
                    // shown as empty text.
                    if (showDescription == null) {
                        showDescription = getString(R.string.no_description);
                    }

                    CharSequence sequence = showDescription;

                    v.setText(sequence);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                v = (TextView) findViewById(R.id.artist_text);
                if (artists.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (v != null) {
                        v.setText(artists);
                        v.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                updateStatus(item.uri);

                // Check if Episode is currently downloading, if not hide the
                // progress bar.
                CacheItem.CacheStatus cs = getCacheStatus(item.uri);
                // DOWNLOADING keeps the bar visible for the next PROGRESS broadcast. Any other
                // state, including NONE when the cache service is unbound, hides it.
                if (cs != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // item.duration is in seconds, and the seek bar runs in milliseconds. For example,
                // 1800 gives a maximum of 1800000. A non-positive duration leaves the total time
                // and maximum as they were.
                if (item.duration > 0) {
                    duration = TimeFormatter.formatDuration(item.duration);
                    setTotalTime(duration);

                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }

                }

                // Restore progress if applicable.

                restoreProgress(item.uri);

                updateGotoTrackItem();
                updateCacheMenuItems();

                refreshPlayState();

                getActivityTitleForAnalytics();
                // The category label is built from the app name for podcastId, and the episode
                // title is the event label.
                String theme_label = AppUtils.getAppName(this, podcastId);
                Analytics.trackEvent("Podcast (" + theme_label + ")", "Show Track", showTitle);

            }
        }
    }

    /**
     * Registered in onStart and unregistered and nulled in onStop, so it exists only while the
     * activity is started.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * The binder's service reference may yield null. In that case audioCacheBound is still set,
     * but every later call is skipped by the null checks.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;

            // The same two cache file names are set in onStart when already bound, and the LOADED
            // broadcast handler listens for these names.
            String fileName = "audio_cache.dat";

            if (audioCacheService != null) {

                audioCacheService.setCurrentFile(fileName);
                audioCacheService.loadAndMerge("Podcast11629_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {

                        updateStatus(item.uri);

                        // When the service is on this playlist and this track, its live position
                        // is more current than the saved one. Restoring the saved progress would
                        // pull the bar back.
                        boolean isCurrentlyPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

                        if (!isCurrentlyPlaying) {
                            // It's not! Update progress.
                            restoreProgress(item.uri);
                        }
                    }

                    // The cache state has just become known, so the download, cancel and delete
                    // items can be sized up for the shown track.
                    updateCacheMenuItems();
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the cache fields are cleared here; the binding itself is released in onStop.
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Used when playback stops, and when a state broadcast is not for the shown track.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The view is looked up fresh on each call, and nothing happens until both the bar and the
     * audio service exist. If the service is prepared and on this track, the bar follows the
     * service and the poller starts while playing. Otherwise the bar shows the progress saved in
     * the cache. Either way the change listener is replaced and the buttons are updated.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {

            boolean isCurrentlyPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

            if (audioService.isPrepared() && isCurrentlyPlaying) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    String currentTime = TimeFormatter.formatTime(position);
                    setCurrentTime(currentTime);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                String totalTime = duration > 0 ? TimeFormatter.formatTime(duration) : "0:00";
                setTotalTime(totalTime);

                if (audioService.isPlaying()) {
                    // Hands over to progressUpdater, which re-posts itself each second while
                    // playback lasts.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {

                int progress = 0;

                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0) {
                        // Widens the maximum so a saved position past it is not clamped. For
                        // example, a maximum of 60000 and saved progress of 75000 give a maximum
                        // of 75000 with the thumb at the end.
                        seekBar.setMax(Math.max(seekBar.getMax(), progress));
                        seekBar.setProgress(progress);
                        String currentTime = TimeFormatter.formatTime(progress);
                        setCurrentTime(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Setting a new listener replaces the one from the previous call, so repeated
            // updateSeekBar calls do not stack listeners.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar _seekBar) {
                }

                // Only user drags count, so the calls to setProgress made by code are ignored. The
                // service is moved only if it is on this track. Either way the position is saved
                // in the cache, and the next play reads it back through getSeekProgress.
                @Override
                public void onProgressChanged(SeekBar _seekBar, int progress, boolean userInitiated) {
                    if (userInitiated && audioService != null) {

                        boolean isCurrentlyPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())

                                && audioService.currentTrackIndex == trackIndex;
                        if (isCurrentlyPlaying) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }
            });

            // Pause shows only while the service is playing this very track; another track playing
            // in the same list still shows play.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentlyPlaying);
        }
    }

    /**
     * Nothing happens unless the service is on this playlist and this track. The cache is marked
     * PAUSED before the PAUSE action goes to the service, so the stored state is right even before
     * the service broadcasts.
     */
    private void pausePlayback() {

        boolean isCurrentlyPlaying = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

        if (isCurrentlyPlaying) {

            /* Update cache state */

            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }

            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Milliseconds, or 0 when the layout has no seek bar, so a play request then starts from the
     * beginning.
     */
    private int getSeekProgress() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Writes free text to the status label. showCacheStatus is used instead when a CacheStatus
     * value is known.
     */
    private void setStatusMessage(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /* Return the path from the current item */

    private String getCurrentFile() {
        // Empty when there is no playlist or no item at trackIndex. Every comparison with a
        // broadcast uri first requires a non-empty uri, so an empty result never matches one.
        String currentFile = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                currentFile = item.uri;
            }
        }
        return currentFile;
    }

    /**
     * Null and empty paths are rejected before the comparison, so an empty current file cannot be
     * treated as a match.
     */
    private boolean isCurrentFile(String path) {
        return path != null && path.length() > 0 && path.equals(getCurrentFile());
    }

    /**
     * NONE when the cache service is not bound, which showTrack treats as "not downloading".
     */
    private CacheItem.CacheStatus getCacheStatus(String path) {
        return audioCacheService != null ? audioCacheService.getState(path) : CacheItem.CacheStatus.NONE;
    }

    /**
     * Leaves the label untouched while no cache service is bound.
     */
    private void updateStatus(String currentFile) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getState(currentFile);
            showCacheStatus(status);
        }
    }

    /**
     * Looks the bar up lazily and does nothing if the layout lacks it.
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
     * Only positive stored progress is applied. Zero or missing progress resets the bar to 0, so
     * no position is left from the track shown before.
     */
    private void restoreProgress(String currentFile) {
        // If we have progress info for the current item we restore
        // the seek position and and current time.
        if (audioCacheService != null) {
            // Nothing changes while the cache service is unbound, so the bar keeps its current
            // position until audioCacheConnection calls back. That callback calls restoreProgress
            // again.
            int progress = audioCacheService.getProgress(currentFile);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setMax(Math.max(seekBar.getMax(), progress));
                    seekBar.setProgress(progress);
                    String currentTime = TimeFormatter.formatTime(progress);
                    setCurrentTime(currentTime);
                }
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    /**
     * The item is shown when the service is playing this playlist but the playlist's current index
     * is not the shown track. The menu is invalidated only when visibility actually changes, to
     * avoid rebuilding it on every broadcast.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean oldVisible = gotoCurrentTrackItem.isVisible();

            boolean newVisible = audioService != null && trackIndex != -1 && isServicePlayingPlaylist() && !isPlaylistCurrentTrack();

            if (oldVisible != newVisible) {
                // Condition has changed.
                gotoCurrentTrackItem.setVisible(newVisible);

                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Compares with the playlist's own current index. isPlayingThisTrack compares with the
     * service's index instead.
     */
    private boolean isPlaylistCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the service's playlist is the same list as this screen's, whatever track it is on.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The strictest test here: same playlist and the service's current index equals the shown
     * track.
     */
    private boolean isPlayingThisTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Looks the label up lazily. The text is already formatted, such as "0:00".
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }

    }

    /**
     * hasCurrentFile means the item is downloadable and not yet downloaded. Download needs
     * canDownload, cancel needs an active DOWNLOADING state, and delete needs a downloaded copy.
     * Without a cache service or playlist all three are hidden. The menu is invalidated once at
     * the end, and only if something changed.
     */
    private void updateCacheMenuItems() {
        // Check if download item needs to be added/removed/updated.

        boolean invalidateMenu = false;
        if (audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);
            boolean hasCurrentFile = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(currentFile);

            if (downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                boolean newVisible = hasCurrentFile && canDownload(currentFile);
                if (oldVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    invalidateMenu = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                boolean newVisible = hasCurrentFile && isDownloading(currentFile);
                if (oldVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    invalidateMenu = true;
                }
            }

            if (deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                boolean newVisible = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFile());
                if (oldVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    invalidateMenu = true;
                }
            }

        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateMenu = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateMenu = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateMenu = true;
            }
        }

        if (invalidateMenu) {
            supportInvalidateOptionsMenu();
        }

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Created on the thread that constructs the activity. It runs the delayed status restore after
     * a DELETED broadcast.
     */
    private final Handler handler = new Handler();

    /**
     * Looks the label up lazily. startBlink needs this cached view, so blinking starts only after
     * some call here has found it.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Shares its state-to-display logic with the STATE_CHANGED handler. Playing refreshes the bar,
     * Paused stops the blink, Stopped resets the bar, and Preparing shows buffering for a
     * downloadable item without a local copy. If the service is bound but on another track, the
     * play button is shown instead.
     */
    private void refreshPlayState() {

        if (audioService != null && isPlayingThisTrack()) {

            boolean isPlaying = audioService.isPlaying();

            updatePlayPauseButtons(isPlaying);

            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlink();

                // Playing and Stopped go through resolveCacheStatus, so an active cache state such
                // as DOWNLOADING is shown in preference. Paused is shown as PAUSED directly.
                CacheItem.CacheStatus status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                showCacheStatus(status);
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                stopBlink();

                CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                showCacheStatus(status);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startBlink();

                CacheItem.CacheStatus status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                showCacheStatus(status);
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                startBlink();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable()) {
                        if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        } else if (audioService != null) {
            updatePlayPauseButtons(false);
            startBlink();
        }
    }

    /**
     * Runs on the seek bar's message queue. Each run copies the service position into the bar when
     * the service is on this track. It posts itself again after 1000 ms only while playing, so a
     * paused service gets one final update and the loop ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {

                boolean isCurrentlyPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

                if (isCurrentlyPlaying) {
                    int position = audioService.getPosition();
                    // A position of 0 or less is shown as "0:00".
                    if (position > 0) {
                        seekBar.setProgress(position);
                        String currentTime = TimeFormatter.formatTime(position);
                        setCurrentTime(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private AudioServiceReceiver audioReceiver;
    /**
     * Bound in onStart and in startAndBindService. When the service connects, the seek bar is
     * refreshed and the service's playlist and this screen's playlist are reconciled.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            if (audioService == null)
            {
                return;
            }

            // serviceBound is set only after a non-null service. If the binder yields no service,
            // the flag stays false and onStop unbinds through serviceStartRequested.
            serviceBound = true;

            // Update the seekBar and set up the listener.
            updateSeekBar();

            // Three cases: the service has no playlist, the service has this same playlist, or it
            // has a different one.
            if (playlist != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this screen's playlist, so the next play request finds the
                // right list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopts the service's instance so both sides share one current index and
                    // playback state.
                    playlist = servicePlaylist;
                } else {

                    AudioService.PlaybackState playbackState = servicePlaylist.playbackState;
                    // Another list replaces the service's only when that list is not preparing,
                    // playing or paused, so a list in use elsewhere keeps playing.
                    if (!(playbackState == AudioService.PlaybackState.Preparing || playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // The goto-current-track item depends on whether the service now holds this
                // playlist.
                supportInvalidateOptionsMenu();

                // If the service is paused on the same item this screen shows, the time label
                // stops blinking to match the paused display.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem myItem = playlist.getCurrentItem();
                    if (myItem != null) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (myItem.isSameAs(currentItem)) {
                            stopBlink();
                        }
                    }
                }
            } else {
                // With no playlist of its own, the screen adopts the service's list when the
                // player type is 2 and the list names this class, either in full or through its
                // class name fragment. It then shows that list's current track.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        // Check if the playlist activity info exists.

                        String activityClassName = Podcast11629_Episode.this.getClass().getName();

                        if (activityClassName.equals(servicePlaylist.className) || activityClassName.contains(servicePlaylist.classNameFragment)) {

                            playlist = servicePlaylist;

                            showTrack(playlist.getCurrentIndex());

                        }
                    }
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    private FileDownloaderReceiver fileDownloaderReceiver;
    private LocalBroadcastManager localBroadcaster;

    /**
     * Needs both the controller and a cached currentTimeView. The view is forced visible at start
     * so the blink starts from a shown label.
     */
    private void startBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only stops the ticks; the label keeps whatever visibility the last tick left.
     */
    private void stopBlink() {
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    /**
     * Each tick sets the time label from blinkVisible and then flips the flag, so the label
     * alternates between visible and invisible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Inflates the control stub, wires the play, pause and buttons views to their click listeners
     * and the context menu, and resolves podcastId. It also reads back the saved track index.
     * onStart shows that index once the playlist has been fetched.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast11629_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID leaves the inflated layout with its own root id rather than the stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        if (podcastId == -1) {
            // Resolved only once per instance, because podcastId starts at -1 and is not reset.
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast11629");
        }

        if (savedInstanceState != null) {
            // Reads the "Track" value stored by onSaveInstanceState. onStart then shows it once
            // playlist is available.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int showTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast11629_PlaylistManager.getCurrentPlaylist();
                showTrack(showTrackIndex);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 takes the colour from the toolbar theme, until onToolbarSwatchReady supplies
        // a real one.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * setIntent makes later getIntent calls in onStart see the new extras. The playlist is
     * replaced only when the manager has one, and a missing TRACK_INDEX (-1) leaves the shown
     * track as is.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist currentPlaylist = Podcast11629_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            int showTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (showTrackIndex != -1) {
                showTrack(showTrackIndex);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the entries built by onCreateContextMenu. Each branch acts on the shown item through
     * getCurrentFile. Download and delete use the bound cache service directly or, when it is
     * unbound, send the matching action to it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case PLAY_W_CONFIRM_STREAMING:

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {

                        // A fresh request code keeps this PendingIntent from matching one created
                        // earlier with the same intent, so each download-and-play keeps its own
                        // extras.
                        int requestCode = RequestCodes.next();

                        PendingIntent playIntent = Podcast11629.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

                        if (audioCacheService != null) {
                            // The pending play intent is handed to the cache so playback can start
                            // once the file has arrived. The unbound path carries the same three
                            // values as intent extras.
                            audioCacheService.startDownload(getCurrentFile(), false, true, playIntent);
                        } else {

                            // Create download intent.
                            Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                            downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", playIntent);
                            startService(downloadIntent);

                        }

                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast11629");
                    }
                }

                return true;
            case DOWNLOAD:
                if (audioCacheService != null) {
                    // Downloads without autoplay. An unbound service receives the same request as
                    // a DOWNLOAD action with AUTOPLAY false.
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }

                return true;
            case STREAM:
                // Forces streaming whatever the preferred mode is, unlike PLAY below.
                startPlayback(PlayMode.STREAM);

	/* Send event to analytics. */
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast11629");

                return true;
            case PLAY:
                startPlayback(playMode);

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast11629");

                return true;
            case CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case PAUSE:
                // Guarded again because the menu may have been built before the service changed
                // track.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            case STOP:
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case REWIND:
                // Acts when the service holds this playlist, even on another track. The saved
                // progress reset belongs to the playlist's current item, and the bar is zeroed
                // only when the service is on the shown track.
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Nothing beyond the header is added until both the cache service and the playlist exist.
     * There are three sets of entries: a downloadable item not yet downloaded, no bound audio
     * service, and everything else. Rewind and delete are then added in all three cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {

            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null && audioItem.isDownloadable() && !audioCacheService.isDownloaded(getCurrentFile())) {

	/* Context menu for streams */

                if (downloadsEnabled && canDownload(getCurrentFile())) {
                    // Both download entries need downloads enabled and a state that allows a new
                    // download.
                    addMenuItem(menu, PLAY_W_CONFIRM_STREAMING, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, DOWNLOAD, R.string.audio_context_menu_download);
                }

                /* If download is running give cancel as an option */
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                boolean canPlayWithoutPrompt = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getState(getCurrentFile());
                    // STREAM is offered only when the cache state is none of STREAMING,
                    // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED. For example, NONE, QUEUED or
                    // ERROR allow it.
                    if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED) {
                        canPlayWithoutPrompt = true;
                    }
                }
                if (canPlayWithoutPrompt) {
                    addMenuItem(menu, STREAM, R.string.audio_context_menu_stream);
                }

                /* Pause option */
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, PAUSE, R.string.audio_context_menu_pause);
                }

                /* If playing or paused we can stop the playback */
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, STOP, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {

	/* Different context menu for downloaded media */

                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    // With no audio service isPlayingThisTrack is false, so PLAY is added on this
                    // path every time.
                    addMenuItem(menu, PLAY, R.string.audio_context_menu_play);
                }
            } else {
                // Downloaded or non-cached items get play, pause and stop according to whether the
                // service is playing or paused on this track.
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, PLAY, R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, STOP, R.string.audio_context_menu_stop);
                }
            }

            /* Rewind option */
            if (seekBar != null && seekBar.getProgress() > 0) {
                // Offered only when the seek bar is past 0, whether that position is live or
                // restored from the cache.
                addMenuItem(menu, REWIND, R.string.audio_context_menu_rewind);
            }

            /* Delete option */
            if (audioCacheService.isDownloaded(getCurrentFile())) {
                // Delete appears for any downloaded copy of the shown item, in all three cases
                // above.
                addMenuItem(menu, DELETE, R.string.audio_context_menu_delete);
            }
        }

    }

    /**
     * Keeps references to the four items that the later update methods toggle; they stay null
     * until this runs. The base call is given the inflater and the menu.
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
            // With sharing disabled, the share item is removed from the menu rather than hidden.
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Options-menu counterpart of onContextItemSelected. Stop, rewind, cancel, download and delete
     * behave the same as the context entries with matching names.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        switch (item.getItemId()) {
            case R.id.preferences:
                Intent intent = new Intent(Podcast11629_Episode.this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.stop:
                if (isServicePlayingPlaylist()) {
                    Intent stopIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case R.id.rewind:
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);

                    startService(downloadIntent);
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());

                    startService(deleteIntent);
                }
                return true;
            case R.id.share:
                // The share text starts from the shown episode's title, adds artist, album and
                // date details in parentheses when any is present, and ends with the episode uri.
                // With no playlist the activity title is used; with a playlist but no item at
                // trackIndex the text stays empty.
                String currentTitle = "";
                String currentDate = "";

                String currentTitleOrig = this.getTitle().toString();

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String epiTitle = audioItem.title;

                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;

                        currentTitle = epiTitle;

                        boolean hasArtist = false;
                        boolean hasAlbum = false;

                        if (artist != null && artist.length() > 0) {
                            hasArtist = true;
                        }

                        if (album != null && album.length() > 0) {
                            hasAlbum = true;
                        }
                        boolean hasDate = false;
                        if (date != null && date.length() > 0) {
                            hasDate = true;
                        }

                        if (hasArtist || hasAlbum || hasDate) {
                            currentTitle = currentTitle + " (";

                            if (hasArtist) {
                                currentTitle = currentTitle + artist;
                                if (hasAlbum) {
                                    currentTitle = currentTitle + ", " + album;
                                }
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        currentDate = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        currentTitle = currentTitle + ", " + currentDate;
                                    }
                                }

                            } else if (hasAlbum) {
                                currentTitle = currentTitle + album;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null) {
                                        currentDate = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        currentTitle = currentTitle + ", " + currentDate;
                                    }
                                }
                            }

                            if (hasDate) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    currentDate = DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    currentTitle = currentTitle + currentDate;
                                }
                            }

                            currentTitle = currentTitle + ")";
                        }

                        currentTitle = currentTitle + " ";

                        currentTitle = currentTitle + audioItem.uri;
                    }

                } else {

                    currentTitle = currentTitleOrig;
                }

                // A plain-text SEND intent with the listening_to string, which lets the user pick
                // the target app.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, currentTitle));

                startActivity(shareIntent);

                return true;
            case R.id.goto_current_track:
                int myTrackIndex = -1;
                if (playlist != null) {
                    // Jumps to the playlist's current index. -1 means the list has no current
                    // track, and a toast says so.
                    myTrackIndex = playlist.getCurrentIndex();
                    if (myTrackIndex != -1) {
                        showTrack(myTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Fetches the playlist if missing and shows the saved track, or else the intent's TRACK_INDEX.
     * It then reloads the play mode, binds both services and registers the three receivers. The
     * null checks keep a receiver from being registered twice. updateSeekBar runs last so the bar
     * reflects whatever is already bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Capturing playlist and track index from this Activity Intent.
        if (playlist == null) {

            playlist = Podcast11629_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int showTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (showTrackIndex != -1) {
                        showTrack(showTrackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            // Only binds here; BIND_AUTO_CREATE creates the service if needed. The service is
            // started with startService only when playback is requested through
            // startAndBindService.
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(intent);

            // The cache service is both started and bound, so it keeps running for downloads after
            // onStop unbinds it.
            bindService(intent, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            // Already bound from an earlier start, so only the cache files are loaded and merged
            // again.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast11629_cache.dat");
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");

            filter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcaster.registerReceiver(audioReceiver, filter);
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
                localBroadcaster.registerReceiver(fileDownloaderReceiver, filter);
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
                localBroadcaster.registerReceiver(audioCacheReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Runs before the unbind below, because that unbind nulls audioCacheService.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        // A pending bind counts too, so a connection requested in onStart is always released even
        // if it never arrived.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
            audioService = null;
        }

        if (audioCacheBound || audioCacheStarted) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        // Each receiver is nulled after unregistering, so onStart registers a fresh one on the
        // next start.
        if (audioReceiver != null) {
            localBroadcaster.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcaster.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // The cached views are dropped so they are looked up again after the next start.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate as trackIndex, which onStart then shows.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Recomputes item visibility on every menu preparation. Goto-current-track needs the service
     * to hold this playlist and a current index other than -1 that differs from the shown track.
     * The cache items follow the same rules as updateCacheMenuItems, except that cancel also
     * covers QUEUED and everything is hidden while downloads are disabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();

                gotoCurrentTrackItem.setVisible(samePlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);
            boolean hasCurrentFile = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(currentFile);

            if (downloadItem != null) {
                downloadItem.setVisible(hasCurrentFile && canDownload(currentFile));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(hasCurrentFile && isQueuedOrDownloading(currentFile));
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
     * Handles the audio service's broadcasts. STATE_CHANGED is applied only when it concerns
     * player type 2 and the shown track, and otherwise resets the screen to not playing.
     * POSITION_CHANGED and TRACK_CHANGED follow the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState playbackState = null;
                AudioItem audioItem = null;
                String state = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);

                audioItem = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");

                if (playerType == 2) {
                    if (playlist != null && audioItem != null) {
                        // The broadcast counts only when the playlist's current index is the shown
                        // track and the broadcast item is the same item; otherwise it falls
                        // through to the reset at the end.
                        if (playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem())) {
                            // state must name a PlaybackState constant, because Enum.valueOf
                            // throws on null or on an unknown name.
                            playbackState = AudioService.PlaybackState.valueOf(state);

                            updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

                            if (playbackState == AudioService.PlaybackState.Playing) {
                                updateSeekBar();
                                startBlink();

                                CacheItem.CacheStatus status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                                showCacheStatus(status);
                            } else if (playbackState == AudioService.PlaybackState.Paused) {
                                stopBlink();

                                CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                                showCacheStatus(status);
                            } else if (playbackState == AudioService.PlaybackState.Stopped) {

                                resetSeekBar();
                                startBlink();

                                CacheItem.CacheStatus status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                                showCacheStatus(status);
                            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                                startBlink();

                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(trackIndex);
                                    if (item != null && item.isDownloadable()) {
                                        if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                                            setStatusMessage(getString(R.string.buffering));
                                        }
                                    }
                                }
                            }

                            // Goto-current-track is rechecked only when playback starts.
                            if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                                updateGotoTrackItem();
                            }
                            return;
                        }
                    }
                }

                // A state change for another track or player leaves this screen's track not
                // playing: bar at 0, play button shown, time blinking.
                resetSeekBar();
                updatePlayPauseButtons(false);
                startBlink();
            } else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                // Positions for other files are ignored. For the shown file the bar moves and the
                // position is saved, so a later play resumes there.
                if (isCurrentFile(fileName)) {
                    int playPosition = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    if (Podcast11629_Episode.this.getSeekBar() != null) {
                        seekBar.setProgress(playPosition);
                        String currentTime = TimeFormatter.formatTime(playPosition);
                        setCurrentTime(currentTime);
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, playPosition);
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for the now playing text.
            } else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
                // Avoids redrawing when the service moves to the track already shown, and follows
                // only the service's moves within this screen's playlist.
                if (newTrackIndex != trackIndex && isServicePlayingPlaylist()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                // Shown only while the service is bound. The label then reads ERROR until the next
                // status update.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }

        }

    }

    /**
     * Follows the file downloader's progress, cancel and error broadcasts. Events are acted on
     * only when their FROM_URI is the shown episode's uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);

                        // With a known total, both sizes go into the label and the bar. For
                        // example, when progress equals the total the bar is hidden. With an
                        // unknown total (0), only the byte count is shown.
                        if (totalBytes > 0) {
                            String progressText = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(progressText);

                            // Both byte counts go through the same conversion, so the bar's
                            // maximum and its progress stay on one scale.
                            final int progress = TimeFormatter.toProgressValue(progressBytes);
                            final int end = TimeFormatter.toProgressValue(totalBytes);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(end);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress < end ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String progressText = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(progressText);
                        }

                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();

                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // A non-empty error message from the downloader is shown verbatim
                            // inside the error_message string. Otherwise the generic ERROR label
                            // is shown.
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();

                        updateCacheMenuItems();
                    }
                }

            }
        }

    }

    /**
     * Keeps the screen in step with the cache service. Events are acted on only when their file
     * matches the shown episode, or for LOADED when the loaded file is one of the two cache files
     * set in onStart.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast11629_cache.dat")) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateCacheMenuItems();

                        // DOWNLOADED and ALREADY_IN_CACHE are treated the same way: the download
                        // bar is hidden and the menus now offer delete instead of download.
                        showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

                        CacheItem.CacheStatus newState = CacheItem.CacheStatus.DOWNLOADED;

                        // -1 marks that the service is not on this track. In that case only the
                        // DOWNLOADED state is stored, without touching saved progress.
                        int progress = -1;
                        // If the service is on this track, its live position is stored together
                        // with the DOWNLOADED state, so a later switch to the local copy resumes
                        // from there.
                        if (fromUri != null && audioCacheService != null && playlist != null) {
                            if (isPlayingThisTrack()) {
                                progress = audioService.getPosition();
                            }

                            if (progress != -1) {
                                audioCacheService.setProgressWithState(fromUri, progress, newState);
                            } else {
                                audioCacheService.setState(fromUri, newState);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // The deleted notice stays for 4500 ms. The runnable then shows PLAYING or
                        // PAUSED from the service, or else the cache's state for the shown file,
                        // and refreshes the menus.
                        setStatusMessage(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            showCacheStatus(audioCacheService.getState(getCurrentFile()));
                                        }
                                    } else if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getState(getCurrentFile()));
                                    }
                                    updateCacheMenuItems();

                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast11629_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.CacheStatus.ERROR);
                        }
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                // This action carries the file under the FILE key rather than FROM_URI.
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String stateName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
                        if (stateName != null) {
                            // stateName must name a CacheStatus constant, because Enum.valueOf
                            // throws on an unknown name.
                            CacheItem.CacheStatus state = CacheItem.CacheStatus.valueOf(stateName);
                            showCacheStatus(state);

                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }

}
