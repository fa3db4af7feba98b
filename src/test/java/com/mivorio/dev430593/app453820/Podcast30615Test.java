package com.mivorio.dev430593.app453820;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Set 30615's own track-info path beyond the shared one: an entry without an episode ends in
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
    public void anEntryWithoutAnEpisodeGivesNoDetails()
    {
        Podcast30615 list = (Podcast30615) rig.openList(30615);
        list.onContextItemSelected(new ContextMenuBuilder(list).add(6, 99, 0, "Info"));
        rig.await("the message", () -> list.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }
}
