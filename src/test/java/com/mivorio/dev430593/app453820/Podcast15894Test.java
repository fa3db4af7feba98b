package com.mivorio.dev430593.app453820;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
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
 * Set 15894's track-info lookup, which hands the tasks the set's own listener classes
 * (TrackInfoLoadedCallback for an episode's tags).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast15894Test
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
    public void theTrackInfoOfARemoteEpisodeShowsItsTags()
    {
        final Podcast15894 list = (Podcast15894) rig.openList(15894);
        Playlist playlist = rig.audioService.getPlaylist();
        int remote = 0;
        while (!playlist.getItem(remote).isDownloadable())
            remote++;
        ShadowMediaMetadataRetriever.addMetadata(playlist.getUri(remote), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Host");

        // the list's "track info" action: context menu group 6, item id = the row (no menu of the set adds it)
        list.onContextItemSelected(new ContextMenuBuilder(list).add(6, remote, 0, "info"));
        rig.await("the info dialog", () -> list.showingTrackInfo);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("The Host", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(playlist.getItem(remote).title,
                ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }
}
