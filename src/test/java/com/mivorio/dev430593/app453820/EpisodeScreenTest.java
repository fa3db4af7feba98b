/*
 * Drives a podcast's episode screen under Robolectric, once for each podcast set that
 * Sets.parameters supplies, through a ScreenRig created before each test and closed after it. Each
 * test opens the set's list and taps a row to reach the episode screen. It then clicks the
 * screen's views or context menu and waits with rig.await until the rig's audio or cache service
 * reaches the expected state, before asserting on the screen's text and visibility. Some tests
 * switch the default play mode to download-first in shared preferences before the list is opened.
 * One adds a stalling endpoint to the rig's HTTP server to hold a download open.
 */
package com.mivorio.dev430593.app453820;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A podcast's episode screen, opened by a tap on a row of its list.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EpisodeScreenTest
{
    /**
     * The name is a MessageFormat pattern, and # prints the set number without grouping
     * separators, so set 11628 is named Podcast11628 rather than Podcast11,628.
     */
    @Parameters(name = "Podcast{0,number,#}")
    public static List<Object[]> sets()
    {
        return Sets.parameters();
    }

    /**
     * The podcast set this run covers, passed in by the runner from one row of sets().
     */
    private final int set;
    private ScreenRig rig;

    public EpisodeScreenTest(int set)
    {
        this.set = set;
    }

    @Before
    public void setUp() throws Exception
    {
        // Each test gets its own rig, which tearDown releases, so what one test plays, downloads
        // or serves does not reach the next.
        rig = new ScreenRig();
    }

    @After
    public void tearDown()
    {
        rig.close();
    }

    /**
     * Opens this set's list, taps row index and returns what rig.next gives for that list, which
     * the tests use as the episode screen; the row index is the playlist position, so
     * openEpisode(1) shows playlist item 1.
     */
    private MivorioActivity openEpisode(int index)
    {
        MivorioActivity list = rig.openList(set);
        ScreenRig.row(list, index).performClick();
        return rig.next(list);
    }

    private static String text(MivorioActivity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aTappedEpisodeShowsPlaysAndSeeks()
    {
        MivorioActivity episode = openEpisode(1);
        Playlist playlist = rig.audioService.getPlaylist();
        assertEquals(playlist.getItem(1).title, text(episode, R.id.title_text));
        // The track text is one-based: row 1 reads as 2 of the playlist's size, for example 2 of 5
        // in a five-item playlist.
        assertEquals(episode.getString(R.string.x_of_y, 2, playlist.size()), text(episode, R.id.track_text));

        episode.findViewById(R.id.play).performClick();
        rig.await("playing", rig.audioService::isPlaying);
        assertEquals(1, rig.audioService.currentTrackIndex);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would report it, asking for
        // 4000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        // Playback keeps running after the seek, so the accepted window runs from 4000 up to just
        // under 5000 ms, which the screen shows as 0:04.
        rig.await("the seek", () -> rig.audioService.getPosition() >= 4000 && rig.audioService.getPosition() < 5000);
        assertEquals("0:04", text(episode, R.id.time_current));

        episode.findViewById(R.id.pause).performClick();
        rig.await("paused", rig.audioService::isPaused);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());

        // Up in the action bar arrives as the android.R.id.home menu item.
        shadowOf(episode).clickMenuItem(android.R.id.home);
        assertTrue("up closes the episode, back to its list", episode.isFinishing());
    }

    @Test
    public void theLiveStreamPlaysFromItsScreen()
    {
        // row 3 is the podcast's live stream, which can't be downloaded
        MivorioActivity episode = openEpisode(3);
        assertTrue(rig.audioService.getPlaylist().getItem(3).isLiveStream());
        episode.findViewById(R.id.play).performClick();
        rig.await("streaming", rig.audioService::isPlaying);
        assertEquals(3, rig.audioService.currentTrackIndex);
    }

    @Test
    public void aStreamThatCannotBeOpenedReadsAsAnError()
    {
        MivorioActivity list = rig.openList(set);
        // The failure is registered for this episode's data source before its screen opens, so the
        // media player throws this IOException when play sets that source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(rig.audioService.getPlaylist().getUri(2)), new IOException("unreachable"));
        ScreenRig.row(list, 2).performClick();
        MivorioActivity episode = rig.next(list);
        episode.findViewById(R.id.play).performClick();
        rig.await("the error", () -> text(episode, R.id.status_text).equals(episode.getString(R.string.status_error)));
        // The error must come from playback, not from a download status.
        assertFalse("not a download", text(episode, R.id.status_text).contains("Download"));
    }

    @Test
    public void inDownloadFirstModeAnEpisodeIsDownloadedPlayedAndCanBeDeleted()
    {
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        MivorioActivity list = rig.openList(set);
        Playlist playlist = rig.audioService.getPlaylist();
        int remote = -1;
        // Walking down from the end leaves remote at the lowest downloadable index: with
        // downloadable items at 2 and 4, it is set to 4 and then to 2.
        for (int i = playlist.size() - 1; i >= 0; i--)
            if (playlist.getItem(i).isDownloadable())
                remote = i;
        final String uri = playlist.getUri(remote);
        ScreenRig.row(list, remote).performClick();
        MivorioActivity episode = rig.next(list);

        episode.findViewById(R.id.play).performClick();
        // In download-first mode, play downloads the episode before playing it, and the file path
        // is taken from the cache service once the download is recorded.
        rig.await("the download", () -> rig.cacheService.isDownloaded(uri));
        File file = new File(rig.cacheService.getFilePath(uri));
        assertTrue(file.exists());
        // isCached together with the uri check shows that the player took the downloaded copy of
        // this very episode.
        rig.await("the downloaded file playing", () -> rig.audioService.isPlaying() && rig.audioService.isCached()
                && uri.equals(rig.audioService.getCurrentItem().uri));

        // Chooses delete from the context menu that the buttons view offers.
        ScreenRig.contextMenu(episode, episode.findViewById(R.id.buttons), R.string.audio_context_menu_delete);
        rig.await("the deletion", () -> !rig.cacheService.isDownloaded(uri) && !file.exists()
                && episode.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(episode.getString(R.string.status_deleted), text(episode, R.id.status_text));
        assertFalse(file.exists());
    }

    @Test
    public void aDownloadCancelledBeforeItsFirstProgressReportLeavesNoFile()
    {
        CountDownLatch cancelled = new CountDownLatch(1);
        // The endpoint announces 32768 bytes, sends and flushes the first 16384, then blocks on
        // the latch for up to 20 seconds before the rest, so the download stays in progress until
        // the test has cancelled it.
        rig.server.createContext("/slow/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 32768);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[16384]);
                out.flush();
                cancelled.await(20, TimeUnit.SECONDS);
                out.write(new byte[16384]);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interrupt is wrapped in one.
                throw new IOException(e);
            }
        });
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        MivorioActivity list = rig.openList(set);
        Playlist playlist = rig.audioService.getPlaylist();
        int remote = 0;
        while (!playlist.getItem(remote).isDownloadable())
            remote++;
        // Repoints the first downloadable item at the slow endpoint through the item object the
        // playlist holds, and keeps that same string as uri for the checks.
        String uri = playlist.getItem(remote).uri = "http://127.0.0.1:" + rig.server.getAddress().getPort() + "/slow/episode.mp3";
        ScreenRig.row(list, remote).performClick();
        MivorioActivity episode = rig.next(list);
        episode.findViewById(R.id.play).performClick();
        // Waits until the partial file is on disk, so the cancel has a file that it must remove.
        rig.await("the download", () -> rig.cacheService.getState(uri) == CacheItem.CacheStatus.DOWNLOADING
                && new File(rig.cacheService.getFilePath(uri)).exists());
        File file = new File(rig.cacheService.getFilePath(uri));

        ScreenRig.contextMenu(episode, episode.findViewById(R.id.buttons), R.string.audio_context_menu_cancel_download);
        rig.await("the cancel", () -> rig.cacheService.getState(uri) == CacheItem.CacheStatus.CANCELLED);
        // The handler is released only after CANCELLED is seen, so the server can finish its
        // response; the last wait checks that the partial file does not outlive the cancel.
        cancelled.countDown();
        rig.await("the file removed", () -> !file.exists());
    }

    @Test
    public void aDownloadFinishingWhileAnotherEpisodePlaysKeepsItsOwnProgress()
    {
        PreferenceManager.getDefaultSharedPreferences(rig.app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        MivorioActivity list = rig.openList(set);
        ScreenRig.contextMenu(list, ScreenRig.row(list, 0), R.string.audio_context_menu_play);
        rig.await("playing", rig.audioService::isPlaying);
        // Three seconds of simulated time let row 0's playback position reach about 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // row 2 is the podcast's remote episode, which its screen downloads first in this mode
        String uri = rig.audioService.getPlaylist().getUri(2);
        ScreenRig.row(list, 2).performClick();
        MivorioActivity episode = rig.next(list);
        episode.findViewById(R.id.play).performClick();
        rig.await("the download", () -> rig.cacheService.isDownloaded(uri));
        shadowOf(Looper.getMainLooper()).idle();
        // A download progress below 3000 shows that the finished download did not take on row 0's
        // position of about three seconds.
        assertTrue("not the other episode's position", rig.cacheService.getProgress(uri) < 3000);
    }

    @Test
    public void aStreamedEpisodeOffersNoDeleteDownload()
    {
        // row 2 is the podcast's remote episode, streamed in the default mode
        MivorioActivity episode = openEpisode(2);
        episode.findViewById(R.id.play).performClick();
        rig.await("streaming", rig.audioService::isPlaying);
        // Builds the context menu as the framework would on a long press, so every item the
        // buttons view adds can be checked by title.
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        episode.findViewById(R.id.buttons).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            assertNotEquals(episode.getString(R.string.audio_context_menu_delete), menu.getItem(i).getTitle().toString());
    }

    @Test
    public void aPausedEpisodeResumesWhereItWasLeft()
    {
        MivorioActivity list = rig.openList(set);
        ScreenRig.row(list, 1).performClick();
        MivorioActivity episode = rig.next(list);
        episode.findViewById(R.id.play).performClick();
        rig.await("playing", rig.audioService::isPlaying);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        rig.await("the seek", () -> rig.audioService.getPosition() >= 4000);
        episode.findViewById(R.id.pause).performClick();
        rig.await("paused", rig.audioService::isPaused);
        // Leaves through up with the episode paused at 4000 ms or more; playing row 0 from the
        // list then moves the player off this episode.
        shadowOf(episode).clickMenuItem(android.R.id.home);
        ScreenRig.contextMenu(list, ScreenRig.row(list, 0), R.string.audio_context_menu_play);
        rig.await("the other playing", () -> rig.audioService.isPlaying() && rig.audioService.currentTrackIndex == 0);
        ScreenRig.row(list, 1).performClick();
        episode = rig.next(list);
        episode.findViewById(R.id.play).performClick();
        rig.await("playing again", () -> rig.audioService.isPlaying() && rig.audioService.currentTrackIndex == 1);
        // Reopening row 1 and pressing play must resume at the saved position rather than from
        // zero.
        assertTrue("resumed at " + rig.audioService.getPosition(), rig.audioService.getPosition() >= 4000);
    }
}
