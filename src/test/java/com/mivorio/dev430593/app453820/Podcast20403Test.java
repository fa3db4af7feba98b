/*
 * Drives set 20403's episode list through a ScreenRig and checks it against the player. Each test
 * opens the list from the launcher and plays the first row through its context menu. It then
 * either steps the player through pause and stop and reads the row's status text, or swaps in a
 * longer feed and refreshes. During the refresh it stops the activity with Instrumentation calls
 * and waits for the saved playlist file before resuming. setUp builds a new rig for every test,
 * and tearDown closes it so that services, the server and static playlists never carry over to the
 * next test.
 */
package com.mivorio.dev430593.app453820;

import android.app.Instrumentation;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * What set 20403's list screen does beyond the shared path: its rows follow the player's state,
 * and a refresh done while it was away shows on return.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast20403Test
{
    /**
     * Holds the local server and the one AudioService and AudioCacheService that every screen of
     * this test binds.
     */
    private ScreenRig rig;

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

    @Test
    public void rowsFollowThePlayer()
    {
        MivorioActivity list = rig.openList(20403);
        ScreenRig.contextMenu(list, ScreenRig.row(list, 0), R.string.audio_context_menu_play);
        // await runs queued service starts and the main looper until the player reports playing,
        // so the row check that follows sees a state the service has really reached.
        rig.await("playing", rig.audioService::isPlaying);
        rig.await("the row playing", () -> status(list, 0).equals(list.getString(R.string.status_playing)));

        list.findViewById(R.id.pause).performClick();
        // startsWith, because the paused label may be followed by more text such as a position.
        rig.await("the row paused", () -> status(list, 0).startsWith(list.getString(R.string.status_paused)));
        list.findViewById(R.id.stop).performClick();
        // The pattern also matches an empty status.
        rig.await("the row stopped", () -> status(list, 0).matches("[0-9:]*")); // no label, the saved position
    }

    @Test
    public void aRefreshDoneWhileAwayShowsOnReturn()
    {
        MivorioActivity list = rig.openList(20403);
        ScreenRig.contextMenu(list, ScreenRig.row(list, 0), R.string.audio_context_menu_play);
        rig.await("playing", rig.audioService::isPlaying);
        // the feed has another episode now
        byte[] feed = ("<rss version=\"2.0\"><channel><title>The Show</title><item><title>Feed episode 3</title>"
                + "<enclosure url=\"../episodes/feed3.mp3\" type=\"audio/mpeg\" length=\"1\"/></item></channel></rss>")
                .getBytes(StandardCharsets.UTF_8);
        // HttpServer picks the longest matching context, so feed requests under /feeds/ now get
        // this one-item feed instead of the rig's "/" handler, and they no longer count in
        // feedRequests.
        rig.server.createContext("/feeds/", exchange -> {
            exchange.sendResponseHeaders(200, feed.length);
            exchange.getResponseBody().write(feed);
            exchange.close();
        });
        ScreenRig.optionsMenu(list, R.id.refresh);
        // home at once, back once the playlist file holds the new episode
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // Pause and then stop, in the order the system uses when the user goes home; the restart,
        // start and resume calls below replay the return in order.
        system.callActivityOnPause(list);
        system.callActivityOnStop(list);
        // The refresh item is looked up once, and its expanded action view is then polled as the
        // sign that the refresh is still running.
        MenuItem refresh = list.toolbar.getMenu().findItem(R.id.refresh);
        // Both must hold: the refresh has finished and the playlist file has been written; saved()
        // gives "" while the file is missing, which just keeps the wait going.
        rig.await("the refresh", () -> !refresh.isActionViewExpanded() && saved().contains("Feed episode 3"));
        system.callActivityOnRestart(list);
        system.callActivityOnStart(list);
        system.callActivityOnResume(list);
        // Row index 4 is the fifth row, which matches a player playlist of 5 entries.
        rig.await("the new episode", () -> ((TextView) ScreenRig.row(list, 4).findViewById(R.id.title_text)).getText()
                .toString().equals("Feed episode 3") && rig.audioService.getPlaylist().size() == 5);
    }

    /**
     * Reads the set's saved playlist from the app's private files directory, or "" if it can't be
     * read.
     */
    private String saved()
    {
        try
        {
            return new String(Files.readAllBytes(rig.app.getFileStreamPath("Podcast20403_playlist.json").toPath()), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            return "";
        }
    }

    /**
     * Status text of a laid-out row; ScreenRig.row lays the list out first so the row's holder
     * exists.
     */
    private static String status(MivorioActivity list, int index)
    {
        return ((TextView) ScreenRig.row(list, index).findViewById(R.id.status_text)).getText().toString();
    }
}
