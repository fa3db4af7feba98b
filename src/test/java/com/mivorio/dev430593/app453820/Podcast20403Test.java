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
import org.robolectric.shadows.ShadowToast;

/**
 * What set 20403's list screen does beyond the shared path: the track info of a live stream
 * (through its $15 listener) and of an episode whose file can't be read (its $17 helper), the
 * shuffle button, and rows that follow the player's state.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast20403Test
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
    public void withoutAStatusPageOrAReadableFileTheInfoDialogShowsTheEpisodesOwnText()
    {
        Podcast20403 list = (Podcast20403) rig.openList(20403);
        String uri = "http://127.0.0.1:" + rig.server.getAddress().getPort() + "/;stream.mp3";
        // what the track-info entry does (the rig's server has no status page)
        list.pendingTrackItem = new AudioItem(AudioItem.Type.LIVE, uri, "Live show");
        list.showDialog(3);
        rig.await("the live stream's info", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "Live show".equals(text(ShadowDialog.getLatestDialog(), R.id.title_text)));
        assertEquals("not asked again", uri, list.lastBadHtml);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());

        // closed for good: Robolectric prepares a managed dialog only when it makes it
        list.removeDialog(2);
        AudioItem lost = new AudioItem(AudioItem.Type.ASSET, "lost.wav", "Lost episode");
        lost.description = "Not bundled after all.";
        list.pendingTrackItem = lost;
        list.showDialog(3);
        rig.await("the unreadable episode's info", () -> "Lost episode".equals(text(ShadowDialog.getLatestDialog(), R.id.title_text)));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Not bundled after all.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void shuffleGoesToThePlayersPlaylistAndRowsFollowThePlayer()
    {
        MivorioActivity list = rig.openList(20403);
        ScreenRig.contextMenu(list, ScreenRig.row(list, 0), R.string.audio_context_menu_play);
        rig.await("playing", rig.audioService::isPlaying);
        rig.await("the row playing", () -> status(list, 0).equals(list.getString(R.string.status_playing)));

        list.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, rig.audioService.getPlaylist().shuffleMode);
        assertEquals(list.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        list.findViewById(R.id.pause).performClick();
        rig.await("the row paused", () -> status(list, 0).equals(list.getString(R.string.status_paused)));
        list.findViewById(R.id.stop).performClick();
        rig.await("the row stopped", () -> status(list, 0).isEmpty());
    }

    private static String status(MivorioActivity list, int index)
    {
        return ((TextView) ScreenRig.row(list, index).findViewById(R.id.status_text)).getText().toString();
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
