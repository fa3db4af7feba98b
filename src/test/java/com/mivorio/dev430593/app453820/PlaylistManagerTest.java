/*
 * Runs each set's PlaylistManager class, found by the name Podcast<set>_PlaylistManager, by
 * calling its onHandleIntent through reflection on the test thread. The main looper is then idled
 * so that local broadcasts reach the receiver registered in setUp. Actions and broadcasts use the
 * set's own prefix, while every extra uses the shared EXTRA namespace. Most tests first save a
 * two-asset playlist and LOAD it, because EXPAND and SAVE act on what is loaded. Results are
 * checked through only(), which requires exactly one broadcast of a kind, and through the STATUS
 * preference.
 */
package com.mivorio.dev430593.app453820;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A set's PlaylistManager, run as the app starts it: LOAD, EXPAND, SAVE and CANCEL intents, the
 * broadcasts they answer with and the status they leave in the preferences. Feeds come from the
 * test's own server, which the BASE_URL setting points at.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * P is the package name with a trailing dot, and EXTRA puts every extra under the
     * PlaylistManager.extra namespace.
     */
    private static final String P = "com.mivorio.dev430593.app453820.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * FEED holds three items with an enclosure; its fourth item has none, and the size check
     * expects that item to be dropped.
     */
    private static final int EPISODES_PER_FEED = 3;

    @Parameters(name = "Podcast{0,number,#}")
    public static List<Object[]> sets()
    {
        return Sets.parameters();
    }

    private final int set;
    private final String prefix;
    private Context context;
    private IntentService manager;
    /**
     * Broadcasts are collected in arrival order and cleared between steps, so only() sees just the
     * latest step's answers.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;

    public PlaylistManagerTest(int set)
    {
        this.set = set;
        // For set 13658 the prefix is
        // com.mivorio.dev430593.app453820.Podcast13658.PlaylistManager. with the trailing dot.
        this.prefix = P + "Podcast" + set + ".PlaylistManager.";
    }

    @Before
    public void setUp() throws Exception
    {
        context = RuntimeEnvironment.getApplication();
        @SuppressWarnings("unchecked")
        Class<? extends IntentService> type =
                (Class<? extends IntentService>) Class.forName(P + "Podcast" + set + "_PlaylistManager");
        // The service is created but never started, because handle() delivers the intents
        // synchronously.
        manager = Robolectric.buildService(type).create().get();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR" })
            filter.addAction(prefix + "broadcast." + b);
        // The default category lets broadcasts that carry it still match; broadcasts without
        // categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        // The server exists only in tests that called startServer.
        if (server != null)
            server.stop(0);
    }

    @Test
    public void loadBroadcastsAFreshPlaylist() throws Exception
    {
        save(profile(), "fresh.json");
        // A file written just now is well within the one-hour age limit (3600000 ms), so it loads
        // as FRESH.
        handle(load("fresh.json", 3600000L));
        Intent loaded = only("PLAYLIST_LOADED");
        assertEquals("fresh.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("Podcast" + set + "/test", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadReportsStaleMissingAndUnreadableFiles() throws Exception
    {
        save(profile(), "old.json");
        // Moving the modification time back two hours (7200000 ms) makes the file older than the
        // one-hour limit, so it must be reported as STALE.
        assertTrue(context.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 7200000L));
        handle(load("old.json", 3600000L));
        assertEquals("STALE", only("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        broadcasts.clear();
        handle(load("missing.json", 0L));
        assertEquals("NOT_FOUND", only("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        broadcasts.clear();
        try (OutputStream out = new FileOutputStream(context.getFileStreamPath("bad.json")))
        {
            // The JSON is cut off inside the items array, so parsing fails and the status is
            // ERROR_LOADING.
            out.write("{\"id\": \"x\", \"items\": [".getBytes(StandardCharsets.UTF_8));
        }
        handle(load("bad.json", 0L));
        assertEquals("ERROR_LOADING", only("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandFetchesTheFeedsAndSavesTheExpandedPlaylist() throws Exception
    {
        startServer();
        save(profile(), "profile.json");
        handle(load("profile.json", 0L));
        broadcasts.clear();

        handle(expand());

        assertEquals("Podcast" + set + "/test", only("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("expanded.json", only("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "expanded.json");
        Playlist playlist = loader.getPlaylist(context);
        String[] types = context.getResources().getStringArray(array("types"));
        String[] files = context.getResources().getStringArray(array("files"));
        int feeds = 0;
        for (String type : types)
            if ("feed".equals(type))
                feeds++;
        assertTrue("set " + set + " has a feed entry", feeds > 0);
        // Each feed entry becomes three episodes. For example, five types with one feed give 5 - 1
        // + 1 * 3 = 7 items.
        assertEquals(types.length - feeds + feeds * EPISODES_PER_FEED, playlist.size());
        // The feed's episodes begin at the index of its entry, in the feed's own order.
        int first = Arrays.asList(types).indexOf("feed");
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        AudioItem episode = playlist.getItem(first);
        assertEquals("Second episode", episode.title);
        assertEquals("Tue, 02 Jan 2024 10:00:00 GMT", episode.date);
        assertEquals("The Host", episode.artist);
        // The feed's duration of 1:02:03 must become 3600 + 120 + 3 = 3723 seconds.
        assertEquals(3723, episode.duration);
        assertEquals("About the second one", episode.description);
        // The relative enclosure must resolve to the episodes path directly under the server's
        // base URL.
        assertEquals(base + "episodes/second.mp3", episode.uri);
        assertTrue(episode.isDownloadable());
        // The item without a title or date is kept with nulls, two places after the first episode.
        AudioItem untitled = playlist.getItem(first + 2);
        assertNull(untitled.title);
        assertNull(untitled.date);
        assertEquals(base + "episodes/third.mp3", untitled.uri);
        // Entries before the feed keep their file string when typed asset or file; every other
        // entry's URI must start with the base URL.
        for (int i = 0; i < first; i++)
            if (!"asset".equals(types[i]) && !"file".equals(types[i]))
                assertTrue(playlist.getUri(i).startsWith(base));
            else
                assertEquals(files[i], playlist.getUri(i));
    }

    @Test
    public void aPlayWaitingForThePlaylistPlaysTheFeedEpisodeOnceExpanded() throws Exception
    {
        startServer();
        save(profile(), "profile.json");
        handle(load("profile.json", 0L));
        // Every media source reports a duration of 10000 ms with no preparation delay, so the
        // player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        try
        {
            // a finished download's autoplay, with no screen open: the player sends LOAD and waits,
            // and the manager first runs the EXPAND that the list queued before it
            String episode = "http://127.0.0.1:" + server.getAddress().getPort() + "/episodes/second.mp3";
            Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
            play.putExtra(P + "extra.PLAYLIST_ID", "Podcast" + set + "/test");
            play.putExtra(P + "extra.FILE", episode);
            play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", prefix);
            // The LOAD intent for profile.json is pointed at the set's manager class and wrapped
            // in an immutable PendingIntent that the player fires itself.
            play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(context, 1, load("profile.json", 0L).setClass(context, manager.getClass()), PendingIntent.FLAG_IMMUTABLE));
            // The player receives PLAY before the expansion exists, so it has to wait. The EXPAND
            // handled next must lead it to the feed episode and start playback.
            player.get().onStartCommand(play, 0, 1);

            handle(expand());
            assertEquals(episode, player.get().getCurrentItem().uri);
            assertTrue(player.get().isPlaying());
        }
        finally
        {
            // The player is destroyed in finally, so it is released even when an assertion fails.
            player.destroy();
        }
    }

    @Test
    public void saveWritesTheLoadedPlaylist() throws Exception
    {
        save(profile(), "in.json");
        handle(load("in.json", 0L));
        broadcasts.clear();
        Intent save = new Intent(prefix + "action.SAVE");
        save.putExtra(EXTRA + "FILENAME", "out.json");
        handle(save);
        assertEquals("out.json", only("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "out.json");
        // The saved file must match a freshly built profile, not just the one that was loaded.
        assertTrue(loader.getPlaylist(context).isEqualTo(profile()));
    }

    @Test
    public void aCancelledManagerReportsItsLoadAsCancelled() throws Exception
    {
        save(profile(), "fresh.json");
        // The CANCEL goes through onStartCommand rather than onHandleIntent, so it is in place
        // before the LOAD handled next. That LOAD must then answer with an ERROR broadcast
        // carrying CANCELLED_LOADING.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        handle(load("fresh.json", 0L));
        assertEquals("CANCELLED_LOADING", only("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

    // helpers

    private Playlist profile()
    {
        // The path Podcast<set>/test becomes the playlist id checked in the broadcasts, and the
        // two-element null array leaves both descriptions empty.
        String[] titles = { "Local one", "Local two" };
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.path = "Podcast" + set + "/test";
        builder.expand(new String[] { "one.wav", "two.wav" }, titles, new String[2], new String[] { "asset", "asset" });
        return builder.build();
    }

    /** Expands the loaded playlist with the set's tracks, saved to expanded.json. */
    private Intent expand()
    {
        Intent expand = new Intent(prefix + "action.EXPAND");
        String[] names = { "files", "titles", "descriptions", "types" };
        String[] extras = { "FILES_RES_ID", "TITLES_RES_ID", "DESCRIPTIONS_RES_ID", "TRACK_TYPES_RES_ID" };
        for (int i = 0; i < names.length; i++)
            expand.putExtra(EXTRA + extras[i], array(names[i]));
        // SAVE_AFTER_EXPANDING makes a single EXPAND produce both the EXPANDED and the SAVED
        // broadcast.
        expand.putExtra(EXTRA + "FILENAME", "expanded.json");
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    private void save(Playlist playlist, String filename) throws IOException
    {
        new Playlist.PlaylistLoader(playlist).save(context, filename);
    }

    private Intent load(String filename, long maxAge)
    {
        Intent intent = new Intent(prefix + "action.LOAD");
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private void handle(Intent intent) throws Exception
    {
        // getDeclaredMethod finds only a method declared on the set's class itself, so an
        // inherited onHandleIntent would throw NoSuchMethodException. setAccessible is needed
        // because the method is protected.
        Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        // Idling runs the main-looper tasks through which LocalBroadcastManager delivers, so the
        // broadcasts are in the list when handle returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent only(String broadcast)
    {
        Intent found = null;
        for (Intent intent : broadcasts)
            if ((prefix + "broadcast." + broadcast).equals(intent.getAction()))
            {
                // A second broadcast of the same kind fails the test.
                assertNull("one " + broadcast, found);
                found = intent;
            }
        assertNotNull(broadcast + " in " + broadcasts, found);
        return found;
    }

    private PlaylistStatus status()
    {
        // STATUS is read from the set's own preferences file. If it is absent, valueOf receives
        // null and throws.
        return PlaylistStatus.valueOf(context.getSharedPreferences(P + "Podcast" + set + ".PlaylistManager", 0)
                .getString("STATUS", null));
    }

    private int array(String name)
    {
        return context.getResources().getIdentifier("Podcast" + set + "_track_" + name, "array", context.getPackageName());
    }

    /** Serves an RSS feed for every .rss path, with three episodes: one without title or date. */
    private void startServer() throws IOException
    {
        // Port 0 lets the system choose a free port, which is read back through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".rss") ? FEED.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A length of -1 sends headers only, so 404 answers have no body, while feed paths get
            // a 200 with FEED's exact byte count.
            exchange.sendResponseHeaders(path.endsWith(".rss") ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // commit() writes synchronously, so the base URL is stored before anything reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(Playlist.PREF_BASE_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        new Playlist.PlaylistExpander(context); // the screens read the setting as they build
    }

    /**
     * Three items carry relative enclosure URLs: the first has every field, the second has only a
     * title and date, and the third has neither. The last item has no enclosure at all.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>The Show</title><description>A show</description>"
            + "<item><title>Second episode</title><pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate>"
            + "<itunes:author>The Host</itunes:author><itunes:duration>1:02:03</itunes:duration>"
            + "<description>About the second one</description>"
            + "<enclosure url=\"../episodes/second.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>First episode</title><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"../episodes/first.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><description>No title, no date</description>"
            + "<enclosure url=\"../episodes/third.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>Not audio, no enclosure</title></item>"
            + "</channel></rss>";
}
