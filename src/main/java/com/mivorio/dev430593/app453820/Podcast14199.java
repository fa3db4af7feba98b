/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, caching and per-episode
 * actions through two bound services, AudioService and AudioCacheService. The playlist is either
 * built at once from resource arrays or loaded and expanded by the Podcast14199_PlaylistManager
 * service, whose local broadcasts replace `playlist`, hand it to the audio service and rebuild the
 * adapter. onStart binds both services and registers four local receivers, and onStop saves the
 * playlist, cancels the cache sync, unbinds and unregisters, so the two calls must stay paired.
 * Ringtone actions run a permission chain that parks the request in two pending fields until a
 * dialog or result callback consumes it. The track-info dialog is fetched by background tasks and
 * its content survives recreation through the instance-state bundle.
 */
package com.mivorio.dev430593.app453820;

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

/**
 * Serves as the episode-click and context-menu listener for PlaylistAdapter, which is why
 * updateAdapter passes `this` three times when it creates the adapter. Most state is shared
 * between lifecycle callbacks, service connections and broadcast receivers, all of which run on
 * the main thread except CacheSyncTask.doInBackground.
 */
public class Podcast14199 extends MivorioActivity implements View
        .OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so one instance is shared by every instance of this activity; isParentReachable asks
     * it with the literal "material".
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils.getPodcastId, and it is used only
     * to build the fallback share text from the app name.
     */
    int podcastId = -1;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast14199_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    private static String getAnalyticsEvent()
    {
        // Lower-cases the literal, so the result is always "podcast_event".
        return "Podcast".toLowerCase() + "_event";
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
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a resource array rather than code, so changing navigation
        // parents means editing R.array.activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        // onCreate dereferences the view found under R.id.recycler without a null check, so this
        // layout must provide it; the ad, time and title views are looked up with null checks.
        setContentView(R.layout.audio_main);
    }

    /**
     * These two fields carry one ringtone request across the rationale dialog, the system
     * write-settings screen and the runtime permission callback. -1 in both means nothing is
     * pending, and every way out of the chain (cancel, deny, grant, immediate success) resets
     * both, so a stale index is never applied to a later grant.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private PlayMode playerType = PlayMode.STREAM;
    private LocalBroadcastManager localBroadcastManager;

    private MenuItem refreshItem;

    /**
     * cacheBound becomes true only in onServiceConnected, while cacheStarted is set as soon as
     * onStart asks for the bind; checking both keeps a second onStart from binding again while the
     * first connection is still on its way. onStop clears both.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private boolean cacheStarted;
    /**
     * One toast is reused by setRepeatMode and setShuffleMode, so quick repeated taps replace the
     * message in place instead of queueing a new toast per tap.
     */
    private Toast lastToast = null;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    /**
     * serviceStarting plays the same role for the audio service as cacheStarted does for the
     * cache: true from the bind request until onStop, so onStart and playTrack do not issue a
     * second bind before onServiceConnected sets serviceBound.
     */
    private boolean serviceStarting;
    /**
     * Set by startRefreshSpinner when no refresh menu item exists yet, so onCreateOptionsMenu can
     * start the spinner once the item is inflated; it is also saved and restored with the instance
     * state.
     */
    private boolean progressWhenReady;

    /**
     * The list this screen shows; it may be replaced by the service's own instance in
     * audioServiceConnection or by the manager's result in PlaylistManagerReceiver, so other code
     * must not keep an older reference.
     */
    private Playlist playlist;
    private boolean retainingInstance;

    /**
     * These start false and gate the ringtone, notification, alarm and share actions both when the
     * context menu is built and when an entry is chosen.
     */
    private boolean ringtonePermitted = false;
    private boolean notificationPermitted = false;
    private boolean alarmPermitted = false;
    private boolean shareEnabled = false;

    /**
     * Static and shared across instances; it decides whether the download entries appear in
     * onCreateItemContextMenu.
     */
    private static boolean downloadsEnabled;

    /**
     * Holds the display rotation read at the end of onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * The item id carries the track index and the group id selects the action, as added in
     * onCreateItemContextMenu. An id of -1 or an unknown group goes to the superclass. Every known
     * group returns true, even when a guard stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemIndex = item.getItemId();
        if (itemIndex == -1)
            return super.onContextItemSelected(item);

        String extraWhat;
        int errorResId;

        switch (item.getGroupId())
        {
            case GROUP_RINGTONE_OPTIONS:
            {
                // The guard sits here as well as in the menu builder, so an entry chosen after the
                // flag changes still does nothing; the method still returns true.
                if (!ringtonePermitted)
                    break;

                // From API 23 the write-settings grant is needed before a ringtone can be set.
                // When it is missing, requestWriteSettingsPermission sends the user to the system
                // screen and onActivityResult later re-enters setRingtoneWithPermission with the
                // stored request code and track index.
                if (canWriteSettings())
                    setRingtoneWithPermission(PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE, itemIndex);
                else
                    requestWriteSettingsPermission(PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE, itemIndex);
                break;
            }

            case GROUP_NOTIFICATION_OPTIONS:
            {
                if (!notificationPermitted)
                    break;

                if (canWriteSettings())
                    setRingtoneWithPermission(PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemIndex);
                else
                    requestWriteSettingsPermission(PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemIndex);
                break;
            }

            case GROUP_ALARM_OPTIONS:
            {
                if (!alarmPermitted)
                    break;

                if (canWriteSettings())
                    setRingtoneWithPermission(PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM, itemIndex);
                else
                    requestWriteSettingsPermission(PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM, itemIndex);
                break;
            }

            case GROUP_DOWNLOAD_AND_PLAY_OPTIONS:
            {
                // Download-and-play applies only to remote tracks that are not live streams; for
                // any other track, or a missing playlist, the entry does nothing.
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null && track.isRemote() && !track.type.isLiveStream())
                    {
                        // With flags 0, PendingIntent.getService matches an existing PendingIntent
                        // whose intent differs only in extras, so the request code from
                        // RequestCodes.next() is what tells one track's play request apart from
                        // another's.
                        int requestCode = RequestCodes.next();
                        PendingIntent intent = getPlayPendingIntent(this, playlist, itemIndex, track.title, requestCode);
                        if (intent != null)
                        {
                            // When bound, the cache service is called directly; otherwise the same
                            // request goes out as a DOWNLOAD intent through startService, which
                            // also starts the service if it is not running. Both paths pass the
                            // play PendingIntent and autoplay set to true.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(track.uri, false, true, intent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY_INTENT", intent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast14199");
                        }
                        else
                        {
                            // Reached only when getPlayPendingIntent returns null, which leaves
                            // the download unstarted.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case GROUP_DOWNLOAD_OPTIONS:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null && track.isRemote() && !track.type.isLiveStream())
                    {
                        // Same routing as download-and-play, but the autoplay extra is false and
                        // no play intent is attached.
                        if (audioCacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev430593.app453820.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                        {
                            audioCacheService.download(track.uri, false);
                        }
                    }
                }
                break;
            }

            case GROUP_CANCEL_DOWNLOAD_OPTIONS:
            {
                // Cancelling needs a bound cache service; unlike download and delete there is no
                // startService fallback, so the entry does nothing while the service is unbound.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null)
                    {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }

            case GROUP_STREAM_OPTIONS:
            case GROUP_PLAY_OPTIONS:
            {
                // Stream and play share one path: playTrack sets the current index and sends the
                // service a play action together with any stored resume position for the track.
                playTrack(itemIndex);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast14199");
                break;
            }

            case GROUP_PAUSE_OPTIONS:
            {
                if (audioService == null)
                    break;

                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track; choosing them for another row does nothing.
                if (playlist == null || !playlist.isEqualTo(audioService.getPlaylist()) || !playlist.isCurrent(itemIndex))
                    break;

                // Every request this class sends to the audio service first stores the same player
                // type value 2 and turns autoplay on.
                audioService.playerType = 2;
                audioService.setAutoPlay(true);

                // The action string is obtained from the service and then delivered back to it
                // through startService, so the pause runs through the service's intent handling
                // rather than a direct method call.
                extraWhat = audioService.getPauseAction();
                Intent intent = new Intent(extraWhat, null, this, audioService.getClass());
                startService(intent);
                break;
            }

            case GROUP_STOP_OPTIONS:
            {
                if (audioService == null)
                    break;

                if (playlist == null || !playlist.isEqualTo(audioService.getPlaylist()) || !playlist.isCurrent(itemIndex))
                    break;

                audioService.playerType = 2;
                audioService.setAutoPlay(true);
                extraWhat = audioService.getStopAction();
                Intent intent = new Intent(extraWhat, null, this, audioService.getClass());
                startService(intent);
                break;
            }

            case GROUP_REWIND_OPTIONS:
            {
                if (audioService == null || playlist == null)
                    break;

                boolean changed = false;
                // For the track being played, the player seeks to 0 and, when the cache is bound,
                // the stored progress is cleared. For any other track only the stored progress can
                // be cleared, which needs the cache service; without it nothing changes and no
                // redraw happens.
                if ((playlist.isEqualTo(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)))
                {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                    changed = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                    changed = true;
                }

                // The adapter is refreshed so the row's progress indicator redraws after the
                // reset.
                if (changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                break;
            }

            case GROUP_DELETE_OPTIONS:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null)
                    {
                        // Deleting follows the same routing as download: a direct call when bound,
                        // otherwise a DELETE intent that starts the cache service.
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev430593.app453820.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                        else
                        {
                            audioCacheService.deleteFile(track.uri);
                        }
                    }
                }
                break;
            }

            case GROUP_TRACK_INFO_OPTIONS:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null)
                    {
                        // The item is stored before showDialog because onPrepareDialog reads
                        // pendingTrackItem to decide which fetch to start; it is also saved in
                        // onSaveInstanceState so a recreated activity resumes the dialog.
                        pendingTrackItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            case GROUP_SHARE_OPTIONS:
            {
                if (!shareEnabled)
                    break;

                // The intent stays null when the playlist or item is missing; the matching error
                // toast is shown instead and no chooser opens.
                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null)
                    {
                        String intentText = describeItem(track);
                        if (intentText.length() == 0)
                            intentText = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));

                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, intentText);
                    }
                    else
                    {
                        errorResId = R.string.error_could_not_get_selected_item;
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    errorResId = R.string.error_no_playlist;
                    Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                {
                    startActivity(intent);
                }
                break;
            }

            // Unknown groups go to the superclass so its own context entries keep working.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the share line as "title (artist, album, date) uri" and wraps it in the listening_to
     * string. Example: title "Ep 1", artist "A", no album, a parseable date gives "Ep 1 (A,
     * <abbreviated date with year>) " followed by the uri. With no title only the uri is used, and
     * with neither title nor uri the details are empty.
     */
    private String describeItem(AudioItem item)
    {
        String details = "";
        if (item != null)
        {
            boolean hasTitle = item.title != null && item.title.length() > 0;
            if (hasTitle)
            {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                details = item.title;
                // The parenthesised part appears only when at least one of artist, album or date
                // is present, and separators are added only between parts that exist.
                if (hasArtist || hasAlbum || hasDate)
                {
                    details += " (";
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                        {
                            details += ", " + album;
                        }
                        if (hasDate)
                        {
                            // The raw date text goes through DateParser.parse and is then
                            // formatted with abbreviated month and weekday names plus the year, in
                            // the device's locale.
                            details += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_YEAR);
                        }
                    }
                    else if (hasAlbum)
                    {
                        details += album;
                        if (hasDate)
                        {
                            details += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_YEAR);
                        }
                    }
                    else if (hasDate)
                    {
                        details += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_YEAR);
                    }
                    details += ")";
                }

                // details already begins with the non-empty title here, so a single space always
                // separates the title part from the uri.
                if (details.length() > 0)
                    details += " ";

                details += item.uri;
            }
            else if (item.uri != null && item.uri.length() > 0)
                details = item.uri;
        }

        // Even empty details are passed through the listening_to resource, so the caller gets the
        // template text around an empty argument.
        return getString(R.string.listening_to, details);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The same manager instance registers receivers in onStart and unregisters them in onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast14199_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // podcastId starts at -1 in a new instance, so this lookup runs on each creation.
        if (podcastId == -1)
        {
            podcastId = AppUtils.getPodcastId(this);
        }

        boolean gettingTrackInfo = false;

        // Restores the track-info dialog content, the pending fetch, the status text and the menu
        // flags; the playlist itself is not in the bundle and is reloaded below.
        if (savedInstanceState != null)
        {
            boolean showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;

            this.lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

            this.pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A non-null restored item means a fetch was running when the activity was destroyed;
            // it lowers the playlist's maximum age below and is resumed by onPrepareDialog when
            // the managed dialog is shown again.
            gettingTrackInfo = this.pendingTrackItem != null;
            this.trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // Reapplying the text through setStatusText also stores it back into statusText and
            // looks up the title view.
            this.statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (this.statusText != null)
            {
                setStatusText(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Intent extras are read only on first creation, so a recreated activity does not play the
        // requested track a second time.
        if (intent != null && savedInstanceState == null)
        {
            this.autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        playOnLoad = false;

        // Three startup paths: manager idle and playlist expandable, so the saved playlist is
        // loaded; manager idle and not expandable, so the list is built at once from resources;
        // manager busy, so nothing new is started and the result arrives later through
        // PlaylistManagerReceiver.
        if (!Podcast14199_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast14199_track_types, R.array.Podcast14199_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. When the track-info dialog is open
                // or being fetched, the manager is given 0 instead of one day.
                long maxAgeMillisecs = (showingTrackInfo || gettingTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillisecs);
            }
            else
            {
                // The four resource arrays are passed together to addTracks to build the tracks;
                // the path, item class and file-name strings here must match those in
                // expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast14199/podcast_playlist_32";
                expander = expander.addTracks(this, R.array.Podcast14199_track_files, R.array.Podcast14199_track_titles, R.array.Podcast14199_track_descriptions, R.array.Podcast14199_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                // In a fresh instance both playlist and audioService are still null here, since
                // binding happens in onStart, so getPlaylistOrder returns SEQUENTIAL.
                expander.shuffleMode = getPlaylistOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "com.mivorio.dev430593.app453820.Podcast14199_Episode";
                playlist = expander.build();
                // updateAdapter creates the adapter now; because audioService is still null it
                // returns before the autoplay step, which runs later from onServiceConnected.
                updateAdapter();
            }
        }
        else
        {
            // With the manager busy and no saved state, the flags are computed here so the options
            // menu knows whether to show the refresh action.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast14199_track_types, R.array.Podcast14199_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The second check repeats the outer condition, so the spinner starts whenever this
            // branch runs.
            if (Podcast14199_PlaylistManager.isLoadingOrExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is loaded into the content ad container here and again from onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Settings.System.canWrite exists only from API 23; on older versions this reports true
     * because the grant is given at install time.
     */
    private boolean canWriteSettings()
    {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Both buttons share one click listener that switches on the button id; dismissing the dialog
     * with back or outside touch goes to the cancel listener, and callers reset the pending fields
     * in both.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request first so the dialog and permission callbacks can resume it. Without the
     * storage permission it shows a rationale or asks directly, and onRequestPermissionsResult
     * finishes the work; with it, the ringtone is set at once and the pending fields are cleared.
     */
    private void setRingtoneWithPermission(final int requestCode, final int trackIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale is shown only when the platform reports the user has denied the
            // permission before; otherwise the system prompt is raised directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case Dialog.BUTTON_NEGATIVE:
                                    {
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    case Dialog.BUTTON_POSITIVE:
                                    {
                                        // The request code comes from the field stored above, so
                                        // onRequestPermissionsResult can map it back to the
                                        // ringtone type.
                                        ActivityCompat.requestPermissions(Podcast14199.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    }

                                    default:
                                    {
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Each request code maps to one RingtoneManager type; an unknown code does nothing but
            // still clears the pending fields below.
            switch (requestCode)
            {
                case PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                {
                    break;
                }
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Parks the request, then explains why the write-settings grant is needed. On OK the system
     * screen for this package opens with REQUEST_CODE_MODIFY_SYSTEM_SETTINGS_PERMISSION, and
     * onActivityResult checks the grant again on return.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_NEGATIVE:
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            case Dialog.BUTTON_POSITIVE:
                            {
                                // ACTION_MANAGE_WRITE_SETTINGS with a "package:" data uri opens
                                // the grant screen for the named package.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.mivorio.dev430593.app453820");
                                intent.setData(uri);
                                startActivityForResult(intent, REQUEST_CODE_MODIFY_SYSTEM_SETTINGS_PERMISSION);
                                break;
                            }

                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * The screen returns no useful result code, so canWriteSettings is checked again. When granted
     * and a request is parked, setRingtoneWithPermission runs again, which may still need the
     * storage permission; when refused, the parked request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        boolean stopPending = false;
        switch (requestCode)
        {
            case REQUEST_CODE_MODIFY_SYSTEM_SETTINGS_PERMISSION:
            {
                if (canWriteSettings())
                {
                    // Both pending fields must still be set; if either was cleared meanwhile, the
                    // grant is kept but nothing is applied.
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                    {
                        setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                }
                else
                {
                    stopPending = true;
                }
                break;
            }

            default:
            {
                break;
            }
        }

        if (stopPending)
        {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }

        // The superclass is called for every request code, including the one handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the storage requests made by setRingtoneWithPermission. The track comes
     * from pendingTrackIndex because the callback carries no index, and an empty grantResults (an
     * interrupted request) counts as denied. The pending fields are cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The group id picks the action in onContextItemSelected, and the item id carries the track
     * index; every entry is added with order 0, so entries appear in the order
     * onCreateItemContextMenu adds them.
     */
    private static final int GROUP_RINGTONE_OPTIONS = 1;
    private static final int GROUP_NOTIFICATION_OPTIONS = 2;
    private static final int GROUP_ALARM_OPTIONS = 3;
    private static final int GROUP_SHARE_OPTIONS = 4;
    private static final int GROUP_TRACK_INFO_OPTIONS = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY_OPTIONS = 11;
    private static final int GROUP_DOWNLOAD_OPTIONS = 12;
    private static final int GROUP_CANCEL_DOWNLOAD_OPTIONS = 13;
    private static final int GROUP_STREAM_OPTIONS = 14;
    private static final int GROUP_PLAY_OPTIONS = 15;
    private static final int GROUP_PAUSE_OPTIONS = 16;
    private static final int GROUP_STOP_OPTIONS = 17;
    private static final int GROUP_REWIND_OPTIONS = 18;
    private static final int GROUP_DELETE_OPTIONS = 19;

    /**
     * These values are used both as runtime-permission request codes and as the stored
     * pendingPermissionRequest, so they must not clash with other request codes sent to
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_MODIFY_SYSTEM_SETTINGS_PERMISSION = 50;

    /**
     * Bundle keys for onSaveInstanceState and onCreate; both sides read the same constants, so
     * renaming a value only drops state saved under the old name.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Ids for the managed showDialog mechanism, handled in onCreateDialog and onPrepareDialog;
     * other ids go to the superclass.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Track index to play once the audio service is bound; read from the launching intent only on
     * first creation.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * False here, so onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareMenuEnabled = false;

    /**
     * goto_current_track is shown only when the service holds this playlist and the playlist has a
     * current index; supportInvalidateOptionsMenu after binding or reloading makes this check run
     * again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            boolean visible = false;
            if (playlist != null && audioService != null)
            {
                boolean matchesPlayer = playlist.isEqualTo(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                visible = (matchesPlayer && currentIndex != -1);
            }
            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The refresh item is kept only when the playlist can be refreshed. If a load or expand began
     * before the menu existed, progressWhenReady is true and the spinner starts now on the new
     * item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                showShareAction(shareItem);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    private void showShareAction(MenuItem shareItem)
    {
        if (shareItem != null)
        {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
    }

    /**
     * handled starts true and is set false for unknown items and for mode entries chosen without a
     * playlist; those fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                if (playlist != null && audioService != null)
                {
                    boolean matchesPlayer = playlist.isEqualTo(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (matchesPlayer && currentIndex != -1)
                    {
                        // CLEAR_TOP reuses an episode screen already in the back stack; the
                        // playlist is handed over through
                        // Podcast14199_PlaylistManager.setCurrentPlaylist rather than as an extra,
                        // so it must be set before startActivity.
                        Intent intent = new Intent(this, Podcast14199_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast14199_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        // This break inside the inner block skips the no-current-track toast
                        // below.
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.repeat_mode_all:
            {
                // Menu choices pass a null message, so setRepeatMode applies the mode without a
                // toast.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            }

            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved first so that updateAdapter, which restores it
                // after the expanded playlist arrives, returns to the same row.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast14199");
                break;
            }

            case R.id.share:
            {
                String intentText = "";

                // While the service is active, the share text is its now-playing text (unless it
                // equals the no_track placeholder) followed by the current item's uri. Otherwise
                // the playlist's current item is described, and an empty result falls back to a
                // line built from the app name.
                if (audioService != null && audioService.isActive())
                {
                    String details = audioService.getNowPlayingText();
                    if (details != null && details.length() > 0 && !details.equals(getString(R.string.no_track)))
                        intentText = getString(R.string.listening_to, details);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (intentText.length() > 0)
                            intentText += " ";
                        intentText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    intentText = describeItem(playlist.getCurrentItem());
                }

                if (intentText.length() == 0)
                    intentText = getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, intentText);
                startActivity(intent);
                break;
            }

            case R.id.stop:
            {
                // Stop needs a bound service; without it the item is still reported as handled.
                if (audioService == null)
                    break;

                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            }

            // Without a playlist, the shuffle entries go to the superclass, as the repeat entries do.
            case R.id.shuffle_mode_off:
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null)
                    setShuffleMode(shuffleMode, null);
                else
                    handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null)
                    setShuffleMode(shuffleMode, null);
                else
                    handled = false;
                break;
            }

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and the playlist and stores its enum name under REPEAT_MODE
     * in a named preferences file; commit writes synchronously. A toast appears only when a
     * message is given, which the repeat indicator does and the options menu does not.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev430593.app453820.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                if (lastToast == null)
                    lastToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (lastToast != null)
                {
                    lastToast.setText(message);
                    lastToast.show();
                }
            }
        }
    }

    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Unlike setRepeatMode, only the playlist's mode changes; nothing is sent to the service or
     * written to preferences, and without a playlist only the toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        if (message != null && message.length() > 0)
        {
            if (lastToast == null)
                lastToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (lastToast != null)
            {
                lastToast.setText(message);
                lastToast.show();
            }
        }
    }

    /**
     * Order used when a playlist is built or reloaded: the playlist's, else the service's, else
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistOrder()
    {
        Playlist.ShuffleMode playlistOrder = null;

        if (playlistOrder == null)
        {
            if (playlist != null)
            {
                playlistOrder = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                playlistOrder = audioService.getShuffleMode();
            }
            else
            {
                playlistOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistOrder;
    }

    /**
     * onPrepareDialog runs on every showDialog for a managed dialog, so the info sections are
     * refilled from the fields each time, and the getting-info case starts a fresh fetch each time
     * it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // trackInfoView is created in onCreateDialog; when the flag is off, the dialog
                // keeps whatever content it last had.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or missing title shows the track_has_no_title text instead of a
                    // blank line.
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(text);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text switch together: VISIBLE when the
                // field has text, GONE otherwise, so an empty section takes no room. The same
                // pattern repeats for album, year, trackInfoShoutcast and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog has been laid out,
                            // when the ScrollView has content height; trackInfoScrollY is the
                            // value saved in onSaveInstanceState, or 0 as set by showTrackInfo.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                break;
            }

            // Chooses how track details are fetched. Live streams whose uri differs from
            // lastBadHtml use StreamInfoTask, while a stream matching lastBadHtml shows empty info
            // at once. Other items use AssetInfoTask on an opened asset descriptor or
            // RemoteInfoTask on the uri. pendingTask is kept so the cancel listener and onDestroy
            // can stop it.
            case DIALOG_GETTING_TRACK_INFO:
            {
                if (pendingTrackItem != null)
                {
                    final AudioItem item = pendingTrackItem;
                    if (item.type.isLiveStream())
                    {
                        boolean newHtml = isNewHtml(item.uri);
                        if (newHtml)
                        {
                            pendingTrackItem = item;

                            StreamInfoTask task;
                            Downloader.DownloadListener callback = new Podcast14199DownloadListener(this, item);
                            task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = item;

                        TrackInfoCallback callback = new Podcast14199TrackInfoCallback(this, item);
                        if (item.isAsset())
                        {
                            AssetInfoTask task;
                            task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try
                            {
                                String path = item.uri;
                                // Asset paths are relative to the playlist folder when one is set.
                                // Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3";
                                // a null or empty folder leaves "ep1.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                    path = playlist.folder + "/" + path;

                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the pending state is cleared
                                // and the info dialog is still shown, posted through the handler
                                // because this runs inside showDialog.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Podcast14199ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask task;
                            task = new RemoteInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With no pending item, for instance after recreation once a fetch had
                    // finished, the empty progress dialog is removed; the removal is posted
                    // because it must not run while showDialog is still preparing it.
                    if (handler != null)
                    {
                        handler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Called with fetched or empty info. It clears the pending state at once, then on the main
     * thread swaps the progress dialog for the info dialog with the scroll reset to 0, and sets
     * showingTrackInfo so a recreation reopens it.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and optional stream info. Artist, album and year are
     * always cleared, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info)
    {
        String shoutcast;
        // StreamInfo.empty() is compared by reference, so only that shared empty instance (or
        // null) skips the stream details.
        if (info != null && info != StreamInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            // Example: title "Radio X" with song "Song" gives "Radio X", two line separators, then
            // "Song"; an empty song title leaves just "Radio X".
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // Five lines joined by the platform separator: online when status is non-zero and
            // offline when zero, then current and unique listeners, peak, maximum and bitrate,
            // each formatted by its string resource.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private View trackInfoView;
    /**
     * Scroll offset inside the info dialog, kept between onSaveInstanceState, onCreate and the
     * posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;

    /**
     * Managed dialogs are created once per id and reused, so onCreateDialog only builds the views
     * and listeners while content comes from onPrepareDialog. Both OK and cancel clear
     * showingTrackInfo so the dialog is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                final LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState look up its children.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog interrupts the running fetch, clears the
                        // pending state and removes the dialog so the next showDialog builds a new
                        // one; with no task running nothing is cleared.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Updates the seek bar and time text from the service position, reposting itself every 1000 ms
     * while the service reports playing and stopping once it does not. A position of -1 is written
     * to the bar as is and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (progressBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                else
                {
                    progressBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
                return;
            }

            refreshPlayerControls();
        }
    };

    /**
     * Each run flips the time view between visible and invisible; blinkVisible holds the state to
     * apply on the next run.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted by the info callbacks
     * touch views there.
     */
    private final Handler handler = new Handler();
    private SeekBar progressBar;
    private TextView timeCurrentView;
    private String statusText;
    /**
     * Each receiver field is non-null only while registered; onStart checks for null before
     * registering and onStop unregisters and clears it, so no receiver is registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The view is looked up lazily and cached; onStop does not clear this one, unlike
     * trackTitleView.
     */
    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private static boolean refreshPlayerControls()
    {
        return false;
    }

    /**
     * Always true, so every setAutoPlay(isAutoPlayEnabled()) call turns autoplay on.
     */
    private static boolean isAutoPlayEnabled()
    {
        return true;
    }

    private static boolean refreshNowPlayingText()
    {
        return false;
    }

    private static boolean refreshPlaylistTitle()
    {
        return false;
    }

    /**
     * Binds the audio service and starts and binds the cache service once per start, then
     * registers the four local receivers. Their filters must list the same action strings the
     * receivers compare against.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The default play mode is read from preferences each time the activity becomes visible.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        boolean bind = false;
        // Binding is skipped when already bound or when a bind is still pending, so a second
        // onStart before onServiceConnected does not bind twice.
        if (!serviceBound)
        {
            if (!serviceStarting)
            {
                serviceStarting = true;
                bind = true;
            }
        }
        if (bind)
        {
            // The player type extra travels on the bind intent; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent playService = new Intent("com.mivorio.dev430593.app453820.audio.action.START", null, this, AudioService.class);
            playService.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
            bindService(playService, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        bind = false;
        if (!cacheBound)
        {
            if (!cacheStarted)
            {
                cacheStarted = true;
                bind = true;
            }
        }
        if (bind)
        {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while this activity is bound.
            Intent playService = new Intent("com.mivorio.dev430593.app453820.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(playService);
            bindService(playService, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            // Already connected: the two cache files are reloaded and merged, the same order as in
            // onServiceConnected.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast14199_cache.dat");
        }

        // The cache receiver listens for all seven cache broadcasts; STATUS_CHANGE, DELETED,
        // LOADED and ERROR are acted on in AudioCacheServiceReceiver.
        if (cacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Only broadcasts about the playlist this screen shows are acted on; the receiver checks
        // that first.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        // The ringtone results from SetRingtoneService arrive on these two actions.
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Playlist manager results drive all asynchronous playlist replacement; see
        // PlaylistManagerReceiver.
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev430593.app453820.Podcast14199.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast14199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast14199.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast14199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev430593.app453820.Podcast14199.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
    }

    /**
     * For refreshable playlists, returning to the screen checks the manager's saved status:
     * EXPANDED triggers a new expand, SAVED a load with a one-day maximum age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.resume();

            PlaylistStatus status = Podcast14199_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Teardown order matters: the playlist is saved unless the manager is busy, the sync task is
     * cancelled, the audio service is unbound, the cache service is detached from the adapter
     * before its reference is dropped, and the cache is saved before its unbind.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // Skipping the save while the manager is saving or expanding avoids overwriting its
            // work with the list shown here.
            if (!Podcast14199_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // The task reads the service fields, which are cleared below, so it is cancelled first.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStarting alone is enough to unbind, because a bind was requested even if the
        // connection never arrived.
        if (serviceBound || serviceStarting)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            playlistAdapter.setCacheService(null);
        }

        // Runs while audioCacheService is still set, before the unbind below clears it.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        if (cacheBound || cacheStarted)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so setStatusText and the progress code look the views up again after the next
        // start.
        trackTitleView = null;
        progressBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The text is kept in statusText so onSaveInstanceState can restore it after recreation.
     */
    private void setStatusText(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Compared by isNewHtml against a stream uri to skip a second StreamInfoTask for that uri;
     * volatile and package-private, so a value written from another thread is seen here.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean playOnLoad;

    /**
     * The pending fetch item, dialog flags and content, the menu flags and the status text go into
     * the bundle; the scroll offset is read from the live view only while the info dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        AudioItem pending = pendingTrackItem;
        if (pending != null)
        {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pending);
        }

        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Package-private fields holding the info dialog content between setTrackInfo, onPrepareDialog
     * and the instance-state bundle, plus the item and task of a fetch still running.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;

    /**
     * The fetch is cancelled before the superclass runs, and the pending item and service
     * reference are dropped.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean needRefreshAction;
    private AudioCacheApi activeLoader;

    private CacheSyncTask cacheSyncTask;

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the service
     * maps the name to a path and the file is checked on disk.
     */
    private boolean isCachedFilePresent(String filePath)
    {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Runs after each service connection and after each cache LOADED broadcast. Each call cancels
     * the earlier task and replaces `cacheSyncTask`, so onStop cancels whichever is still running.
     */
    private void startCacheSync()
    {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
            cacheSyncTask.execute();
    }

    // Brings the cache states in line with the files on disk and with what the service is playing.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        public CacheSyncTask()
        {

        }

        @Override
        protected void onCancelled()
        {

        }

        /**
         * Walks every track and corrects cache state. Items flagged downloaded whose file is gone,
         * or whose storage is unavailable, lose their keep flag; items with status DOWNLOADED but
         * no flag gain it when the file exists and become NONE when not. With the service bound,
         * queued items may start downloading and play states follow the service. Returns whether
         * anything changed.
         */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean changed = false;

            // Fields are copied to locals once, because onStop may null them on the main thread
            // while this loop runs.
            Playlist playlist = Podcast14199.this.playlist;
            final AudioCacheService audioCacheService = Podcast14199.this.audioCacheService;
            final AudioService audioService = Podcast14199.this.audioService;
            if (playlist != null && audioCacheService != null)
            {

                // StorageUtils decides both whether cached files may be used and whether queued
                // downloads may start now.
                boolean canUseCache = StorageUtils.isExternalStorageAvailable();
                boolean wifiOnly = StorageUtils.isDownloadAllowed();

                if (audioService != null)
                {
                    // When the service is playing another playlist, `currentItem` is
                    // AudioItem.empty(), so no item below counts as current.
                    boolean playing = playlist.isEqualTo(audioService.getPlaylist());
                    AudioItem currentItem = playing ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    // Cancellation is checked per track, so a new sync or onStop stops the loop
                    // between items.
                    for (int i = 0; i < trackCount; ++i)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (audioCacheService.isInCache(uri))
                        {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            // A downloaded item keeps its flag only while storage is available and
                            // its file exists.
                            if (cacheItem.downloaded)
                            {
                                if (!(canUseCache && isCachedFilePresent(cacheItem.fileName)))
                                {
                                    audioCacheService.setKeepFile(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                // A DOWNLOADED status without the flag is repaired one way or the
                                // other, so it always counts as a change.
                                if (canUseCache && isCachedFilePresent(cacheItem.fileName))
                                {
                                    audioCacheService.setKeepFile(uri, true);
                                }
                                else
                                {
                                    audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }

                            // The status was read before the corrections above, so queued and
                            // playing checks use the old value.
                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued remote non-live items are sent to download only when
                            // StorageUtils.isDownloadAllowed() reports true.
                            if (wifiOnly && status == CacheItem.CacheStatus.QUEUED)
                            {
                                if (item.isRemote() && !item.type.isLiveStream())
                                {
                                    audioCacheService.download(item.uri, false);
                                }
                            }
                            else if (status == CacheItem.CacheStatus.PLAYING
                                    || status == CacheItem.CacheStatus.STREAMING)
                            {
                                // Items still marked PLAYING or STREAMING that are not the
                                // service's current item are reset to STOPPED.
                                if (!playing || !isCurrent)
                                {
                                    audioCacheService.setState(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item's cache state follows the service: STREAMING or PLAYING
                        // while playing, depending on isStreaming, PAUSED when paused, and left
                        // unchanged otherwise.
                        if (playing && isCurrent)
                        {
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                {
                                    audioCacheService.setState(uri, CacheItem.CacheStatus.STREAMING);
                                }
                                else
                                {
                                    audioCacheService.setState(uri, CacheItem.CacheStatus.PLAYING);
                                }
                                changed = true;
                            }
                            else if (audioService.isPaused())
                            {
                                audioCacheService.setState(uri, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run; the continue statements
                    // skip rows that need no correction, so changed stays false for them.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; ++i)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (audioCacheService.isInCache(uri))
                        {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded)
                            {
                                if (!(canUseCache && isCachedFilePresent(cacheItem.fileName)))
                                {
                                    audioCacheService.setKeepFile(uri, false);
                                }
                                else
                                {
                                    continue;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                if (canUseCache && isCachedFilePresent(cacheItem.fileName))
                                {
                                    audioCacheService.setKeepFile(uri, true);
                                }
                                else
                                {
                                    audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            else
                            {
                                continue;
                            }

                            changed = true;
                        }
                    }
                }
            }

            // Returned to onPostExecute on the main thread.
            return changed;
        }

        /**
         * The list redraws only for a run that changed something and was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean changed)
        {
            if (!isCancelled() && changed)
            {
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connection the activity and service agree on one playlist. If the service holds a
     * non-empty playlist equal to this one, its instance is adopted so index and state are shared;
     * if it holds none or an empty one, it is given this one; a different non-empty playlist is
     * left as is. Then the cache sync runs and any pending autoplay starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // The service is reached through the binder's reference rather than through a binder
            // method.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            refreshPlayerControls();

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isEqualTo(servicePlaylist))
                    {
                        // From here on the activity and adapter use the service's own playlist
                        // object.
                        playlist = servicePlaylist;

                        audioService.playerType = 2;
                        audioService.setAutoPlay(isAutoPlayEnabled());
                        isAutoPlayEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                }

                isAutoPlayEnabled();
                // Sync runs after the playlist choice so play states are compared against the
                // playlist now in use.
                startCacheSync();

                // A track requested by the launching intent wins over playOnLoad, and both
                // requests are consumed so they run once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnLoad = false;
                }
                else if (playOnLoad)
                {
                    playTrack(0);
                    playOnLoad = false;
                }
            }
            // Rebuilds the options menu so goto_current_track visibility reflects the bound
            // service.
            supportInvalidateOptionsMenu();
        }

        // Only the flag is cleared; the service reference stays until onDestroy, and the next
        // onStart binds again because serviceBound is false.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * On connection both cache files are loaded in order, the adapter gets the service for its row
     * states, and a sync is started; a later LOADED broadcast for either file starts another.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            // setCurrentFile runs before loadAndMerge, the same order as the already-bound branch
            // in onStart.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast14199_cache.dat");
            isAutoPlayEnabled();

            // Autoplay is turned on only when the service already holds this playlist.
            if (audioService != null && playlist != null && playlist.isEqualTo(audioService.getPlaylist()))
            {
                audioService.setAutoPlay(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheService(audioCacheService);
            }
            startCacheSync();
        }

        // Clears the bound flag and the loader and detaches the service from the adapter;
        // audioCacheService is cleared only in onStop.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            activeLoader = null;
            isAutoPlayEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheService(null);
        }
    };

    /**
     * Ignores every broadcast while the service plays another playlist. STATE_CHANGED redraws the
     * list, POSITION_CHANGED moves the seek bar when one exists, and ERROR shows the message as
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev430593.app453820.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.mivorio.dev430593.app453820.extra.STATE");
                intent.getIntExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev430593.app453820.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
                else
                {
                    refreshPlayerControls();
                }
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                refreshNowPlayingText();
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app453820.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * STATUS_CHANGE redraws the list; DELETED toasts only when the uri belongs to this playlist;
     * LOADED resyncs only for the two cache files this activity loads; ERROR toasts any non-empty
     * message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isAutoPlayEnabled();
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev430593.app453820.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (playlist != null)
                    {
                        playlist.indexOf(fromUri);
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (playlist != null)
                    {
                        int idx = playlist.indexOf(fromUri);
                        if (idx != -1)
                            Toast.makeText(Podcast14199.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.LOADED".equals(action))
            {
                // Matching the file name keeps cache loads by other screens from triggering a sync
                // here.
                String filename = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.FILENAME");
                if (filename != null)
                {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast14199_cache.dat"))
                    {
                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app453820.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev430593.app453820.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast14199.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app453820.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the audio service while keeping its place. When the
     * service holds a playlist that is neither the same object as `playlist` nor equal to the new
     * one, the service is left alone. Otherwise the new list's current index is taken from the
     * service's current item, and the playback state is copied.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.prepare();

                if (!currentPlaylist.isSamePlaylist(playlist))
                {
                    if (!currentPlaylist.isEqualTo(newPlaylist))
                        return;

                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The service's own index is trusted only if the item there is still its
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item and then by uri. Example: if it is found at index 4, the new
                    // list's current index becomes 4.
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The state is copied whenever the service has a playlist, so rows show the live
                // playing or paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // With no playlist in the service, it simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED replace the playlist with the manager's
     * current one, reset repeat to OFF, keep the shuffle order, sync the service and rebuild the
     * adapter. NOT_LOADED starts an expand, and ERROR stops the spinner for a failed expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean restart = false;
            if ("com.mivorio.dev430593.app453820.Podcast14199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // restart is computed against the old playlist before it is replaced: true when
                // the service has no playlist or one equal to the old list.
                restart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isEqualTo(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getPlaylistOrder reads the old playlist here because the assignment comes after,
                // so a user's shuffle choice carries over to the new list.
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist newPlaylist = Podcast14199_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    // The loaded list is saved again with the modes just applied.
                    savePlaylist();

                    if (restart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    refreshPlaylistTitle();
                    refreshPlayerControls();
                    isAutoPlayEnabled();
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev430593.app453820.Podcast14199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to a full expand, which also shows the spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev430593.app453820.Podcast14199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                restart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isEqualTo(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist newPlaylist = Podcast14199_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    if (restart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isAutoPlayEnabled();
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the manager has no playlist to hand over.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev430593.app453820.Podcast14199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev430593.app453820.Podcast14199.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards swaps in the current playlist and cache
     * service; then the saved scroll position is restored. With the service bound, a pending
     * autoplay runs only if the service is stopped, or paused on another playlist; either way the
     * request is consumed.
     */
    private void updateAdapter()
    {
        if (recyclerView == null)
            return;

        // The first adapter is created with whatever cache service exists, possibly null; later
        // calls set the cache service only when it is non-null.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast14199));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
                if (audioCacheService != null)
                    adapter.setCacheService(audioCacheService);
            }
        }

        restoreScrollPosition();

        // Without a playlist or service, autoPlayTrack and playOnLoad stay pending for
        // onServiceConnected.
        if (playlist == null || audioService == null)
            return;

        if (autoPlayTrack >= 0)
        {
            boolean samePlaylist = playlist.isEqualTo(audioService.getPlaylist());
            // A pause on this same playlist is not interrupted by a pending autoplay.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            playOnLoad = false;
        }
        else if (playOnLoad)
        {
            boolean samePlaylist = playlist.isEqualTo(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
            {
                playTrack(0);
            }
            playOnLoad = false;
        }
    }

    private void restoreScrollPosition()
    {
        // getPreferences uses a file private to this activity, the same one saveScrollPosition
        // writes; with nothing saved the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Marks the track current, then asks the service to play that index, adding the cached resume
     * position as SEEK_TO when it is 0 or more. Example: stored progress 65000 adds SEEK_TO 65000,
     * while -1 adds nothing. Nothing is sent when the adapter has no item at that index or the
     * service is unbound.
     */
    private void playTrack(int itemIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(itemIndex);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);

                String action = audioService.getPlayAction();
                Intent playIntent = new Intent(action, null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", itemIndex);

                if (audioCacheService != null)
                {
                    int startPosition = audioCacheService.getProgress(item.uri);
                    if (startPosition >= 0)
                    {
                        playIntent.putExtra("com.mivorio.dev430593.app453820.extra.SEEK_TO", startPosition);
                    }
                }
                startService(playIntent);

                trackTitleView = null;
                // Reached only with a service reference but no live binding, for instance after a
                // disconnect; binding with the play intent restores the connection.
                if (!serviceBound)
                {
                    serviceStarting = true;
                    bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    private TextView trackTitleView;

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for the ringtone type a phone capability. Only then is SetRingtoneService
     * started with the item, its folder and the type; each failed check shows its own toast.
     */
    private void setAsRingtone(int itemIndex, int type)
    {
        int errorResId;

        if (!isExternalStorageMounted())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;

            if (playlist.isValidIndex(itemIndex))
                item = playlist.getItem(itemIndex);

            if (item != null)
            {
                if (!item.type.isLiveStream())
                {
                    // Notification and alarm sounds are allowed on devices without telephony; only
                    // the ringtone type is refused there.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Podcast14199.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev430593.app453820.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);

                }
                else
                {
                    String typeName = getRingtoneTypeName(type);
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, typeName),
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                errorResId = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            errorResId = R.string.error_no_playlist;
            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws.
     */
    private String getRingtoneTypeName(int type)
    {
        int idResId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                idResId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                idResId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                idResId = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(idResId);
    }

    /**
     * Seeds the manager with a playlist built only from settings, without addTracks, and sends the
     * track arrays as resource ids with the file name and save-after-expanding set. The result
     * arrives as PLAYLIST_EXPANDED, and the spinner runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast14199.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast14199_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast14199/podcast_playlist_32";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev430593.app453820.Podcast14199_Episode";
        Podcast14199_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast14199_track_files);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast14199_track_titles);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast14199_track_descriptions);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast14199_track_types);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast14199_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The maximum age goes to the manager with the file name; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeInMillisecs)
    {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast14199.PlaylistManager.action.LOAD", null, this, Podcast14199_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast14199_playlist.json");
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev430593.app453820.Podcast14199.PlaylistManager.action.SAVE", null, this, Podcast14199_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev430593.app453820.PlaylistManager.extra.FILENAME", "Podcast14199_playlist.json");
        // The playlist is handed over through the static setter before the SAVE request, so the
        // manager saves this instance.
        Podcast14199_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    int autoPlayTrack = -1;

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saving the scroll position on pause keeps it for the next updateAdapter.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveScrollPosition();
        retainingInstance = false;
    }

    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, row 0 is stored.
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null)
                    {
                        // The playback state name and current index are stored next to the scroll
                        // position when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int bodyTextColor)
    {
        // -1 leaves the previous toolbar color in place.
        if (rgb != -1)
            toolbarColor = rgb;
    }

    private int toolbarColor;

    /**
     * Handles the player controls. Play sends the current index, or 0 without a playlist; pause
     * and stop need only the service. Previous and next go to the service when it plays this
     * playlist and otherwise only move the selection locally. Shuffle toggles between the two
     * orders, and repeat cycles through its modes, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                String action = audioService.getPlayAction();
                Intent playIntent = new Intent(action, null, this, audioService.getClass());
                // With a playlist, getCurrentIndex is sent as returned, even when no track is
                // current.
                int idx = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", idx);
                playIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);
                startService(playIntent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast14199");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                String action = audioService.getPauseAction();
                Intent playIntent = new Intent(action, null, this, audioService.getClass());
                startService(playIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                String action = audioService.getStopAction();
                Intent playIntent = new Intent(action, null, this, audioService.getClass());
                startService(playIntent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                String action = audioService.getPreviousAction();
                Intent prevIntent = new Intent(action, null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null)
            {
                // Not playing this playlist, the selection moves in the local list only and the
                // rows redraw; nothing starts playing.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                String action = audioService.getNextAction();
                Intent nextIntent = new Intent(action, null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle is based on getPlaylistOrder, so without a playlist the service's order
            // decides the new one.
            Playlist.ShuffleMode order = getPlaylistOrder();
            if (order == Playlist.ShuffleMode.SEQUENTIAL)
            {
                order = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(order, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                order = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(order, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
            // current mode counts as OFF, so the next is ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and they compare equal.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean thisPlaylist = false;
        if (audioService != null && playlist != null)
        {
            thisPlaylist = playlist.isEqualTo(audioService.getPlaylist());
        }
        return thisPlaylist;
    }

    private boolean hasPhoneService()
    {
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Only a phone type of NONE counts as no phone; when the telephony service is unavailable
        // the result stays true.
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            hasPhoneService = false;
        }
        return hasPhoneService;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only or shared storage gives false.
     */
    private static boolean isExternalStorageMounted()
    {
        String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * With the refresh item present the spinner expands at once; otherwise progressWhenReady is
     * set so onCreateOptionsMenu starts it later. The expression `forcePending || false` equals
     * forcePending.
     */
    private void startRefreshSpinner()
    {
        boolean forcePending = true;
        if (refreshItem != null)
        {
            forcePending = false;
            MenuItemCompat.expandActionView(refreshItem);
        }
        progressWhenReady = forcePending || false;
    }

    /**
     * Collapses the item if present and always clears progressWhenReady, so a menu created later
     * does not start a spinner.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Flags 0 means an existing PendingIntent with the same request code and matching intent is
     * reused rather than replaced.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode)
    {
        PendingIntent pendingIntent;
        int flags = 0;
        Intent intent = buildPlayIntent(context, playlist, index, title);
        pendingIntent = PendingIntent.getService(context, requestCode, intent, flags);
        return pendingIntent;
    }

    /**
     * Builds the AudioService PLAY request for one track, with its index, player type, playlist
     * id, manager action prefix and optional title. It also nests a PendingIntent for the
     * manager's load of Podcast14199_playlist.json, giving the receiver of this request a way to
     * load that file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int idx, String title)
    {
        Intent playIntent = new Intent("com.mivorio.dev430593.app453820.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev430593.app453820.extra.TRACK_INDEX", idx);
        playIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYER_TYPE", 2);

        if (playlist != null)
        {
            playIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_MANAGER_PREFIX", Podcast14199_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty())
        {
            playIntent.putExtra("com.mivorio.dev430593.app453820.extra.TITLE", title);
        }

        String filename = "Podcast14199_playlist.json";
        // The nested load intent gets its own request code from RequestCodes.next(), independent
        // of the outer PendingIntent's code.
        Intent loadIntent = Podcast14199_PlaylistManager.createLoadIntent(context, filename);

        PendingIntent pendingIntent;
        int flags = 0;
        int requestCode = RequestCodes.next();
        pendingIntent = PendingIntent.getService(context, requestCode, loadIntent, flags);
        playIntent.putExtra("com.mivorio.dev430593.app453820.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return playIntent;
    }

    /**
     * Negative indexes are ignored. The playlist is handed to the manager before the interstitial,
     * and IntentLauncher starts the episode screen afterwards.
     */
    @Override
    public void onEpisodeClick(int itemIndex)
    {
        if (itemIndex < 0)
            return;

        Intent intent = new Intent(this, Podcast14199_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", itemIndex);
        Podcast14199_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds the per-track menu in display order: track info always, then entries that depend on
     * the cache service and the track's state, and share last when enabled. Without a playlist or
     * with an invalid index no entries are added.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int itemIndex)
    {
        if (playlist == null || !playlist.isValidIndex(itemIndex))
            return;

        AudioItem item = playlist.getItem(itemIndex);
        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        menu.add(GROUP_TRACK_INFO_OPTIONS, itemIndex, 0, R.string.audio_context_menu_track_info);

        if (audioCacheService != null)
        {
            String uri;
            int groupId;

            // Remote tracks not yet downloaded get download, cancel and stream entries from their
            // cache state and pause, stop and rewind from the live service; every other track
            // takes the play and delete branch below.
            if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri))
            {
                if (downloadsEnabled)
                {
                    uri = item.uri;
                    boolean canDownload = false;
                    if (audioCacheService != null)
                    {
                        CacheItem.CacheStatus status = audioCacheService.getState(uri);
                        // Download is offered only when the track is not queued, downloading,
                        // downloaded or playing; download-and-play is also withheld while
                        // streaming.
                        if (status != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING)
                        {
                            canDownload = true;
                        }
                    }

                    if (canDownload)
                    {
                        if (audioCacheService.getState(item.uri) != CacheItem.CacheStatus.STREAMING)
                        {
                            groupId = GROUP_DOWNLOAD_AND_PLAY_OPTIONS;
                            menu.add(groupId, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                        }

                        groupId = GROUP_DOWNLOAD_OPTIONS;
                        menu.add(groupId, itemIndex, 0, R.string.audio_context_menu_download);
                    }
                }

                uri = item.uri;
                boolean isDownloading = false;
                if (audioCacheService != null)
                {
                    CacheItem.CacheStatus status = audioCacheService.getState(uri);
                    // Cancel appears only while the cache state is DOWNLOADING.
                    if (status == CacheItem.CacheStatus.DOWNLOADING)
                        isDownloading = true;
                }

                if (isDownloading)
                {
                    groupId = GROUP_CANCEL_DOWNLOAD_OPTIONS;
                    menu.add(groupId, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                }

                uri = item.uri;
                boolean canStream = false;
                if (audioCacheService != null)
                {
                    CacheItem.CacheStatus status = audioCacheService.getState(uri);
                    // Stream is withheld while streaming, downloading, downloaded or playing.
                    if (status != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING)
                    {
                        canStream = true;
                    }
                }

                if (canStream)
                {
                    groupId = GROUP_STREAM_OPTIONS;
                    menu.add(groupId, itemIndex, 0, R.string.audio_context_menu_stream);
                }

                boolean thisPlaylist = audioService != null && playlist.isEqualTo(audioService.getPlaylist());

                boolean isCurrent = thisPlaylist && playlist.isCurrent(itemIndex);
                if (isCurrent && audioService.isPlaying())
                {
                    groupId = GROUP_PAUSE_OPTIONS;
                    menu.add(groupId, itemIndex, 0, R.string.audio_context_menu_pause);
                }

                // Stop shows for the current track when playing or paused, and rewind when its
                // position is above 0. A track that is not current gets rewind only when it has
                // stored progress above 0.
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
                {
                    groupId = GROUP_STOP_OPTIONS;
                    menu.add(groupId, itemIndex, 0, R.string.audio_context_menu_stop);

                    if (audioService != null && audioService.getPosition() > 0)
                    {
                        groupId = GROUP_REWIND_OPTIONS;
                        menu.add(groupId, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(item.uri) > 0)
                {
                    groupId = GROUP_REWIND_OPTIONS;
                    menu.add(groupId, itemIndex, 0, R.string.audio_context_menu_rewind);
                }
            }
            else
            {
                // In this branch pause, stop and play follow the playlist's stored playback state
                // rather than asking the service.
                boolean thisPlaylist = audioService != null && playlist.isEqualTo(audioService.getPlaylist());
                boolean isCurrent = thisPlaylist && playlist.isCurrent(itemIndex);
                AudioService.PlaybackState playbackState = playlist.playbackState;
                // Play is offered for every track except the current one while its state is
                // Playing.
                if (!isCurrent || playbackState != AudioService.PlaybackState.Playing)
                {
                    groupId = GROUP_PLAY_OPTIONS;
                    menu.add(groupId, itemIndex, 0, R.string.audio_context_menu_play);
                }

                if (isCurrent)
                {
                    // Pause also appears while Preparing, so a track can be paused before playback
                    // begins.
                    if (playbackState == AudioService.PlaybackState.Playing
                            || playbackState == AudioService.PlaybackState.Preparing)
                    {
                        groupId = GROUP_PAUSE_OPTIONS;
                        menu.add(groupId, itemIndex, 0, R.string.audio_context_menu_pause);
                    }

                    if (playbackState != AudioService.PlaybackState.Stopped)
                    {
                        groupId = GROUP_STOP_OPTIONS;
                        menu.add(groupId, itemIndex, 0, R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getPosition() > 0)
                    {
                        groupId = GROUP_REWIND_OPTIONS;
                        menu.add(groupId, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(item.uri) > 0)
                {
                    groupId = GROUP_REWIND_OPTIONS;
                    menu.add(groupId, itemIndex, 0, R.string.audio_context_menu_rewind);
                }

                // Delete is offered only for tracks the cache reports as downloaded.
                if (item != null && audioCacheService.isDownloaded(item.uri))
                {
                    groupId = GROUP_DELETE_OPTIONS;
                    menu.add(groupId, itemIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added for every valid track, whether or not the cache service is bound.
        if (shareEnabled)
        {
            menu.add(Podcast14199.GROUP_SHARE_OPTIONS, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }
}
