/*
 * Drives Audio532051_PlaylistManager through its LOAD, EXPAND, SAVE and CANCEL intents and checks
 * the broadcasts it sends, the status it records and the playlist it holds as current. Actions and
 * broadcasts use PREFIX, while extras use EXTRA, a different prefix that lacks the screen's name.
 * expandAndSave is the common setup: it installs a playlist shell that holds only an id and asks
 * the manager to expand it from string-array resources and save the result to FILE. load and
 * redate then exercise the age checks on that file.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The manager's jobs, through its own intents.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Names actions and broadcasts, e.g. PREFIX + "broadcast.PLAYLIST_LOADED".
     */
    static final String PREFIX = "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.Audio532051.PlaylistManager.";
    static final String EXTRA = "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.";
    static final String FILE = "Audio532051_playlist.json";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86400000L;

    private AppHost host;
    private List<Intent> results;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        results = host.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    private Intent intent(String action) {
        return new Intent(PREFIX + "action." + action, null, host.app, Audio532051_PlaylistManager.class);
    }

    private Intent expandIntent() {
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio532051_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio532051_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio532051_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio532051_track_types);
    }

    private void load(long maxAge) throws Exception {
        host.start(intent("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    /**
     * The latest broadcast; tests that send several intents check only the outcome of the last
     * one.
     */
    private Intent last() {
        return results.get(results.size() - 1);
    }

    private PlaylistManagerStatus status() {
        return Audio532051_PlaylistManager.readStatus(host.app);
    }

    /**
     * Expands the shell the screen stores and saves the result.
     */
    private void expandAndSave() throws Exception {
        Playlist.Builder shell = new Playlist.Builder(host.app);
        shell.id = "Audio532051/playlist_0";
        Audio532051_PlaylistManager.setCurrentPlaylist(shell.build());
        // SAVE_AFTER_EXPANDING chains a save onto the expansion, which gives PLAYLIST_EXPANDED and
        // then PLAYLIST_SAVED.
        host.start(expandIntent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void redate(long timestamp) throws Exception {
        File file = host.app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Replaces only the timestamp field, so the file is otherwise a valid saved playlist
            // and the age check can be tested on its own.
            out.write(json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void expandBuildsThePlaylistFromTheArraysAndSavesIt() throws Exception {
        AudioService player = host.service(AudioService.class);
        // A play request for index 2 of a playlist that does not exist yet; after the expansion
        // the player holds Beep, so the request waits for the expanded playlist.
        host.start(new Intent(player.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", 2)
                .putExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID", "Audio532051/playlist_0"));
        expandAndSave();
        assertEquals("Beep", player.getCurrentItem().title);

        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", results.get(0).getAction());
        assertEquals("Audio532051/playlist_0", results.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", results.get(1).getAction());
        assertEquals(PlaylistManagerStatus.SAVED, status());
        Playlist expanded = Audio532051_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Chime", expanded.getItem(1).title);
        assertEquals("A high beep tone", expanded.getItem(2).description);
        assertTrue(new String(Files.readAllBytes(host.app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8)
                .contains("beep.wav"));
    }

    @Test
    public void loadTellsAFreshFileFromAMissingAStaleAFutureAndAnUnreadableOne() throws Exception {
        // Before any save the file is absent, giving PLAYLIST_NOT_LOADED with status NOT_FOUND.
        load(DAY);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));

        expandAndSave();
        Audio532051_PlaylistManager.setCurrentPlaylist(null);
        load(DAY);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
        assertEquals("Audio532051/playlist_0", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistManagerStatus.FRESH, status());
        Playlist loaded = Audio532051_PlaylistManager.getCurrentPlaylist();
        assertEquals("beep.wav", loaded.getUri(2));
        // A freshly loaded playlist carries Stopped as its player state.
        assertEquals(AudioService.State.Stopped, loaded.playerState);

        // A file two days old, checked against a one-day limit, is STALE; a maximum age of 0 then
        // loads the same file, so zero skips the age check.
        redate(System.currentTimeMillis() - 2 * DAY);
        load(DAY);
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));
        load(0);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());

        // A timestamp one day in the future is also STALE, not fresh.
        redate(System.currentTimeMillis() + DAY);
        load(DAY);
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));

        // Content that cannot be parsed gives ERROR_LOADING, and the manager is not left marked as
        // loading.
        try (FileOutputStream out = new FileOutputStream(host.app.getFileStreamPath(FILE))) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        load(DAY);
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
        assertFalse(Audio532051_PlaylistManager.isLoading(host.app));
    }

    @Test
    public void loadWithoutAFilenameIsAnError() throws Exception {
        // An empty filename gives a plain ERROR broadcast with ERROR_LOADING status.
        host.start(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAndSaveWithoutACurrentPlaylistAreErrors() throws Exception {
        // Without a current playlist, expanding fails with ERROR_EXPANDING and saving fails with
        // ERROR_SAVING, and no file is written.
        host.start(expandIntent());
        assertEquals("ERROR_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
        host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals("ERROR_SAVING", last().getStringExtra(EXTRA + "STATUS"));
        assertFalse(host.app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Playlist.Builder builder = new Playlist.Builder("list", "List");
        // One track, with one entry in each array: file, title, description and type, where
        // "ASSET" is the type name.
        builder.addTracks(new String[]{"a.wav"}, new String[]{"A"}, new String[]{"a"}, new String[]{"ASSET"});
        builder.extras.put("key", "value");
        Audio532051_PlaylistManager.setCurrentPlaylist(builder.build());
        host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));

        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());
        // Reads the file back through the serializer and checks that the id, the track URI and the
        // extras survive the round trip.
        Playlist.Serializer serializer = new Playlist.Serializer();
        serializer.load(host.app, "list.json");
        Playlist saved = new Playlist(serializer, host.app);
        assertEquals("list", saved.id);
        assertEquals("a.wav", saved.getUri(0));
        assertEquals("value", saved.extras.get("key"));
    }

    @Test
    public void cancelEndsTheLoadOrExpansionUnderWay() throws Exception {
        expandAndSave();
        results.clear();
        // After CANCEL, the next load ends as CANCELLED_LOADING and the next expansion as
        // CANCELLED_EXPANDING, and the current playlist is left in place.
        host.start(intent("CANCEL"));
        load(DAY);
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals("CANCELLED_LOADING", last().getStringExtra(EXTRA + "STATUS"));
        host.start(expandIntent());
        assertEquals("CANCELLED_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
        assertNotNull(Audio532051_PlaylistManager.getCurrentPlaylist());
    }
}
