/*
 * Shows one podcast episode taken from a shared playlist and lets the user play, pause, seek,
 * stream, download, cancel, delete or share it. In onStart the activity binds an audio playback
 * service and an audio cache service, and registers three local broadcast receivers; onStop undoes
 * all of this. loadTrack fills the views for trackIndex. playWithType and the menu handlers send
 * intents or direct calls to the two services. The receivers, the progress runnable and the
 * service connections then bring the buttons, seek bar, status text and menu items in line with
 * what the services report. The playlist, trackIndex, audioService and audioCache are shared by
 * every method, and most methods check them for null because either service may connect after the
 * screen is drawn or be gone after onStop.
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

import java.util.Date;

public class Podcast30631_Episode extends MivorioActivity {
    /**
     * -1 means the index has not been looked up yet. onCreate fills it from
     * AppUtils.getActivityIndex, and loadTrack uses it only to build the analytics category label.
     */
    int podcastId = -1;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable passes it
     * this activity and a fixed key.
     */
    private static final ParentChecker parentChecker = new ParentChecker();

    /**
     * Static flag read by onCreateContextMenu and onPrepareOptionsMenu. While it is false, the
     * download entries are left out of the context menu, and the download, cancel and delete
     * options items are hidden whenever the menu is prepared.
     */
    private static boolean downloadEnabled;

    /**
     * Set only by onToolbarSwatchReady when it receives a real background colour, not -1, and used
     * there to paint both header layouts.
     */
    private int toolbarColor;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created with the activity, so its runnables run on the thread that created it; the DELETED
     * cache broadcast uses it to restore the status text after a delay.
     */
    private final Handler handler = new Handler();

    /**
     * The episode list this screen browses. It may be swapped for the audio service's own playlist
     * object once the two are found to be the same, so both sides then share the current index and
     * playback state.
     */
    private Playlist playlist;

    /**
     * Index in playlist of the episode shown, or -1 when none is shown. It is saved under "Track"
     * in onSaveInstanceState, and almost every helper reads the shown item through it.
     */
    private int trackIndex = -1;
    /**
     * Default tint for the controls and texts; applyThemeColor replaces it with a colour resolved
     * from the toolbar theme or passed in.
     */
    private int themeColor = 0xdfffffff;

    private boolean shareEnabled = false;

    /**
     * True only after onServiceConnected obtained a live service; cleared on disconnect and in
     * onStop.
     */
    private boolean audioBound;
    /**
     * Set while a bind request is pending, cleared in onStop.
     */
    private boolean audioBinding;
    /**
     * Null until the binding completes and again after onStop, so every use checks it first or
     * runs behind a check such as isCurrentPlaying.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Same pairing as audioBound and audioBinding, but for the cache service: audioCacheStarting
     * is set when start and bind are requested, and onStop clears both flags.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarting;
    /**
     * Flipped by the blink runnable on each tick so the current time text alternates between
     * visible and invisible.
     */
    private boolean blinkVisible;
    private com.mivorio.dev430593.app453820.AudioCacheService audioCache;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Play mode used by the play button and the plain Play context entry; onStart overwrites this
     * default with the user's preference.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Kept as single instances because updateControlButtons swaps them onto the buttons area,
     * depending on whether playback is running.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * These menu items are taken from the menu in onCreateOptionsMenu and stay null until it runs,
     * so every updater checks them before use.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Views found lazily on first use. onStop nulls statusText and seekBar so they are looked up
     * again after the activity returns.
     */
    private TextView statusText;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;

    /**
     * Reconciles this screen's playlist with the one held by the playback service each time the
     * binding completes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service that may already be cleared. In that
            // case the method returns without marking the service as bound, and later calls keep
            // seeing audioService as null.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            if(audioService == null) {
                return;
            }

            audioBound = true;

            // Runs before the playlist checks, so the bar shows the service's live position or the
            // saved position as soon as the service arrives.
            updateSeekBar();

            // There are three cases when this screen already has a playlist: the service has none,
            // so ours is handed over; the service holds a different playlist that is idle, so ours
            // replaces it; or both are the same, so the service's instance is adopted.
            if(playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty or missing service playlist is replaced with ours. Player type 2 is the
                // same value this class puts in every PLAY intent and checks in STATE_CHANGED
                // broadcasts.
                if((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if(!playlist.isSamePlaylist(servicePlaylist)) {
                    // A different playlist is replaced only when its state is not Preparing,
                    // Playing or Paused, so connecting to this screen does not interrupt audio
                    // that is already running.
                    PlaybackState state = servicePlaylist.playbackState;

                    if((state != PlaybackState.Preparing) &&
                            (state != PlaybackState.Playing) &&
                            (state != PlaybackState.Paused)) {
                        // Service playlist is idle
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // Same playlist

                    playlist = servicePlaylist;
                }

                // The go-to-current-track item depends on the service and playlist just settled,
                // so the options menu is prepared again.
                supportInvalidateOptionsMenu();

                // When the service is paused on the track this screen shows, the blinking of the
                // time text stops, so a paused episode shows a steady time.
                if((audioService != null) &&
                        (playlist.getCurrentIndex() == trackIndex) &&
                        (audioService.state == PlaybackState.Paused)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if((currentItem != null) && currentItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            } else {
                // No playlist - see if one is running
                Playlist svcPlaylist = audioService.getPlaylist();
                if((svcPlaylist != null) && (svcPlaylist.size() > 0) &&
                        (audioService.getPlayerType() == 2)) {
                    String screenClassName = Podcast30631_Episode.this.getClass().getName();
                    if(screenClassName.equals(svcPlaylist.className) || screenClassName.contains(svcPlaylist.classNameFragment)) {
                        playlist = svcPlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Only the reference and flag are cleared here; the receivers stay registered until
        // onStop.
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Once the cache service connects, this callback loads the cache files, then updates the
     * status, saved progress and menu items for the episode shown.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCache = (com.mivorio.dev430593.app453820.AudioCacheService)serviceBinder.serviceReference.get();
            audioCacheBound = true;

            if(audioCache != null) {
                // The shared cache file is made current first, and this podcast's own cache file
                // is then merged into it. onStart repeats both steps when the service is already
                // bound.
                audioCache.setCurrentFile("audio_cache.dat");
                audioCache.loadAndMerge("Podcast30631_cache.dat");

                if(playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if(item != null) {
                        updateStatusFor(item.uri);

                        // If the service is playing this exact track, updateSeekBar already shows
                        // its live position, so the saved position is not written over it.
                        boolean isSameFile = false;
                        if(audioService != null) {
                            isSameFile = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    (audioService.currentTrackIndex == trackIndex));
                        }

                        if(!isSameFile) {
                            restoreProgress(item.uri);
                        }
                    }

                    updateCacheMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            audioCache = null;
        }
    };

    /**
     * Each tick of the controller flips the current time text. When blinkVisible starts false, the
     * first tick hides the text and the next shows it again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if(currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Looks the bar up only once. Callers test the result for null and then use the seekBar field
     * directly.
     */
    private SeekBar getSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * The cache's own state wins whenever it is anything but NONE. Example: playing an episode the
     * cache marks DOWNLOADED shows DOWNLOADED, while one it does not know shows the explicit
     * PLAYING. Without a bound cache the explicit status is always returned.
     */
    private CacheItem.CacheStatus resolveStatus(String file, CacheItem.CacheStatus explicitStatus) {
        CacheItem.CacheStatus status;
        if(audioCache != null) {
            status = audioCache.getState(file);
        } else {
            status = CacheItem.CacheStatus.NONE;
        }

        if(status == CacheItem.CacheStatus.NONE) {
            status = explicitStatus;
        }

        return status;
    }

    /**
     * Skips an id that is already present, so repeated calls for one menu do not add duplicate
     * entries. Items go into group 0 with order 0.
     */
    private static void addMenuItem(ContextMenu menu, int id, int nameId) {
        if(menu.findItem(id) == null) {
            menu.add(0, id, 0, nameId);
        }
    }

    /**
     * STOPPED and READY blank the status line; every other status shows the label the enum
     * produces for this context.
     */
    private void setStatusFor(CacheItem.CacheStatus status) {
        if(statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if(statusText != null) {
            if((status != CacheItem.CacheStatus.STOPPED) && (status != CacheItem.CacheStatus.READY)) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * A colour of -1 means the colour is read from the toolbar theme attribute. If that attribute
     * resolves to 0, themeColor keeps its previous value, which is the default 0xdfffffff on first
     * use. The chosen colour then tints the play and pause images and colours five text views.
     */
    private void applyThemeColor(int color) {
        if(color == -1) {
            int colorAttribute = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if(colorAttribute != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, colorAttribute));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if(playImage != null) {
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if(pauseImage != null) {
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentText = (TextView)findViewById(R.id.time_current);
        if(currentText != null) {
            currentText.setTextColor(themeColor);
        }

        TextView statusText = (TextView)findViewById(R.id.status_text);
        if(statusText != null) {
            statusText.setTextColor(themeColor);
        }

        TextView totalText = (TextView)findViewById(R.id.time_total);
        if(totalText != null) {
            totalText.setTextColor(themeColor);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if(trackText != null) {
            trackText.setTextColor(themeColor);
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if(dateText != null) {
            dateText.setTextColor(themeColor);
        }
    }

    /**
     * The service is always started, so it keeps running after this screen unbinds. It is bound
     * only when not yet bound; a bound service gets no new onServiceConnected call, so the seek
     * bar is refreshed here instead.
     */
    private void startAndBindService(Intent startIntent) {
        startService(startIntent);
        if(!audioBound) {
            audioBinding = true;
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Shows exactly one of the play and pause buttons and gives the whole buttons area the
     * opposite action. While playing, a tap anywhere on the area pauses.
     */
    private void updateControlButtons(boolean playing) {
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if(buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if(playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a bound cache. Otherwise the result is true for any state except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED or ERROR allow a new download.
     */
    private boolean isDownloadable(String file) {
        if(audioCache == null) {
            return false;
        }

        CacheItem.CacheStatus status = audioCache.getState(file);
        return (status != CacheItem.CacheStatus.QUEUED) &&
                (status != CacheItem.CacheStatus.DOWNLOADING) &&
                (status != CacheItem.CacheStatus.DOWNLOADED) &&
                (status != CacheItem.CacheStatus.PLAYING);
    }

    private boolean isDownloading(String file) {
        if(audioCache == null) {
            return false;
        }

        CacheItem.CacheStatus status = audioCache.getState(file);
        return (status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Used where a cancel option must appear both for a waiting download and for a running one.
     */
    private boolean isQueuedOrDownloading(String file) {
        if(audioCache == null) {
            return false;
        }

        CacheItem.CacheStatus status = audioCache.getState(file);
        return (status == CacheItem.CacheStatus.QUEUED) ||
                (status == CacheItem.CacheStatus.DOWNLOADING);
    }

    private void setStatusMessage(String message) {
        if(statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if(statusText != null) {
            statusText.setText(message);
        }
    }

    private void stopBlink() {
        if(blinkController != null) {
            blinkController.stop();
        }
    }

    /**
     * Besides starting the controller, this makes the time text visible at once, so blinking
     * begins from a shown state.
     */
    private void startBlink() {
        if((blinkController != null) && (currentTimeText != null)) {
            blinkController.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the bar back to 0 and shows "0:00" without touching the saved cache progress.
     */
    private void resetProgress() {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if(seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void setCurrentTime(String timeString) {
        if(currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeText != null) {
            currentTimeText.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if(totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }

        if(totalTimeText != null) {
            totalTimeText.setText(timeString);
        }
    }

    /**
     * Null or empty names never match. Because getCurrentFile returns an empty string when no item
     * is shown, an empty broadcast file name cannot be mistaken for a match.
     */
    private boolean isCurrentFile(String file) {
        return ((file != null) && (file.length() > 0) && file.equals(getCurrentFile()));
    }

    /**
     * Returns the uri of the item at trackIndex, or an empty string when there is no playlist or
     * the index has no item.
     */
    private String getCurrentFile() {
        String file = "";
        if(playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null) {
                file = item.uri;
            }
        }

        return file;
    }

    private CacheItem.CacheStatus getCacheStatus(String file) {
        CacheItem.CacheStatus status;
        if(audioCache != null) {
            status = audioCache.getState(file);
        } else {
            status = CacheItem.CacheStatus.NONE;
        }

        return status;
    }

    /**
     * Compares only the playlist's own current index with the shown index and does not consult the
     * service.
     */
    private boolean isCurrentTrack() {
        return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
    }

    /**
     * True whenever the bound service holds the same playlist, whichever track it is on.
     */
    private boolean isCurrentPlaylistTrack() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Adds to the playlist test that the service's track index equals the shown one. It does not
     * check whether audio is actually playing.
     */
    private boolean isCurrentPlaying() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                (audioService.currentTrackIndex == trackIndex);
    }

    private void hideDownloadProgress() {
        if(downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }

        if(downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * An index with no item leaves trackIndex and all views unchanged. Otherwise every part of the
     * screen is rebuilt for the new episode.
     */
    private void loadTrack(int index) {
        if(playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if(item != null) {
            // Set before anything else because getCurrentFile, the menu updaters and
            // syncPlaybackState all read trackIndex to find the shown item.
            trackIndex = index;

            String title = item.title;
            String description = item.description;

            String relativeDate = "";

            // A parsable date is shown relative to now, at minute resolution, with abbreviated
            // units and months. A date that cannot be parsed is shown as its raw string, and an
            // empty date hides the date view.
            if((item.date != null) && (item.date.length() > 0)) {
                Date date = DateParser.parse(item.date);
                Date now = new Date();

                if(date != null) {
                    CharSequence relativeDateText = DateUtils.getRelativeTimeSpanString(date.getTime(),
                            now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);

                    relativeDate = relativeDateText.toString();
                } else {
                    relativeDate = item.date;
                }
            }

            TextView titleText = (TextView)findViewById(R.id.title_text);
            if(titleText != null) {
                titleText.setText(title);
            }

            TextView trackTextView = (TextView)findViewById(R.id.track_text);
            if((index != -1) && (playlist != null)) {
                // The position is shown one-based. Example: index 2 in a five-item playlist passes
                // 3 and 5 to the x_of_y string.
                String trackText = getString(R.string.x_of_y, index + 1, playlist.size());
                if(trackTextView != null) {
                    trackTextView.setText(trackText);
                    trackTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if(trackTextView != null) {
                    trackTextView.setVisibility(View.GONE);
                }
            }

            TextView dateText = (TextView)findViewById(R.id.date_text);
            if((relativeDate != null) && (relativeDate.length() > 0)) {
                if(dateText != null) {
                    dateText.setText(relativeDate);
                    dateText.setVisibility(View.VISIBLE);
                }
            } else {
                if(dateText != null) {
                    dateText.setVisibility(View.GONE);
                }
            }

            TextView descriptionText = (TextView)findViewById(R.id.description_text);

            if(descriptionText != null) {
                // Only a null description gets the placeholder text; an empty description is set
                // as is.
                if(description == null) {
                    description = getString(R.string.no_description);
                }

                descriptionText.setText(description);
            }

            String artist = "";

            TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
            View artistHR = findViewById(R.id.artist_line);
            TextView artistText = (TextView)findViewById(R.id.artist_text);
            if(artist.length() > 0) {
                if(artistHeadingText != null) {
                    artistHeadingText.setVisibility(View.VISIBLE);
                }
                if(artistHR != null) {
                    artistHR.setVisibility(View.VISIBLE);
                }
                if(artistText != null) {
                    artistText.setText(artist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if(artistHeadingText != null) {
                    artistHeadingText.setVisibility(View.GONE);
                }
                if(artistHR != null) {
                    artistHR.setVisibility(View.GONE);
                }
                if(artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            updateStatusFor(item.uri);

            // Progress broadcasts show the download bar again while a download runs. Any other
            // state hides a bar left over from the previous episode.
            if(getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                hideDownloadProgress();
            }

            // The bar's maximum is the item duration times 1000. Example: a duration of 90 gives a
            // maximum of 90000, the same scale the positions use. With no positive duration the
            // previous maximum and total time stay.
            if(item.duration > 0) {
                setTotalTime(TimeFormatter.formatDuration(item.duration));

                if(getSeekBar() != null) {
                    seekBar.setMax(item.duration * 1000);
                }
            }

            // Runs after the maximum is set, so its Math.max compares the saved position against
            // this episode's own length.
            restoreProgress(item.uri);

            updateGotoMenuItem();
            updateCacheMenuItems();

            // Brings the play and pause buttons, blinking and status into line with the service
            // once the views hold the new episode.
            syncPlaybackState();

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast (" + AppUtils.getAppName(this, podcastId) + ")", "Show Track", title);
        }
    }

    /**
     * The item is visible when the service is bound, a track is shown, the service holds this
     * playlist, and the playlist's current track is not the one shown. The menu is invalidated
     * only when visibility actually changes.
     */
    private void updateGotoMenuItem() {
        if(goToCurrentTrackItem != null) {
            boolean visible = goToCurrentTrackItem.isVisible();
            boolean isVisible = (audioService != null) && (trackIndex != -1) && isCurrentPlaylistTrack() &&
                    !isCurrentTrack();
            if(visible != isVisible) {
                goToCurrentTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Only positive saved positions are applied; 0 resets the bar to 0.
     */
    private void restoreProgress(String file) {
        // Without a bound cache nothing changes. Example: a saved 45000 with a bar maximum of
        // 30000 raises the maximum to 45000 before setting the progress, so the thumb is not
        // clamped.
        if(audioCache != null) {
            int progress = audioCache.getProgress(file);

            if(progress > 0) {
                if(getSeekBar() != null) {
                    seekBar.setMax(Math.max(seekBar.getMax(), progress));
                    seekBar.setProgress(progress);
                    String timeText = TimeFormatter.formatTime(progress);
                    setCurrentTime(timeText);
                }
            } else if(getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    /**
     * canCache holds when the item can be downloaded and is not in the cache yet. Download shows
     * when canCache holds and isDownloadable allows it, cancel shows only while the download is
     * running, and delete shows once a downloadable item is cached. Without cache or playlist all
     * three are hidden. The menu is invalidated only if one of them changed.
     */
    private void updateCacheMenuItems() {
        boolean changed = false;

        if((audioCache != null) && (playlist != null)) {
            String file = getCurrentFile();
            boolean canCache = false;

            AudioItem item = playlist.getItem(trackIndex);
            if(item != null) {
                canCache = item.isDownloadable() && !audioCache.isDownloaded(file);
            }

            if(downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean isVisible = canCache && isDownloadable(file);
                if(visible != isVisible) {
                    downloadItem.setVisible(isVisible);
                    changed = true;
                }
            }
            if(cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean isVisible = (canCache && isDownloading(file));
                if(visible != isVisible) {
                    cancelDownloadItem.setVisible(isVisible);
                    changed = true;
                }
            }
            if(deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean isVisible = (item != null && item.isDownloadable() && audioCache.isDownloaded(getCurrentFile()));
                if(visible != isVisible) {
                    deleteItem.setVisible(isVisible);
                    changed = true;
                }
            }
        } else {
            if((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }

        if(changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * With no cache bound, the status text is left as it was.
     */
    private void updateStatusFor(String file) {
        if(audioCache != null) {
            CacheItem.CacheStatus status = audioCache.getState(file);
            setStatusFor(status);
        }
    }

    /**
     * Order of choice: local or cached items and items that can't be downloaded play at once;
     * downloadable items play from the cache if downloaded, stream in STREAM mode, or else are
     * downloaded.
     */
    private void playWithType(PlayMode playMode) {
        // An invalid index or a missing playlist makes play do nothing. Otherwise the service gets
        // this playlist and autoplay before the path is chosen, even when the chosen path only
        // starts a download.
        if((playlist == null) || (!playlist.isValidIndex(trackIndex))) {
            return;
        }

        if(audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if(item == null) {
            return;
        }
        // Local files, assets, live streams and items that cannot be downloaded are played
        // directly by the service, at the seek bar's position. That position is also stored in the
        // cache so the episode can resume there.
        if(item.isLocalFile() || item.isAsset() || item.isLiveStream() || !item.isDownloadable()) {
            // Local or cached file, or a live stream or other item that can't be downloaded (streamed)
            Intent i = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            i.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
            i.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            i.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
            if(audioCache != null) {
                audioCache.setProgress(item.uri, seekTo);
            }

            // Remote items show STREAMING and local ones show PLAYING until a state broadcast
            // replaces the status.
            setStatusFor(item.isRemote() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
            startAndBindService(i);
        } else if(!item.isLiveStream() && item.isDownloadable()) {
            if(audioCache != null) {
                if(audioCache.isDownloaded(item.uri)) {
                    // Play cached file
                    Intent i = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    i.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    i.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
                    audioCache.setProgress(item.uri, seekTo);

                    CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                    // The status is PLAYING unless the service is already on this file and reports
                    // that it is streaming.
                    if((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                        status = CacheItem.CacheStatus.STREAMING;
                    }
                    setStatusFor(status);
                    startAndBindService(i);
                } else if(playMode == PlayMode.STREAM) {
                    // Stream the file

                    Intent i = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    i.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    i.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", seekTo);
                    audioCache.setProgress(item.uri, seekTo);

                    CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
                    // A stream request shows STREAMING, or PLAYING when the service is already on
                    // this file and reports that it is cached.
                    if((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCached()) {
                        status = CacheItem.CacheStatus.PLAYING;
                    }
                    setStatusFor(status);

                    startAndBindService(i);
                } else {
                    // Download the file

                    if(isDownloadable(item.uri)) {
                        String file = item.uri;
                        if((file != null) && (file.length() > 0)) {
                            if(StorageUtils.isExternalStorageAvailable()) {
                                audioCache.setProgress(item.uri, getSeekPosition());
                                boolean result = audioCache.download(file, true);
                                if(!result) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            } else {
                // A downloadable item cannot be played or fetched without the cache, so the user
                // is told instead.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Acts only when the service is on this exact track. The cache state is set to PAUSED before
     * the PAUSE intent, and the intent goes through startService rather than the binder.
     */
    private void pausePlayback() {
        if((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                (audioService.currentTrackIndex == trackIndex)) {
            if(audioCache != null) {
                audioCache.setState(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }

            Intent i = new Intent("com.mivorio.dev430593.app453820.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(i);
        }
    }

    /**
     * Returns 0 when there is no bar, so play then starts from the beginning.
     */
    private int getSeekPosition() {
        if(getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * Finds the bar again on every call. When the service is prepared on this exact track, its
     * live position and duration are shown and the once-a-second updater is started if audio is
     * playing. Otherwise the cache's saved position for the shown item is shown. Nothing happens
     * until the service is bound.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if((seekBar != null) && (audioService != null)) {
            boolean isSameList = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isSameFile = (isSameList && (audioService.currentTrackIndex == trackIndex));

            if(audioService.isPrepared() && isSameFile) {
                seekBar.setMax(audioService.getDuration());

                int pos = audioService.getPosition();
                String timeText;
                // A position of 0 or below shows "0:00" rather than a formatted value.
                if(pos > 0) {
                    seekBar.setProgress(pos);
                    timeText = TimeFormatter.formatTime(pos);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTime(timeText);

                int dur = audioService.getDuration();
                timeText = (dur > 0) ? TimeFormatter.formatTime(dur) : "0:00";
                setTotalTime(timeText);

                boolean playing = audioService.isPlaying();
                if(playing) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                AudioItem item = null;
                if(playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                if((audioCache != null) && (item != null)) {
                    int pos = audioCache.getProgress(item.uri);

                    String timeText;

                    if(pos > 0) {
                        seekBar.setMax(Math.max(seekBar.getMax(), pos));
                        seekBar.setProgress(pos);
                        timeText = TimeFormatter.formatTime(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                } else {
                    seekBar.setProgress(0);
                }
            }

            // A new listener is installed on every call. It reacts only to user drags.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(!fromUser || (audioService == null)) {
                        return;
                    }
                    boolean isSameList = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean isSameFile = (isSameList && (audioService.currentTrackIndex == trackIndex));

                    // The service seeks only when it is on this exact track. The text and saved
                    // progress are updated in every case, so dragging the bar of an idle episode
                    // sets where playWithType will later start it.
                    if(isSameFile) {
                        audioService.seekTo(progress);
                    }

                    String timeText = TimeFormatter.formatTime(progress);
                    setCurrentTime(timeText);

                    if(audioCache != null) {
                        audioCache.setProgress(getCurrentFile(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button shows only when the service is playing and is on the shown track;
            // otherwise the play button shows.
            updateControlButtons(!audioService.isPlaying() ? false : isSameFile);
        }
    }

    /**
     * Pulls the state from the service and follows the same per-state steps as the STATE_CHANGED
     * broadcast. When the service is bound but on another track, the play button shows and the
     * time blinks.
     */
    private void syncPlaybackState() {
        if(audioService != null && isCurrentPlaying()) {
            updateControlButtons(audioService.isPlaying());

            PlaybackState state = audioService.getPlaybackState();
            if(state == PlaybackState.Playing) {
                updateSeekBar();
                startBlink();
                CacheItem.CacheStatus status = resolveStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                setStatusFor(status);
            } else if(state == PlaybackState.Paused) {
                stopBlink();
                CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                setStatusFor(status);
            } else if(state == PlaybackState.Stopped) {
                resetProgress();

                startBlink();
                CacheItem.CacheStatus status = resolveStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                setStatusFor(status);
            } else if(state == PlaybackState.Preparing) {
                // Preparing shows "buffering" only for a downloadable item the cache does not hold
                // yet; local or cached items keep their previous status.
                startBlink();

                if(playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if((item != null) && item.isDownloadable()) {
                        if((audioCache == null) || !audioCache.isDownloaded(item.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        } else if(audioService != null) {
            updateControlButtons(false);
            startBlink();
        }
    }

    /**
     * Plays in the user's default mode, which onStart reads from the preferences.
     */
    class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playWithType(playerType);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast30631");
        }
    }

    class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Receives the playback service's local broadcasts, registered in onStart and removed in
     * onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be an exact PlaybackState constant name, because valueOf
                // below rejects anything else.
                String state = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);
                AudioItem currentAudioItem = intent.getParcelableExtra("com.mivorio.dev430593.app453820.extra.CURRENT_ITEM");

                // The broadcast counts only when it is for player type 2 and its item is the
                // playlist's current item, which must also be the shown track. Every other state
                // broadcast resets this screen to stopped.
                if((playerType == 2) && (playlist != null) && (currentAudioItem != null) &&
                        (playlist.getCurrentIndex() == trackIndex) &&
                        (currentAudioItem.isSameAs(playlist.getCurrentItem()))) {

                    PlaybackState playbackState = PlaybackState.valueOf(state);

                    updateControlButtons(playbackState == PlaybackState.Playing);
                    CacheItem.CacheStatus status = null;

                    if(playbackState == PlaybackState.Playing) {
                        updateSeekBar();

                        startBlink();
                        status = resolveStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                    } else if(playbackState == PlaybackState.Paused) {
                        stopBlink();
                        status = CacheItem.CacheStatus.PAUSED;
                    } else if(playbackState == PlaybackState.Stopped) {
                        resetProgress();
                        startBlink();
                        status = resolveStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                    } else if(playbackState == PlaybackState.Preparing) {
                        startBlink();

                        if(playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if((item != null) && item.isDownloadable()) {
                                if((audioCache == null) || !audioCache.isDownloaded(item.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }

                        // Preparing returns early, so the buffering text is not replaced by a
                        // status and the go-to item is left alone.
                        return;
                    }

                    if(status != null) {
                        setStatusFor(status);
                    }

                    // Checked again after the status is set, because a playing track in this
                    // playlist may make the go-to-current-track item appear.
                    if(playbackState == PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                } else {
                    resetProgress();
                    updateControlButtons(false);
                    startBlink();
                }
            } else if("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                // Only positions for the shown file move the bar, and each one is also saved in
                // the cache so it survives leaving the screen.
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if(isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);

                    if(getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        String timeText = TimeFormatter.formatTime(seekPosition);
                        setCurrentTime(timeText);
                    }

                    if(audioCache != null) {
                        audioCache.setProgress(file, seekPosition);
                    }
                }
            } else if("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            } else if("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
                // When the service moves to another track in this same playlist, the screen
                // follows it. Broadcasts for other playlists are ignored.
                int newIndex = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", -1);

                if(newIndex != trackIndex && isCurrentPlaylistTrack()) {
                    loadTrack(newIndex);
                }
            } else if("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                // An error is shown only while the service is bound, even if the error concerns a
                // track this screen does not show.
                if(audioService != null) {
                    setStatusFor(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Receives the cache service's local broadcasts. All actions except LOADED are acted on only
     * when their uri or file matches the shown episode.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");

                if(cacheFile != null) {
                    // Either of the two cache files this screen loads may finish loading, and each
                    // can change which menu items apply.
                    if(cacheFile.equals("audio_cache.dat") ||
                            cacheFile.equals("Podcast30631_cache.dat")) {
                        updateCacheMenuItems();
                    }
                }
            } else if("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)) {
                    if(fromUri.equals(getCurrentFile())) {
                        updateCacheMenuItems();
                    }
                }
            } else if("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar is hidden,
                // the menus are updated and DOWNLOADED is shown.
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)) {
                    if(fromUri.equals(getCurrentFile())) {
                        hideDownloadProgress();

                        updateCacheMenuItems();

                        setStatusFor(CacheItem.CacheStatus.DOWNLOADED);

                        if((audioCache != null) && (playlist != null)) {
                            // Save current position
                            int position = -1;

                            // The live position is taken only when the service is on this very
                            // track, so the cache entry resumes where playback currently is.
                            if(isCurrentPlaying()) {
                                position = audioService.getPosition();
                            }

                            // -1 marks that the service is not on this track; then
                            // only the state is changed and the saved position stays.
                            if(position != -1) {
                                audioCache.setProgressWithState(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                audioCache.setState(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)) {
                    if(fromUri.equals(getCurrentFile())) {
                        // The deletion notice stays for 4500 ms. The delayed runnable then shows
                        // PLAYING or PAUSED from the service, or the cache state when the service
                        // is idle or unbound, and refreshes the menus.
                        setStatusMessage(context.getString(R.string.status_deleted));

                        if(handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(audioService != null) {
                                        if(audioService.isPlaying()) {
                                            setStatusFor(CacheItem.CacheStatus.PLAYING);
                                        } else if(audioService.isPaused()) {
                                            setStatusFor(CacheItem.CacheStatus.PAUSED);
                                        } else {
                                            if(audioCache != null) {
                                                CacheItem.CacheStatus status = audioCache.getState(getCurrentFile());
                                                setStatusFor(status);
                                            }
                                        }
                                    } else {
                                        if(audioCache != null) {
                                            CacheItem.CacheStatus status = audioCache.getState(getCurrentFile());
                                            setStatusFor(status);
                                        }
                                    }

                                    updateCacheMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast30631_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)) {
                    if(fromUri.equals(getCurrentFile())) {
                        setStatusFor(CacheItem.CacheStatus.CANCELLED);
                        updateCacheMenuItems();
                    }
                }
            } else if("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)) {
                    if(fromUri.equals(getCurrentFile())) {
                        // A non-empty error text from the cache is shown inside the error_message
                        // string; otherwise the generic ERROR label is used.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                        if((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusFor(CacheItem.CacheStatus.ERROR);
                        }
                        updateCacheMenuItems();
                    }
                }
            } else if("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILE");
                if((file != null) && (file.length() > 0)) {
                    if(file.equals(getCurrentFile())) {
                        // The status extra must be an exact CacheStatus constant name for valueOf;
                        // a missing extra is ignored.
                        String statusText = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATUS");
                        if(statusText != null) {
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusText);
                            setStatusFor(status);
                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the downloader's local broadcasts and reacts only to those for the shown file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)) {
                    if(fromUri.equals(getCurrentFile())) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev430593.app453820.extra.TOTAL_BYTES", 0);

                        // With a known total, a text message and the progress bar are shown, both
                        // scaled by toProgressValue; the bar hides once the scaled progress
                        // reaches the scaled maximum. With a total of 0 only the count of bytes
                        // received is shown.
                        if(totalBytes > 0) {
                            setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));

                            int scaledProgress = TimeFormatter.toProgressValue(progressBytes);
                            int scaledMax = TimeFormatter.toProgressValue(totalBytes);

                            if(downloadProgress == null) {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }

                            if(downloadProgress != null) {
                                downloadProgress.setMax(scaledMax);
                                downloadProgress.setProgress(scaledProgress);
                                downloadProgress.setVisibility(scaledProgress < scaledMax ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatBytes(context, progressBytes,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateCacheMenuItems();
                    }
                }
            } else if("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)) {
                    if(fromUri.equals(getCurrentFile())) {
                        setStatusFor(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            } else if("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)) {
                    if(fromUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                        if((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusFor(CacheItem.CacheStatus.ERROR);
                        }

                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reads the service position once, then reschedules itself every 1000 ms while audio plays. A
     * paused service gets one update and no reschedule. The loop also stops once onStop nulls the
     * bar or the service.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if((seekBar == null) || (audioService == null)) {
                return;
            }

            if(audioService.isPlaying() || audioService.isPaused()) {
                boolean isSameList = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean isSameFile = (isSameList && (audioService.currentTrackIndex == trackIndex));

                // The bar moves only when the service is on this exact track, though the
                // rescheduling check that follows applies to any track.
                if(isSameFile) {
                    int pos = audioService.getPosition();
                    if(pos > 0) {
                        seekBar.setProgress(pos);
                        String timeText = TimeFormatter.formatTime(pos);
                        setCurrentTime(timeText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                boolean playing = audioService.isPlaying();
                if(playing) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * A background of -1 leaves both headers as they are. The text colour is always passed on, and
     * -1 there makes applyThemeColor resolve the colour from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if(backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controlHeader = (LinearLayout)findViewById(R.id.music_controls);

            if(controlHeader != null) {
                controlHeader.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);

            if(episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Delegates to the shared static checker with this activity and the fixed "material" key.
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30631_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Finishes the activity explicitly before the default back handling runs.
     */
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Builds the controls, wires their click and context menus, looks up the podcast index and
     * restores the saved track index. Binding and receivers are left to onStart.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast30631_activity_title);

        // The episode controls layout is inflated into the stub. If inflation yields nothing, the
        // stub is hidden so no empty space remains.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of
            // taking the stub's.
            viewStub.setInflatedId(View.NO_ID);
            final View inflated = viewStub.inflate();
            if(inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(playClickListener);

            // Long-pressing the play button, the pause button or the buttons area opens the
            // context menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);

            registerForContextMenu(pauseButton);
        }

        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if(buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if(podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev430593.app453820.Podcast30631");
        }

        // Bundle.getInt returns 0 when the "Track" key is missing, so a bundle without it restores
        // the first track.
        if(savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if((playlist != null) && (trackIndex != -1)) {
                loadTrack(trackIndex);
            }
        }

        if(playlist != null && trackIndex ==-1) {
            final Intent intent = getIntent();

            if(intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast30631_PlaylistManager.getPlaylist();
                loadTrack(index);
            }
        }
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 makes the controls take their colour from the toolbar theme until a swatch
        // arrives.
        applyThemeColor(-1);
    }

    /**
     * The menu is built only when both the cache and the playlist are present. Item ids 11 to 19
     * are handled in onContextItemSelected.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if(menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The first branch covers a downloadable episode not yet cached, with download, cancel,
        // stream, pause and stop entries. The other two branches cover cached or non-downloadable
        // episodes with play, pause and stop.
        if((audioCache != null) && (playlist != null)) {
            AudioItem item = playlist.getItem(trackIndex);
            if((item != null) && item.isDownloadable() && !audioCache.isDownloaded(getCurrentFile())) {
                // Item is downloadable and we don't have the current file yet
                if(downloadEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if(isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheStatus status = getCacheStatus(getCurrentFile());
                // Stream is offered only when the cache state is not STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED.
                boolean canStream = ((status != CacheItem.CacheStatus.STREAMING) &&
                        (status != CacheItem.CacheStatus.DOWNLOADING) &&
                        (status != CacheItem.CacheStatus.DOWNLOADED) &&
                        (status != CacheItem.CacheStatus.PLAYING) &&
                        (status != CacheItem.CacheStatus.PAUSED));
                if(canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if(isCurrentPlaying() && (audioService.isPlaying())) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if(isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if(audioService == null) {
                if(!isCurrentPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if(!isCurrentPlaying() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                if(isCurrentPlaying() && (audioService.isPlaying())) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if(isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears only when the bar is past 0, and delete appears only when the file is
            // cached, whatever branch ran above.
            if((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if(audioCache.isDownloaded(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Handles ids 11 to 19; any other id goes to the superclass. Download, cancel, delete and
     * rewind act on the shown episode, while pause and stop act only when the service is on it.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        int menuItemIndex = menuItem.getItemId();

        Intent i = null;

        PlayMode playMode = null;

        switch(menuItemIndex) {
            case 11:
                if(playlist == null) {
                    break;
                }
                AudioItem item = playlist.getItem(trackIndex);
                if(item == null) {
                    break;
                }

                // A fresh request code is used so this download-and-play PendingIntent is not
                // merged with an earlier one. When the cache is not bound, the same request is
                // sent to the cache service as an intent with autoplay extras.
                int requestCode = RequestCodes.next();
                PendingIntent pi = Podcast30631.createPlayPendingIntent(this, playlist, trackIndex, item.title,requestCode);
                if(audioCache != null) {
                    audioCache.startDownload(getCurrentFile(), false, true, pi);
                } else {
                    i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());

                    i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                    i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", pi);
                    startService(i);
                }

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast30631");
                break;
            case 12:
                if(audioCache != null) {
                    audioCache.download(getCurrentFile(), false);
                } else {
                    i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());

                    i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(i);
                }
                break;
            case 13:
                if(audioCache != null) {
                    audioCache.cancelDownload(getCurrentFile());
                }
                break;
            // Stream sets STREAM and falls through into Play. Play on its own uses the default
            // mode from the preferences.
            case 14:
                playMode = PlayMode.STREAM;
            case 15:
                if(playMode == null) {
                    playMode = playerType;
                }

                playWithType(playMode);

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast30631");

                break;
            case 16:
                if(isCurrentPlaying()) {
                    pausePlayback();
                }
                break;
            case 17:
                if(isCurrentPlaylistTrack()) {
                    i = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
                break;
            // Rewind seeks the service to 0 and clears the saved position of the playlist's
            // current item. The bar is reset only when the service is on the shown track.
            case 18:
                if(isCurrentPlaylistTrack()) {
                    audioService.seekTo(0);

                    if((audioCache != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null) {
                            audioCache.setProgress(currentItem.uri, 0);
                        }
                    }

                    if((getSeekBar() != null) && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        return true;
                    }
                }
                break;
            case 19:
                if(audioCache != null) {
                    audioCache.deleteFile(getCurrentFile());
                } else {
                    i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), com.mivorio.dev430593.app453820.AudioCacheService.class);
                    i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    startService(i);
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Inflates the menu and keeps the four items that later updaters toggle. Share is pinned as an
     * action with its icon when enabled, or removed from the menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if(shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new intent takes the manager's playlist when it has one and loads the requested track. A
     * missing index keeps the episode shown.
     */
    public void onNewIntent(Intent intent) {
        if(intent != null) {
            setIntent(intent);

            Playlist newPlaylist = Podcast30631_PlaylistManager.getPlaylist();
            if(newPlaylist != null) {
                playlist = newPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if(index != -1) {
                loadTrack(index);
            }
        }
    }

    /**
     * Each options item mirrors its context menu entry, with share, preferences and
     * go-to-current-track added.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;

        switch(item.getItemId()) {
            case R.id.download:
                if(audioCache != null) {
                    audioCache.download(getCurrentFile(), false);
                } else {
                    i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;
            case R.id.cancel_download:
                if(audioCache != null) {
                    audioCache.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if(audioCache != null) {
                    audioCache.deleteFile(getCurrentFile());
                } else {
                    i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", getCurrentFile());
                    startService(i);
                }
                return true;
            case R.id.preferences:
                i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                return true;
            case R.id.share:
                // The share text is the title followed by the uri. Example: title T, artist A,
                // album B and no date give "T (A, B) uri"; album B alone gives "T (B) uri". A date
                // that cannot be parsed is left out, but the brackets stay.
                String shareText = "";
                String title = getTitle().toString();

                if(playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if(currentItem != null) {
                        String trackTitle = currentItem.title;
                        String trackArtist = currentItem.artist;
                        String trackAlbum = currentItem.album;
                        String trackDate = currentItem.date;

                        boolean hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));
                        boolean hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
                        boolean hasDate = ((trackDate != null) && (trackDate.length() > 0));

                        if(hasArtist || hasAlbum || hasDate) {
                            trackTitle += " (";
                            if(hasArtist) {
                                trackTitle += trackArtist;
                                if(hasAlbum) {
                                    trackTitle += ", " + trackAlbum;
                                }
                                if(hasDate) {
                                    Date date = DateParser.parse(trackDate);
                                    if(date != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if(hasAlbum) {
                                trackTitle += trackAlbum;
                                if(hasDate) {
                                    Date date = DateParser.parse(trackDate);
                                    if(date != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if(hasDate) {
                                Date date = DateParser.parse(trackDate);
                                if(date != null) {
                                    trackTitle +=
                                            DateUtils.formatDateTime(this, date.getTime(),
                                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            trackTitle += ")";
                        }

                        shareText = trackTitle + " ";

                        shareText = shareText + (currentItem.uri);
                    }
                    // When a playlist exists, title is replaced by the built text, which is empty
                    // if no item is shown. The activity title is used only when the playlist is
                    // null.
                    title = shareText;
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

                startActivity(shareIntent);

                return true;
            case R.id.rewind:
                if(isCurrentPlaylistTrack()) {
                    audioService.seekTo(0);

                    if((audioCache != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if(currentItem != null) {
                            audioCache.setProgress(currentItem.uri, 0);
                        }
                    }

                    if((getSeekBar() != null) && isCurrentPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if(isCurrentPlaylistTrack()) {
                    i = new Intent("com.mivorio.dev430593.app453820.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
                return true;
            // Jumps the screen to the playlist's current track, or tells the user why it cannot.
            case R.id.goto_current_track:
                if(playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if(index != -1) {
                        loadTrack(index);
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

    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes every visibility each time the menu is prepared. Go-to shows only when the
     * service holds this playlist and its current track differs from the shown one, and the three
     * download items also require downloadEnabled.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(goToCurrentTrackItem != null) {
            if((playlist != null) && (audioService != null)) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                goToCurrentTrackItem.setVisible(isSamePlaylist && (currentIndex != -1) && (currentIndex != trackIndex));
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        if(downloadEnabled && (audioCache != null) && (playlist != null)) {
            String file = getCurrentFile();
            boolean isDownloadable = false;

            AudioItem item = playlist.getItem(trackIndex);
            if(item != null) {
                isDownloadable = item.isDownloadable() && !audioCache.isDownloaded(file);
            }

            if(downloadItem != null) {
                downloadItem.setVisible(isDownloadable && isDownloadable(file));
            }
            if(cancelDownloadItem != null) {
                // Unlike updateCacheMenuItems, cancel here also shows for a queued download.
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(file));
            }
            if(deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCache.isDownloaded(getCurrentFile()));
            }
        } else {
            if(downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if(deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Fills the playlist from the manager if needed and shows the saved or requested track. It
     * then binds both services and registers the receivers once each. The audio service is only
     * bound here, not started; startAndBindService starts it when playback is requested.
     */
    public void onStart() {
        super.onStart();

        if(playlist == null) {
            playlist = Podcast30631_PlaylistManager.getPlaylist();
        }

        if(playlist != null) {
            if(trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                final Intent intent = getIntent();
                if(intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if(index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The two flags together keep a second bind request from being made while one is already
        // pending or bound.
        if(!audioBound && !audioBinding) {
            audioBinding = true;
            Intent i = new Intent("com.mivorio.dev430593.app453820.audio.action.START",null,getApplicationContext(), AudioService.class);
            i.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if(!audioCacheBound && !audioCacheStarting) {
            audioCacheStarting = true;
            Intent i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), com.mivorio.dev430593.app453820.AudioCacheService.class);
            startService(i);

            // The cache service is started as well as bound, and BIND_IMPORTANT raises its
            // priority while this screen holds it.
            final int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
            bindService(i, audioCacheConnection, flags);
        } else if(audioCacheBound && (audioCache != null)) {
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.loadAndMerge("Podcast30631_cache.dat");
        }

        // Each receiver is created and registered only when its field is null; onStop nulls the
        // fields after unregistering, so each start registers exactly once.
        if(audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if(fileDownloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev430593.app453820.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev430593.app453820.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloadFilter);
            }
        }

        if(audioCacheReceiver == null) {
            // The cache filter covers all the actions the cache receiver handles, LOADED and
            // DOWNLOADING too.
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
            if(audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, cacheServiceFilter);
            }
        }

        // Has an effect only if the audio service is already connected; otherwise
        // onServiceConnected calls it.
        updateSeekBar();
    }

    /**
     * The cache is saved before unbinding, while the reference is still valid. Services are
     * unbound even when a bind is only pending, and all receivers are removed, so no broadcasts
     * reach a stopped screen.
     */
    public void onStop() {
        super.onStop();

        AudioCacheService.saveCacheIfChanged(this, audioCache);

        if(audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }
        if(audioCacheBound || audioCacheStarting) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarting = false;
            audioCache = null;
        }
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if(audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Cleared so the next start looks these views up again instead of reusing old references.
        statusText = null;
        seekBar = null;
    }
}
