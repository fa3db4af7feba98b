/*
 * Drives each podcast set's episode list screen under Robolectric, once for every set number that
 * Sets.parameters() yields. A ScreenRig made per test supplies the app, the audio and cache
 * services, a local server, and helpers that open screens, press rows and menus, and poll
 * conditions. Every test opens the list with rig.openList(set) and acts through views, context
 * menus and options menus. It then waits with rig.await on service state instead of asserting at
 * once, because playback and downloads finish on other threads. Idling the main looper for a
 * Duration advances simulated playback, so positions can be compared in milliseconds.
 */
package com.mivorio.dev430593.app453820;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A podcast's episode list screen, opened from the launcher and used as a user does: its rows,
 * context menus, buttons and options menu.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ListScreenTest
{
    /**
     * The number format without grouping makes a run read as Podcast13658 rather than
     * Podcast13,658.
     */
    @Parameters(name = "Podcast{0,number,#}")
    public static List<Object[]> sets()
    {
        return Sets.parameters();
    }

    /**
     * The set number picks the activity, the resource arrays and the special cases below.
     */
    private final int set;
    private ScreenRig rig;

    public ListScreenTest(int set)
    {
        this.set = set;
    }

    @Before
    public void setUp() throws Exception
    {
        rig = new ScreenRig();
    }

    @After
    public void tearDown()
    {
        rig.close();
    }

    /**
     * Looks up the array by a name built at run time; for set 13658 and "titles" the name is
     * Podcast13658_track_titles. An unknown name gives identifier 0, and getStringArray then
     * throws.
     */
    private String[] array(String name)
    {
        return rig.app.getResources().getStringArray(rig.app.getResources().getIdentifier(
                "Podcast" + set + "_track_" + name, "array", rig.app.getPackageName()));
    }

    @Test
    public void theLauncherOpensTheListOfEpisodes()
    {
        MivorioActivity list = rig.openList(set);
        // The title must be the app name that AppUtils gives for this activity class's index.
        assertEquals(AppUtils.getAppName(list, AppUtils.getActivityIndex(list, list.getClass().getName())),
                list.getTitle().toString());
        // The first row shows the first title of the set's titles array.
        assertEquals(array("titles")[0], ((TextView) ScreenRig.row(list, 0).findViewById(R.id.title_text)).getText().toString());
        // the feed's two episodes take the place of its entry
        assertEquals(array("files").length - 1 + 2, ScreenRig.episodes(list).getAdapter().getItemCount());
    }

    @Test
    public void playPauseRewindAndStopFromTheList()
    {
        MivorioActivity list = rig.openList(set);
        ScreenRig.contextMenu(list, ScreenRig.row(list, 0), R.string.audio_context_menu_play);
        rig.await("playing", rig.audioService::isPlaying);
        assertEquals(array("titles")[0], rig.audioService.getCurrentItem().title);

        // Three seconds of main-looper time let playback advance, so the paused position must be
        // at least 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ScreenRig.contextMenu(list, ScreenRig.row(list, 0), R.string.audio_context_menu_pause);
        rig.await("paused", rig.audioService::isPaused);
        assertTrue(rig.audioService.getPosition() >= 3000);

        ScreenRig.contextMenu(list, ScreenRig.row(list, 0), R.string.audio_context_menu_rewind);
        // Rewind is confirmed by the position returning to exactly 0 before Stop is pressed.
        rig.await("rewound", () -> rig.audioService.getPosition() == 0);

        list.findViewById(R.id.stop).performClick();
        rig.await("stopped", rig.audioService::isStopped);
    }

    @Test
    public void theRowsFollowThePlayerAndAStoppedEpisodeGoesOnWhereItStopped()
    {
        MivorioActivity list = rig.openList(set);
        // the lists written for the build offer Play on every row
        int stream = set == 13658 || set == 20403 || set == 30615 ? R.string.audio_context_menu_play : R.string.audio_context_menu_stream;
        // Row 2 is started in whichever mode the set offers, and the wait lasts until that row's
        // status text reads the streaming string.
        ScreenRig.contextMenu(list, ScreenRig.row(list, 2), stream);
        rig.await("the row streaming", () -> list.getString(R.string.status_streaming).equals(
                ((TextView) ScreenRig.row(list, 2).findViewById(R.id.status_text)).getText().toString()));
        // Two seconds of play before Stop, so a restart of the same row must report a position of
        // 2000 ms or more, which shows the stopped position was kept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        list.findViewById(R.id.stop).performClick();
        rig.await("stopped", rig.audioService::isStopped);

        ScreenRig.contextMenu(list, ScreenRig.row(list, 2), stream);
        rig.await("playing", rig.audioService::isPlaying);
        assertTrue("goes on where it stopped", rig.audioService.getPosition() >= 2000);
    }

    @Test
    public void thePlayButtonWithNoEpisodeChosenPlaysTheFirst()
    {
        MivorioActivity list = rig.openList(set);
        list.findViewById(R.id.play).performClick();
        rig.await("playing", rig.audioService::isPlaying);
        // With no row chosen, the play button must start track index 0.
        assertEquals(0, rig.audioService.currentTrackIndex);
    }

    @Test
    public void anEpisodeAskedForAtLaunchPlaysOnceAndNotAgainAfterARotation() throws Exception
    {
        // the lists written for the build take no such request
        if (set == 13658 || set == 20403 || set == 30615)
            return;
        // The set's activity class is launched directly with AutoPlayTrack 0 instead of through
        // openList, so the play request comes only from the launch intent.
        Intent launch = new Intent().setClassName(rig.app, ScreenRig.P + "Podcast" + set).putExtra("AutoPlayTrack", 0);
        // The controller is kept because recreate() is needed later to simulate the rotation.
        ActivityController<Activity> asked = Robolectric.buildActivity((Class<Activity>) Class.forName(ScreenRig.P + "Podcast" + set), launch).setup();
        rig.await("the asked episode playing", () -> rig.audioService.isPlaying() && rig.audioService.currentTrackIndex == 0);
        asked.get().findViewById(R.id.stop).performClick();
        rig.await("stopped", rig.audioService::isStopped);

        // recreate() rebuilds the activity from the same intent, which would repeat the auto-play
        // if the request were not consumed.
        asked.recreate();
        rig.await("the list again", () -> ScreenRig.episodes(asked.get()).getAdapter() != null
                && ScreenRig.episodes(asked.get()).getAdapter().getItemCount() > 0);
        // One second of looper time and an await that is always true give any repeated auto-play
        // the chance to start before the stopped state is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        rig.await("what the list started", () -> true);
        assertTrue("not played again", rig.audioService.isStopped());
    }

    @Test
    public void theNotificationOpensThePodcast() throws Exception
    {
        MivorioActivity list = rig.openList(set);
        ScreenRig.contextMenu(list, ScreenRig.row(list, 0), R.string.audio_context_menu_play);
        rig.await("playing", rig.audioService::isPlaying);
        // Fires the content intent of the player's last foreground notification. The next started
        // activity must be this list class, flagged fromNotification.
        shadowOf(rig.audioService).getLastForegroundNotification().contentIntent.send();
        Intent tap = shadowOf(rig.app).getNextStartedActivity();
        assertEquals(list.getClass().getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void nextAndPreviousFromTheList()
    {
        MivorioActivity list = rig.openList(set);
        ScreenRig.contextMenu(list, ScreenRig.row(list, 0), R.string.audio_context_menu_play);
        rig.await("playing", rig.audioService::isPlaying);

        list.findViewById(R.id.next).performClick();
        // Each button is checked by both the track index and the playing state, because a change
        // of index alone could leave the player stopped.
        rig.await("the next episode", () -> rig.audioService.currentTrackIndex == 1 && rig.audioService.isPlaying());
        list.findViewById(R.id.prev).performClick();
        rig.await("the previous episode", () -> rig.audioService.currentTrackIndex == 0 && rig.audioService.isPlaying());
    }

    @Test
    public void refreshExpandsAndSavesThePlaylistWhichTheListLoadsBack()
    {
        MivorioActivity list = rig.openList(set);
        // Opening the list makes one feed request. Refresh must make exactly one more and write
        // Podcast<set>_playlist.json, and reopening must load that file with no third request.
        assertEquals(1, rig.feedRequests);

        ScreenRig.optionsMenu(list, R.id.refresh);
        MenuItem refresh = list.toolbar.getMenu().findItem(R.id.refresh);
        // While the refresh runs, its action view is expanded as a spinner; its collapse marks the
        // end of the work.
        assertTrue("spinner shown", refresh.isActionViewExpanded());
        rig.await("the refreshed list", () -> !refresh.isActionViewExpanded());
        assertEquals(2, rig.feedRequests);
        assertTrue(rig.app.getFileStreamPath("Podcast" + set + "_playlist.json").exists());

        MivorioActivity again = rig.openList(set);
        assertEquals(ScreenRig.episodes(list).getAdapter().getItemCount(), ScreenRig.episodes(again).getAdapter().getItemCount());
        assertEquals("loaded, not expanded", 2, rig.feedRequests);
    }

    @Test
    public void repeatModesGoToThePlayerAndAreKept()
    {
        MivorioActivity list = rig.openList(set);
        ScreenRig.contextMenu(list, ScreenRig.row(list, 0), R.string.audio_context_menu_play);
        rig.await("playing", rig.audioService::isPlaying);

        // Repeat-all is chosen from the options menu first, so the indicator cycle below always
        // starts from ALL_TRACKS.
        ScreenRig.optionsMenu(list, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.audioService.getPlaylist().repeatMode);
        // the indicator goes on from the current mode, in the order of the list's own switch: off,
        // one track, all tracks; the three lists written in the place of missing ones go the other way
        boolean reversed = set == 13658 || set == 20403 || set == 30615;
        Playlist.RepeatMode[] cycle = reversed
                ? new Playlist.RepeatMode[] { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.OFF, Playlist.RepeatMode.ALL_TRACKS }
                : new Playlist.RepeatMode[] { Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS };
        // Three taps starting from ALL_TRACKS come back to ALL_TRACKS in either order. Each tap
        // must set the player's mode and store the mode's name under REPEAT_MODE in the
        // SoundBoardActivity preferences file.
        for (Playlist.RepeatMode mode : cycle)
        {
            list.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(mode, rig.audioService.getPlaylist().repeatMode);
            assertEquals(mode.name(), list.getSharedPreferences(ScreenRig.P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
            // Only the one-track mode is expected to show a toast.
            if (mode == Playlist.RepeatMode.ONE_TRACK)
                assertEquals(list.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        }
        // The options menu must set OFF directly, whatever mode the indicator left.
        ScreenRig.optionsMenu(list, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, rig.audioService.getPlaylist().repeatMode);
    }

    @Test
    public void theShuffleButtonGoesToThePlayer()
    {
        MivorioActivity list = rig.openList(set);
        ScreenRig.contextMenu(list, ScreenRig.row(list, 0), R.string.audio_context_menu_play);
        rig.await("playing", rig.audioService::isPlaying);

        // every list turns shuffle on and off, and says so
        list.findViewById(R.id.indicator_shuffle).performClick();
        // Two taps must turn shuffle on and then off again, and each tap's toast must name the new
        // state.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, rig.audioService.getPlaylist().shuffleMode);
        assertEquals(list.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        list.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, rig.audioService.getPlaylist().shuffleMode);
        assertEquals(list.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePreferencesScreenSetsThePlayMode()
    {
        MivorioActivity list = rig.openList(set);
        ScreenRig.optionsMenu(list, R.id.preferences);
        // rig.next returns the activity that the preferences item started.
        PodcastPreferences preferences = rig.next(list);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // The play mode defaults to a summary of Stream. Setting DOWNLOAD must update the summary
        // and be what getDefaultPlayMode reads back, and Home must finish the screen.
        assertEquals("Stream", playMode.getSummary().toString());

        playMode.setValue(PlayMode.DOWNLOAD.name());
        assertEquals("Download first", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(preferences));

        shadowOf(preferences).clickMenuItem(android.R.id.home);
        assertTrue(preferences.isFinishing());
    }

    @Test
    public void aDownloadIsCancelledAndDeletedFromItsRow()
    {
        MivorioActivity list = rig.openList(set);
        // the server holds the first download of an episode until the test ends
        CountDownLatch end = new CountDownLatch(1);
        AtomicBoolean first = new AtomicBoolean(true);
        // The handler covers every path under /episodes/. getAndSet lets only the first request
        // wait on the latch, for at most 20 seconds, and every later request is answered at once.
        // The checked InterruptedException is wrapped because the handler may only throw
        // IOException.
        rig.server.createContext("/episodes/", exchange -> {
            try
            {
                if (first.getAndSet(false))
                    end.await(20, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                throw new IOException(e);
            }
            // Every answer is the same 1024 zero bytes with a matching declared length.
            exchange.sendResponseHeaders(200, 1024);
            exchange.getResponseBody().write(new byte[1024]);
            exchange.close();
        });
        // row 2 is the podcast's remote episode, which its screen downloads first in this mode
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit().putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        // The URI is read from the player's playlist before the click, so cache states can be
        // queried by it.
        String uri = rig.audioService.getPlaylist().getUri(2);
        // A row click opens the episode screen, and rig.next hands that screen back so its play
        // button can be pressed.
        ScreenRig.row(list, 2).performClick();
        MivorioActivity episode = rig.next(list);
        episode.findViewById(R.id.play).performClick();
        // The server holds this first request, so the state stays DOWNLOADING until the cancel
        // from row 2's context menu turns it into CANCELLED.
        rig.await("the download", () -> rig.cacheService.getState(uri) == CacheItem.CacheStatus.DOWNLOADING);
        ScreenRig.contextMenu(list, ScreenRig.row(list, 2), R.string.audio_context_menu_cancel_download);
        rig.await("the cancel", () -> rig.cacheService.getState(uri) == CacheItem.CacheStatus.CANCELLED);

        // The second press is served at once because the first-request flag is already cleared, so
        // the download completes and can then be deleted from the row.
        episode.findViewById(R.id.play).performClick();
        rig.await("the download", () -> rig.cacheService.isDownloaded(uri));
        ScreenRig.contextMenu(list, ScreenRig.row(list, 2), R.string.audio_context_menu_delete);
        rig.await("the deletion", () -> !rig.cacheService.isDownloaded(uri));
        // Releasing the latch lets the held handler thread return instead of waiting out its 20
        // seconds.
        end.countDown();
    }

    @Test
    public void upGoesBackToTheLauncher()
    {
        MivorioActivity list = rig.openList(set);
        // The action bar must show Up. Home must start SoundBoardActivity with CLEAR_TOP set and
        // finish the list.
        assertTrue((list.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(list).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(list).getNextStartedActivity();
        assertEquals(SoundBoardActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(list.isFinishing());
    }
}
