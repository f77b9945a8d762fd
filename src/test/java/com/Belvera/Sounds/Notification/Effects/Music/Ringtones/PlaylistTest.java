/*
 * Checks the Playlist rules on small playlists that a helper builds fresh for each test, so no
 * state passes between tests. Moves are driven through next with an Advance kind, together with
 * previous and setCurrentIndex, and the tests set the public fields repeatMode and shuffleMode
 * directly to choose behaviour. A shuffled walk is checked against shuffleOrder. isSameAs, a
 * Serializer given a file that is not JSON, and a cancelled Builder cover the rest.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The rules the playlist jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Passes the same array as the first three addTracks arguments and types of the same length
     * all set to ASSET, so both the id and the name are id; playlist("p", "a", "b") gives two
     * tracks, a then b.
     */
    private static Playlist playlist(String id, String... files) {
        Playlist.Builder builder = new Playlist.Builder(id, id);
        String[] types = new String[files.length];
        Arrays.fill(types, "ASSET");
        builder.addTracks(files, files, files, types);
        return builder.build();
    }

    @Test
    public void manualMovesWrapAtBothEnds() {
        Playlist list = playlist("p", "a", "b", "c");
        // Index 2 is the last of three, so a manual next has to wrap to 0 and previous has to wrap
        // back to 2.
        list.setCurrentIndex(2);
        assertTrue(list.next(Playlist.Advance.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
        // Index 3 is one past the end and must give null, not throw.
        assertNull(list.getItem(3));
    }

    @Test
    public void theEndOfATrackGoesOnAsTheRepeatModeSays() {
        Playlist list = playlist("p", "a", "b", "c");
        list.setCurrentIndex(2);
        // With the repeat mode a new playlist starts with, the end of the last track returns false
        // and keeps the index at 2.
        assertFalse(list.next(Playlist.Advance.TRACK_ENDED));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the same index instead of stopping.
        assertTrue(list.next(Playlist.Advance.TRACK_ENDED));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.next(Playlist.Advance.TRACK_ENDED));
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void shuffleModePlaysEveryTrackOnceInTheShuffleOrder() {
        Playlist list = playlist("p", "a", "b", "c", "d", "e");
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        // Comparing as sets proves shuffleOrder is a permutation of 0 to 4, with no index repeated
        // or missing.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)), new HashSet<>(list.shuffleOrder));
        list.setCurrentIndex(list.shuffleOrder.get(0));
        ArrayList<Integer> played = new ArrayList<>();
        played.add(list.getCurrentIndex());
        // The loop ends only when next returns false at the end of the shuffle order; if it
        // wrapped, the test would never finish.
        while (list.next(Playlist.Advance.TRACK_ENDED)) {
            played.add(list.getCurrentIndex());
        }
        // An order of [3, 0, 4, 1, 2] must give played [3, 0, 4, 1, 2].
        assertEquals(list.shuffleOrder, played);
    }

    @Test
    public void sameAsNeedsTheSameIdAndTheSameUrisInOrder() {
        assertTrue(playlist("p", "a", "b").isSameAs(playlist("p", "a", "b")));
        assertFalse(playlist("p", "a", "b").isSameAs(playlist("q", "a", "b")));
        assertFalse(playlist("p", "a", "b").isSameAs(playlist("p", "b", "a")));
        assertFalse(playlist("p", "a", "b").isSameAs(null));
    }

    @Test
    public void aFileThatIsNotAPlaylistFailsToLoad() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Writes text that is not JSON into the app's private files under the name that load is
        // then given.
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes());
        }
        Playlist.Serializer serializer = new Playlist.Serializer();
        serializer.load(context, "bad.json");
        // load is expected to return normally and report the failure only through state.
        assertEquals(Playlist.Serializer.State.FAILED, serializer.state);
    }

    @Test
    public void aCancelledBuilderBuildsNothing() {
        Playlist.Builder builder = new Playlist.Builder("p", "p");
        // Cancels before any track is added, so build must return null even though addTracks is
        // called afterwards.
        builder.cancel();
        builder.addTracks(new String[]{"a"}, new String[]{"a"}, new String[]{"a"}, new String[]{"ASSET"});
        assertNull(builder.build());
        assertTrue(builder.isCancelled());
        // A control: the same single track without cancel does give an item.
        assertNotEquals(null, playlist("p", "a").getItem(0));
    }
}
