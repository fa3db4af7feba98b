package com.mivorio.dev430593.app453820;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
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
import org.robolectric.shadows.ShadowToast;

/**
 * Set 30615's own track-info paths: a live stream's status goes through Podcast30615$15, which
 * remembers an address without a status page; a bundled episode that can't be opened is shown
 * through Podcast30615$17 with what the playlist knows; an entry without an episode ends in
 * Podcast30615$18's message.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast30615Test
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
        Podcast30615 list = (Podcast30615) rig.openList(30615);
        String uri = "http://127.0.0.1:" + rig.server.getAddress().getPort() + "/;stream.mp3";
        // what the track-info entry does for a live episode (the rig's server has no 7.html page)
        list.trackInfoItem = new AudioItem(AudioItem.Type.LIVE, uri, "Live show");
        Dialog info = showInfo(list);

        assertEquals("not asked again", uri, list.lastBadHtml);
        assertEquals("Live show", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aBundledEpisodeThatCantBeOpenedShowsItsTitleAndDescription()
    {
        Podcast30615 list = (Podcast30615) rig.openList(30615);
        AudioItem missing = new AudioItem(AudioItem.Type.ASSET, "missing.wav", "Lost episode");
        missing.description = "Not bundled after all.";
        list.trackInfoItem = missing;
        Dialog info = showInfo(list);

        assertEquals("Lost episode", text(info, R.id.title_text));
        assertEquals("Not bundled after all.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void anEntryWithoutAnEpisodeGivesNoDetails()
    {
        Podcast30615 list = (Podcast30615) rig.openList(30615);
        list.onContextItemSelected(new ContextMenuBuilder(list).add(6, 99, 0, "Info"));
        rig.await("the message", () -> list.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    private Dialog showInfo(Podcast30615 list)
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
