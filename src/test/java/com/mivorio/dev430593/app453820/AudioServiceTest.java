/*
 * Drives AudioService directly under Robolectric. Services are built with
 * Robolectric.buildService, commands are delivered by calling onStartCommand and then idling the
 * main looper, and results are read from local broadcasts gathered into a list. The shadow
 * MediaPlayer gives every source a length of 10000 ms, and a create listener keeps the shadow of
 * the newest player so that tests can fire its completion. Each test builds the Podcast11628
 * playlist from resource arrays and relies on its order: indexes 0 and 1 are played locally, index
 * 2 is remote and streamed, and index 1's title appears as the now-playing text.
 */
package com.mivorio.dev430593.app453820;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService as the screens drive it: bound for its playlist, then PLAY, PAUSE, NEXT and STOP
 * intents and seeks, answered by local broadcasts. The MediaPlayer is Robolectric's, whose media
 * info gives every source a 10 s length.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * The prefix of every action and extra name that the service uses.
     */
    private static final String P = "com.mivorio.dev430593.app453820.";

    private Context context;
    private AudioService service;
    private Playlist playlist;
    private final List<Intent> broadcasts = new ArrayList<>();
    private ShadowMediaPlayer player;

    @Before
    public void setUp()
    {
        context = RuntimeEnvironment.getApplication();
        // Every data source reports a duration of 10000 ms, which is what getDuration is checked
        // against.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Each new player replaces the kept shadow, so complete() always acts on the current
        // player.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR" })
            filter.addAction(P + "broadcast." + b);
        // An intent that carries CATEGORY_DEFAULT matches a filter only if the filter lists that
        // category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.path = "Podcast11628/podcast_playlist_10";
        // The four resource arrays are read in parallel, giving each track its file, title,
        // description and type.
        playlist = builder.addTracks(context, R.array.Podcast11628_track_files, R.array.Podcast11628_track_titles,
                R.array.Podcast11628_track_descriptions, R.array.Podcast11628_track_types).build();
    }

    private void createService()
    {
        service = Robolectric.buildService(AudioService.class).create().get();
        // Idling runs whatever onCreate posted to the main thread before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesSeeksSkipsAndStops()
    {
        createService();
        // The binder's reference is the same object as service, so the playlist and playerType set
        // through bound are seen by the started service.
        AudioService bound = (AudioService) ((ServiceBinder<?>) service.onBind(new Intent(P + "audio.action.START")))
                .serviceReference.get();
        bound.setPlaylist(playlist);
        bound.playerType = 2;
        // PLAY of track 0 with SEEK_TO 2000 starts playback at 2000 ms, as the position check
        // below shows.
        start(P + "audio.action.PLAY", 0, 2000);
        assertTrue(service.isPlaying());
        assertTrue(service.isPrepared());
        assertEquals(2000, service.getPosition());
        assertEquals(10000, service.getDuration());
        assertEquals(0, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        Intent state = last("STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra(P + "extra.STATE"));
        // The PLAYER_TYPE given to the service comes back in the STATE_CHANGED broadcast.
        assertEquals(2, state.getIntExtra(P + "extra.PLAYER_TYPE", 0));
        assertTrue(playlist.getItem(0).isSameAs(state.getParcelableExtra(P + "extra.CURRENT_ITEM")));
        assertEquals("Episode 1: Welcome", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // A seek is reported by POSITION_CHANGED, which carries the new position and the current
        // track's file name.
        service.seekTo(5000);
        shadowOf(Looper.getMainLooper()).idle();
        Intent position = last("POSITION_CHANGED");
        assertEquals(5000, position.getIntExtra(P + "extra.SEEK_POSITION", 0));
        assertEquals("episode1.wav", position.getStringExtra(P + "extra.FILE"));

        // Pause, next and stop use the action strings that the service hands out. Passing -1
        // leaves out the track and seek extras.
        start(service.getPauseAction(), -1, -1);
        assertTrue(service.isPaused());
        assertEquals("Paused", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));

        start(service.getNextAction(), -1, -1);
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertFalse(service.isStreaming());

        // A second NEXT reaches index 2, the remote episode, which is streamed rather than read
        // from a file.
        start(service.getNextAction(), -1, -1);
        assertTrue(service.isStreaming());
        assertTrue(service.getCurrentItem().uri, service.getCurrentItem().isRemote());

        start(service.getStopAction(), -1, -1);
        assertTrue(service.isStopped());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        assertFalse(service.isActive());
        // Once stopped, the position reads -1 and the service has left the foreground.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anEndedTrackIsFollowedByTheNextWithAutoPlayAndRepeatsUnderOneTrack()
    {
        createService();
        service.setPlaylist(playlist);
        service.setAutoPlay(true);
        // With auto-play on, the end of track 0 moves playback to track 1.
        start(P + "audio.action.PLAY", 0, -1);
        complete();
        assertTrue(service.isPlaying());
        assertEquals(1, service.currentTrackIndex);

        // Under ONE_TRACK, a completion starts the same track again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        broadcasts.clear();
        complete();
        assertTrue(service.isPlaying());
        assertEquals(1, service.currentTrackIndex);

        // With auto-play off, a completion stops playback, even though the repeat mode is still
        // ONE_TRACK.
        service.setAutoPlay(false);
        complete();
        assertTrue(service.isStopped());
    }

    @Test
    public void aRemoteEpisodeInTheCacheIsPlayedFromItsFile() throws Exception
    {
        String uri = playlist.getUri(2);
        // Builds a cache map that holds index 2's URI with a one-byte file marked to keep, and
        // puts it under audio_cache.dat before the cache service starts.
        AudioCacheMap map = new AudioCacheMap(10, null);
        File file = new File(map.createFilePath(uri));
        assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
        Files.write(file.toPath(), new byte[] { 1 });
        map.setFilePath(uri, file.getPath());
        map.setKeepFile(uri, true);
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.setCurrentFile("audio_cache.dat");
        // Any bind to AudioCacheService gets this instance's binder, so AudioService looks at the
        // map above.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioCacheService.class), cache.onBind(null));
        // AudioService is created after the binding is registered, so any bind it makes to the
        // cache reaches that instance.
        createService();

        service.setPlaylist(playlist);
        start(P + "audio.action.PLAY", 2, -1);
        assertTrue(service.isPlaying());
        assertTrue(service.isCached());
        assertFalse(service.isStreaming());
        // The player was given the cached file's path, not the remote URI.
        assertEquals(DataSource.toDataSource(file.getPath()), player.getDataSource());
    }

    @Test
    public void anUnplayableSourceIsReportedAsAnError()
    {
        createService();
        // A player given index 2's URI throws this IOException when its data source is set.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(2)), new IOException("unreachable"));
        service.setPlaylist(playlist);
        start(P + "audio.action.PLAY", 2, -1);
        assertTrue(service.isStopped());
        String message = last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE");
        // The ERROR message names the episode's title.
        assertTrue(message, message.contains("Episode 3: From the Server"));
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsForItsPlaylistManager() throws Exception
    {
        createService();
        // The broadcast prefix of the other playlist's manager. The service listens for
        // PLAYLIST_NOT_LOADED under it.
        String manager = P + "Podcast11628.PlaylistManager.";
        Intent load = new Intent(context, Podcast11628_PlaylistManager.class);
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", playlist.id);
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", manager);
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The PLAY names a playlist id, a manager prefix and a load intent. The service holds no
        // playlist yet, so it fires the load intent and keeps the PLAY pending.
        service.onStartCommand(play, 0, 1);
        boolean loading = false;
        // The fired load intent appears among the started services as
        // Podcast11628_PlaylistManager.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
            loading |= sent.getComponent().getClassName().equals(Podcast11628_PlaylistManager.class.getName());
        assertTrue(loading);
        assertNull(service.getPlaylist());

        // the manager can't load it: the PLAY is given up
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(manager + "broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(last("ERROR"));
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.getPlaylist());

        // it loads it, on its worker thread: the PLAY goes on
        service.onStartCommand(play, 0, 2);
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(playlist));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void anAutoplayForAnotherPlaylistPlaysItsEpisodeOnceThatPlaylistIsLoaded()
    {
        createService();
        // The service holds a different playlist, so the PLAY's playlist id does not match it.
        service.setPlaylist(new Playlist.PlaylistExpander("Podcast11629/podcast_playlist", "Another podcast").build());
        // A finished download's autoplay names its episode, of a playlist the service doesn't hold.
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
        // This PLAY names its episode by FILE, index 1's URI, rather than by TRACK_INDEX, and it
        // carries no manager prefix.
        play.putExtra(P + "extra.FILE", playlist.getUri(1));
        play.putExtra(P + "extra.PLAYLIST_ID", playlist.id);
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                new Intent(context, Podcast11628_PlaylistManager.class), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // Once the matching playlist is loaded, the episode is found by its URI and played at
        // index 1.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
    }

    /**
     * Delivers an intent the way startService would, then idles the looper. A track or seekTo of
     * -1 leaves that extra out, and PLAYER_TYPE is always 2.
     */
    private void start(String action, int track, int seekTo)
    {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (track >= 0)
            intent.putExtra(P + "extra.TRACK_INDEX", track);
        if (seekTo >= 0)
            intent.putExtra(P + "extra.SEEK_TO", seekTo);
        intent.putExtra(P + "extra.PLAYER_TYPE", 2);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void complete()
    {
        // Fires the current player's completion listener, as happens when a track ends, and then
        // runs the follow-up work on the main thread.
        player.invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches from the end, so the newest broadcast of the action wins. A missing broadcast fails
     * the test and lists every broadcast seen.
     */
    private Intent last(String broadcast)
    {
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if ((P + "broadcast." + broadcast).equals(broadcasts.get(i).getAction()))
                return broadcasts.get(i);
        throw new AssertionError(broadcast + " not in " + broadcasts);
    }
}
