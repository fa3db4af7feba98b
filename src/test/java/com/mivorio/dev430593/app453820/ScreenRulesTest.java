/*
 * Checks rules the screens rely on, without the rig's services or server. A PlaylistAdapter is fed
 * a fixed four-episode playlist and an in-memory AudioCacheApi, then laid out in a bare
 * RecyclerView; its status texts, current row, click and context-menu callbacks are checked, and
 * again after the cache is removed. The other tests check that up navigation does nothing on a
 * screen with no reachable parent, and that the play mode preference is read as a PlayMode
 * constant name.
 */
package com.mivorio.dev430593.app453820;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * Rules the screens rest on: how list rows show an episode's cache state, up navigation without a
 * parent to go to, and the play mode setting.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest
{
    /** A cache holding given states and positions. */
    private static final class Cache implements AudioCacheApi
    {
        /**
         * Keys are episode file names as the playlist gives them; positions are in milliseconds.
         */
        final Map<String, CacheItem.CacheStatus> states = new HashMap<>();
        final Map<String, Integer> positions = new HashMap<>();

        @Override
        public CacheItem.CacheStatus getState(String key)
        {
            // An unknown key counts as NONE, which the adapter shows as no status.
            return states.containsKey(key) ? states.get(key) : CacheItem.CacheStatus.NONE;
        }

        @Override
        public int getProgress(String key)
        {
            // -1 stands for no saved position.
            return positions.containsKey(key) ? positions.get(key) : -1;
        }

        @Override
        public boolean isDownloaded(String key)
        {
            return getState(key) == CacheItem.CacheStatus.DOWNLOADED;
        }

        @Override
        public CacheItem getCacheItem(String key)
        {
            // The rows tested here read only state and progress.
            return CacheItem.empty();
        }
    }

    @Test
    public void rowsShowTheCacheStateAndTheSavedPosition()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(activity);
        // The path is given before expand, which builds the four asset entries under it.
        builder.path = "Podcast/rows";
        // Four asset episodes titled A to D; the third array holds four nulls.
        Playlist playlist = builder.expand(new String[] { "a.wav", "b.wav", "c.wav", "d.wav" },
                new String[] { "A", "B", "C", "D" }, new String[4], new String[] { "asset", "asset", "asset", "asset" }).build();
        // Index 2 is the current episode, so only row 2 should be activated.
        playlist.setCurrentIndex(2);
        Cache cache = new Cache();
        cache.states.put("a.wav", CacheItem.CacheStatus.DOWNLOADED);
        cache.states.put("b.wav", CacheItem.CacheStatus.DOWNLOADING);
        // This position is set on a downloading episode to show that it is ignored.
        cache.positions.put("b.wav", 5000);
        cache.states.put("c.wav", CacheItem.CacheStatus.STOPPED);
        // 65000 ms is 65 s, shown as "1:05".
        cache.positions.put("c.wav", 65000);
        // One-element arrays let the lambdas record the index they receive.
        final int[] clicked = { -1 };
        final int[] menu = { -1 };
        PlaylistAdapter adapter = new PlaylistAdapter(activity, index -> clicked[0] = index,
                (ContextMenu contextMenu, int index) -> menu[0] = index, playlist, cache, R.layout.podcast_list_row_podcast11628);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        ScreenRig.layOut(list);

        assertEquals("Downloaded", status(list, 0));
        assertEquals("downloading: no position", "Downloading", status(list, 1));
        assertEquals("stopped: the position alone", "1:05", status(list, 2));
        // d.wav has neither a state nor a position, so its status is empty and its view hidden.
        assertEquals("", status(list, 3));
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.status_text).getVisibility());
        assertTrue("current row", list.findViewHolderForAdapterPosition(2).itemView.isActivated());
        assertFalse(list.findViewHolderForAdapterPosition(0).itemView.isActivated());

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(1, clicked[0]);
        // Building the context menu is enough for the adapter to pass the row index to its menu
        // callback.
        list.findViewHolderForAdapterPosition(3).itemView.createContextMenu(new ContextMenuBuilder(activity));
        assertEquals(3, menu[0]);

        // With no cache the list is laid out again before reading, and no row shows a state.
        adapter.setCacheService(null);
        ScreenRig.layOut(list);
        assertEquals("no cache, no state", "", status(list, 0));
    }

    private static String status(RecyclerView list, int index)
    {
        return ((TextView) list.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.status_text))
                .getText().toString();
    }

    @Test
    public void withoutAReachableParentUpIsNeitherShownNorFollowed()
    {
        // the launcher's parents are the launcher itself
        SoundBoardActivity launcher = Robolectric.buildActivity(SoundBoardActivity.class).setup().get();
        // ParentChecker gives false both for the launcher and for an activity that isn't a podcast
        // screen.
        assertFalse(new MivorioActivity.ParentChecker().isReachable(launcher, "material"));
        assertEquals(0, launcher.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        // Selecting home must start nothing and leave the launcher running.
        shadowOf(launcher).clickMenuItem(android.R.id.home);
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertFalse(launcher.isFinishing());

        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse("not a podcast screen", new MivorioActivity.ParentChecker().isReachable(other, "material"));
    }

    @Test
    public void thePlayModeSettingIsAPlayModeName()
    {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Without a stored value the default is STREAM.
        assertEquals("unset", PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(context));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(context));
        // A readable label instead of a constant name makes the lookup throw
        // IllegalArgumentException.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("DEFAULT_PLAY_MODE", "Download first").commit();
        try
        {
            PodcastPreferences.getDefaultPlayMode(context);
            fail("a value that is not a PlayMode name");
        }
        catch (IllegalArgumentException expected)
        {
            // as PodcastPreferences documents
        }
    }
}
