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

/**
 * Set 31072's own track-info path for a live stream: the stream's status goes through the set's
 * Podcast31072$15 listener, which remembers an address without a status page.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast31072Test
{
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
    public void aLiveStreamWithoutAStatusPageIsRememberedAndShownWithoutStreamDetails()
    {
        Podcast31072 list = (Podcast31072) rig.openList(31072);
        String uri = "http://127.0.0.1:" + rig.server.getAddress().getPort() + "/;stream.mp3";
        // what the track-info entry does for a live episode (the rig's server has no 7.html page)
        list.pendingTrackItem = new AudioItem(AudioItem.Type.LIVE, uri, "Live show");
        list.showDialog(3);
        rig.await("the info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());

        assertEquals("not asked again", uri, list.lastErrorHtml);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Live show", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
