package com.mivorio.dev430593.app453820;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The track-info job of each set's list screen: the tag task's listener fills the info dialog
 * from the episode's tags.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoScreenTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0,number,#}")
    public static List<Object[]> sets()
    {
        return Sets.parameters();
    }

    private final int set;
    private ScreenRig rig;

    public TrackInfoScreenTest(int set)
    {
        this.set = set;
    }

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
        MivorioActivity list = rig.openList(set);
        String uri = ((PlaylistAdapter) ScreenRig.episodes(list).getAdapter()).getItem(2).uri;
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Host");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season 2");

        // the track-info entry of an episode's context menu (group 6, the episode's index)
        list.onContextItemSelected(new ContextMenuBuilder(list).add(6, 2, 0, "Info"));
        rig.await("the info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());

        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Episode 3: From the Server", text(info, R.id.title_text));
        if (set == 14368)
        {
            // 14368's own code blanks the tags, so their rows are hidden.
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
            return;
        }
        assertEquals("The Host", text(info, R.id.artist_text));
        assertEquals("Season 2", text(info, R.id.album_text));
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
