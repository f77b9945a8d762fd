/*
 * Keeps per-URI download state (path, status, marked flag, progress) in an access-ordered
 * LinkedHashMap. Every get or put moves an entry to the end, so the first entry is the least
 * recently used. Setters create entries on demand through entry(), which trims the map back to
 * maxSize, deletes the dropped files and tells deleteListener. Status changes go to
 * statusListener. save and load round-trip the entries through a JSON array in the app's private
 * files, and the shared operations are synchronized on the map.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of an audio cache, one per URI, least recently used first. It keeps at most
 * maxSize entries: adding one more drops the least recently used and deletes its file.
 */
public class AudioCacheMap {

    /**
     * Told, for each trimmed entry whose file existed, whether deleting that file succeeded.
     */
    interface DeleteListener {
        void onDeleted(String file, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    StatusListener statusListener;

    private final int maxSize;
    /**
     * The third constructor argument, true, selects access order: get and put move a key to the
     * end, which keeps iteration least recently used first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * The entry for the key, made (and the oldest dropped past the bound) when there is none.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = key;
            items.put(key, item);
            // Trimming after the put means the new entry, now last, is never the one dropped while
            // maxSize is at least one.
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Example: with maxSize 2 holding a and b, adding c makes the size 3, so one pass removes
        // a, the oldest, and the loop stops at size 2.
        while (items.size() > maxSize && iterator.hasNext()) {
            CacheItem eldest = iterator.next().getValue();
            iterator.remove();
            File file = new File(eldest.path);
            // An entry with an empty path never had a file, and a file that is already gone is
            // skipped, so the listener hears only about real delete attempts.
            if (eldest.path.length() > 0 && file.exists()) {
                boolean success = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(eldest.fileName, eldest.path, success);
                }
            }
        }
    }

    /**
     * Takes in the other map's entries that this one lacks.
     */
    synchronized void mergeFrom(AudioCacheMap other) {
        // Iterates over a copy of the other map's values, taken under that map's lock, so later
        // changes to it do not disturb this loop.
        for (CacheItem item : other.snapshot()) {
            // Entries already present here win; only missing keys are copied, and each copy can
            // push out this map's oldest entry.
            if (!items.containsKey(item.fileName)) {
                CacheItem copy = entry(item.fileName);
                copy.path = item.path;
                copy.status = item.status;
                copy.marked = item.marked;
                copy.progress = item.progress;
            }
        }
    }

    private synchronized List<CacheItem> snapshot() {
        return new ArrayList<>(items.values());
    }

    synchronized boolean isCached(String key) {
        return key != null && items.containsKey(key);
    }

    synchronized boolean isDownloading(String key) {
        CacheItem.CacheStatus status = getStatus(key);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * The entry, or an empty item when there is none.
     */
    synchronized CacheItem getItem(String key) {
        // A null key is answered the same way as an unknown one, so getStatus and getFilePath need
        // no null checks.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Every call is a status change that reaches statusListener.
     */
    synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        entry(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    synchronized void setMarked(String key, boolean marked) {
        // Unlike the other setters, this never creates an entry; marking an unknown key does
        // nothing.
        if (isCached(key)) {
            items.get(key).marked = marked;
        }
    }

    synchronized void setPath(String key, String path) {
        entry(key).path = path;
    }

    synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    synchronized void setProgressWithStatus(String key, int progress, CacheItem.CacheStatus status) {
        // Progress is stored before setStatus, so a status listener that reads the item sees the
        // new progress.
        entry(key).progress = progress;
        setStatus(key, status);
    }

    synchronized String getFilePath(String key) {
        return getItem(key).path;
    }

    /**
     * Where a download in progress writes, beside the file it becomes.
     */
    String getPartialPath(String key) {
        return partialPathOf(getFilePath(key));
    }

    static String partialPathOf(String path) {
        // Example: /x/song.mp3 gives /x/song.mp3.part.
        return path + ".part";
    }

    /**
     * A file in the cache folder named after the URI's last segment, kept apart from other URIs
     * with the same last segment by the URI's hash.
     */
    String getSuggestedPath(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "_"
                + (segment != null && segment.length() > 0 ? segment : "audio")).getPath();
    }

    /**
     * The app's audio cache folder on external storage.
     */
    String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /**
     * Writes the entries as JSON to the file in the app's files folder.
     */
    void save(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // The entries come from a snapshot taken under the lock, so the JSON reflects one
            // consistent moment.
            for (CacheItem item : snapshot()) {
                array.put(new JSONObject().put("key", item.fileName).put("path", item.path)
                        .put("status", item.status.name()).put("marked", item.marked)
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            // A JSON failure is rethrown as IOException, so callers handle a single exception
            // type.
            throw new IOException(e);
        }
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a file that save wrote: FileNotFoundException when there is none, IOException when it
     * cannot be read or parsed.
     */
    static AudioCacheMap load(Context context, String filename, int maxSize, DeleteListener deleteListener)
            throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                content.write(buffer, 0, count);
            }
        }
        AudioCacheMap map = new AudioCacheMap(maxSize, deleteListener);
        try {
            JSONArray array = new JSONArray(new String(content.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // Entries go through entry(), so a file holding more items than maxSize keeps only
                // the last maxSize of them.
                CacheItem item = map.entry(object.getString("key"));
                item.path = object.optString("path");
                // A missing status is looked up as NONE. An unknown name makes valueOf throw
                // IllegalArgumentException, which becomes IOException just as bad JSON does.
                item.status = CacheItem.CacheStatus.valueOf(object.optString("status", "NONE"));
                item.marked = object.optBoolean("marked");
                item.progress = object.optInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
