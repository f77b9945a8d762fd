/*
 * Holds a playlist's tracks and string maps and moves a current index through them, in list order
 * or in a stored shuffle order, honouring the repeat mode at the end of a track. Builder assembles
 * a new playlist from parallel track arrays and can be cancelled from another thread through its
 * volatile state. Serializer writes the playlist to a private file as JSON with a timestamp and
 * reads it back, and the Playlist constructor rebuilds the fields from that loaded JSON. previous
 * and next share playOrder, positionOf and indexAt, which map between an item index and its place
 * in play order.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of tracks with a current index, a play order and repeat mode.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Source { AUTOMATIC }

    /**
     * MANUAL is the user asking for another track; TRACK_ENDED is the end of the current one.
     */
    public enum Advance { MANUAL, TRACK_ENDED }

    String id;
    String name;
    String title;
    String ownerClass;
    String folder;
    Source source = Source.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * -1 means no current track; setCurrentIndex stores -1 for any out-of-range value.
     */
    int currentIndex = -1;
    List<AudioItem> items = new ArrayList<>();
    /**
     * Item indices in play order; null until shuffle runs or an order is loaded, and rebuilt by
     * playOrder once its size no longer matches items.
     */
    List<Integer> shuffleOrder;
    Map<String, String> properties = new HashMap<>();
    Map<String, String> settings = new HashMap<>();
    Map<String, String> options = new HashMap<>();
    Map<String, String> extras = new HashMap<>();
    AudioService.State playerState = AudioService.State.Stopped;

    private Playlist() {
    }

    /**
     * Builds the playlist a serializer has loaded.
     */
    Playlist(Serializer serializer, Context context) {
        JSONObject json = serializer.json;
        // toJson drops keys whose value is null, because JSONObject.put with null removes the key,
        // and these reads turn a missing key back into null.
        id = json.optString("id", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        ownerClass = json.optString("ownerClass", null);
        folder = json.optString("folder", null);
        // Missing keys fall back to the same defaults as the fields; an unknown enum name makes
        // valueOf throw IllegalArgumentException.
        source = Source.valueOf(json.optString("source", Source.AUTOMATIC.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        currentIndex = json.optInt("currentIndex", -1);
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            // Absent uri, title and description come back as empty strings, while a missing type
            // is read as "" and makes valueOf throw.
            AudioItem item = new AudioItem(object.optString("uri"), object.optString("title"),
                    object.optString("description"), AudioItem.Type.valueOf(object.optString("type")));
            item.artist = object.optString("artist", null);
            item.album = object.optString("album", null);
            item.year = object.optString("year", null);
            items.add(item);
        }
        array = json.optJSONArray("shuffleOrder");
        if (array != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                shuffleOrder.add(array.optInt(i));
            }
        }
        properties = readMap(json.optJSONObject("properties"));
        settings = readMap(json.optJSONObject("settings"));
        options = readMap(json.optJSONObject("options"));
        extras = readMap(json.optJSONObject("extras"));
    }

    private static Map<String, String> readMap(JSONObject object) {
        Map<String, String> map = new HashMap<>();
        if (object != null) {
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Every value is read back as a string, since the maps hold only strings.
                map.put(key, object.optString(key));
            }
        }
        return map;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id).put("name", name).put("title", title).put("ownerClass", ownerClass)
                .put("folder", folder).put("source", source.name())
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("type", item.type.name())
                    .put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        json.put("items", array);
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        json.put("properties", new JSONObject(properties)).put("settings", new JSONObject(settings))
                .put("options", new JSONObject(options)).put("extras", new JSONObject(extras));
        return json;
    }

    /**
     * Comparisons read the fields directly, so there is nothing to set up before them.
     */
    static void prepareComparison() {
    }

    /**
     * Whether the app builds its playlists through the playlist manager.
     */
    static boolean isExpandable(Context context) {
        // Read from a boolean resource, so the answer can differ by resource configuration.
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    int size() {
        // A null items list counts as empty, so every index check is false instead of throwing.
        return items != null ? items.size() : 0;
    }

    /**
     * The same id and the same item URIs in the same order.
     */
    boolean isSameAs(Playlist other) {
        if (other == this) {
            return true;
        }
        // Titles and other fields are not compared, so lists differing only in those count as the
        // same.
        if (other == null || !ObjectUtil.equal(id, other.id) || size() != other.size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!ObjectUtil.equal(getUri(i), other.getUri(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A new random play order of all the items, starting with the current one.
     */
    void shuffle() {
        // Example: with 4 items and current index 2, a shuffled [3,0,2,1] becomes [2,3,0,1], so
        // the order starts from the current track.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove take out that value, not the element at that position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The play order: the shuffle order in SHUFFLE mode, made anew when it does not fit the items.
     */
    private List<Integer> playOrder() {
        // null stands for list order, where positionOf and indexAt treat index and position as the
        // same number.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        // A size mismatch means items were added or removed since the last shuffle; the new order
        // also starts with the current track.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    private int positionOf(List<Integer> order, int index) {
        // indexOf gives -1 when the index is absent, as for a current index of -1, which previous
        // and next then treat as just before the first place.
        return order != null ? order.indexOf(index) : index;
    }

    private int indexAt(List<Integer> order, int position) {
        return order != null ? order.get(position) : position;
    }

    /**
     * Moves to the track before the current one in play order, wrapping from the first to the
     * last. False when there are no items.
     */
    boolean previous() {
        int count = size();
        if (count == 0) {
            return false;
        }
        List<Integer> order = playOrder();
        // Example: with no current track (-1) the position becomes -2, which wraps to the last
        // place; from the first place, -1 wraps to count - 1 the same way.
        int position = positionOf(order, currentIndex) - 1;
        currentIndex = indexAt(order, position < 0 ? count - 1 : position);
        return true;
    }

    /**
     * Moves to the track after the current one in play order. The user (MANUAL) wraps from the
     * last to the first. At the end of a track ONE_TRACK stays on it, ALL_TRACKS wraps and OFF
     * stops after the last: false then, and the index is left as it was.
     */
    boolean next(Advance advance) {
        int count = size();
        if (count == 0) {
            return false;
        }
        // ONE_TRACK holds only at the end of a track; a MANUAL next still moves on, and with no
        // valid current track this falls through to normal stepping.
        if (advance == Advance.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // From no current track (-1) this gives position 0, the first track in play order. For 3
        // items in list order at index 2 it gives 3, which wraps to 0 unless the track ended with
        // repeat OFF.
        int position = positionOf(order, currentIndex) + 1;
        if (position >= count) {
            if (advance == Advance.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(order, position);
        return true;
    }

    /**
     * Builds a playlist from the track arrays. addTracks and build stop when cancelled.
     */
    static class Builder {

        enum TrackLocation { RESOURCES }

        enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        String id;
        String name;
        Source source = Source.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClass;
        TrackLocation location = TrackLocation.RESOURCES;
        Map<String, String> properties = new HashMap<>();
        Map<String, String> settings = new HashMap<>();
        Map<String, String> options = new HashMap<>();
        Map<String, String> extras = new HashMap<>();
        /**
         * volatile, so a cancel() from another thread is seen by a running addTracks loop and by
         * build.
         */
        volatile State state = State.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        Builder(Context context) {
        }

        Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces the items rather than appending; on a cancelled builder the list stays
            // empty.
            items.clear();
            addTracks(files, titles, descriptions, types);
        }

        /**
         * An item for each file, with the title, description and type at the same index.
         */
        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only a PENDING builder moves to RUNNING, so a cancelled or finished one keeps its
            // state.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // The four arrays are read at the same index, so titles, descriptions and types
                // must be at least as long as files; a type name that is not an AudioItem.Type
                // constant makes valueOf throw.
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            }
            return this;
        }

        /**
         * The playlist, or null once cancelled.
         */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = name;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClass = ownerClass;
            // Items are copied, so later addTracks calls leave this playlist alone; the four maps
            // are handed over as they are and stay shared with the builder.
            playlist.items = new ArrayList<>(items);
            playlist.properties = properties;
            playlist.settings = settings;
            playlist.options = options;
            playlist.extras = extras;
            // build can run again after FINISHED, and each call makes a new Playlist from the
            // current items.
            state = State.FINISHED;
            return playlist;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files folder, with the time of the save, and loads it
     * back.
     */
    static class Serializer {

        enum State { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /**
         * volatile, so a CANCELLED state set from another thread is seen by load between reads.
         */
        volatile State state = State.PENDING;
        long timestamp;
        private Playlist playlist;
        /**
         * Set only by a load that parses; the Playlist constructor reads it.
         */
        private JSONObject json;

        Serializer() {
        }

        Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * FileNotFoundException for a missing file, IOException for one that cannot be read;
         * content that is not a saved playlist leaves the state FAILED.
         */
        void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked after each chunk read; returning here leaves the state CANCELLED and
                    // json unset.
                    if (isCancelled()) {
                        return;
                    }
                    content.write(buffer, 0, count);
                }
            }
            try {
                JSONObject loaded = new JSONObject(new String(content.toByteArray(), StandardCharsets.UTF_8));
                // getLong throws JSONException when timestamp is missing, so a file without it
                // counts as not a saved playlist and json stays unset.
                timestamp = loaded.getLong("timestamp");
                json = loaded;
                // A cancel that arrives during parsing still wins: the state stays CANCELLED even
                // though json is set.
                if (!isCancelled()) {
                    state = State.FINISHED;
                }
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            timestamp = System.currentTimeMillis();
            byte[] content;
            try {
                content = playlist.toJson().put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                // The state is set to FAILED before the JSONException is wrapped, so callers deal
                // with one exception type.
                state = State.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE makes the file readable only by this app and replaces any earlier file
            // of that name.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(content);
            }
            state = State.FINISHED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
