/*
 * Tests the info (group 6) and share (group 4) items of the track context menu, plus the share and
 * stop items of the options menu, on a freshly launched screen. Asset metadata comes from
 * ShadowMediaMetadataRetriever entries keyed by the asset's data source, and a remote failure is
 * simulated by registering an exception for its URI. Live-stream figures come from a local
 * HttpServer that serve starts and tearDown stops. Info first shows a ProgressDialog, and after
 * host.run() the latest dialog must be the info dialog filled from the metadata, or from the
 * playlist where the metadata is missing.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Track info and share from the screen's menus.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private AppHost host;
    private Audio532051 screen;
    /**
     * Kept in a field so tearDown can stop it even when an assertion fails; serve overwrites it,
     * so a test that starts a second server stops the first itself.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        screen = host.launch();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Serves the body as <path> on 127.0.0.1 and a port the system picks; the base URI.
     */
    private String serve(String path, int code, String body) throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request under the path gets the same code and body, and the length sent is the
        // byte count of the UTF-8 body, not its character count.
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private View row(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoOnAnAssetShowsWhatTheFileGives() throws Exception {
        // The metadata is keyed by AppHost.assetSource(descriptor), so it is found only if the
        // screen hands the retriever the same source for chime.wav.
        try (AssetFileDescriptor descriptor = host.app.getAssets().openFd("chime.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(AppHost.assetSource(descriptor), MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime Tone");
            ShadowMediaMetadataRetriever.addMetadata(AppHost.assetSource(descriptor), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        }
        screen.onContextItemSelected(RingtoneTest.contextItem(screen, 1, 6));
        // The progress dialog must be showing before host.run() lets the lookup finish.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.run();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Chime Tone", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        // Only title and artist were registered, so the artist row shows while the year and album
        // rows are hidden; the description comes from the playlist.
        assertEquals(View.VISIBLE, row(info, R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, row(info, R.id.year_heading).getVisibility());
        assertEquals(View.GONE, row(info, R.id.album_text).getVisibility());
        assertEquals("A middle chime tone", text(info, R.id.description_text));
    }

    @Test
    public void aRemoteTrackThatCannotBeReadShowsThePlaylistsDetails() throws Exception {
        AudioItem item = Audio532051_PlaylistManager.getCurrentPlaylist().getItem(1);
        // The registered exception makes reading this URI fail, so the title must fall back to the
        // playlist's "Chime".
        item.uri = "http://example.invalid/down.mp3";
        item.type = AudioItem.Type.REMOTE;
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item.uri),
                new IllegalArgumentException("setDataSource failed"));
        screen.onContextItemSelected(RingtoneTest.contextItem(screen, 1, 6));
        host.run();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Chime", text(info, R.id.title_text));
        assertEquals("A middle chime tone", text(info, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        List<Runnable> queued = new ArrayList<>();
        // Queued tasks are held and not run, so the cancel below happens before the background
        // work starts.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        screen.onContextItemSelected(RingtoneTest.contextItem(screen, 0, 6));
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.run();
        for (Runnable task : queued) {
            task.run();
        }
        host.run();
        // The progress dialog is still the latest one and is now hidden, so the cancelled task
        // never opened an info dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertTrue(!progress.isShowing());
    }

    @Test
    public void trackInfoOnALiveStreamShowsTheServerFigures() throws Exception {
        // The server answers only paths under /live/7.html, so the test passes only if the status
        // page is read from the stream URI plus 7.html. The figures end up as 12 listeners, 9
        // unique, a peak of 40, a maximum of 100 and 128 kbps, and the text after the sixth comma,
        // "Song, Title", stays whole with its own comma.
        String base = serve("/live/7.html", 200, "<html><body>12,1,40,100,9,128,Song, Title</body></html>");
        AudioItem item = Audio532051_PlaylistManager.getCurrentPlaylist().getItem(2);
        item.uri = base + "/live/";
        item.type = AudioItem.Type.LIVE_STREAM;
        screen.onContextItemSelected(RingtoneTest.contextItem(screen, 2, 6));
        host.run();

        Dialog info = ShadowDialog.getLatestDialog();
        String separator = System.getProperty("line.separator");
        // The title joins the playlist name, a blank line and the stream title using the platform
        // line separator.
        assertEquals("Beep" + separator + separator + "Song, Title", text(info, R.id.title_text));
        assertEquals(String.join(separator, "Stream is online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                "Max listeners: 100", "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, row(info, R.id.artist_text).getVisibility());
    }

    @Test
    public void aStatusPageThatCannotBeReadGivesNoFigures() throws Exception {
        String base = serve("/", 200, "<html><body>not a status line</body></html>");
        // assertSame requires the one shared empty instance, not just an empty result, both for a
        // body that cannot be parsed and for a 404.
        assertSame(TrackMetadata.empty(), ShoutcastInfoTask.fetch(base + "/7.html"));
        // serve replaces the field, so the first server is stopped here or tearDown would leave it
        // running.
        server.stop(0);
        base = serve("/", 404, "missing");
        assertSame(TrackMetadata.empty(), ShoutcastInfoTask.fetch(base + "/7.html"));
    }

    @Test
    public void shareNamesTheTrackOrWhatPlays() throws Exception {
        // Share from the row names that row's track, Chime, whatever is playing.
        screen.onContextItemSelected(RingtoneTest.contextItem(screen, 1, 4));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Chime", sent.getStringExtra(Intent.EXTRA_TEXT));

        // The options-menu share names the current track, Bell at index 0, at launch.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Bell", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        // After stop, share follows the current index, so setting it to 2 gives Beep.
        Audio532051_PlaylistManager.getCurrentPlaylist().setCurrentIndex(2);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Beep", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // With index -1 there is no current track, and the text must fall back to "Ringtones".
        Audio532051_PlaylistManager.getCurrentPlaylist().setCurrentIndex(-1);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Ringtones", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
