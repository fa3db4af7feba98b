/*
 * Shows a podcast's episode list in a RecyclerView and drives playback and offline caching through
 * two bound services, AudioService and AudioCacheService. onCreate either builds the playlist
 * straight from resource arrays or asks Podcast26373_PlaylistManager to load or expand a saved
 * JSON playlist; the manager answers with local broadcasts and hands the result back through the
 * static setLastPlaylist/getLastPlaylist slot. onStart binds both services and registers four
 * local receivers, and onStop undoes all of it in reverse and saves the playlist, list position
 * and cache. The service connections, the receivers, the context-menu handlers and CacheSyncTask
 * all share the playlist, audioService and cacheService fields, and each of them checks for null
 * because any of the three may be missing at that moment. Per-episode actions come from a context
 * menu whose group id selects the branch in onContextItemSelected and whose item id carries the
 * list position.
 */
package com.mivorio.dev430593.app453820;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as its own click listener for the transport buttons and as PlaylistAdapter's episode-click
 * and context-menu listener; refreshTrackList passes this activity to the adapter in all three
 * roles.
 */
public class Podcast26373 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Gates the download and download-and-play entries in onCreateItemContextMenu; being static,
     * it holds one value for every instance of this activity.
     */
    private static boolean downloadEnabled;
    /**
     * Shared helper that isParentReachable asks whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private int toolbarColor;
    /**
     * Last text put in the track title view; onSaveInstanceState saves it and onCreate shows it
     * again after recreation.
     */
    private String statusText;
    /**
     * When set, index 0 is played once, either when the audio service connects or in
     * refreshTrackList, and the flag is then cleared; autoPlayTrack takes priority over it.
     */
    private boolean autoPlayFirst;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; onCreate sets it
     * for expandable playlists, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * A single Toast reused by displayToast, so quick repeated toggles replace the visible text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    /**
     * The three can-set flags gate context groups 1, 2 and 3 (ringtone, notification, alarm) in
     * onContextItemSelected; if a flag is false, choosing that entry does nothing but still counts
     * as handled.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * shareEnabled adds the per-episode share entry and gates its handler; shareAsAction decides
     * whether the toolbar share item is pinned as an action or removed.
     */
    private boolean shareEnabled = false;
    private boolean shareAsAction = false;
    /**
     * The list on screen; null until the first build, load or expand finishes, and replaced
     * wholesale when the playlist manager delivers a new one, so every use checks for null first.
     */
    private Playlist playlist;
    private AudioCacheApi playlistSource;
    /**
     * Remembers that the refresh spinner should be running; it is needed because refreshItem does
     * not exist until onCreateOptionsMenu runs, and that method starts the spinner when this is
     * set.
     */
    private boolean startProgressWhenReady;
    /**
     * Refresh menu item whose action view serves as the spinner; null before the menu exists or
     * when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * pendingRingtoneType and pendingTrackPosition keep a set-as request alive across the
     * permission dialog, the system settings screen and their callbacks; -1 means nothing is
     * pending, and every outcome resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPosition = -1;
    /**
     * True when the track arrays call for the playlist manager to expand them; only then is the
     * playlist loaded and saved as Podcast26373_playlist.json, refreshed in onRestart, and saved
     * in onStop.
     */
    private boolean playlistExpandable;
    /**
     * -1 until onCreate fills it from AppUtils; used to name the app in the fallback share text.
     */
    int podcastId = -1;
    /**
     * Set true when the framework asks for a non-configuration instance, which happens during a
     * configuration change, and set false again in onPause.
     */
    private boolean retainingConfig;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it is consumed once, by
     * whichever of onServiceConnected and refreshTrackList first finds both playlist and service
     * ready.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The Requested flags are set when bindService is called and the Bound flags once the
     * connection arrives; onStop unbinds when either is set, so a bind still in flight is released
     * too, and onStart checks both so it never binds twice.
     */
    private boolean playerBound = false;
    private boolean playerBindRequested = false;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Service instances taken from the binders; they stay null until the connections arrive, and
     * onStop and onDestroy null them again.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Only the most recent cache sync task is kept, so starting a new one or stopping the activity
     * can cancel it.
     */
    private CacheSyncTask syncTask;
    /**
     * Managed-dialog ids passed to showDialog; onCreateDialog builds each dialog once and
     * onPrepareDialog fills it on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_INFO = 3;
    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState also reads its
     * scroll position from it.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the info dialog's content and state, so onSaveInstanceState can
     * store them and onPrepareDialog can rebuild the dialog after recreation; showingTrackInfo is
     * cleared when the dialog is dismissed.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is non-null only while a fetch is pending and is saved
     * in the bundle, so after recreation onCreate and onPrepareDialog restart the fetch for it.
     */
    AudioItem infoItem;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared against a stream uri in isNewErrorHtml; it is saved in the bundle, and the volatile
     * modifier makes a write from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Flipped on every blinkTimer run, so consecutive runs alternately show and hide the
     * current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that constructed the activity;
     * showTrackInfo and the info-fetch error paths use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    private static final int SHORT_TOAST = Toast.LENGTH_SHORT;
    /**
     * Action and extra keys for intents sent to AudioService; buildPlayIntent and playTrack must
     * use the same keys the service reads.
     */
    private final static String ACTION_PLAY = "com.mivorio.dev430593.app453820.audio.action.PLAY";
    private final static String EXTRA_TRACK_INDEX = "com.mivorio.dev430593.app453820.extra.TRACK_INDEX";
    private final static String EXTRA_PLAYER_TYPE = "com.mivorio.dev430593.app453820.extra.PLAYER_TYPE";
    private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev430593.app453820.extra.PLAYLIST_ID";
    private final static String EXTRA_TITLE = "com.mivorio.dev430593.app453820.extra.TITLE";
    private final static String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT";
    private final static String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX";
    private final static String EXTRA_SEEK_TO = "com.mivorio.dev430593.app453820.extra.SEEK_TO";
    /**
     * Wraps buildPlayIntent in a service PendingIntent with flags 0; because a matching
     * PendingIntent would otherwise be reused with its old extras, the caller passes a fresh
     * requestCode from RequestCodes.next for each download-and-play request.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }
    /**
     * Builds an explicit ACTION_PLAY intent for AudioService that carries the track index, player
     * type 2, the playlist id when there is a playlist, the manager prefix, an optional title, and
     * a nested PendingIntent that starts the manager's load of Podcast26373_playlist.json.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent i = new Intent(ACTION_PLAY, null, context, AudioService.class);
        i.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        i.putExtra(EXTRA_PLAYER_TYPE, 2);
        if(playlist != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        i.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast26373_PlaylistManager.getPrefix());
        // The title extra is added only when the title is non-empty, so a receiver reading
        // EXTRA_TITLE gets null rather than an empty string.
        if(title != null && !title.isEmpty()) {
            i.putExtra(EXTRA_TITLE, title);
        }
        Intent playlistLoadIntent = Podcast26373_PlaylistManager.buildLoadIntent(context, "Podcast26373_playlist.json");
        // A separate request code keeps this nested load PendingIntent distinct from the outer
        // play PendingIntent and from earlier ones.
        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, 0);
        i.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, playlistLoadPendingIntent);
        return i;
    }
    /**
     * Builds the share text "listening to" plus a description; with a title it is the title, an
     * optional parenthesised artist, album and abbreviated publication date, a space and the uri;
     * without a title it is the uri alone. For example, title Intro, artist Ann, album Live and no
     * date give Intro (Ann, Live) followed by a space and the uri.
     */
    private String describeTrack(AudioItem item) {
        String descr = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String pubDateStr = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = pubDateStr != null && pubDateStr.length() > 0;
                // Parentheses are added only when at least one of artist, album or date is
                // present, so a bare title yields just the title, a space and the uri.
                if(hasArtist || hasAlbum || hasDate) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    if(hasArtist) {
                        sb.append(artist);
                        if(hasAlbum) {
                            sb.append(", ").append(album);
                        }
                        if(hasDate) {
                            // The date string is parsed by DateParser and formatted with the
                            // device locale, showing the date with an abbreviated month.
                            Date pubDate = DateParser.parse(pubDateStr);
                            sb.append(", ").append(DateUtils.formatDateTime
                                    (this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
                        }
                    } else if(hasAlbum) {
                        sb.append(album);
                        if(hasDate) {
                            Date pubDate = DateParser.parse(pubDateStr);
                            sb.append(", ").append(DateUtils.formatDateTime
                                    (this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
                        }
                    } else if(hasDate) {
                        Date pubDate = DateParser.parse(pubDateStr);
                        sb.append(DateUtils.formatDateTime
                                (this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                // The title is non-empty on this branch, so a single space always separates it
                // from the uri.
                if(title.length() > 0) {
                    title += " ";
                }
                descr = title + item.uri;
            } else {
                String uriStr = item.uri;
                if(uriStr != null && uriStr.length() > 0) {
                    descr = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, descr);
    }
    /**
     * When the audio service connects, the playlists are reconciled: an empty service receives
     * this activity's playlist; a service already holding the same playlist lends its instance, so
     * the screen and the service share one Playlist object; a service playing a different playlist
     * is left untouched.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service rather than the service itself, and the
            // lookup may yield null, which is why the block below tests audioService again.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            playerBound = true;
            if(playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if(currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                } else {
                    // Adopting the service's instance makes the list show the service's current
                    // index and playback state; the adapter is re-pointed so the rows read from
                    // the same object.
                    if(playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                // The cache sync runs again now that the service can tell which item is playing.
                startCacheSync();
                // autoPlayTrack wins over autoPlayFirst, and both are cleared after use, so a
                // later reconnect cannot replay the track.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if(autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Rebuilds the options menu so the go-to-current-track item reflects the newly known
            // service in onPrepareOptionsMenu.
            supportInvalidateOptionsMenu();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            playerBound = false;
        }
    };
    /**
     * When the cache service connects, it is told to use audio_cache.dat and to merge this
     * podcast's Podcast26373_cache.dat, is handed to the adapter so rows can show cache state, and
     * a sync pass starts; onStart repeats the two file calls when the service is already bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast26373_cache.dat");
            // Re-enables auto play on the audio service when it is playing this activity's
            // playlist.
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if(adapter != null) {
                adapter.setCacheService(cacheService);
            }
            startCacheSync();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On disconnect the adapter is detached from the cache service, so rows stop querying
            // a service that is gone.
            cacheBound = false;
            playlistSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if(adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };
    /**
     * Each run shows or hides the current-time label according to blinkVisible and then flips it,
     * so successive runs make the label blink.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible
                        ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and the time label, then reposts itself after
     * 1000 ms only while the service is playing, so the loop ends by itself on pause or stop and
     * must be posted again to restart.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int currentPos = audioService.getPosition();
                    // A position of -1 shows 0:00 instead of formatting the -1.
                    if(currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.formatTime(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * Called by the info-fetch callbacks; it clears infoTask and infoItem at once, so a save from
     * then on no longer restarts the fetch, and then posts to the handler so dismissing the
     * progress dialog and showing the info dialog happen on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        infoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_INFO);
                    String summary;
                    // StreamInfo.empty() is compared by reference; that marker or null produces a
                    // dialog with only the item title and its description.
                    if(info != null && info != StreamInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        String name = info.getSongTitle();
                        // A non-empty song title is placed under the item title after a blank
                        // line; for example, Show and Track A become Show, an empty line, then
                        // Track A.
                        if(name.length() > 0) {
                            name = item.title + sep + sep + name;
                        } else {
                            name = item.title;
                        }
                        trackInfoTitle = name;
                        StringBuilder sb = new StringBuilder();
                        // A non-zero status selects the online wording, and zero the offline
                        // wording.
                        int statusId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        sb.append(getString(statusId)).append(sep);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(sep);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(sep);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(sep);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        summary = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        summary = "";
                    }
                    trackInfoShoutcast = summary;
                    // This path never fills artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset is reset so a newly shown dialog starts at the top of its
                    // description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }
    /**
     * Returns true when the uri is non-null and differs from lastBadHtml, and false for a null
     * uri; onPrepareDialog uses it to decide whether a live stream is queried or shown at once
     * with empty stream info.
     */
    private boolean isNewErrorHtml(String uriStr) {
        if(uriStr != null) {
            return !uriStr.equals(lastBadHtml);
        }
        return false;
    }
    /**
     * Applies the repeat mode to the service and the playlist and stores its name under
     * REPEAT_MODE in a private preferences file; commit writes synchronously, and a toast appears
     * only for a non-empty message, so the menu entries, which pass null, change it silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String displayMsg) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app453820.SoundBoardActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(displayMsg != null && displayMsg.length() > 0) {
            displayToast(displayMsg);
        }
    }
    /**
     * Changes only the activity's playlist object; unlike repeat mode, shuffle is neither sent to
     * the service nor stored in preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String displayMsg) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
        }
        if(displayMsg != null && displayMsg.length() > 0) {
            displayToast(displayMsg);
        }
    }
    // Brings the service's playlist in line with a freshly loaded one, keeping the current track if possible.
    private void syncServicePlaylist(Playlist newList) {
        // Does nothing without a service or a new list; if the service has no playlist, the new
        // one is handed over directly. Both callers have already assigned the new list to
        // playlist, so the isEqualTo check below compares the service's list with the new one.
        if(audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if(oldList != null) {
                Playlist.prepare();
                if(!oldList.isEqualTo(playlist)) {
                    if(!oldList.isSamePlaylist(newList)) {
                        // When the service plays a different playlist, it is left alone and the
                        // method ends without handing over the new list.
                        return;
                    }
                    int trackNum = oldList.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the
                    // service's current item; otherwise the item is looked up in the new list,
                    // first as an item and then by uri. For example, if the item is found at 6,
                    // the new list's current index becomes 6; if it is not found, -1 fails
                    // isValidIndex and the new list keeps its own index.
                    if(trackNum == -1 || !AudioItem.areSame(oldList.getItem(trackNum), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null) {
                            trackNum = newList.indexOf(item);
                            if(trackNum == -1) {
                                trackNum = newList.indexOf(item.uri);
                            }
                        } else {
                            trackNum = -1;
                        }
                    }
                    if(newList.isValidIndex(trackNum)) {
                        newList.setCurrentIndex(trackNum);
                    }
                }
                // The service's playback state is copied into the new list so the rows keep
                // showing playing or paused correctly after the swap.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 2;
        }
    }
    /**
     * Stores the text so it survives recreation and looks the view up lazily; trackTitleView is
     * nulled in onStop and playTrack, so the next call finds the current view.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    /**
     * Same lazy lookup as setStatusText, for the current-time label.
     */
    private void setCurrentTime(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    /**
     * True only when there is a cache service and a non-empty file name and the file at the
     * service's path exists; CacheSyncTask calls it from its background thread.
     */
    private boolean cacheFileExists(AudioCacheService cacheService, String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }
    /**
     * Moves the playlist cursor, then needs both the adapter's item at that index and a service;
     * it hands the playlist to the service, asks it to play the index through startService, which
     * keeps it running beyond the binding, and binds if not yet bound.
     */
    private void playTrack(int trackNum) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackNum);
        }
        // The item comes from the adapter, so the index must be valid for the list currently on
        // screen; an invalid index gives no item and the method stops after moving the cursor.
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem currentItem = adapter != null
                ? adapter.getItem(trackNum) : null;
        if(currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svcIntent.putExtra(EXTRA_TRACK_INDEX, trackNum);
            if(cacheService != null) {
                // Saved progress from the cache service is added as a seek offset, so a partly
                // heard episode resumes where it stopped; an offset of 0 seeks to the start and a
                // negative value adds no seek extra.
                int offset = cacheService.getProgress(currentItem.uri);
                if(offset >= 0) {
                    svcIntent.putExtra(EXTRA_SEEK_TO, offset);
                }
            }
            startService(svcIntent);
            // Dropping the cached view makes the next setStatusText look it up again.
            trackTitleView = null;
            if(!playerBound) {
                playerBindRequested = true;
                bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    /**
     * Returns the fixed string podcast_event.
     */
    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }
    /**
     * Seeds the manager's handoff slot with an empty playlist built with this podcast's path, the
     * MANUAL source, the current shuffle mode and repeat OFF, passes the resource ids of the track
     * arrays, and starts the expand. The result returns as PLAYLIST_EXPANDED or ERROR to
     * PlaylistManagerReceiver, which stops the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast26373.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast26373_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast26373/podcast_playlist_25";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.mivorio.dev430593.app453820.Podcast26373_Episode";
        // setLastPlaylist is a static handoff that the manager and PlaylistManagerReceiver also
        // use, so the seed playlist must be set before startService and is later replaced there by
        // the expanded result.
        Podcast26373_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26373_track_files);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26373_track_titles);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26373_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26373_track_types);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast26373_playlist.json");
        // Tells the manager to save the expanded list to the file itself, which is why the
        // PLAYLIST_EXPANDED branch of the receiver does not call savePlaylist.
        intent.putExtra
                ("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }
    /**
     * Creates the adapter on the first call and afterwards only re-points it, then restores the
     * scroll position and applies any pending auto-play request. A request plays only when the
     * service is stopped, or paused on another playlist, so a paused episode of this list is not
     * restarted; for example, autoPlayTrack 3 while another podcast is playing plays nothing, and
     * the request is still discarded.
     */
    private void refreshTrackList() {
        if(trackList == null) {
            return;
        }
        if(trackList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter
                    (this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast26373);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
                // The cache service is set only when bound, so an adapter that already has one
                // does not lose it here.
                if(cacheService != null) {
                    adapter.setCacheService(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean isMainPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isMainPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if(autoPlayFirst) {
                boolean isMainPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isMainPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request pending, the method returns before clearing
                // autoPlayFirst.
                return;
            }
            autoPlayFirst = false;
        }
    }
    /**
     * Prefers the playlist's shuffle mode, then the service's, and defaults to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Scrolls to the row index saved under listIndex in this activity's private preferences, or to
     * 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }
    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, plus the playlist's
     * playback state name and current index; onPause and the refresh action call it so
     * restoreScrollPosition can return to the same row.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Creates the toast once and then only swaps its text, so messages replace one another rather
     * than stacking.
     */
    private void displayToast(String msg) {
        if(toast == null) {
            toast = Toast.makeText(Podcast26373.this, "", SHORT_TOAST);
        }
        if(toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }
    /**
     * True when the service holds this same playlist; prev and next use it to choose between
     * commanding the service and moving the cursor locally, and AudioServiceReceiver uses it to
     * drop other playlists' broadcasts.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    private void startCacheSync() {
        // Each call cancels the earlier task and starts a new one; the field keeps only the latest
        // one, and that is the one onStop cancels.
        if(syncTask != null) {
            syncTask.cancel(true);
        }
        // A new task object is needed on every call because an AsyncTask instance can be executed
        // only once.
        syncTask = new CacheSyncTask();
        if(syncTask != null) {
            syncTask.execute();
        }
    }
    /**
     * Stores the request as pending, then acts at once if WRITE_EXTERNAL_STORAGE is held, mapping
     * 1, 2 and 3 to ringtone, notification and alarm; other values do nothing. Otherwise it asks
     * for the permission, after a rationale dialog when the platform advises one, using the type
     * as the request code so onRequestPermissionsResult knows which kind to set.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackPosition) {
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = trackPosition;
        boolean hasPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if(hasPermission) {
            switch(ringtoneType) {
                case 1: {
                    setAsRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
        } else {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is read from pendingRingtoneType when
                                        // the button is clicked, which holds the type stored at
                                        // the top of the method.
                                        ActivityCompat.requestPermissions(Podcast26373.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRingtoneType);
                                        break;
                                    }
                                    // The negative button and cancelling the dialog both drop the
                                    // pending request, so a later permission grant from elsewhere
                                    // does not act on it.
                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        }
    }
    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showPermissionRationale(String rationaleMsg,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        Dialog dlg = new AlertDialog.Builder(this)
                .setMessage(rationaleMsg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dlg.show();
    }
    /**
     * Returns Settings.System.canWrite on API 23 and above; below that there is no runtime check
     * for this permission, so it returns true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }
    /**
     * Stores the request as pending and offers to open the system screen that grants settings
     * write access for this package; the result arrives in onActivityResult with request code 50,
     * which rechecks and continues to the storage-permission step.
     */
    private void requestSettingsPermission(int ringtoneType, int trackPosition) {
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = trackPosition;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev430593.app453820"));
                                startActivityForResult(intent, Podcast26373.WRITE_SETTINGS_REQUEST);
                                break;
                            }
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }
    /**
     * Returns true when there is no telephony manager or the phone type is anything other than
     * PHONE_TYPE_NONE; setAsRingtone refuses only the ringtone type when it returns false.
     */
    private boolean isNotGsmPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return(tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * Request code for the settings screen; it lies outside the 1 to 3 range used as permission
     * request codes.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the material key.
        return navHelper.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26373_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A background colour of -1 is ignored, so the previous toolbar colour is kept.
        if(bgColor != -1) {
            toolbarColor = bgColor;
        }
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen a granted write permission resumes the pending
        // request through the storage-permission step, and a refusal drops it; the super call runs
        // in either case.
        if(requestCode == WRITE_SETTINGS_REQUEST) {
            if(canWriteSettings()) {
                if(pendingRingtoneType != -1 && pendingTrackPosition != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackPosition);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types passed by setRingtoneWithPermission; an
        // empty grantResults array, as for an interrupted request, counts as a denial. Other codes
        // go to the superclass.
        switch(requestCode) {
            case 1: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, including codes handled by the
        // superclass.
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }
    @Override
    public void onStart() {
        super.onStart();
        // The default play mode is re-read on each start, so a change made in the preferences
        // screen applies on return.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        if(!playerBound && !playerBindRequested) {
            playerBindRequested = true;
            // Binds with a START action intent that carries player type 2; playback itself is
            // started later through startService in playTrack or onClick.
            Intent startIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            // The cache service is started as well as bound so it can outlive the binding, and
            // BIND_IMPORTANT raises its priority while this activity is bound.
            Intent startIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if(cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast26373_cache.dat");
        }
        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so repeated starts never register twice; LocalBroadcastManager delivers only
        // broadcasts sent inside this app's process.
        if(cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if(cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Listens for the outcome of load, save and expand requests sent to the playlist manager.
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev430593.app453820.Podcast26373.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast26373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast26373.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast26373.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev430593.app453820.Podcast26373.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when it came from the manager and the manager is not already
        // saving or expanding.
        if(playlistExpandable && !Podcast26373_PlaylistManager.isSavingOrExpanding(Podcast26373.this)) {
            savePlaylist();
        }
        if(syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding also covers a bind still in flight, and both flags are reset so the next
        // onStart binds afresh.
        if(playerBound || playerBindRequested) {
            unbindService(audioConnection);
            playerBound = false;
            playerBindRequested = false;
        }
        // The adapter is detached from the cache service before the service reference is dropped.
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        if(adapter != null) {
            adapter.setCacheService(null);
        }
        // The cache is saved before the unbind below sets cacheService to null, while the
        // reference is still available.
        AudioCacheService.saveCacheIfChanged(Podcast26373.this, cacheService);
        if(cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if(cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if(audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped and looked up again on demand after the next start; the
        // spinner is stopped because the manager's reply may arrive while no receiver is
        // registered.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreScrollPosition returns to the same
        // row after any restart.
        saveListPosition();
        retainingConfig = false;
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Checks in order that external storage is mounted, that there is a playlist and a valid item,
     * that the item is not a live stream, and, for the ringtone type only, that isNotGsmPhone
     * holds; each failure shows a long toast. On success SetRingtoneService receives the item, the
     * playlist folder and the type, and reports back through the RINGTONE_SET and ERROR
     * broadcasts.
     */
    private void setAsRingtone(int trackPosition, int ringtoneType) {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem item = playlist.isValidIndex(trackPosition) ? playlist.getItem(trackPosition) : null;
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!isNotGsmPhone()) {
                        if(ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    i.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(i);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText
                    (this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Maps a RingtoneManager type to its display label; any other value throws
     * IllegalArgumentException, so callers may pass only the three RingtoneManager constants.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
            }
        }
        return getString(id);
    }
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Expands the refresh item's action view at once when the menu exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts the spinner later.
     */
    private void showRefreshSpinner() {
        boolean showNow = true;
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            showNow = false;
        }
        startProgressWhenReady = showNow;
    }
    /**
     * Collapses the action view if present and clears the deferred flag, so a menu created later
     * starts no spinner.
     */
    private void hideRefreshSpinner() {
        if(refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * Puts the current playlist into the manager's handoff slot and asks the manager to write it
     * to Podcast26373_playlist.json; completion is announced as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast26373.PlaylistManager.action.SAVE", null,
                Podcast26373.this, Podcast26373_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast26373_playlist.json");
        Podcast26373_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }
    /**
     * Runs in the background to match each playlist item's cache entry with the files on disk and
     * with the player's state. It reads the activity's service and playlist fields once into
     * locals, so a reassignment during the pass does not affect it, and it returns whether
     * anything changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... args) {
            boolean changed = false;
            AudioCacheService cacheService = Podcast26373.this.cacheService;
            Playlist playlist = Podcast26373.this.playlist;
            AudioService audioService = Podcast26373.this.audioService;
            if(playlist != null && cacheService != null) {
                // When external storage is unavailable, every cached file counts as missing below.
                boolean checkFiles = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                if(audioService != null) {
                    boolean isMainPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is playing another playlist, current is the empty item, so
                    // no row of this list is treated as the current one.
                    AudioItem current = isMainPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for(int i = 0; i < size; i++) {
                        if(isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String uriStr = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if(cacheService.isInCache(uriStr)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uriStr);
                                // An entry flagged as downloaded whose file is missing, or cannot
                                // be checked, has setKeepFile cleared.
                                if(cacheItem.downloaded) {
                                    if(!(checkFiles && cacheFileExists(cacheService, cacheItem.fileName))) {
                                        cacheService.setKeepFile(uriStr, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if(checkFiles && cacheFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setKeepFile(uriStr, true);
                                    } else {
                                        cacheService.setState(uriStr, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With downloads allowed, queued entries start downloading, but
                                // only for remote items that are not live streams.
                                if(autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if(item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING) && (!isMainPlaylist || !isCurrent)) {
                                    cacheService.setState(uriStr, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item of the main playlist takes STREAMING, PLAYING or
                            // PAUSED from the service; a stopped service leaves its state
                            // unchanged.
                            if(isMainPlaylist && isCurrent) {
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        cacheService.setState(uriStr, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cacheService.setState(uriStr, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if(audioService.isPaused()) {
                                    cacheService.setState(uriStr, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = playlist.size();
                    for(int i = 0; i < size; i++) {
                        if(isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String uriStr = item.uri;
                            if(cacheService.isInCache(uriStr)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uriStr);
                                if(cacheItem.downloaded) {
                                    if(checkFiles && cacheFileExists(cacheService, cacheItem.fileName)) {
                                        // Entries whose file is present skip the change flag, so
                                        // unchanged items do not trigger a redraw.
                                        continue;
                                    }
                                    cacheService.setKeepFile(uriStr, false);
                                } else {
                                    if(cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if(checkFiles && cacheFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setKeepFile(uriStr, true);
                                    } else {
                                        cacheService.setState(uriStr, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if(playlist != null) {
                AudioCacheService service = cacheService;
            }
            return changed;
        }
        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task or an unchanged pass leaves the list alone; otherwise every row is
            // rebound to show the new cache states.
            if(!isCancelled() && changed && trackList != null) {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected void onCancelled() {
        }
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds each managed dialog the first time it is shown; the framework reuses it
        // afterwards and calls onPrepareDialog before every show.
        Dialog dlg;
        switch(id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a closed info dialog is not
                // rebuilt after recreation.
                dlg = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case DIALOG_GET_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(Podcast26373.this);
                dlg = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, clears infoItem so the
                // fetch is not restarted after recreation, and removes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(DIALOG_GET_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dlg = super.onCreateDialog(id);
                break;
            }
        }
        return dlg;
    }
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO: {
                if(showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View infoHeading;
                    View infoLine;
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(textView != null) {
                        // An empty or missing title is replaced by the no-title string rather than
                        // hiding the title row.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    infoHeading = trackInfoView.findViewById(R.id.artist_heading);
                    infoLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }
                        if(infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }
                        if(infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    infoHeading = trackInfoView.findViewById(R.id.album_heading);
                    infoLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }
                        if(infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }
                        if(infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    infoHeading = trackInfoView.findViewById(R.id.year_heading);
                    infoLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }
                        if(infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }
                        if(infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }
                        if(infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }
                        if(infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    infoHeading = trackInfoView.findViewById(R.id.description_heading);
                    infoLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(infoHeading != null) {
                            infoHeading.setVisibility(View.VISIBLE);
                        }
                        if(infoLine != null) {
                            infoLine.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the description has been laid
                            // out; scrolling earlier would have nothing to scroll.
                            final ScrollView sv = (ScrollView)trackInfoView.findViewById
                                    (R.id.scrollview);
                            if(sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(infoHeading != null) {
                            infoHeading.setVisibility(View.GONE);
                        }
                        if(infoLine != null) {
                            infoLine.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GET_INFO: {
                // Preparing this dialog starts the fetch, so when it is shown again after
                // recreation with infoItem restored from the bundle, the fetch starts over.
                final AudioItem item = infoItem;
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        // A live stream whose uri differs from lastBadHtml is queried with
                        // StreamInfoTask; otherwise the dialog is filled at once with empty stream
                        // info.
                        if (isNewErrorHtml(item.uri)) {
                            infoItem = item;
                            StreamInfoTask task = new StreamInfoTask(new Podcast26373DownloadListener(this, item));
                            infoTask = task;
                            task.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        infoItem = item;
                        final TrackInfoCallback callback = new Podcast26373TrackInfoCallback(this, item);
                        // Asset items are read through a file descriptor from the app's assets,
                        // while any other non-live item is fetched by RemoteInfoTask from its uri.
                        if(item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String assetPath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder is prefixed to the asset name, so folder f
                                // and uri a.mp3 open f/a.mp3; a null or empty folder leaves the
                                // uri unchanged.
                                if(folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // the dialog shows the title and description alone, posted so it
                                // runs after this prepare call returns.
                                e.printStackTrace();
                                infoTask = null;
                                infoItem = null;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // With no item to fetch, removing the progress dialog is posted because the
                    // dialog is still being shown at this point.
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys are read back in onCreate rather than in onRestoreInstanceState, so any key
        // renamed here must be renamed there too.
        super.onSaveInstanceState(outState);
        if(infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken from the live view only while the info dialog is showing;
        // otherwise no value is stored and onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if(sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list, restores the saved dialog and status fields, takes a one-time
        // auto-play index from the launching intent, and then either builds the playlist directly
        // or waits for the playlist manager.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast26373_activity_title);
        trackList = (RecyclerView)findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its items, which lets layout skip
        // resizing when rows change.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        if(podcastId == -1) {
            podcastId = AppUtils.getPodcastId(this);
        }
        boolean tryGetInfo = false;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(infoItem != null) {
                // A fetch in progress when the activity was destroyed is restarted when
                // onPrepareDialog runs for the restored progress dialog.
                tryGetInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        // The auto-play extra is read only on a fresh creation, so recreation after rotation does
        // not play the track again.
        if(startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // While the manager is busy a new request is not sent; its pending broadcast will deliver
        // the playlist instead.
        if(!Podcast26373_PlaylistManager.isLoadingOrExpanding(Podcast26373.this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast26373_track_types, R.array.Podcast26373_track_files);
            // For an expandable playlist, the manager is asked to load the saved file;
            // PLAYLIST_NOT_LOADED makes the receiver fall back to expandPlaylist.
            if(playlistExpandable) {
                needRefreshAction = true;
                // Max age is one day normally, and 0 when a track-info dialog is
                // showing or a fetch is being restored.
                loadPlaylist(!showingTrackInfo && !tryGetInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that needs no expansion is built at once from the four track arrays,
                // with the MANUAL source and repeat OFF.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Podcast26373.this);
                builder.path = "Podcast26373/podcast_playlist_25";
                builder = builder.addTracks(Podcast26373.this,
                        R.array.Podcast26373_track_files,
                        R.array.Podcast26373_track_titles,
                        R.array.Podcast26373_track_descriptions,
                        R.array.Podcast26373_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "com.mivorio.dev430593.app453820.Podcast26373_Episode";
                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            // On recreation playlistExpandable already came from the bundle, so it is computed
            // only on a fresh start.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast26373_track_types, R.array.Podcast26373_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner when the manager is in the middle of expanding, so the pending
            // result remains visible to the user.
            if(Podcast26373_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The display rotation is recorded when the activity is created.
        Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(disp != null) {
            displayRotation = disp.getRotation();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon when shareAsAction is set and
        // removed from the menu otherwise.
        if(shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set; keeping a reference to it
        // lets showRefreshSpinner expand it, and a pending spinner request is started now that the
        // item exists.
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is visible only when the service holds this playlist and
        // that playlist has a current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if(item != null) {
            boolean showItem = false;
            if(playlist != null && audioService != null) {
                boolean isMain = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if(isMain && currentTrack != -1) {
                    showItem = true;
                }
            }
            item.setVisible(showItem);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Context-menu group ids; groups 1 to 3 (ringtone, notification, alarm) and 6 (track info) are
     * written as literals in the menu code, and every entry's item id is the list position.
     */
    private static final int SHARE_GROUP = 4;
    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int STREAM_GROUP = 14;
    private static final int PLAY_CACHED_GROUP = 15;
    private static final int PAUSE_AUDIO_GROUP = 16;
    private static final int STOP_AUDIO_GROUP = 17;
    private static final int REWIND_GROUP = 18;
    private static final int DELETE_GROUP = 19;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        int id = item.getItemId();
        switch(id) {
            // The share text comes from the service's now-playing text plus the current item's uri
            // while the service is active, otherwise from describeTrack of the playlist's current
            // item, and falls back to the app name when still empty.
            case R.id.share: {
                String shareText = "";
                if(audioService != null && audioService.isActive()) {
                    String text = audioService.getNowPlayingText();
                    // The service's no-track placeholder is not shared as if it were a title.
                    if(text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null) {
                        if(shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if(shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(Podcast26373.this, podcastId));
                }
                i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(i);
                return true;
            }
            // Opens the episode screen for the current track only when the service plays this
            // playlist; the playlist travels through the manager's static slot, and otherwise a
            // toast says there is no current track.
            case R.id.goto_current_track: {
                if(playlist != null && audioService != null) {
                    boolean isMain = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if(isMain && currentTrack != -1) {
                        i = new Intent(this, Podcast26373_Episode.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("TRACK_INDEX", currentTrack);
                        Podcast26373_PlaylistManager.setLastPlaylist(playlist);
                        startActivity(i);
                        return true;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.refresh: {
                // The list position is saved first so the reloaded list can scroll back to the
                // same row.
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast26373");
                return true;
            }
            // The shuffle and repeat entries act only when a playlist exists; otherwise they fall
            // through to the superclass.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                if(playlist != null) {
                    setShuffleMode(mode, null);
                    return true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                if(playlist != null) {
                    setShuffleMode(mode, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if(playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    return true;
                }
                break;
            }
            case R.id.preferences: {
                i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                return true;
            }
            case R.id.stop: {
                if(audioService != null) {
                    // Stop is sent as a service command through startService using the service's
                    // own stop action.
                    i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onClick(View v) {
        if(v != null) {
            Intent i;
            int id = v.getId();
            switch(id) {
                case R.id.play: {
                    if(audioService != null) {
                        // Play hands the playlist to the service and asks it to play the
                        // playlist's current index, or 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIdx = 0;
                        if(playlist != null) {
                            trackIdx = playlist.getCurrentIndex();
                        }
                        i.putExtra(EXTRA_TRACK_INDEX, trackIdx);
                        i.putExtra(EXTRA_PLAYER_TYPE, 2);
                        startService(i);
                        buildEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast26373");
                        return;
                    }
                    break;
                }
                case R.id.pause: {
                    if(audioService != null) {
                        i = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(i);
                        return;
                    }
                    break;
                }
                case R.id.stop: {
                    if(audioService != null) {
                        i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                        return;
                    }
                    break;
                }
                case R.id.prev: {
                    // When the service plays this playlist, previous and next are sent to it;
                    // otherwise only the playlist cursor moves and the rows are redrawn, without
                    // starting playback.
                    if(isPlayingPlaylist()) {
                        i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(i);
                    } else if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                case R.id.next: {
                    if(isPlayingPlaylist()) {
                        i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(i);
                    } else if(playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                // Toggles between SEQUENTIAL and SHUFFLE starting from getShuffleMode, with a
                // toast naming the new state.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                    }
                    return;
                }
                case R.id.indicator_repeat: {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
                    // toast; with no playlist the cycle starts from OFF, so the first tap selects
                    // ONE_TRACK.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    String msg = null;
                    switch(repeatMode) {
                        case OFF: {
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            msg = getString(R.string.repeating_current_song);
                            setRepeatMode(repeatMode, msg);
                            break;
                        }
                        case ONE_TRACK: {
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            msg = getString(R.string.repeating_all_songs);
                            setRepeatMode(repeatMode, msg);
                            return;
                        }
                        case ALL_TRACKS: {
                            repeatMode = Playlist.RepeatMode.OFF;
                            msg = getString(R.string.repeat_is_off);
                            setRepeatMode(repeatMode, msg);
                            return;
                        }
                    }
                    return;
                }
            }
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a playlist that came from the manager is refreshed on restart; ads resume on the
        // same condition.
        if(playlistExpandable) {
            AdLoader.resume();
            // readStatus reports the manager's last recorded outcome; statuses other than the two
            // handled below start nothing.
            PlaylistStatus status = Podcast26373_PlaylistManager.readStatus(Podcast26373.this);
            // After a restart an expanded list is expanded again, and a saved one is reloaded if
            // older than one day.
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    @Override
    public void onDestroy() {
        // A running info fetch is cancelled so its callback does not try to show a dialog on a
        // destroyed activity.
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;
        super.onDestroy();
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id != -1) {
            int group = item.getGroupId();
            switch (group) {
                case 1: {
                    // Setting a sound needs two grants: first settings write access, through
                    // requestSettingsPermission when missing, then storage access inside
                    // setRingtoneWithPermission.
                    if (canSetRingtone) {
                        boolean writeSettings = canWriteSettings();
                        if (writeSettings) {
                            setRingtoneWithPermission(1, id);
                        } else {
                            requestSettingsPermission(1, id);
                        }
                    }
                    break;
                }
                case 2: {
                    if (canSetNotification) {
                        boolean writeSettings = canWriteSettings();
                        if (writeSettings) {
                            setRingtoneWithPermission(2, id);
                        } else {
                            requestSettingsPermission(2, id);
                        }
                    }
                    break;
                }
                case 3: {
                    if (canSetAlarm) {
                        boolean writeSettings = canWriteSettings();
                        if (writeSettings) {
                            setRingtoneWithPermission(3, id);
                        } else {
                            requestSettingsPermission(3, id);
                        }
                    }
                    break;
                }
                case SHARE_GROUP: {
                    Intent i = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            // The selected item is described with describeTrack and shared as
                            // plain text; a missing item or playlist shows a toast instead.
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null) {
                                String descr = describeTrack(selectedItem);
                                if (descr.length() == 0) {
                                    descr = getString(R.string.listening_to, AppUtils.getAppName(Podcast26373.this, podcastId));
                                }
                                i = new Intent(android.content.Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(android.content.Intent.EXTRA_TEXT, descr);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;
                }
                case DOWNLOAD_AND_PLAY_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // Download-and-play is offered only for remote items that are not live
                        // streams, and a PendingIntent that plays this index is handed over so
                        // playback can start once the download finishes.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent pi = buildPlayPendingIntent(this, playlist, id, audioItem.title, requestCode);
                            if (pi != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pi);
                                } else {
                                    Intent i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                                    i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                                    i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", pi);
                                    startService(i);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast26373");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case DOWNLOAD_GROUP: {
                    Intent i = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // A plain download needs a remote, non-live item; it goes through the
                        // bound cache service when present or as a DOWNLOAD command with autoplay
                        // off.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false);
                            } else {
                                i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                            }
                        }
                    }
                    if (i != null) {
                        startService(i);
                    }
                    break;
                }
                case PLAY_CACHED_GROUP:
                // Both groups play the track through playTrack, which also resumes from any saved
                // progress.
                case STREAM_GROUP: {
                    playTrack(id);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast26373");
                    break;
                }
                case CANCEL_DOWNLOAD_GROUP: {
                    // Cancelling needs a bound cache service; nothing is sent otherwise.
                    if(playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if(audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case PAUSE_AUDIO_GROUP: {
                    Intent i = null;
                    boolean getCurrentPlaylist = false;
                    if(audioService != null && playlist != null) {
                        boolean isMain = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop are sent only when the selected row is the service's
                        // current item in this playlist; for other rows nothing happens.
                        if (isMain && playlist.isCurrent(id)) {
                            getCurrentPlaylist = true;
                        }
                        if (getCurrentPlaylist) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            i = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                        }
                        if (i != null) {
                            startService(i);
                        }
                    }
                    break;
                }
                case STOP_AUDIO_GROUP: {
                    Intent i = null;
                    boolean getCurrentPlaylist = false;
                    if(audioService != null && playlist != null) {
                        boolean isMain = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isMain && playlist.isCurrent(id)) {
                            getCurrentPlaylist = true;
                        }
                        if (getCurrentPlaylist) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            i = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                        }
                        if (i != null) {
                            startService(i);
                        }
                    }
                    break;
                }
                case REWIND_GROUP: {
                    boolean handled = false;
                    if(audioService != null && playlist != null) {
                        boolean isMain = playlist.isSamePlaylist(audioService.getPlaylist());
                        // For the playing item, rewind seeks the service to 0 and clears the saved
                        // progress; for any other item only the saved progress is cleared, which
                        // needs the cache service. The rows are redrawn only when something was
                        // done.
                        if (isMain && playlist.isCurrent(id)) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }
                            handled = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                                handled = true;
                            }
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case DELETE_GROUP: {
                    Intent i = null;
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if(audioItem != null) {
                            // A bound cache service deletes the file directly; otherwise a DELETE
                            // command carrying the uri is sent to the cache service.
                            if(cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                i = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", audioItem.uri);
                            }
                        }
                    }
                    if(i != null) {
                        startService(i);
                    }
                    break;
                }
                case 6: {
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if(audioItem != null) {
                            // Setting infoItem before showDialog is what makes onPrepareDialog
                            // start the fetch for this item.
                            infoItem = audioItem;
                            showDialog(DIALOG_GET_INFO);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
    /**
     * Asks the manager to load Podcast26373_playlist.json, passing maxAgeMillis as the maximum
     * age; callers pass one day or 0. The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast26373.PlaylistManager.action.LOAD", null,
                Podcast26373.this, Podcast26373_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast26373_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    @Override
    public void onEpisodeClick(int position) {
        // Negative positions are ignored; otherwise the episode screen opens at that index, with
        // the playlist passed through the manager's static slot and the launch routed through
        // AdLoader.showInterstitial.
        if(position < 0) {
            return;
        }
        Intent detailActivity = new Intent(this, Podcast26373_Episode.class);
        detailActivity.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        detailActivity.putExtra("TRACK_INDEX", position);
        Podcast26373_PlaylistManager.setLastPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, detailActivity));
    }
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the row's menu: track info is always added, cache-dependent entries only while
        // the cache service is bound, and share when enabled. Remote items not yet downloaded get
        // download, stream and control entries; downloaded or local items get play, control and
        // delete entries.
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            if(cacheService != null) {
                boolean isActive;
                if(item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
                    if(downloadEnabled) {
                        CacheItem.CacheStatus status;
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing; download-and-play is also hidden while streaming, so a
                        // STREAMING item offers only the plain download.
                        boolean canDownload = cacheService != null
                                && (status = cacheService.getState(item.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if(canDownload) {
                            if(cacheService.getState(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(DOWNLOAD_AND_PLAY_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean canCancel = cacheService != null && cacheService.getState(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if(canCancel) {
                        menu.add(CANCEL_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = cacheService != null
                            && (streamStatus = cacheService.getState(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if(canStream) {
                        menu.add(STREAM_GROUP, position, 0, R.string.audio_context_menu_stream);
                    }
                    // A row is active when the service plays this playlist and the row is its
                    // current item; pause needs active playback, while stop and rewind also accept
                    // a paused item.
                    boolean isMain = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
                    isActive = isMain && playlist.isCurrent(position);
                    if(isActive && audioService.isPlaying()) {
                        menu.add(PAUSE_AUDIO_GROUP, position, 0, R.string.audio_context_menu_pause);
                    }
                    if(isActive && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(STOP_AUDIO_GROUP, position, 0, R.string.audio_context_menu_stop);
                        boolean enableRewind = audioService != null && (audioService.getPosition() > 0);
                        if(enableRewind) {
                            menu.add(REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if(cacheService.getProgress(item.uri) > 0) {
                        menu.add(REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isMain = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
                    isActive = isMain && playlist.isCurrent(position);
                    // In this branch the state comes from the playlist's playbackState rather than
                    // from asking the service; play is hidden only for the active row while it is
                    // Playing.
                    AudioService.PlaybackState state = playlist.playbackState;
                    boolean canPlay = !isActive || state != AudioService.PlaybackState.Playing;
                    if(canPlay) {
                        menu.add(PLAY_CACHED_GROUP, position, 0, R.string.audio_context_menu_play);
                    }
                    if(isActive) {
                        // Pause is offered while Playing or Preparing, and stop for any state
                        // other than Stopped.
                        if(state == AudioService.PlaybackState.Playing || state
                                == AudioService.PlaybackState.Preparing) {
                            menu.add(PAUSE_AUDIO_GROUP, position, 0, R.string.audio_context_menu_pause);
                        }
                        if(state != AudioService.PlaybackState.Stopped) {
                            menu.add(STOP_AUDIO_GROUP, position, 0, R.string.audio_context_menu_stop);
                        }
                        boolean enableRewind = audioService != null && (audioService.getPosition() > 0);
                        if(enableRewind) {
                            menu.add(REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if(item != null && cacheService.getProgress(item.uri) > 0) {
                        menu.add(REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when the cache service reports the file as
                    // downloaded.
                    if(item != null && cacheService.isDownloaded(item.uri)) {
                        menu.add(DELETE_GROUP, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if(shareEnabled) {
                menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev430593.app453820.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Applies the playlist manager's replies; on a load or expand the new list comes from the
     * static slot, its repeat mode is reset to OFF while the current shuffle mode is kept, and the
     * service, the list and the menu are brought up to date.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev430593.app453820.Podcast26373.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before playlist is replaced, so it compares the service's list
                // with the old one; a service with no playlist counts as playing this one.
                boolean isPlayingMain = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the shuffle mode in use carries over to the new
                // list.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newList = Podcast26373_PlaylistManager.getLastPlaylist();
                if(newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // A freshly loaded list is written back to the file through savePlaylist.
                    savePlaylist();
                    if(isPlayingMain) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if("com.mivorio.dev430593.app453820.Podcast26373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list can be loaded, the playlist is rebuilt by expanding the
                // resource arrays.
                expandPlaylist();
            } else if("com.mivorio.dev430593.app453820.Podcast26373.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingMain = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newList = Podcast26373_PlaylistManager.getLastPlaylist();
                if(newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if(isPlayingMain) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops whether or not a new list arrived, which ends the spinner
                // started by expandPlaylist.
                hideRefreshSpinner();
            } else if("com.mivorio.dev430593.app453820.Podcast26373.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev430593.app453820.Podcast26373.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
                if(statusStr != null) {
                    // valueOf throws IllegalArgumentException for a name that matches no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch(status) {
                        // Only a failed expand needs the spinner stopped; other error statuses are
                        // ignored here.
                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    /**
     * Drops every broadcast while the service is not playing this playlist; a state change redraws
     * the rows, a position change moves the seek bar and time label, and an error message becomes
     * the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingMain = isPlayingPlaylist();
            if(!isPlayingMain) {
                return;
            }
            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }
    /**
     * Reacts to cache events: a status change redraws the rows, a deletion of an item in this
     * playlist shows a toast, reloading either of this activity's cache files reruns the sync and
     * redraws, and a non-empty error message is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uriStr = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if(uriStr != null && uriStr.length() > 0) {
                    if(playlist != null) {
                        playlist.indexOf(uriStr);
                    }
                }
            } else if("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action)) {
                String uriStr = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if(uriStr != null && uriStr.length() > 0) {
                    if(playlist != null) {
                        int index = playlist.indexOf(uriStr);
                        if(index != -1) {
                            Toast.makeText(Podcast26373.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                // Only the two files this activity asks the cache service to load count; loads of
                // other podcasts' files are ignored.
                if(filename != null && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast26373_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if(errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast26373.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
