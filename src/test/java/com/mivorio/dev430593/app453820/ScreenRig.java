/*
 * Stands in for the system around the screen tests. It builds the AudioCacheService and then the
 * AudioService, and maps every bind intent to their binders. It also answers HTTP requests from a
 * cached thread pool: .rss paths get a fixed two-episode feed and any other path gets a 32 KiB
 * audio body. Tests open screens through the launcher's row click and next(). They then poll with
 * await, which starts queued services, destroys services that stopped themselves and idles the
 * main looper until a condition holds. close() must run after each test because it destroys the
 * services and clears the static state they leave behind.
 */
package com.mivorio.dev430593.app453820;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the screen tests: starts the app from its launcher, runs the
 * services that the screens start and bind (one AudioService and one AudioCacheService, bound by
 * all screens), and serves the sets' feeds and remote episodes from a server on 127.0.0.1, which
 * the BASE_URL setting points at. Robolectric's MediaPlayer gives every source 10 s.
 */
class ScreenRig
{
    /**
     * Package prefix for service actions, for the launcher's activity names and for the class
     * names that are loaded by reflection.
     */
    static final String P = "com.mivorio.dev430593.app453820.";

    final Application app = RuntimeEnvironment.getApplication();
    final HttpServer server;
    final AudioService audioService;
    final AudioCacheService cacheService;
    /**
     * Counts .rss requests answered by serve; it is incremented on server threads inside
     * synchronized(this).
     */
    int feedRequests;
    /**
     * Service controllers by class name; the two bound services are put here by bindable, so
     * start() reuses their instances instead of building second ones.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Start id last handed to each service, which await compares with the id the service passed to
     * stopSelf.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * One counter for all services, so ids rise across them: the first start anywhere gets 1, the
     * next gets 2.
     */
    private int startId;

    ScreenRig() throws IOException
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source reports a 10000 ms length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Port 0 lets the system choose a free port, which the BASE_URL setting below reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        // Requests run on their own threads because the test thread spends its waits in await's
        // loop.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // commit() writes at once, so the base URL is in place before any screen or service reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Playlist.PREF_BASE_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        // the cache first: the player binds it (without an action) when it is created
        cacheService = bindable(AudioCacheService.class, "AudioCache.action.START");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cacheService.onBind(new Intent()));
        audioService = bindable(AudioService.class, "audio.action.START");
        // other binds (with a PLAY intent) are to the player as well
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent()));
    }

    private <T extends Service> T bindable(Class<T> type, String action)
    {
        // Creates the service but doesn't start it; its onBind result is registered for an intent
        // carrying P + action and an explicit component.
        ServiceController<T> controller = Robolectric.buildService(type).create();
        running.put(type.getName(), controller);
        Intent intent = new Intent(P + action).setComponent(new ComponentName(app, type));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                controller.get().onBind(intent));
        // Returns the created instance, which await later compares by identity so that bound
        // services are never destroyed.
        return controller.get();
    }

    /**
     * Every request gets status 200; the body goes out through try-with-resources, which closes
     * the exchange's stream.
     */
    private void serve(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        try (OutputStream out = exchange.getResponseBody())
        {
            byte[] body;
            if (path.endsWith(".rss"))
            {
                synchronized (this)
                {
                    feedRequests++;
                }
                body = FEED.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
            }
            else
            {
                // 32 * 1024 = 32768 bytes served as any episode, whatever its name.
                body = new byte[32 * 1024];
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            }
            // The exact length is declared, so the client reads the full body and then sees its
            // end.
            exchange.sendResponseHeaders(200, body.length);
            out.write(body);
        }
    }

    /**
     * The launcher, started as the system starts the app.
     */
    SoundBoardActivity startLauncher()
    {
        // setup() runs the activity through create, start and resume, as a launch from the home
        // screen would.
        return Robolectric.buildActivity(SoundBoardActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /**
     * Starts the launcher and taps set's podcast; returns its episode list once the list shows.
     */
    MivorioActivity openList(int set)
    {
        SoundBoardActivity launcher = startLauncher();
        RecyclerView podcasts = (RecyclerView) launcher.findViewById(R.id.podcast_list);
        // Without a layout pass the RecyclerView has no view holders, and
        // findViewHolderForAdapterPosition returns null.
        layOut(podcasts);
        // Finds the launcher row whose activity name is P + "Podcast" + set, e.g. P +
        // "Podcast20403".
        int index = AppUtils.getActivityIndex(launcher, P + "Podcast" + set);
        podcasts.findViewHolderForAdapterPosition(index).itemView.performClick();
        final MivorioActivity list = next(launcher);
        // The list counts as shown once its adapter is set and holds at least one episode.
        await("the episode list", () -> episodes(list).getAdapter() != null && episodes(list).getAdapter().getItemCount() > 0);
        return list;
    }

    /**
     * The activity that from started last, started as the system does.
     */
    @SuppressWarnings("unchecked")
    <T extends Activity> T next(Activity from)
    {
        // getNextStartedActivity removes the intent it returns, so each call yields the following
        // start, or null when none is left.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("a started activity", intent);
        try
        {
            // The class comes from the intent's explicit component; the built activity receives
            // that same intent.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    static RecyclerView episodes(Activity list)
    {
        return (RecyclerView) list.findViewById(R.id.recycler);
    }

    /**
     * The row of an episode list, laid out.
     */
    static View row(Activity list, int index)
    {
        RecyclerView episodes = episodes(list);
        layOut(episodes);
        // Only rows inside the 480 by 4000 pixel layout get a holder.
        return episodes.findViewHolderForAdapterPosition(index).itemView;
    }

    static void layOut(View view)
    {
        // EXACTLY specs fix the size regardless of the view's own layout params.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
    }

    /**
     * Long-presses the view and picks the context menu item with the given title.
     */
    static void contextMenu(Activity activity, View view, int titleId)
    {
        // Builds the menu a long press would, lets the view's context menu listener fill it, then
        // hands the chosen item to the activity.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        view.createContextMenu(menu);
        activity.onContextItemSelected(find(menu, activity.getString(titleId)));
    }

    /**
     * Taps an item of the screen's options menu (its toolbar menu).
     */
    static void optionsMenu(MivorioActivity activity, int id)
    {
        // Idles the main looper first so that anything queued, such as the toolbar menu's
        // inflation, has run before the item is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem item = activity.toolbar.getMenu().findItem(id);
        assertNotNull("options menu item", item);
        activity.onOptionsItemSelected(item);
    }

    private static MenuItem find(Menu menu, String title)
    {
        for (int i = 0; i < menu.size(); i++)
            if (title.contentEquals(menu.getItem(i).getTitle()))
                return menu.getItem(i);
        throw new AssertionError("no context menu item " + title);
    }

    /**
     * Starts what was started, destroys what stopped itself (but the bound services) and delivers
     * what the main thread has queued, until the condition holds.
     */
    void await(String what, BooleanSupplier condition)
    {
        // A 20 s deadline; each pass takes at least 5 ms of sleep, so there are at most a few
        // thousand passes.
        long end = System.currentTimeMillis() + 20000;
        while (true)
        {
            Intent intent;
            // Drains every queued start before the looper runs; binds that Robolectric also lists
            // here are skipped.
            while ((intent = shadowOf(app).getNextStartedService()) != null)
                if (!isBind(intent))
                    start(intent);
            // Keeps bound services and services that haven't stopped themselves. A service that
            // stopped with an id other than its last start also stays, e.g. started as 3 and 4,
            // stopSelf(3) keeps it and stopSelf(4) destroys it; an id of 0 counts as a plain stop.
            running.entrySet().removeIf(entry -> {
                Service service = entry.getValue().get();
                ShadowService shadow = shadowOf(service);
                if (service == audioService || service == cacheService || !shadow.isStoppedBySelf()
                        || (shadow.getStopSelfId() != 0 && shadow.getStopSelfId() != lastStartIds.get(entry.getKey())))
                    return false;
                entry.getValue().destroy();
                return true;
            });
            // Delivers posted work and broadcasts, which may themselves queue new service starts
            // for the next pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // The deadline is checked after the condition, so a condition that holds on the last
            // pass still passes.
            if (System.currentTimeMillis() > end)
                fail("Timed out waiting for " + what);
            try
            {
                // Sleeping gives the server threads and background work time to move on between
                // passes.
                Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Robolectric lists binds with the starts: the bound services start only with an action.
     */
    private boolean isBind(Intent intent)
    {
        String name = intent.getComponent().getClassName();
        // An intent with an action, e.g. P + "audio.action.START", counts as a start even for the
        // bound services.
        return intent.getAction() == null && (name.equals(AudioService.class.getName())
                || name.equals(AudioCacheService.class.getName()));
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent)
    {
        String name = intent.getComponent().getClassName();
        // A running service gets the new command on its existing instance; only an unknown class
        // is built and created here.
        ServiceController<Service> controller = (ServiceController<Service>) running.get(name);
        if (controller == null)
        {
            try
            {
                controller = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create();
            }
            catch (ClassNotFoundException e)
            {
                throw new AssertionError(e);
            }
            running.put(name, controller);
        }
        // The id is recorded before onStartCommand runs, so a stopSelf called during that command
        // is compared with it.
        lastStartIds.put(name, ++startId);
        controller.withIntent(intent).startCommand(0, startId);
    }

    void close()
    {
        // Destroys every controller, the bound services included.
        for (ServiceController<? extends Service> controller : running.values())
            controller.destroy();
        // Stops the server with no grace delay for open exchanges.
        server.stop(0);
        try
        {
            // the screens of this test stay registered with it: the next test gets a new one
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
        // Clears the static cache maps, shared and per set, so the next test starts without
        // entries.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        for (int set : Sets.NUMBERS)
        {
            AudioCacheService.putCacheMap("Podcast" + set + "_cache.dat", null);
            try
            {
                // the manager's static playlist, whatever the set calls it
                for (Field reset : Class.forName(P + "Podcast" + set + "_PlaylistManager").getDeclaredFields())
                    if (reset.getType() == Playlist.class && java.lang.reflect.Modifier.isStatic(reset.getModifiers()))
                    {
                        reset.setAccessible(true);
                        reset.set(null, null);
                    }
            }
            catch (ReflectiveOperationException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** Two episodes, relative to the feed's address. */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\"><channel><title>The Show</title>"
            + "<item><title>Feed episode 2</title><pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"../episodes/feed2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>Feed episode 1</title><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"../episodes/feed1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "</channel></rss>";
}
