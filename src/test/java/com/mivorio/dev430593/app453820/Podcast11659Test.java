package com.mivorio.dev430593.app453820;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Set 11659's own track-info paths (its list screen's own listeners): a live stream's dialog shows
 * the stream's status, and a stream without a status page is told with a toast and shown with the
 * episode's own fields; an episode whose tags can't be read is told with a toast and no dialog.
 * And its episode screen shares the episode (ShareScreenTest shares from the list).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast11659Test
{
    private ScreenRig rig;
    private volatile String page;

    @Before
    public void setUp() throws Exception
    {
        rig = new ScreenRig();
        rig.server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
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
    public void aLiveStreamShowsItsStatusOrWithoutAStatusPageItsOwnFields()
    {
        Podcast11659 list = (Podcast11659) rig.openList(11659);
        String base = "http://127.0.0.1:" + rig.server.getAddress().getPort();
        String newline = System.getProperty("line.separator");

        page = "<html><body>12,1,40,100,9,128,Tom &amp; Jerry</body></html>";
        Dialog info = showInfo(list, new AudioItem(AudioItem.Type.LIVE, base + "/;stream.mp3", "Live"));
        assertEquals("Live" + newline + newline + "Tom & Jerry", text(info, R.id.title_text));
        assertEquals(list.getString(R.string.metadata_status_online) + newline
                + list.getString(R.string.metadata_current_listeners, 12, 9) + newline
                + list.getString(R.string.metadata_peak_listeners, 40) + newline
                + list.getString(R.string.metadata_max_listeners, 100) + newline
                + list.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));

        page = "<html><body>It works!</body></html>";
        info = showInfo(list, new AudioItem(AudioItem.Type.LIVE, base + "/;other.mp3", "Other"));
        assertEquals(list.getString(R.string.track_info_could_not_be_retrieved), ShadowToast.getTextOfLatestToast());
        assertEquals("Other", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void anEpisodeWhoseTagsCantBeReadIsToldWithoutADialog()
    {
        Podcast11659 list = (Podcast11659) rig.openList(11659);
        String uri = ((PlaylistAdapter) ScreenRig.episodes(list).getAdapter()).getItem(2).uri;
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri), new IllegalArgumentException());

        list.onContextItemSelected(new ContextMenuBuilder(list).add(6, 2, 0, "Info"));
        rig.await("the failed lookup", () -> list.pendingTrackItem == null && list.trackInfoTask == null);

        assertEquals(list.getString(R.string.track_info_could_not_be_retrieved), ShadowToast.getTextOfLatestToast());
        assertFalse("no info dialog", ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(list.showingTrackInfo);
    }

    @Test
    public void theEpisodeScreenSharesItsEpisode()
    {
        MivorioActivity list = rig.openList(11659);
        AudioItem item = rig.audioService.getPlaylist().getItem(0);
        ScreenRig.row(list, 0).performClick();
        MivorioActivity episode = rig.next(list);

        ScreenRig.optionsMenu(episode, R.id.share);
        Intent sent = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(list.getString(R.string.listening_to, item.title + " " + item.uri), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Asks for the info of the item as the screen's track-info entry (group 6) does. */
    private Dialog showInfo(Podcast11659 list, AudioItem item)
    {
        // Robolectric prepares a managed dialog only when it creates it, so the last one is removed
        list.removeDialog(2);
        list.showingTrackInfo = false;
        list.pendingTrackItem = item;
        list.showDialog(3);
        rig.await("the info dialog", () -> list.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
