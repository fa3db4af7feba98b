/*
 * Runs the Android services that the cache tests need inside one Robolectric process. start keeps
 * one ServiceController per service class and gives each start a rising start id. await loops
 * until a condition holds or 20 s pass: each pass delivers queued started-service intents,
 * destroys services whose stopSelf matches their latest start, and idles the main looper. An
 * HttpServer on a free local port serves fixed responses and records each request's Accept header,
 * while a local-broadcast receiver records the cache and downloader broadcasts for last and count.
 * close releases blocked responses, destroys the services, stops the server and clears the two
 * static cache maps.
 */
package com.mivorio.dev430593.app453820;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the cache tests: runs the services that the code starts, destroys
 * those that stop themselves, records the local broadcasts, and serves the remote episodes from
 * a server on 127.0.0.1.
 */
class CacheTestRig
{
	static final String P = "com.mivorio.dev430593.app453820.";
	/** 6 MiB: the downloader reports progress every 2 MiB. */
	static final byte[] EPISODE = new byte[6 << 20];

	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<>();
	final List<String> acceptHeaders = new ArrayList<>();
	/**
	 * Holds /slow.mp3 at its halfway point until counted down. close counts it down as well, so no
	 * response thread stays blocked.
	 */
	final CountDownLatch slowRelease = new CountDownLatch(1);
	final HttpServer server;
	/**
	 * Controllers of the services now running, keyed by class name, with at most one controller
	 * per class.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * The latest start id given to each service, compared with that service's stop id in await.
	 */
	private final Map<String, Integer> lastStartIds = new HashMap<>();
	private int startId;

	static {
		// Fills the episode with a pattern that varies along the file, so the content comparisons
		// catch misplaced bytes and not just a wrong length.
		for (int i = 0; i < EPISODE.length; i++) EPISODE[i] = (byte) (i * 31 + (i >> 12));
	}

	CacheTestRig() throws IOException
	{
		// Reports external storage as mounted to the code under test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		// A thread pool lets a blocked /slow.mp3 response run alongside other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
				"AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.LOADED",
				"AudioCache.broadcast.SAVED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.STATUS_CHANGE",
				"FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED",
				"FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR" }) {
			filter.addAction(P + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
	}

	String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void serve(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		// Handler threads may run at once, so additions to acceptHeaders are synchronized.
		synchronized (acceptHeaders) {
			acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
		}
		try (OutputStream out = exchange.getResponseBody()) {
			if (path.equals("/episode.mp3")) {
				exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
				exchange.sendResponseHeaders(200, EPISODE.length);
				out.write(EPISODE);
			} else if (path.equals("/page.mp3")) {
				// Answers 200 with an HTML type and body, for the content-type rejection case.
				byte[] page = "<html><body>Sign in</body></html>".getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
				exchange.sendResponseHeaders(200, page.length);
				out.write(page);
			} else if (path.equals("/slow.mp3")) {
				// Half the episode, then the rest once the test lets it go.
				exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
				exchange.sendResponseHeaders(200, EPISODE.length);
				out.write(EPISODE, 0, EPISODE.length / 2);
				out.flush();
				slowRelease.await();
				out.write(EPISODE, EPISODE.length / 2, EPISODE.length / 2);
			} else {
				exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			}
		} catch (InterruptedException | IOException e) {
			// The client went away.
		}
	}

	/**
	 * Starts a service as the system does for a startService intent.
	 */
	@SuppressWarnings("unchecked")
	<T extends Service> ServiceController<T> start(Intent intent)
	{
		String name = intent.getComponent().getClassName();
		// A start for a class that is already running reuses its controller, so onCreate runs only
		// once, as under the system.
		ServiceController<T> controller = (ServiceController<T>) running.get(name);
		if (controller == null) {
			try {
				controller = Robolectric.buildService((Class<T>) Class.forName(name), intent).create();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			running.put(name, controller);
		}
		// Every start gets a new id, recorded per class. For example, a second start of a running
		// service has id 2 if no other start came between.
		lastStartIds.put(name, ++startId);
		controller.withIntent(intent).startCommand(0, startId);
		return controller;
	}

	boolean isRunning(Class<? extends Service> service)
	{
		return running.containsKey(service.getName());
	}

	void stop(Class<? extends Service> service)
	{
		// Throws NullPointerException if the class is not running, since remove returns null.
		running.remove(service.getName()).destroy();
	}

	/**
	 * Starts what was started, destroys what stopped itself and delivers what the main thread
	 * has queued, until the condition holds.
	 */
	void await(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			Intent intent;
			// Intents that the code started since the last pass are delivered first, so each pass
			// moves chains of starts forward.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				start(intent);
			}
			for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = running.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
				ShadowService shadow = shadowOf(entry.getValue().get());
				// A stop id of 0, or one equal to the latest start id, destroys the service. A
				// stop for an older start leaves the service running while a newer start is still
				// in hand.
				if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0
						|| shadow.getStopSelfId() == lastStartIds.get(entry.getKey()))) {
					entry.getValue().destroy();
					it.remove();
				}
			}
			// Idling delivers queued local broadcasts and posted main-thread work before the
			// condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
			try {
				// A short sleep gives the server and download threads time between polls.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * The last local broadcast of the action (without the package prefix), or null.
	 */
	Intent last(String action)
	{
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if ((P + action).equals(broadcasts.get(i).getAction())) return broadcasts.get(i);
		}
		return null;
	}

	int count(String action)
	{
		int n = 0;
		for (Intent intent : broadcasts) {
			if ((P + action).equals(intent.getAction())) n++;
		}
		return n;
	}

	void close()
	{
		// Released first, so that handler threads waiting on the latch can finish before the
		// server stops.
		slowRelease.countDown();
		for (ServiceController<? extends Service> controller : running.values()) controller.destroy();
		server.stop(0);
		// The static cache maps outlive the test instance, so both file names are reset for the
		// next test.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		AudioCacheService.putCacheMap("Podcast11628_cache.dat", null);
	}
}
