/*
 * Tests the launched screen and its playlist through AppHost. Each test launches the app, drives
 * the screen or its lifecycle, runs the host until it settles and checks the playlist broadcasts
 * and rows. setUp registers for the four playlist broadcasts before any launch, so the list holds
 * everything from startup on.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen opened through the start's host, and its playlist through the manager.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private static final String PREFIX = PlaylistManagerTest.PREFIX;

    private AppHost host;
    private List<Intent> results;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        results = host.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED");
    }

    /**
     * Reads only the rows the RecyclerView has laid out as child views, not the adapter's full
     * count.
     */
    static List<String> rows(Audio532051 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_name)).getText().toString());
        }
        return titles;
    }

    /**
     * Strips the prefix and "broadcast.", so PREFIX + "broadcast.PLAYLIST_SAVED" gives
     * "PLAYLIST_SAVED". It then clears the list, so the next call sees only newer broadcasts.
     */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : results) {
            actions.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
        }
        results.clear();
        return actions;
    }

    @Test
    public void opensWithTheThreeTracks() throws Exception {
        Audio532051 screen = host.launch();
        assertEquals("Ringtones", screen.getSupportActionBar().getTitle());
        assertEquals(List.of("Bell", "Chime", "Beep"), rows(screen));
    }

    @Test
    public void firstStartExpandsAndSavesThenTheNextStartLoads() throws Exception {
        Audio532051 screen = host.launch();
        // With no saved playlist file the first load fails, and then the playlist is expanded and
        // saved.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
        assertTrue(host.app.getFileStreamPath("Audio532051_playlist.json").exists());

        // Stopping the screen causes one more save.
        host.controller.pause().stop();
        host.run();
        assertEquals(List.of("PLAYLIST_SAVED"), actions());
        host.controller.destroy();

        // Clearing the in-memory playlist makes the next launch read the saved file.
        Audio532051_PlaylistManager.setCurrentPlaylist(null);
        screen = host.launch();
        assertEquals("PLAYLIST_LOADED", actions().get(0));
        assertEquals(List.of("Bell", "Chime", "Beep"), rows(screen));
    }

    @Test
    public void refreshExpandsAgainWithTheProgressViewUntilDone() throws Exception {
        Audio532051 screen = host.launch();
        // Drops the startup broadcasts so that only the refresh's are checked.
        results.clear();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh);

        screen.onOptionsItemSelected(refresh);
        // The progress view shows while the expand is still queued, and run collapses it once
        // expanding ends.
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertEquals("PLAYLIST_EXPANDED", actions().get(0));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void storedModesOverrideTheModesOfTheFile() throws Exception {
        Audio532051 screen = host.launch();
        // Tapping the repeat indicator changes the playlist's repeat mode, which is then saved as
        // the screen is destroyed.
        screen.findViewById(R.id.indicator_repeat).performClick();
        host.controller.pause().stop().destroy();
        host.run();

        Audio532051_PlaylistManager.setCurrentPlaylist(null);
        host.launch();
        Playlist loaded = Audio532051_PlaylistManager.getCurrentPlaylist();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        // A negative index gives no item.
        assertNull(loaded.getItem(-1));
    }
}
