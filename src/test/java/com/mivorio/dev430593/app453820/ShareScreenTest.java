/*
 * Runs the share checks as two nested parameterized classes under the Enclosed runner, each over
 * its own list of sets. The base class gives every test a fresh ScreenRig before it and closes it
 * after. The list test long-presses the first row and picks share from its context menu. The
 * episode-screen test clicks a row, takes the activity that click started and picks share from its
 * options menu. Both read the ACTION_SEND intent that Robolectric recorded as started.
 */
package com.mivorio.dev430593.app453820;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.format.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Sharing an episode, for the sets whose flags leave share on: from the list's context menu and
 * from the episode screen's options menu.
 */
@RunWith(Enclosed.class)
public class ShareScreenTest
{
    /** The sets whose list screen offers share. */
    static final int[] SHARING = { 11657, 11659, 19488, 19552 };

    /** The sets whose episode screen offers share. */
    static final int[] EPISODE_SHARING = { 11657, 11659, 19488, 19552 };

    /**
     * Builds the same one-element rows as Sets.parameters(), but from the given subset, so the {0}
     * in each runner's name is the set's number.
     */
    static List<Object[]> parameters(int[] sets)
    {
        List<Object[]> list = new ArrayList<>();
        for (int number : sets)
            list.add(new Object[] { number });
        return list;
    }

    /**
     * JUnit builds a new instance for every test, so each test opens its lists on its own rig, and
     * tearDown closes it even when an assertion has failed.
     */
    abstract static class Screens
    {
        final int set;
        ScreenRig rig;

        Screens(int set)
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
    }

    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class FromTheList extends Screens
    {
        /**
         * The # pattern formats the number without grouping, so set 11657 is named Podcast11657
         * rather than Podcast11,657.
         */
        @Parameters(name = "Podcast{0,number,#}")
        public static List<Object[]> sets()
        {
            return parameters(SHARING);
        }

        public FromTheList(int set)
        {
            super(set);
        }

        @Test
        public void anEpisodeIsSharedAsPlainTextNamingIt()
        {
            MivorioActivity list = rig.openList(set);
            // The first episode is read from the adapter before the menu is used, so the test
            // knows which title the shared text must contain.
            AudioItem episode = ((PlaylistAdapter) ScreenRig.episodes(list).getAdapter()).getItem(0);
            ScreenRig.contextMenu(list, ScreenRig.row(list, 0), R.string.audio_context_menu_share);

            // Robolectric keeps the intents an activity starts instead of delivering them, so the
            // share intent is read back here.
            Intent sent = shadowOf(list).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("text/plain", sent.getType());
            // The sent text is also the failure message, so a failing run shows what was actually
            // shared.
            assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).contains(episode.title));
        }
    }

    @RunWith(ParameterizedRobolectricTestRunner.class)
    public static class FromTheEpisodeScreen extends Screens
    {
        @Parameters(name = "Podcast{0,number,#}")
        public static List<Object[]> sets()
        {
            return parameters(EPISODE_SHARING);
        }

        public FromTheEpisodeScreen(int set)
        {
            super(set);
        }

        @Test
        public void theEpisodeScreenSharesItsEpisodeWithItsDateIfItHasOne()
        {
            MivorioActivity list = rig.openList(set);
            Playlist playlist = rig.audioService.getPlaylist();
            AudioItem item = playlist.getItem(0);
            // The test expects item 0 to have no date, so its text is only the title, a space and
            // the uri, inside the listening_to string.
            assertEquals(list.getString(R.string.listening_to, item.title + " " + item.uri), shared(list, 0));

            // Scans forward from item 0 to the first item that has a date; the test relies on the
            // playlist holding at least one.
            int dated = 0;
            while (playlist.getItem(dated).date == null)
                dated++;
            item = playlist.getItem(dated);
            // The expected date is the item's date string put through DateParser, then formatted
            // with the list's context as a date with all fields abbreviated.
            String date = DateUtils.formatDateTime(list, DateParser.parse(item.date).getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            assertEquals(list.getString(R.string.listening_to, item.title + " (" + date + ") " + item.uri), shared(list, dated));
        }

        /** Opens the episode's screen and shares from its options menu; returns the text sent. */
        private String shared(MivorioActivity list, int index)
        {
            // Clicking a row opens its episode screen; rig.next(list) returns the activity started
            // from the list.
            ScreenRig.row(list, index).performClick();
            MivorioActivity episode = rig.next(list);
            ScreenRig.optionsMenu(episode, R.id.share);
            Intent sent = shadowOf(episode).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            return sent.getStringExtra(Intent.EXTRA_TEXT);
        }
    }
}
