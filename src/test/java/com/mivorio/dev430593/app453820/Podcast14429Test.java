package com.mivorio.dev430593.app453820;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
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
 * Set 14429's own track-info path for a live stream: the stream's status goes through the set's
 * Podcast14429$15 listener, which remembers an address without a status page, so that page is
 * not asked again.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast14429Test
{
    private ScreenRig rig;
    private int pageRequests;

    @Before
    public void setUp() throws Exception
    {
        rig = new ScreenRig();
        rig.server.createContext("/7.html", exchange -> {
            synchronized (this)
            {
                pageRequests++;
            }
            byte[] body = "<html><body>It works!</body></html>".getBytes(StandardCharsets.UTF_8);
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
    public void aLiveStreamWithoutAStatusPageIsShownWithoutStreamDetailsAndNotAskedAgain()
    {
        Podcast14429 list = (Podcast14429) rig.openList(14429);
        String uri = "http://127.0.0.1:" + rig.server.getAddress().getPort() + "/;stream.mp3";
        AudioItem live = new AudioItem(AudioItem.Type.LIVE, uri, "Live show");

        Dialog info = showInfo(list, live);
        assertEquals("not asked again", uri, list.lastBadHtml);
        assertEquals("Live show", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        info = showInfo(list, live);
        assertEquals("Live show", text(info, R.id.title_text));
        assertEquals(1, pageRequests);
    }

    /** What the track-info entry of the context menu does for an episode. */
    private Dialog showInfo(Podcast14429 list, AudioItem item)
    {
        list.removeDialog(2);
        list.pendingTrackItem = item;
        list.showDialog(3);
        rig.await("the info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
