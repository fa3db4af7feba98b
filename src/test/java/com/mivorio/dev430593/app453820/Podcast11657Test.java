package com.mivorio.dev430593.app453820;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Set 11657's own paths: a live stream's info goes through the set's TrackInfoDownloadListener
 * (the stream's status is shown, a stream whose page is no status page is not asked again); a
 * bundled episode that can't be opened is shown through TrackInfoOfflineRunnable; and its episode
 * screen shares the episode with its date (ShareScreenTest shares from the list).
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast11657Test
{
    private ScreenRig rig;
    private String page;
    private int pageRequests;

    @Before
    public void setUp() throws Exception
    {
        rig = new ScreenRig();
        rig.server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            synchronized (this)
            {
                pageRequests++;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
    }

    @After
    public void tearDown()
    {
        rig.close();
    }

    @Test
    public void aLiveStreamsInfoShowsItsStatusAndABadStatusPageIsNotAskedAgain()
    {
        Podcast11657 list = (Podcast11657) rig.openList(11657);
        String base = "http://127.0.0.1:" + rig.server.getAddress().getPort();

        page = "<html><body>12,1,40,100,9,128,Tom &amp; Jerry</body></html>";
        Dialog info = showInfo(list, new AudioItem(AudioItem.Type.LIVE, base + "/;stream.mp3", "Live"));
        String newline = System.getProperty("line.separator");
        assertEquals("Live" + newline + newline + "Tom & Jerry", text(info, R.id.title_text));
        assertEquals(list.getString(R.string.metadata_status_online) + newline
                + list.getString(R.string.metadata_current_listeners, 12, 9) + newline
                + list.getString(R.string.metadata_peak_listeners, 40) + newline
                + list.getString(R.string.metadata_max_listeners, 100) + newline
                + list.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));

        page = "<html><body>It works!</body></html>";
        AudioItem other = new AudioItem(AudioItem.Type.LIVE, base + "/;other.mp3", "Other");
        info = showInfo(list, other);
        assertEquals("Other", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(other.uri, list.lastBadHtml);

        info = showInfo(list, other);
        assertEquals("Other", text(info, R.id.title_text));
        assertEquals("not asked again", 2, pageRequests);
    }

    @Test
    public void aBundledEpisodeThatCannotBeOpenedShowsItsOwnFields()
    {
        Podcast11657 list = (Podcast11657) rig.openList(11657);
        AudioItem lost = new AudioItem(AudioItem.Type.ASSET, "missing.wav", "Lost episode");
        lost.description = "Not bundled after all.";
        Dialog info = showInfo(list, lost);
        assertEquals("Lost episode", text(info, R.id.title_text));
        assertEquals("Not bundled after all.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void theEpisodeScreenSharesItsEpisodeWithItsDate()
    {
        MivorioActivity list = rig.openList(11657);
        Playlist playlist = rig.audioService.getPlaylist();
        int dated = 0;
        while (playlist.getItem(dated).date == null)
            dated++;
        AudioItem item = playlist.getItem(dated);
        ScreenRig.row(list, dated).performClick();
        MivorioActivity episode = rig.next(list);

        ScreenRig.optionsMenu(episode, R.id.share);
        Intent sent = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String date = DateUtils.formatDateTime(episode, DateParser.parse(item.date).getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        assertEquals(list.getString(R.string.listening_to, item.title + " (" + date + ") " + item.uri),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Asks for the info of the item as the screen's track-info entry does. */
    private Dialog showInfo(Podcast11657 list, AudioItem item)
    {
        // Robolectric prepares a managed dialog only when it creates it, so the last one is removed
        list.removeDialog(2);
        list.showingTrackInfo = false;
        list.gettingTrackInfoItem = item;
        list.showDialog(3);
        rig.await("the info dialog", () -> list.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
