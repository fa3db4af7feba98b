/*
 * Shows one episode of a playlist (title, date, description, seek bar, play and pause buttons) and
 * drives its playback and downloads through two bound services: AudioService plays audio, and
 * AudioCacheService keeps per-URL cache state, stored positions and downloads. onStart takes the
 * playlist from Podcast13659_PlaylistManager, picks the track from trackIndex or the launch
 * intent, binds both services and registers three local broadcast receivers; onStop saves the
 * cache, unbinds and unregisters them all. The shown track is held in trackIndex, and most checks
 * compare it and the playlist with the service's current playlist and index. Service callbacks and
 * broadcasts then refresh the buttons, status text, seek bar and menu items, acting mostly when
 * the broadcast concerns the shown track.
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

import com.mivorio.dev430593.app453820.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast13659_Episode extends MivorioActivity {
    /**
     * Starts at -1 and is resolved once in onCreate through AppUtils.getActivityIndex; showTrack
     * uses it only to build the label of its analytics event.
     */
    int podcastId = -1;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    /**
     * Set by audioConnection when the binding connects, and set back to null by
     * onServiceDisconnected and onStop, so every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound turns true in cacheConnection; cacheStartRequested is set in onStart as soon as
     * start and bind are issued, so a second onStart before the connection arrives does not bind
     * again. onStop clears both.
     */
    private boolean cacheBound;
    private boolean cacheStartRequested;
    /**
     * Bound cache service; null until cacheConnection delivers it and again after onStop, in which
     * case the helpers below fall back to NONE or false.
     */
    private AudioCacheService audioCacheService;
    private TextView statusText;
    /**
     * serviceBound means the connection arrived with a usable reference; serviceBinding means a
     * bind was issued. onStop unbinds when either is set, so a bind still pending is also
     * released.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Filled in onCreateOptionsMenu; null until the options menu exists, which is why every
     * visibility update checks them first.
     */
    private MenuItem gotoCurrentTrackItem = null;
    private MenuItem downloadItem = null;
    private MenuItem cancelDownloadItem = null;
    private MenuItem deleteItem = null;
    /**
     * The playlist whose item at trackIndex is shown. audioConnection may swap it for the
     * service's own instance when both describe the same playlist, so index and state then match
     * the service.
     */
    private Playlist playlist = null;
    /**
     * -1 means no track chosen; showTrack is the one place that sets it from an index, apart from
     * the value read back from saved state in onCreate.
     */
    private int trackIndex = -1;
    /**
     * Parses to false, so onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareEnabled = Boolean.parseBoolean("false");
    private SeekBar seekBar = null;
    private TextView timeCurrentText = null;
    private TextView timeTotalText = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    /**
     * Default until onStart replaces it with the mode stored in PodcastPreferences; the play
     * button and the context menu's play entry pass it to playTrack.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Created with the activity, so its posts run on the thread that built the activity; the
     * DELETED branch uses it to restore the status text after a delay.
     */
    private final Handler handler = new Handler();
    private FileDownloaderReceiver fileDownloaderReceiver = null;
    private AudioCacheServiceReceiver audioCacheServiceReceiver = null;
    private View buttonsView = null;
    private ProgressBar downloadProgress = null;
    /**
     * Static and parsed to false; no shown code assigns it again, so the download entries of both
     * menus stay hidden.
     */
    private static boolean downloadsEnabled = Boolean.parseBoolean("false");
    /**
     * Background colour last received in onToolbarSwatchReady and painted behind the controls and
     * the header.
     */
    private int toolbarColor; // background
    /**
     * Foreground used for the button tints and text colours until applyToolbarColor replaces it.
     */
    private int themeColor = 0xDFFFFFFF;
    /**
     * Flipped on each run of blinkRunnable; it decides whether the next run shows or hides the
     * current-time text.
     */
    private boolean blinkVisible = false;
    private LocalBroadcastManager localBroadcastManager = null;

    /**
     * Plays the shown track in the preferred playMode and records a play event.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast13659");
        }
    }

    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Returns the cache service's state for file unless the service is unbound or reports NONE;
     * then defaultState is returned. Example: a downloaded file that starts playing shows
     * DOWNLOADED, while a file the cache knows nothing about shows the PLAYING default.
     */
    private CacheStatus resolveCacheState(final String file, CacheStatus defaultState) {
        CacheStatus state = audioCacheService != null ? audioCacheService.getState(file) : CacheStatus.NONE;
        return state != CacheStatus.NONE ? state : defaultState;
    }

    /**
     * Sets themeColor and applies it as a tint to the play and pause images and as the text colour
     * of five text views; any view missing from the layout is skipped.
     */
    private void applyToolbarColor(int color) {
        // Opaque white, the value onCreate passes and the one onToolbarSwatchReady receives as -1,
        // means the colour is taken from the toolbar theme's text colour.
        if (color == 0xffffffff) {
            final int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // When the attribute does not resolve (0), themeColor keeps its current value.
            if (toolbarTheme != 0)
                themeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
        } else {
            themeColor = color;
        }
        final ImageView play = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps each icon's alpha shape and paints it wholly in themeColor.
        if (play != null)
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(themeColor);
        final TextView statusTxt = (TextView) findViewById(R.id.status_text);
        if (statusTxt != null)
            statusTxt.setTextColor(themeColor);
        final TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(themeColor);
        final TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(themeColor);
        final TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(themeColor);
    }

    /**
     * True only while the cache service is bound and the URL is in none of QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING; for example NONE, CANCELLED and ERROR give true, so a failed or
     * cancelled download can be started again.
     */
    private boolean isDownloadable(final String url) {
        if (audioCacheService == null)
            return false;
        CacheStatus state = audioCacheService.getState(url);
        return state != CacheStatus.QUEUED && state != CacheStatus.DOWNLOADING && state != CacheStatus.DOWNLOADED && state != CacheStatus.PLAYING;
    }

    /**
     * Narrower than isQueuedOrDownloading: a queued download does not count here.
     */
    private boolean isDownloading(final String url) {
        if (audioCacheService == null)
            return false;
        return audioCacheService.getState(url) == CacheStatus.DOWNLOADING;
    }

    /**
     * True when the service holds this same playlist and its current index is the shown one; it
     * does not check that audio is actually playing, so callers add isPlaying or isPaused.
     */
    private boolean isCurrentTrackPlaying() {
        return playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Uses only the playlist's own current index, without asking the service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Used for the cancel entries: both queued and running downloads can be cancelled.
     */
    private boolean isQueuedOrDownloading(final String url) {
        if (audioCacheService == null)
            return false;
        CacheStatus state = audioCacheService.getState(url);
        return state == CacheStatus.QUEUED || state == CacheStatus.DOWNLOADING;
    }

    /**
     * True when the service holds this playlist, whichever of its tracks is current.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Makes index the shown track and fills every view for it. Returns without change when there
     * is no playlist or no item at index, so trackIndex keeps its previous value in that case.
     */
    private void showTrack(int index) {
        if (playlist == null)
            return;

        final AudioItem item = playlist.getItem(index);
        if (item == null)
            return;

        // Set before anything below reads it: getCurrentFileUrl, updateMenuItems, syncWithService
        // and restoreProgress all work from trackIndex.
        trackIndex = index;
        final String title = item.title;
        final String description = item.description;
        // Empty here, so the artist heading, line and text below take the hidden branch.
        final String artist = "";
        String _date_tmp = "";
        // A date DateParser can read is shown relative to now, in minute steps and abbreviated;
        // one it cannot parse is shown as the raw string; a missing or empty date hides the date
        // view.
        if (item.date != null && item.date.length() > 0) {
            final Date date = DateParser.parse(item.date);
            final Date now = new Date();
            if (date != null)
                _date_tmp = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                _date_tmp = item.date;
        }
        final String date = _date_tmp;

        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null)
            titleView.setText(title);
        TextView trackText = (TextView) findViewById(R.id.track_text);
        // The position is 1-based: trackIndex 0 in a playlist of 12 gives the arguments 1 and 12
        // to the x_of_y string.
        String trackStr = (trackIndex != -1 && playlist != null) ? getString(R.string.x_of_y, trackIndex + 1, playlist.size()) : "";
        if (trackStr.length() > 0) {
            if (trackText != null) {
                trackText.setText(trackStr);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null)
                trackText.setVisibility(View.GONE);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateText != null) {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null)
                dateText.setVisibility(View.GONE);
        }
        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        // A null description shows the no_description string rather than an empty view.
        if (descriptionView != null)
            descriptionView.setText(description != null ? description : getString(R.string.no_description));
        TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);

        if (artist.length() > 0) {
            if (artistHeadingText != null)
                artistHeadingText.setVisibility(View.VISIBLE);
            if (artistLineView != null)
                artistLineView.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingText != null)
                artistHeadingText.setVisibility(View.GONE);
            if (artistLineView != null)
                artistLineView.setVisibility(View.GONE);
            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }
        // Status comes from the cache state; the download bar is hidden unless this URL is
        // downloading, so a bar left from the previous track does not stay on screen.
        updateStatusFor(item.uri);
        if (getCacheState(item.uri) != CacheStatus.DOWNLOADING)
            hideDownloadProgress();
        // The seek bar runs in milliseconds while the item duration is multiplied by 1000: a
        // duration of 90 gives a maximum of 90000. Items without a positive duration keep the
        // previous maximum and total text.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // Restores stored progress after the duration sets the seek bar range.
        restoreProgress(item.uri);
        updateGotoTrackItem();
        updateMenuItems();
        syncWithService();
        getActivityTitleForAnalytics();
        // The event label carries the app name resolved for podcastId, and the action label is the
        // episode title.
        Analytics.trackEvent("Podcast (" + AppUtils.getAppName(Podcast13659_Episode.this, podcastId) + ")", "Show Track", title);
    }

    /**
     * No change while the cache service is unbound.
     */
    private void updateStatusFor(final String url) {
        if (audioCacheService != null)
            showCacheStatus(audioCacheService.getState(url));
    }

    /**
     * STOPPED and READY clear the text; any other state shows its own label. The view lookup is
     * kept in statusText, which onStop clears so the next call looks it up again.
     */
    private void showCacheStatus(CacheStatus state) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            if (state == CacheStatus.STOPPED || state == CacheStatus.READY)
                statusText.setText("");
            else
                statusText.setText(state.getLabel(this));
        }
    }

    /**
     * Null or empty names never match, so broadcasts without a file name are ignored.
     */
    private boolean isCurrentFile(final String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFileUrl());
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex; callers that
     * compare URLs treat that as no match.
     */
    private String getCurrentFileUrl() {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    /**
     * startService keeps the audio service running beyond this binding. When already bound, no new
     * onServiceConnected will arrive, so the seek bar is refreshed here instead.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Tries four cases in order: items played directly, items already downloaded, stream mode, and
     * last a download request. Each of the first three stores the seek bar position as progress
     * and sends it as SEEK_TO. Does nothing when the playlist is missing or trackIndex is invalid.
     */
    private void playTrack(PlayMode mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // The service gets this playlist before the PLAY intent, so the TRACK_INDEX extra refers
        // to it; player type 2 matches the PLAYER_TYPE extra and the check in audioConnection.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        final AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        // Local files, bundled assets, live streams and other items that can't be downloaded are
        // played directly, without a check on the cache service; remote ones show STREAMING.
        // The current seek position is stored as progress and also sent as the start offset.
        if (item.isLocalFile() || item.isAsset() || item.isLiveStream() || !item.isDownloadable()) {
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            // The seek bar holds milliseconds, so playback starts where the bar stands: a bar at
            // 45000 sends SEEK_TO 45000.
            final int position = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);

            if (audioCacheService != null)
                audioCacheService.setProgress(item.uri, position);
            showCacheStatus(item.isRemote() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
            startAndBind(intent);
            return;
        }

        // Every branch below needs the cache service.
        if (audioCacheService == null) {
            Toast.makeText(Podcast13659_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }

        // Already downloaded: the status reads PLAYING unless the service is on this same file and
        // still streaming it.
        if (audioCacheService.isDownloaded(item.uri)) {
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            final int position = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);

            audioCacheService.setProgress(item.uri, position);
            showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
                    CacheStatus.STREAMING :
                    CacheStatus.PLAYING);
            startAndBind(intent);
            return;
        }

        // Stream mode plays the remote item without downloading it first; the status reads PLAYING
        // only when the service is on this file and already has it cached.
        if (mode == PlayMode.STREAM) {
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            final int position = getSeekPosition();
            intent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", position);

            audioCacheService.setProgress(item.uri, position);
            showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCached() ?
                    CacheStatus.PLAYING :
                    CacheStatus.STREAMING);
            startAndBind(intent);
            return;
        }

        // Any other mode requests a download and sends no PLAY intent; nothing happens when the
        // URL is already queued, downloading, downloaded or playing, or when it is empty.
        if (isDownloadable(item.uri)) {
            String url = item.uri;
            if (url != null && url.length() > 0) {
                if (StorageUtils.isExternalStorageAvailable()) {
                    // The seek position is stored before the download starts, so restoreProgress
                    // can later show it for this URL.
                    audioCacheService.setProgress(item.uri, getSeekPosition());

                    if (!audioCacheService.download(url, true)) {
                        Toast.makeText(Podcast13659_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast13659_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Acts only when the service is on the shown track of this playlist; the cache state is set to
     * PAUSED before the PAUSE intent is sent through startService.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                if (audioCacheService != null)
                    audioCacheService.setState(getCurrentFileUrl(), CacheStatus.PAUSED);
                Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Returns 0 when the layout has no seek bar, which makes playback start from the beginning.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * The view is looked up once and kept; onStop does not clear this one.
     */
    private void setCurrentTime(final String time) {
        if (timeCurrentText == null)
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null)
            timeCurrentText.setText(time);
    }

    // set total length text.
    private void setTotalTime(final String time) {
        if (timeTotalText == null)
            timeTotalText = (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null)
            timeTotalText.setText(time);
    }

    /**
     * Mirrors the service's state for the shown track onto the buttons, blinking and status text,
     * reading the state directly instead of waiting for a STATE_CHANGED broadcast. Does nothing
     * until the audio service is bound.
     */
    private void syncWithService() {
        if (audioService == null) return;
        if (!isCurrentTrackPlaying()) {
            // Another track's state is not shown here, as in the receiver's branch for it.
            updatePlayPauseButtons(false);
            startBlinking();
            return;
        }
        // The branches below match those of AudioServiceReceiver for STATE_CHANGED, so both paths
        // show the same thing for the same state.
        final boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
        final AudioService.PlaybackState state = audioService.getPlaybackState();
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlinking();
            showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheStatus.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlinking();
            showCacheStatus(CacheStatus.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlinking();
            showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheStatus.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
                final AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.isDownloadable()) {
                        if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                            // Buffering is shown only for downloadable items with no downloaded
                            // copy, or when the cache service is unbound.
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Free text, unlike showCacheStatus, which maps a state to its label; both share the same
     * lazily found view.
     */
    private void setStatusText(final String text) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(text);
    }

    /**
     * The item shows when the service plays this playlist and its current index differs from the
     * shown one; the menu is invalidated only when the visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean visibility = gotoCurrentTrackItem.isVisible();
            boolean newVisibility = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (visibility != newVisibility) {
                gotoCurrentTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Finds the seek bar on first use and after onStop has cleared the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Used when playback stops, so the bar and time return to zero.
     */
    private void resetProgress() {
        if (getSeekBar() != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again on each call. When the service is prepared and on this track, it
     * shows the live duration and position; otherwise it shows the position stored in the cache
     * for the shown URL. It then installs the drag listener and sets the play/pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;
        boolean isCurrentTrackPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
        if (audioService.isPrepared() && isCurrentTrackPlaying) {
            seekBar.setMax(audioService.getDuration());
            final int pos = audioService.getPosition();
            if (pos > 0) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.formatTime(pos));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            final int duration = audioService.getDuration();
            setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
            // Starts the once-per-second refresh; progressUpdater keeps posting itself while the
            // service plays.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        } else {
            final AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && item != null) {
                final int pos = audioCacheService.getProgress(item.uri);
                if (pos > 0) {
                    // The maximum is raised to at least the stored position so setProgress is not
                    // clamped: a maximum of 100 with a stored 250000 becomes 250000.
                    seekBar.setMax(Math.max(seekBar.getMax(), pos));
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatTime(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }
        // Reacts only to user drags. The service seeks only when it is on this track, but the time
        // text and the stored progress for the shown URL update either way, so a later play starts
        // from the dragged position.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        boolean isCurrentTrackPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (isCurrentTrackPlaying)
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null)
                            audioCacheService.setProgress(getCurrentFileUrl(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The pause button shows only when the service is playing the shown track.
        final boolean isCurrPlaying = audioService.isPlaying() && isCurrentTrackPlaying;
        updatePlayPauseButtons(isCurrPlaying);
    }

    /**
     * Refreshes the bar from the service position and posts itself again after one second while
     * playing. A paused service gets one last refresh and then the loop ends; a stopped service or
     * a missing seek bar ends it at once.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null || audioService == null || !(audioService.isPlaying() || audioService.isPaused()))
                return;
            final boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            if (isCurrentTrack) {
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatTime(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Recomputes the download, cancel and delete items from the cache state of the shown URL and
     * invalidates the menu only when one of them changed. The invalidation makes
     * onPrepareOptionsMenu run again, and its values, which also check downloadsEnabled, are the
     * ones finally shown.
     */
    private void updateMenuItems() {
        if (audioCacheService != null && playlist != null) {
            boolean changed = false;
            final String url = getCurrentFileUrl();
            final AudioItem item = playlist.getItem(trackIndex);
            // Applies to the download and cancel items: neither shows for a non-downloadable item
            // or one already downloaded.
            final boolean isDownloadable = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(url);
            if (downloadItem != null) {
                boolean visibility = downloadItem.isVisible();
                boolean newVisibility = isDownloadable && isDownloadable(url);
                if (visibility != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visibility = cancelDownloadItem.isVisible();
                boolean newVisibility = isDownloadable && isDownloading(url);
                if (visibility != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean visibility = deleteItem.isVisible();
                boolean newVisibility = item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFileUrl());
                if (visibility != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    changed = true;
                }
            }
            if (changed) {
                supportInvalidateOptionsMenu();
            }
        } else {
            // Without a cache service or a playlist nothing can be downloaded or deleted, so any
            // visible item is hidden.
            boolean changed = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
            if (changed) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Skips an id already in the menu, so no entry appears twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        if (menu.findItem(id) == null)
            menu.add(0, id, 0, title);
    }

    /**
     * Builds the menu for the play, pause and buttons views. Items that are not downloadable or
     * are already downloaded get play, pause and stop entries according to the service state;
     * others get download, cancel and stream entries. Rewind and delete follow. Without a cache
     * service or a playlist only the header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item == null || !item.isDownloadable() || audioCacheService.isDownloaded(getCurrentFileUrl())) {
                if (audioService == null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, CTX_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    // Play shows unless the shown track is the one playing; pause shows only while
                    // it plays; stop shows while it plays or is paused.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, CTX_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, CTX_MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, CTX_MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                // Both download entries need downloadsEnabled as well as a downloadable cache
                // state.
                if (downloadsEnabled && isDownloadable(getCurrentFileUrl())) {
                    addMenuItem(menu, CTX_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CTX_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUrl())) {
                    addMenuItem(menu, CTX_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                String url = getCurrentFileUrl();
                CacheStatus urlState;
                // urlState is assigned in the first comparison and reused by the rest;
                // short-circuit evaluation means it is read only after that assignment. Streaming
                // is offered only when the URL is not already streaming, downloading, downloaded,
                // playing or paused.
                boolean canStream = audioCacheService != null && (urlState = audioCacheService.getState(url)) != CacheStatus.STREAMING
                        && urlState != CacheStatus.DOWNLOADING
                        && urlState != CacheStatus.DOWNLOADED
                        && urlState != CacheStatus.PLAYING
                        && urlState != CacheStatus.PAUSED;
                if (canStream) {
                    addMenuItem(menu, CTX_MENU_STREAM, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, CTX_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CTX_MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered only when the bar shows a position past zero.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, CTX_MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isDownloaded(getCurrentFileUrl())) {
                addMenuItem(menu, CTX_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Carries out the context menu entries. When the cache service is not bound, download and
     * delete are sent as intents to AudioCacheService through startService with the URI as an
     * extra; cancel does nothing in that case.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case CTX_MENU_STREAM:
                playTrack(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast13659");
                return true;
            case CTX_MENU_PLAY:
                playTrack(playMode);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast13659");
                return true;
            case CTX_MENU_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case CTX_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this PendingIntent distinct from earlier ones
                        // that would otherwise match it. The intent, built for the shown track,
                        // goes to the cache service either directly or as the AUTOPLAY_INTENT
                        // extra.
                        final int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast13659.createPlayPendingIntent(Podcast13659_Episode.this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFileUrl(), false, true, autoplayIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUrl());
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast13659");
                    }
                }
                return true;
            case CTX_MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case CTX_MENU_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUrl());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            // pausePlayback checks the same condition again, so this guard only skips the call.
            case CTX_MENU_PAUSE:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            // Stop is sent whenever the service holds this playlist, even when another of its
            // tracks is playing.
            case CTX_MENU_STOP:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // The service seeks to 0 and the stored progress of the playlist's current item, which
            // may not be the shown one, is zeroed; the bar is reset only when the shown track is
            // the one playing.
            case CTX_MENU_REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem playItem = playlist.getCurrentItem();
                        if (playItem != null)
                            audioCacheService.setProgress(playItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Keeps references to the four items that later visibility updates need. Since shareEnabled is
     * false, the share item is removed; the superclass's three-argument overload finishes the
     * menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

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
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Runs each time the menu is prepared, including after every supportInvalidateOptionsMenu
     * call. The goto item compares the playlist's current index with trackIndex; the three
     * download items need downloadsEnabled, which stays false, so they end up hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isActivePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            final String url = getCurrentFileUrl();
            final AudioItem item = playlist.getItem(trackIndex);
            final boolean isDownloadable = item != null && item.isDownloadable() && !audioCacheService.isDownloaded(url);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && isDownloadable(url));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(url));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isDownloaded(getCurrentFileUrl()));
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
     * Carries out the options menu entries; download, cancel and delete use the same
     * service-or-intent fallback as the context menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Jumps to the playlist's current track; a toast explains when there is no current
            // track or no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        Toast.makeText(Podcast13659_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast13659_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUrl());
                } else {
                    intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            // Builds the share text as the title, an optional parenthesised part from artist,
            // album and date, a space and the URI. Example: title Ep 1, artist A, no album, no
            // date gives Ep 1 (A) followed by the URI. Without a playlist the activity title is
            // shared. The result goes into the listening_to string.
            case R.id.share:
                String title = "";
                String shareText = getTitle().toString();
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(trackIndex);
                    if (playItem != null) {
                        title = playItem.title;
                        final String artist = playItem.artist;
                        final String album = playItem.album;
                        final String pubDate = playItem.date;
                        final boolean showArtist = artist != null && artist.length() > 0;
                        final boolean showAlbum = album != null && album.length() > 0;
                        final boolean showPubDate = pubDate != null && pubDate.length() > 0;
                        if (showArtist || showAlbum || showPubDate) {
                            title += " (";
                            if (showArtist) {
                                title += artist;
                                if (showAlbum)
                                    title += ", " + album;
                                if (showPubDate) {
                                    final Date date = DateParser.parse(pubDate);
                                    if (date != null)
                                        title += ", " + DateUtils.formatDateTime(Podcast13659_Episode.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (showAlbum) {
                                title += album;
                                if (showPubDate) {
                                    final Date date = DateParser.parse(pubDate);
                                    if (date != null)
                                        title += ", " + DateUtils.formatDateTime(Podcast13659_Episode.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            if (showPubDate) {
                                final Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    title += DateUtils.formatDateTime(Podcast13659_Episode.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += playItem.uri;
                    }
                    shareText = title;
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);
                return true;
            // Same steps as the rewind entry of the context menu.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem playItem = playlist.getCurrentItem();
                        if (playItem != null)
                            audioCacheService.setProgress(playItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Stops only while the service holds this playlist, whichever of its tracks is
            // current.
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Inflates the episode controls into their stub, wires the play, pause and buttons views to
     * click listeners and the context menu, resolves podcastId, loads the ad and sets the initial
     * colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast13659_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // The inflated view keeps the id from its own layout rather than a replacement.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        if (podcastId == -1) podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast13659");
        if (savedInstanceState != null) {
            // The saved index is kept in trackIndex, so onStart shows that track instead of the
            // one in the launch intent.
            trackIndex = savedInstanceState.getInt(SAVED_TRACK);
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            final Intent intent = getIntent();
            if (intent != null) {
                int tempIndex = intent.getIntExtra(INTENT_TRACK_INDEX, -1);
                playlist = Podcast13659_PlaylistManager.getCurrentPlaylist();
                showTrack(tempIndex);
            }
        }
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyToolbarColor(0xffffffff);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Replaces the intent so a later getIntent in onStart sees the new one, adopts the manager's
     * current playlist when there is one, and shows the track named by the extra if it is present.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist tmpPlaylist = Podcast13659_PlaylistManager.getCurrentPlaylist();
            if (tmpPlaylist != null) playlist = tmpPlaylist;
            int tmpIndex = intent.getIntExtra(INTENT_TRACK_INDEX, -1);
            if (tmpIndex != -1) {
                showTrack(tmpIndex);
            }
        }
    }

    /**
     * trackIndex is stored under SAVED_TRACK, the key onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(SAVED_TRACK, trackIndex);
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

    /**
     * Reconciles playlists once the audio service connects. An empty service gets this playlist; a
     * service holding the same playlist lends its own instance; a different playlist is replaced
     * only while it is not preparing, playing or paused. With no playlist here, the service's
     * playlist is adopted when it belongs to this screen.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder reference can yield null. In that case the connection is ignored and
            // serviceBound stays false; onStop still unbinds it, as serviceBinding is true.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) return;
            serviceBound = true;
            // Done first so the bar shows the live position as soon as the service is reachable.
            updateSeekBar();
            if (playlist != null) {
                final Playlist tempPlaylist = audioService.getPlaylist();
                if (tempPlaylist == null || tempPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(tempPlaylist)) {
                        playlist = tempPlaylist;
                    } else if (tempPlaylist.playbackState != AudioService.PlaybackState.Preparing
                            && tempPlaylist.playbackState != AudioService.PlaybackState.Playing
                            && tempPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Lets onPrepareOptionsMenu recompute the goto item now that the service state is
                // known.
                supportInvalidateOptionsMenu();
                // Paused on the shown track: blinking stops, as in the Paused branches of
                // syncWithService and the receiver.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    final AudioItem item = playlist.getCurrentItem();
                    if (item != null) {
                        if (item.isSameAs(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                }
            } else {
                final Playlist tempPlaylist = audioService.getPlaylist();
                // Only a non-empty playlist of player type 2 whose class name equals this class,
                // or is contained in it, is adopted; its current track is then shown.
                if (tempPlaylist != null && tempPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    final String classNameTemp = getClass().getName();
                    if (classNameTemp.equals(tempPlaylist.className) || classNameTemp.contains(tempPlaylist.classNameFragment)) {
                        playlist = tempPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // serviceBinding stays set, so onStop still unbinds the connection.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Points the cache at audio_cache.dat and merges Podcast13659_cache.dat into it, then
     * refreshes status, stored progress and menus for the shown track. cacheBound turns true even
     * when the reference is null, so onStop still unbinds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast13659_cache.dat");
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);

                        // When the service is already on this track, updateSeekBar shows the live
                        // position, so the stored one is not applied over it.
                        boolean alreadySet = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (!alreadySet) restoreProgress(item.uri);
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * A stored position of 0 or less resets the seek bar to 0, so a new track never shows a
     * position left from before.
     */
    private void restoreProgress(String url) {
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(url);
            if (position > 0 && getSeekBar() != null) {
                // The maximum is raised before setProgress so the position is not clamped: a
                // maximum of 60000 with a stored 75000 becomes 75000.
                seekBar.setMax(Math.max(seekBar.getMax(), position));
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    /**
     * Shows the track from trackIndex or, failing that, from the intent extra; reads the play
     * mode; binds the audio service; starts and binds the cache service; registers each receiver
     * that is not registered yet. Each step is undone in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast13659_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int tempIndex;
            if (trackIndex != -1) {
                tempIndex = trackIndex;
                showTrack(tempIndex);
            } else {
                final Intent intent = getIntent();
                if (intent != null) {
                    tempIndex = intent.getIntExtra(INTENT_TRACK_INDEX, -1);
                    if (tempIndex != -1) {
                        showTrack(tempIndex);
                    }
                }
            }
        }
        // Read again on every start, so a change made in the preferences screen applies when the
        // user returns.
        playMode = PodcastPreferences.getDefaultPlayMode(Podcast13659_Episode.this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Bind only: the service is started by the PLAY intents that startAndBind sends.
            Intent intent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // When the cache is still bound, its two files are set and merged again instead of binding
        // anew.
        if (!cacheBound && !cacheStartRequested) {
            cacheStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_ADJUST_WITH_ACTIVITY makes the cache service's process importance follow this
            // activity's visibility.
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_ADJUST_WITH_ACTIVITY);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast13659_cache.dat");
        }
        // The receivers are null after onStop, so each start registers them again exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves the cache before unbinding, because the save needs the service reference that is set
     * to null a few steps later. Then it unbinds whatever was requested, unregisters the three
     * receivers and drops the cached seek bar and status views so the next start looks them up
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheStartRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStartRequested = false;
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
        statusText = null;
        seekBar = null;
    }

    /**
     * NONE while the cache service is unbound, so showTrack then hides the download bar.
     */
    private CacheStatus getCacheState(final String url) {
        return audioCacheService != null ? audioCacheService.getState(url) : CacheStatus.NONE;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again into the same layout once the superclass signals the delayed load.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    /**
     * The bar is looked up once and kept in downloadProgress for later calls.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Exactly one of play and pause is visible, and a tap on the buttons view does the matching
     * action, so the whole area works as one toggle.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Pauses the shown track; pausePlayback ignores the tap when the service is on another track.
     */
    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Handles cache broadcasts. Apart from LOADED, each branch acts only when the broadcast URL
     * equals the shown track's URL, so events for other episodes leave this screen unchanged.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                // Only the two cache files this screen loads trigger a refresh.
                if (file != null && (file.equals("audio_cache.dat") || file.equals("Podcast13659_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheStatus.DOWNLOADED);
                    if (url != null && audioCacheService != null && playlist != null) {
                        // The service position is stored together with the DOWNLOADED state. When
                        // the service is not on this track (-1), only the state is set.
                        int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
                        if (position != -1)
                            audioCacheService.setProgressWithState(url, position, CacheStatus.DOWNLOADED);
                        else
                            audioCacheService.setState(url, CacheStatus.DOWNLOADED);
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    // The deleted text stays for 4500 ms; then the real state returns: PLAYING or
                    // PAUSED from the service, or else the cache state, followed by a menu
                    // refresh.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        showCacheStatus(CacheStatus.PLAYING);
                                    else if (audioService.isPaused())
                                        showCacheStatus(CacheStatus.PAUSED);
                                    else if (audioCacheService != null)
                                        showCacheStatus(audioCacheService.getState(getCurrentFileUrl()));
                                } else if (audioCacheService != null) {
                                    showCacheStatus(audioCacheService.getState(getCurrentFileUrl()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast13659_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    showCacheStatus(CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUrl())) {
                    String statusName = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
                    if (statusName != null) {
                        // valueOf throws IllegalArgumentException for a name that is not one of
                        // the enum's constants.
                        CacheStatus state = CacheStatus.valueOf(statusName);
                        showCacheStatus(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles progress, cancel and error broadcasts of the file downloader for the shown URL,
     * updating the status text, the download bar and the menus.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    long bytesRead = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows bytes read of total, and both counts pass
                    // through the same conversion, so maximum and progress stay on one scale; the
                    // bar hides once progress reaches the total.
                    if (totalBytes > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, bytesRead, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        final int progressValue = TimeFormatter.toProgressValue(bytesRead);
                        final int totalValue = TimeFormatter.toProgressValue(totalBytes);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalValue);
                            downloadProgress.setProgress(progressValue);
                            downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // Without a total, only the bytes read so far are shown and the bar is
                        // left as it is.
                        setStatusText(TimeFormatter.formatBytes(context, bytesRead, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    showCacheStatus(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUrl())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Handles playback broadcasts: state changes, position updates, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                final String playStateStr = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");
                // The broadcast counts for this screen only when it comes from player type 2, the
                // playlist's current index is the shown one, and the broadcast item equals the
                // playlist's current item; otherwise the screen shows the track as not playing.
                final boolean equalTracks = playerType == 2 && playlist != null
                        && currentItem != null && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem());
                if (equalTracks) {
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playStateStr);
                    final boolean isPlaying = state == AudioService.PlaybackState.Playing;
                    updatePlayPauseButtons(isPlaying);
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheStatus.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        showCacheStatus(CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        showCacheStatus(resolveCacheState(getCurrentFileUrl(), CacheStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isDownloadable()) {
                                    if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)) {
                                        setStatusText(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                        // Preparing returns early, so the goto item is not updated until playback
                        // actually starts.
                        return;
                    }
                    if (AudioService.PlaybackState.valueOf(playStateStr) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                // Only the shown file's position moves the bar; the same value is stored as its
                // progress in the cache.
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update for this action
            } else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track only while it plays this playlist: if it
                // moves from index 3 to 4 while 3 is shown, track 4 is shown.
                final int newTrackIndex = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlaylistActive()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                // Shown only while the service is bound; the error is not matched against the
                // shown track.
                if (audioService != null) {
                    showCacheStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Each run flips the current-time text between visible and invisible; BlinkController starts
     * and stops these runs.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    };

    private BlinkController blinkController = new BlinkController(blinkRunnable);

    private void stopBlinking() {
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    /**
     * Needs timeCurrentText to have been looked up by setCurrentTime first; the text is made
     * visible as blinking starts.
     */
    private void startBlinking() {
        if (blinkController != null && timeCurrentText != null) {
            blinkController.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ids of the context menu entries; each value is distinct, so onContextItemSelected can tell
     * them apart.
     */
    private static final int CTX_MENU_PLAY = 15;
    private static final int CTX_MENU_STREAM = 14;
    private static final int CTX_MENU_DOWNLOAD = 12;
    private static final int CTX_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CTX_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CTX_MENU_DELETE = 19;
    private static final int CTX_MENU_PAUSE = 16;
    private static final int CTX_MENU_STOP = 17;
    private static final int CTX_MENU_REWIND = 18;

    /**
     * SAVED_TRACK is the saved-state key for trackIndex; INTENT_TRACK_INDEX is the extra read from
     * the launch and new intents.
     */
    private static final String SAVED_TRACK = "Track";
    private static final String INTENT_TRACK_INDEX = "TRACK_INDEX";

    /**
     * This override and the ones below give fixed answers to the superclass: analytics labels, the
     * detail and toolbar flags, the custom window colour flag and the layout to use.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast13659_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * The class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Passes this activity and the literal material to the shared checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * A background of -1 is ignored, so the controls and header keep their colours. The foreground
     * is always applied; -1 equals 0xffffffff, so applyToolbarColor then takes the colour from the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
            final LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null)
                header.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(fgColor);
    }
}
