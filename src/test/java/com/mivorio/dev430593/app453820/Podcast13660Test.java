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
 * Set 13660's own track-info paths: a live stream's status goes through the set's
 * TrackLoadListener, which remembers an address without a status page; a bundled episode whose
 * file can't be opened is shown through ShowTrackRunnable with what the playlist knows.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast13660Test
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
        Podcast13660 list = (Podcast13660) rig.openList(13660);
        String uri = "http://127.0.0.1:" + rig.server.getAddress().getPort() + "/;stream.mp3";
        // what the track-info entry does for a live episode (the rig's server has no 7.html page)
        list.pendingTrack = new AudioItem(AudioItem.Type.LIVE, uri, "Live show");
        Dialog info = showInfo(list);

        assertEquals("not asked again", uri, list.lastHtml);
        assertEquals("Live show", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aBundledEpisodeThatCantBeOpenedShowsItsTitleAndDescription()
    {
        Podcast13660 list = (Podcast13660) rig.openList(13660);
        AudioItem missing = new AudioItem(AudioItem.Type.ASSET, "missing.wav", "Lost episode");
        missing.description = "Not bundled after all.";
        list.pendingTrack = missing;
        Dialog info = showInfo(list);

        assertEquals("Lost episode", text(info, R.id.title_text));
        assertEquals("Not bundled after all.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    private Dialog showInfo(Podcast13660 list)
    {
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
