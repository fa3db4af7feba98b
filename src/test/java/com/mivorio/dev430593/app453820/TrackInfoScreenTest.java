/*
 * Runs every set in Sets through the track-info entry of its list screen's context menu. Before
 * each test the rig's HTTP server gets a handler for /7.html that counts each request and serves
 * whatever page currently holds. Each test opens the list, changes an episode or the shadow
 * retriever so that a lookup has a known result, picks the entry, waits for the dialog or the end
 * of the lookup, and reads the dialog's views. Between two lookups, close() dismisses the info
 * dialog and removes it so the next lookup builds it anew.
 */
package com.mivorio.dev430593.app453820;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The track-info job of each set's list screen, through the track-info entry of an episode's
 * context menu (a bundled one that a test may turn into a missing asset, a remote one, and the
 * live stream of the set's data): the dialog shows the episode's tags, a live stream's status from
 * its server's status page (a stream without one is remembered and not asked again), and the
 * episode's own title and description where the lookup fails. Where a set's own code does
 * otherwise, the test names the set and what it does.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoScreenTest
{
    /**
     * Every set number becomes one run of each test, named Podcast followed by the number.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0,number,#}")
    public static List<Object[]> sets()
    {
        return Sets.parameters();
    }

    private final int set;
    private ScreenRig rig;
    /**
     * page and pageRequests are written on the test thread and read or counted on the server's
     * handler thread, hence volatile and atomic.
     */
    private volatile String page;
    private final AtomicInteger pageRequests = new AtomicInteger();

    /**
     * The test expects these comma-separated fields to read as 12 current listeners, status 1 as
     * online, 40 peak, 100 maximum, 9 unique, bitrate 128, and a song of Tom & Jerry once the
     * entity is decoded.
     */
    private static final String STATUS = "<html><body>12,1,40,100,9,128,Tom &amp; Jerry</body></html>";

    /**
     * Where a set's own code ends a failed lookup otherwise than with the info dialog of the
     * episode's own title and description: 0 only closes the progress dialog, else the message
     * it shows (given the episode's title).
     */
    private static final Map<Integer, Integer> UNOPENED_ASSET = ends(11656, 0, 11659, R.string.track_info_could_not_be_retrieved,
            11663, 0, 14368, R.string.error_could_not_get_selected_item, 15894, R.string.metadata_error_reading_file,
            18261, 0, 18813, 0, 19465, 0, 19466, 0, 19552, 0, 20391, 0, 20400, 0, 21818, 0,
            30631, R.string.error_could_not_get_selected_item, 30882, 0, 31072, 0);
    private static final Map<Integer, Integer> UNREADABLE_TAGS = ends(11659, R.string.track_info_could_not_be_retrieved);

    /**
     * Reads its arguments as key, value pairs; for example ends(11659, id) gives {11659: id}. A
     * repeated key keeps its last value, and an odd count fails on the missing value.
     */
    private static Map<Integer, Integer> ends(int... pairs)
    {
        Map<Integer, Integer> ends = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            ends.put(pairs[i], pairs[i + 1]);
        return ends;
    }

    public TrackInfoScreenTest(int set)
    {
        this.set = set;
    }

    @Before
    public void setUp() throws Exception
    {
        rig = new ScreenRig();
        // The count goes up before the body is built, so a request is counted even if writing the
        // page fails.
        rig.server.createContext("/7.html", exchange -> {
            pageRequests.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as the content length, so the reader ends at the end
            // of the page.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
    }

    @After
    public void tearDown()
    {
        rig.close();
    }

    @Test
    public void theTrackInfoDialogShowsTheTagsOfAnEpisode()
    {
        MivorioActivity list = rig.openList(set);
        String uri = episode(list, 2).uri;
        // Tags are registered on the shadow retriever under episode 2's uri, so only a lookup of
        // that exact uri finds them.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Host");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season 2");

        Dialog info = showInfo(list, 2);
        assertEquals("Episode 3: From the Server", text(info, R.id.title_text));
        assertEquals("The Host", text(info, R.id.artist_text));
        assertEquals("Season 2", text(info, R.id.album_text));
    }

    @Test
    public void aLiveStreamShowsItsStatusAndOneWithoutAStatusPageIsNotAskedAgain()
    {
        MivorioActivity list = rig.openList(set);
        AudioItem live = episode(list, 3);
        String stream = live.uri;
        // Expected texts join their lines with the system line separator, so the test holds on any
        // platform.
        String newline = System.getProperty("line.separator");

        page = STATUS;
        Dialog info = showInfo(list, 3);
        // The dialog's title is expected as the episode title, a blank line, then the song from
        // STATUS with &amp; decoded to &.
        assertEquals(live.title + newline + newline + "Tom & Jerry", text(info, R.id.title_text));
        assertEquals(list.getString(R.string.metadata_status_online) + newline
                + list.getString(R.string.metadata_current_listeners, 12, 9) + newline
                + list.getString(R.string.metadata_peak_listeners, 40) + newline
                + list.getString(R.string.metadata_max_listeners, 100) + newline
                + list.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
        // The info dialog is closed and removed before the next lookup, so showInfo waits for the
        // new dialog rather than finding this one still showing.
        close(list, info);

        // A page without the fields stands for a stream without a status page; replacing "stream"
        // in the uri gives a second stream address, and a uri without "stream" would stay the
        // same.
        page = "<html><body>It works!</body></html>";
        live.uri = stream.replace("stream", "other");
        info = showInfo(list, 3);
        assertEquals(live.title, text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        close(list, info);
        // 11659's own listener tells it with a message, and remembers nothing
        if (set == 11659)
            assertEquals(list.getString(R.string.track_info_could_not_be_retrieved), ShadowToast.getTextOfLatestToast());
        // Showing the info again counts whether /7.html was requested; only 11659 is expected to
        // ask again.
        assertEquals("asked again", set == 11659, asksStatusPage(list));

        // One lookup of the answering stream comes first, so sets that forget the stream without a
        // status page once a stream answers have done so before that stream is tried again.
        page = STATUS;
        live.uri = stream;
        asksStatusPage(list);
        live.uri = stream.replace("stream", "other");
        // 11663's and 14368's own listeners forget the stream without a status page once a stream
        // answers
        assertEquals("asked again", set == 11659 || set == 11663 || set == 14368, asksStatusPage(list));
    }

    @Test
    public void aBundledEpisodeThatCantBeOpenedShowsItsTitleAndDescription()
    {
        MivorioActivity list = rig.openList(set);
        AudioItem lost = episode(list, 0);
        // Checks that episode 0 is a bundled asset before its uri is pointed at a file that is not
        // among the assets.
        assertEquals(AudioItem.Type.ASSET, lost.type);
        lost.uri = "missing.wav";
        assertLookupEnds(list, 0, UNOPENED_ASSET);
    }

    @Test
    public void anEpisodeWhoseTagsCantBeReadShowsItsTitleAndDescription()
    {
        MivorioActivity list = rig.openList(set);
        // The exception is keyed on the uri's data source, so the shadow retriever throws only
        // when that episode's uri is set.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(episode(list, 2).uri), new IllegalArgumentException());
        assertLookupEnds(list, 2, UNREADABLE_TAGS);
    }

    @Test
    public void anEntryWithoutAnEpisodeShowsNoInfo()
    {
        MivorioActivity list = rig.openList(set);
        // The menu item is built directly rather than from a long-pressed row, so no episode lies
        // behind it; the group 6 and id 99 are passed as they stand.
        list.onContextItemSelected(new ContextMenuBuilder(list).add(6, 99, 0, "Info"));
        // The test takes the moment the activity holds no managed dialog with id 3 as the end of
        // the lookup.
        rig.await("the entry's end", () -> shadowOf(list).getDialogById(3) == null);
        assertFalse("no info dialog", ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // 13658's and 30615's own code tell it with a message
        assertEquals(set == 13658 || set == 30615 ? list.getString(R.string.unable_to_get_track_info) : null,
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * Picks the episode's track-info entry and checks how the failed lookup ends: with the info
     * dialog of the episode's own title and description, or as the set's entry in ends says.
     */
    private void assertLookupEnds(MivorioActivity list, int index, Map<Integer, Integer> ends)
    {
        AudioItem episode = episode(list, index);
        ScreenRig.contextMenu(list, ScreenRig.row(list, index), R.string.audio_context_menu_track_info);
        rig.await("the lookup's end", () -> shadowOf(list).getDialogById(3) == null);
        Dialog info = ShadowDialog.getLatestDialog();
        // No entry means the set ends the lookup with the info dialog; an entry means it must not.
        Integer message = ends.get(set);
        if (message != null)
        {
            assertFalse("no info dialog", info instanceof AlertDialog);
            // A 0 entry expects no toast at all; any other entry expects that string formatted
            // with the episode's title, for example error_could_not_get_selected_item for 14368.
            assertEquals(message == 0 ? null : list.getString(message, episode.title), ShadowToast.getTextOfLatestToast());
            return;
        }
        // Only sets without an entry in ends reach this point, and they must show a visible
        // AlertDialog whose artist line is hidden.
        assertTrue("the info dialog", info instanceof AlertDialog && info.isShowing());
        assertEquals(episode.title, text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        if (set == 30631)
            // 30631's own code leaves the description out
            assertEquals(View.GONE, info.findViewById(R.id.description_text).getVisibility());
        else
            assertEquals(episode.description, text(info, R.id.description_text));
    }

    /** Shows the live episode's info again; true if its status page was asked for it. */
    private boolean asksStatusPage(MivorioActivity list)
    {
        // The count is read before and after a full show and close, so only requests made by this
        // one lookup count.
        int asked = pageRequests.get();
        close(list, showInfo(list, 3));
        return pageRequests.get() > asked;
    }

    private static AudioItem episode(MivorioActivity list, int index)
    {
        return ((PlaylistAdapter) ScreenRig.episodes(list).getAdapter()).getItem(index);
    }

    /** Long-presses the episode, picks its track-info entry and waits for the info dialog. */
    private Dialog showInfo(MivorioActivity list, int index)
    {
        ScreenRig.contextMenu(list, ScreenRig.row(list, index), R.string.audio_context_menu_track_info);
        // A closed earlier dialog is no longer showing, so the wait ends only when this lookup's
        // dialog is up.
        rig.await("the info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Closes the dialog with its button; Robolectric prepares a managed dialog only when it
     * creates it, so it is removed too.
     */
    private static void close(MivorioActivity list, Dialog info)
    {
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Id 2 is the info dialog's managed id, so the next lookup creates it again with the new
        // episode's texts.
        list.removeDialog(2);
    }

    private static String text(Dialog dialog, int id)
    {
        // A missing view or one that is not a TextView fails the test with an exception here, not
        // with a false assertion.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
