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
 * Set 13658's own list screen beyond the shared path: a live stream's info goes through
 * Podcast13658$15, which remembers an address without a status page; a bundled episode that can't
 * be opened is shown through $17; an entry without an episode ends in $18's message; the shuffle
 * button.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast13658Test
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
        Podcast13658 list = (Podcast13658) rig.openList(13658);
        String uri = "http://127.0.0.1:" + rig.server.getAddress().getPort() + "/;stream.mp3";
        // what the track-info entry does for a live episode (the rig's server has no status page)
        list.trackInfoItem = new AudioItem(AudioItem.Type.LIVE, uri, "Live show");
        Dialog info = showInfo(list, "Live show");
        assertEquals("not asked again", uri, list.lastBadHtml);
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // closed for good: Robolectric prepares a managed dialog only when it makes it
        list.removeDialog(2);
        AudioItem lost = new AudioItem(AudioItem.Type.ASSET, "lost.wav", "Lost episode");
        lost.description = "Not bundled after all.";
        list.trackInfoItem = lost;
        info = showInfo(list, "Lost episode");
        assertEquals("Not bundled after all.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        list.onContextItemSelected(new ContextMenuBuilder(list).add(6, 99, 0, "Info"));
        rig.await("the message", () -> list.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shuffleGoesToThePlayersPlaylist()
    {
        MivorioActivity list = rig.openList(13658);
        ScreenRig.contextMenu(list, ScreenRig.row(list, 0), R.string.audio_context_menu_play);
        rig.await("playing", rig.audioService::isPlaying);

        list.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, rig.audioService.getPlaylist().shuffleMode);
        assertEquals(list.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        list.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, rig.audioService.getPlaylist().shuffleMode);
    }

    private Dialog showInfo(Podcast13658 list, String title)
    {
        list.showDialog(3);
        rig.await("the info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && title.equals(text(ShadowDialog.getLatestDialog(), R.id.title_text)));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
