package com.mivorio.dev430593.app453820;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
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

/**
 * Set 18230's own track-info path: its list screen's tag listener fills the info dialog, the
 * title read from the episode's tags before the episode's own title.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast18230Test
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
    public void theTrackInfoDialogShowsTheTagsOfAnEpisode()
    {
        MivorioActivity list = rig.openList(18230);
        String uri = ((PlaylistAdapter) ScreenRig.episodes(list).getAdapter()).getItem(2).uri;
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Host");

        // the track-info entry of an episode's context menu (group 6, the episode's index)
        list.onContextItemSelected(new ContextMenuBuilder(list).add(6, 2, 0, "Info"));
        rig.await("the info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tagged title", text(info, R.id.title_text));
        assertEquals("The Host", text(info, R.id.artist_text));
        assertEquals("no album tag, no album row", View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
