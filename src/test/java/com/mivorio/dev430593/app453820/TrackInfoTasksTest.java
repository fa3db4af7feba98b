/*
 * Runs the three lookup tasks directly, without a screen, against a local HTTP server started
 * before each test on a free port and stopped after it. The tag listener and the stream listener
 * record each callback into one shared events list, and the server handlers add the User-Agent of
 * each request to the same list, so a test can check what happened and in what order. run() starts
 * a task, waits for its background work, then idles the main looper so the callbacks run before
 * the assertions.
 */
package com.mivorio.dev430593.app453820;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
	private HttpServer server;
	private String base;
	/**
	 * Handler entries such as agent lines are added before the task receives its answer, so they
	 * come first in events.
	 */
	private final List<String> events = new ArrayList<>();
	private TrackInfo trackInfo;
	private StreamInfo streamInfo;

	private final TrackInfoCallback tagListener = new TrackInfoCallback() {
		@Override
		public void onTrackInfo(TrackInfo info) {
			events.add("tags");
			trackInfo = info;
		}
	};

	private final Downloader.DownloadListener streamListener = new Downloader.DownloadListener() {
		@Override
		public void onStreamInfo(StreamInfo info) {
			events.add("stream");
			streamInfo = info;
		}

		@Override
		public void onError(String html, int code) {
			events.add("error " + html + " " + code);
		}
	};

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Serves the page at path with the status; the handler records the User-Agent it got. */
	private void serve(String path, int status, String page) {
		server.createContext(path, exchange -> {
			events.add("agent " + exchange.getRequestHeaders().getFirst("User-Agent"));
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	@SafeVarargs
	private final <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
		task.execute(params);
		// get() throws if the task has not finished within 10 seconds, which fails the test
		// instead of leaving it hanging.
		task.get(10, TimeUnit.SECONDS);
		// The results delivered on the main thread run only when the main looper is idled, so
		// without this the listeners would not have been called yet.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tagsOfABundledAndOfARemoteFileReachTheListener() throws Exception {
		// as the list screens open a bundled episode: playlist folder + "/" + uri
		AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Podcast11628/episode1.wav");
		// The metadata is keyed on the asset's descriptor, start offset and length, so only a
		// retriever opened on exactly that range finds it.
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Episode 1");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Host");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");

		run(new AssetInfoTask(tagListener), asset);

		assertEquals("Episode 1", trackInfo.title);
		assertEquals("The Host", trackInfo.artist);
		assertEquals("", trackInfo.album); // a missing tag is empty, not null
		assertEquals("2016", trackInfo.year);

		serve("/episode.mp3", 200, "audio");
		String uri = base + "/episode.mp3";
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season 2");

		run(new RemoteInfoTask(tagListener), uri);

		assertEquals("Season 2", trackInfo.album);
		assertEquals("", trackInfo.artist);
		// Exactly two events are expected, one tags callback per task; the absence of an agent
		// entry shows the remote lookup made no request to the served file.
		assertEquals(2, events.size());
	}

	@Test
	public void aFileThatCannotBeReadGivesNoTags() throws Exception {
		String uri = base + "/gone.mp3";
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri), new IllegalArgumentException());
		// trackInfo is set beforehand, so assertNull shows that the single callback delivered null
		// rather than never running.
		trackInfo = new TrackInfo("", "", "", "");

		run(new RemoteInfoTask(tagListener), uri);

		assertEquals(1, events.size());
		assertNull(trackInfo);
	}

	@Test
	public void aStreamsStatusPageGivesItsListenersBitrateStatusAndSong() throws Exception {
		// The page carries seven comma-separated fields, and the song itself contains a comma and
		// an &amp; entity.
		serve("/7.html", 200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>12,1,40,100,9,128,Tom &amp; Jerry, Live</body></html>");

		run(new StreamInfoTask(streamListener), base + "/;stream.mp3");

		// The status page is requested at /7.html on the stream's host, even for a stream path
		// such as /;stream.mp3, and with the User-Agent Mozilla/5.0.
		assertEquals("agent Mozilla/5.0", events.get(0));
		assertEquals(2, events.size());
		assertEquals(12, streamInfo.currentListeners);
		assertEquals(1, streamInfo.status);
		assertEquals(40, streamInfo.peakListeners);
		assertEquals(100, streamInfo.maxListeners);
		assertEquals(9, streamInfo.uniqueListeners);
		assertEquals(128, streamInfo.bitrate);
		// Commas after the sixth field stay in the song title, and the entity is decoded to &.
		assertEquals("Tom & Jerry, Live", streamInfo.getSongTitle());

		server.removeContext("/7.html");
		// An all-zero line with an empty last field is expected to read as offline with an empty
		// song, while the peak of 40 still comes through.
		serve("/7.html", 200, "<html><body>0,0,40,100,0,0,</body></html>");
		run(new StreamInfoTask(streamListener), base + "/");

		assertEquals(0, streamInfo.status); // offline
		assertEquals(40, streamInfo.peakListeners);
		assertEquals("", streamInfo.getSongTitle());
	}

	@Test
	public void aBadOrMissingPageIsReportedWithTheStreamAddressThenEmptyInfo() throws Exception {
		String uri = base + "/live";
		serve("/7.html", 200, "<html><body>It works!</body></html>");
		run(new StreamInfoTask(streamListener), uri);
		// Each error carries the stream's address and a code; the test pairs -1 with a page
		// without the fields, -3 with a 404 answer and -2 with no server at all.
		assertEquals("error " + uri + " -1", events.get(1));
		assertEquals("stream", events.get(2));
		// After the error the listener still gets stream info, and assertSame shows it is the one
		// instance that StreamInfo.empty() returns.
		assertSame(StreamInfo.empty(), streamInfo);

		server.removeContext("/7.html");
		serve("/7.html", 404, "Not found");
		events.clear();
		run(new StreamInfoTask(streamListener), uri);
		assertEquals("error " + uri + " -3", events.get(1));
		assertSame(StreamInfo.empty(), streamInfo);

		// With the server stopped, no handler runs to add an agent line, so the error is the first
		// event.
		server.stop(0);
		events.clear();
		run(new StreamInfoTask(streamListener), uri);
		assertEquals("error " + uri + " -2", events.get(0));
		assertEquals("stream", events.get(1));
	}
}
