package com.mivorio.dev430593.app453820;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Set 21818's own track-info paths: a live stream's status goes through the set's
 * Podcast21818$15 listener, which remembers an address without a status page; an episode whose
 * tags can't be read ends the lookup and shows no info.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast21818Test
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
        Podcast21818 list = (Podcast21818) rig.openList(21818);
        String uri = "http://127.0.0.1:" + rig.server.getAddress().getPort() + "/;stream.mp3";
        // what the track-info entry does for a live episode (the rig's server has no 7.html page)
        list.pendingTrackItem = new AudioItem(AudioItem.Type.LIVE, uri, "Live show");
        list.showDialog(3);
        rig.await("the info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());

        assertEquals("not asked again", uri, list.lastBadHtml);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Live show", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void anEpisodeWhoseTagsCantBeReadShowsNoInfo()
    {
        Podcast21818 list = (Podcast21818) rig.openList(21818);
        String uri = ((PlaylistAdapter) ScreenRig.episodes(list).getAdapter()).getItem(2).uri;
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri), new IllegalArgumentException());

        list.onContextItemSelected(new ContextMenuBuilder(list).add(6, 2, 0, "Info"));
        rig.await("the failed lookup", () -> list.pendingTrackItem == null && list.currentTrackTask == null);

        assertFalse("no info dialog", ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(list.showingTrackInfo);
    }
}
