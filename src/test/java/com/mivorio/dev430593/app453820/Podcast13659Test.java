package com.mivorio.dev430593.app453820;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Set 13659's own track-info paths: a live stream's status goes through the set's
 * Podcast13659$15 listener, which remembers a stream without a status page so that it is not
 * asked again; a bundled episode whose file can't be opened is shown through Podcast13659$17.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast13659Test
{
    private ScreenRig rig;
    private volatile String page;
    private volatile int pageRequests;

    @Before
    public void setUp() throws Exception
    {
        rig = new ScreenRig();
        rig.server.createContext("/7.html", exchange -> {
            pageRequests++;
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
    public void aLiveStreamShowsItsStatusAndOneWithoutAStatusPageIsNotAskedAgain()
    {
        Podcast13659 list = (Podcast13659) rig.openList(13659);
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
        AudioItem other = new AudioItem(AudioItem.Type.LIVE, base + "/;other.mp3", "Other");
        info = showInfo(list, other);
        assertEquals(other.uri, list.lastBadHtml);
        assertEquals("Other", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        showInfo(list, other);
        assertEquals("not asked again", 2, pageRequests);
    }

    @Test
    public void aBundledEpisodeThatCantBeOpenedShowsItsTitleAndDescription()
    {
        Podcast13659 list = (Podcast13659) rig.openList(13659);
        AudioItem missing = new AudioItem(AudioItem.Type.ASSET, "missing.wav", "Lost episode");
        missing.description = "Not bundled after all.";
        Dialog info = showInfo(list, missing);

        assertEquals("Lost episode", text(info, R.id.title_text));
        assertEquals("Not bundled after all.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    /** Asks for the info of the item as the screen's track-info entry (group 6) does. */
    private Dialog showInfo(Podcast13659 list, AudioItem item)
    {
        // Robolectric prepares a managed dialog only when it creates it, so the last one is removed
        list.removeDialog(2);
        list.showingTrackInfo = false;
        list.pendingTrack = item;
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
