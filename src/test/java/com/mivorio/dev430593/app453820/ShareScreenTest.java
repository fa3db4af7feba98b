package com.mivorio.dev430593.app453820;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Sharing an episode from the list's context menu, for the sets whose flags leave share on.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ShareScreenTest
{
    /** The sets whose list screen offers share. */
    static final int[] SHARING = { 11657, 11659, 19488, 19552 };

    @Parameters(name = "Podcast{0,number,#}")
    public static List<Object[]> sets()
    {
        List<Object[]> list = new ArrayList<>();
        for (int number : SHARING)
            list.add(new Object[] { number });
        return list;
    }

    private final int set;
    private ScreenRig rig;

    public ShareScreenTest(int set)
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
    public void anEpisodeIsSharedAsPlainTextNamingIt()
    {
        MivorioActivity list = rig.openList(set);
        AudioItem episode = ((PlaylistAdapter) ScreenRig.episodes(list).getAdapter()).getItem(0);
        ScreenRig.contextMenu(list, ScreenRig.row(list, 0), R.string.audio_context_menu_share);

        Intent sent = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).contains(episode.title));
    }
}
