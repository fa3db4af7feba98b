package com.mivorio.dev430593.app453820;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Set 19552's own paths: a live stream's info goes through the set's Podcast19552$15 listener,
 * which remembers an address without a status page; and its episode screen shares the episode
 * (ShareScreenTest shares from the list).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast19552Test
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
        Podcast19552 list = (Podcast19552) rig.openList(19552);
        String uri = "http://127.0.0.1:" + rig.server.getAddress().getPort() + "/;stream.mp3";
        // what the track-info entry does for a live episode (the rig's server has no 7.html page)
        list.pendingTrack = new AudioItem(AudioItem.Type.LIVE, uri, "Live show");
        list.showDialog(3);
        rig.await("the info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());

        assertEquals("not asked again", uri, list.lastBadHtml);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Live show", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void theEpisodeScreenSharesItsEpisode()
    {
        MivorioActivity list = rig.openList(19552);
        AudioItem item = rig.audioService.getPlaylist().getItem(0);
        ScreenRig.row(list, 0).performClick();
        MivorioActivity episode = rig.next(list);

        ScreenRig.optionsMenu(episode, R.id.share);
        assertEquals(list.getString(R.string.listening_to, item.title + " " + item.uri), sharedText(episode));
    }

    private static String sharedText(Activity from)
    {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
