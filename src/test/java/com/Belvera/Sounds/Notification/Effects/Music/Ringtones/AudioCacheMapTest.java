/*
 * Tests AudioCacheMap on its own, without Android: eviction past capacity with deletion of the
 * file, merging, and the status listener. Files come from a temporary folder that JUnit removes
 * after each test.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The cache map's own rules.
 */
public class AudioCacheMapTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pastItsSizeTheLeastRecentlyUsedEntryGoesWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity two; the removal listener gets each evicted key, its path and whether deleting
        // the file succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (file, path, success) -> deleted.add(file + " " + success));
        File a = folder.newFile("a");
        map.setPath("a", a.getPath());
        map.setPath("b", folder.newFile("b").getPath());
        // Reading a makes b the least recently used entry.
        map.getItem("a");
        // The third entry exceeds the capacity of two, so b is evicted and its file deleted.
        map.setPath("c", folder.newFile("c").getPath());

        assertFalse(map.isCached("b"));
        assertTrue(map.isCached("a") && map.isCached("c"));
        assertFalse(new File(folder.getRoot(), "b").exists());
        assertEquals(List.of("b true"), deleted);
    }

    @Test
    public void mergeTakesOnlyTheEntriesItLacks() {
        // A null removal listener is fine while nothing is evicted.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus("a", CacheItem.CacheStatus.READY);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("a", CacheItem.CacheStatus.ERROR);
        other.setPath("b", "/b");
        other.setMarked("b", true);

        map.mergeFrom(other);
        // a keeps its own READY, while b, which the map lacked, arrives with its path and its
        // mark.
        assertEquals(CacheItem.CacheStatus.READY, map.getStatus("a"));
        assertEquals("/b", map.getFilePath("b"));
        assertTrue(map.getItem("b").marked);
    }

    @Test
    public void everyStatusChangeReachesTheListenerAndDownloadingMeansQueuedOrDownloading() {
        List<String> changes = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(10, null);
        // Set as a field rather than through the constructor.
        map.statusListener = (file, status) -> changes.add(file + " " + status);
        map.setStatus("a", CacheItem.CacheStatus.QUEUED);
        // QUEUED already counts as downloading.
        assertTrue(map.isDownloading("a"));
        map.setProgressWithStatus("a", 5, CacheItem.CacheStatus.DOWNLOADING);
        assertTrue(map.isDownloading("a"));
        map.setStatus("a", CacheItem.CacheStatus.DOWNLOADED);
        // DOWNLOADED no longer counts, and each of the three changes reached the listener once.
        assertFalse(map.isDownloading("a"));
        assertEquals(List.of("a QUEUED", "a DOWNLOADING", "a DOWNLOADED"), changes);
    }
}
