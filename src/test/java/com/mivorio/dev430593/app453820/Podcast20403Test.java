package com.mivorio.dev430593.app453820;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What set 20403's list screen does beyond the shared path: its rows follow the player's state.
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
    public void rowsFollowThePlayer()
    {
        MivorioActivity list = rig.openList(20403);
        ScreenRig.contextMenu(list, ScreenRig.row(list, 0), R.string.audio_context_menu_play);
        rig.await("playing", rig.audioService::isPlaying);
        rig.await("the row playing", () -> status(list, 0).equals(list.getString(R.string.status_playing)));

        list.findViewById(R.id.pause).performClick();
        rig.await("the row paused", () -> status(list, 0).startsWith(list.getString(R.string.status_paused)));
        list.findViewById(R.id.stop).performClick();
        rig.await("the row stopped", () -> status(list, 0).matches("[0-9:]*")); // no label, the saved position
    }

    private static String status(MivorioActivity list, int index)
    {
        return ((TextView) ScreenRig.row(list, index).findViewById(R.id.status_text)).getText().toString();
    }
}
