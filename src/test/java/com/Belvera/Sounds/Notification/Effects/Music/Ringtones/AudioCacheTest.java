/*
 * Drives AudioCacheService only through its start intents and the local broadcasts it sends, with
 * downloads served by an HTTP server inside the test on the loopback address. setUp fills a known
 * byte pattern, starts the server, creates the AppHost and records the six cache broadcasts. Each
 * test then launches the screen, takes the service and sends it intents through the host.
 * actions() turns the recorded broadcasts into short names and clears them, so each call sees only
 * what happened since the previous one. The server is stopped after every test so the next test
 * starts with a fresh one.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The download cache through AudioCacheService's intents and binding, with a test's own server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Package-qualified prefix shared by the action, extra and broadcast names; CACHE narrows it
     * to the cache service's own names, e.g. CACHE + "broadcast.SAVED".
     */
    private static final String PREFIX = "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String CACHE = PREFIX + "AudioCache.";

    /**
     * The body for audio downloads, filled in setUp so that a truncated or reordered file fails
     * assertArrayEquals instead of matching a run of zeros.
     */
    private final byte[] tone = new byte[200000];
    private HttpServer server;
    private String base;
    private AppHost host;
    private List<Intent> events;

    @Before
    public void setUp() throws Exception {
        // Reports external storage as mounted to the service under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < tone.length; i++) {
            // The cast wraps, so the bytes cycle 0 to 127, then -128 to -1, every 256 positions.
            tone[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, and the actual port is read back when base is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Any path ending in .html gets a small page labelled text/html and every other path
            // gets the tone labelled audio/wav; the error test relies on this to get a response
            // that is not audio.
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = page ? "<html></html>".getBytes() : tone;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/wav");
            // The response length is fixed to the body size, so the client receives a complete
            // response with a known length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new AppHost();
        // The returned list is what the tests read as the broadcasts received, through actions().
        events = host.record(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
                CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED",
                CACHE + "broadcast.LOADED");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent intent(String action) {
        // An explicit intent addressed to AudioCacheService, with an action such as CACHE +
        // "action.DOWNLOAD" and no data URI.
        return new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class);
    }

    private void download(String uri) throws Exception {
        host.start(intent("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri));
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent event : events) {
            // Strips the shared prefix, e.g. CACHE + "broadcast.DOWNLOADED" becomes "DOWNLOADED".
            actions.add(event.getAction().substring(CACHE.length() + "broadcast.".length()));
        }
        // Clearing the list makes each call report only the broadcasts since the previous call.
        events.clear();
        return actions;
    }

    private AudioCacheService openScreenAndCache() throws Exception {
        host.launch();
        // Drops whatever the launch itself broadcast, so assertions start from an empty list.
        events.clear();
        return host.service(AudioCacheService.class);
    }

    @Test
    public void downloadCachesTheFileAndSavesTheMap() throws Exception {
        AudioCacheService cache = openScreenAndCache();
        String uri = base + "/tones/tone.wav";
        List<Notification> shownWhileRunning = new ArrayList<>();
        IntentFilter progress = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver records the foreground notification on each progress broadcast, which shows
        // the service was in the foreground during the download; afterwards the foreground is
        // checked to be stopped.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shownWhileRunning.add(shadowOf(cache).getLastForegroundNotification());
            }
        }, progress);
        download(uri);

        String path = cache.getFilePath(uri);
        assertTrue(path.startsWith(cache.getCacheDirectory()) && path.endsWith("tone.wav"));
        assertArrayEquals(tone, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(uri).status);
        assertTrue(cache.getItem(uri).marked);
        // The download must give exactly DOWNLOADED followed by SAVED; the fresh load below checks
        // that the saved map file on disk holds the entry.
        assertEquals(List.of("DOWNLOADED", "SAVED"), actions());
        assertNotNull(shownWhileRunning.get(0));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(AudioCacheMap.load(host.app, "audio_cache.dat", 10, null).isCached(uri));

        // A second download of a URI that is already cached broadcasts only ALREADY_IN_CACHE, with
        // no new save, and the foreground is still left stopped.
        download(uri);
        assertEquals(List.of("ALREADY_IN_CACHE"), actions());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void anHtmlResponseIsAnError() throws Exception {
        AudioCacheService cache = openScreenAndCache();
        String uri = base + "/page.html";
        download(uri);
        // Only the first broadcast is checked; the failed response must leave no file at the path
        // the service reports for the URI.
        assertEquals("ERROR", actions().get(0));
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(uri).status);
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService cache = openScreenAndCache();
        String uri = base + "/tone.wav";
        download(uri);
        String path = cache.getFilePath(uri);
        actions();

        // Deleting through an intent broadcasts DELETED, removes the file and unmarks the item,
        // and getItem still returns the item afterwards.
        host.start(intent("DELETE").putExtra(PREFIX + "extra.FROM_URI", uri));
        assertEquals(List.of("DELETED"), actions());
        assertFalse(new File(path).exists());
        assertFalse(cache.getItem(uri).marked);

        download(uri);
        actions();
        // The second deletion is a direct call followed by onDestroy; host.run lets the pending
        // work finish, and a DELETED broadcast must still be among the recorded ones.
        cache.deleteCache(uri);
        cache.onDestroy();
        host.run();
        assertTrue(actions().contains("DELETED"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void saveThenLoadGivesBackTheSameEntries() throws Exception {
        AudioCacheService cache = openScreenAndCache();
        String uri = base + "/tone.wav";
        download(uri);
        actions();

        host.start(intent("SAVE_CACHE"));
        assertEquals(List.of("SAVED"), actions());
        // Replacing the map with an empty one means the entry seen after LOAD_CACHE can only come
        // from the saved file.
        cache.cacheMap = new AudioCacheMap(10, null);
        host.start(intent("LOAD_CACHE"));
        assertEquals(List.of("LOADED"), actions());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(uri).status);

        // With the file gone, LOAD_CACHE broadcasts ERROR instead of LOADED.
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").delete());
        host.start(intent("LOAD_CACHE"));
        assertEquals(List.of("ERROR"), actions());
    }

    @Test
    public void openingTheScreenSwitchesToTheSharedCacheAndMergesTheScreensOwn() throws Exception {
        // A map stored under the screen's own file name before launch, used to check that
        // launching merges it.
        AudioCacheMap own = new AudioCacheMap(10, null);
        own.setPath("http://example.invalid/own.wav", "/cache/own.wav");
        own.setStatus("http://example.invalid/own.wav", CacheItem.CacheStatus.DOWNLOADED);
        own.save(host.app, "Audio532051_cache.dat");

        AudioCacheService cache = openScreenAndCache();
        // After launch the service uses the shared audio_cache.dat and holds the screen's entry;
        // the screen's file has been deleted, yet hasCache still answers true for that name.
        assertEquals("audio_cache.dat", cache.currentFile);
        assertEquals("/cache/own.wav", cache.getFilePath("http://example.invalid/own.wav"));
        assertFalse(host.app.getFileStreamPath("Audio532051_cache.dat").exists());
        assertTrue(AudioCacheService.hasCache(cache, "Audio532051_cache.dat"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        openScreenAndCache();
        String uri = base + "/other.wav";
        // A downloader result that names another cache file through AUDIO_CACHE_FILENAME; host.run
        // lets the service handle it.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent(PREFIX + "FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "other.dat")
                        .putExtra(PREFIX + "extra.FROM_URI", uri)
                        .putExtra(PREFIX + "extra.TO_PATH", "/cache/other.wav"));
        host.run();

        // The entry lands in other.dat with status DOWNLOADED and marked, and the service still
        // relays a single DOWNLOADED broadcast.
        AudioCacheMap other = AudioCacheMap.load(host.app, "other.dat", 10, null);
        assertEquals("/cache/other.wav", other.getFilePath(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, other.getStatus(uri));
        assertTrue(other.getItem(uri).marked);
        assertEquals(List.of("DOWNLOADED"), actions());
    }
}
