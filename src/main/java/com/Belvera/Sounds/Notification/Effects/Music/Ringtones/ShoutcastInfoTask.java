/*
 * Fetches a stream server's status page on the background thread and turns its comma-separated
 * line into a TrackMetadata. doInBackground builds the page URI and calls fetch, which downloads
 * the body, strips HTML tags, splits the line and parses six numbers plus the title. Every network
 * or number failure yields the shared empty instance. The listener is called once, unless the task
 * was cancelled.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks a live stream's server for its status page, <stream URI>/7.html, whose body is one line:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * song title, separated by commas.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    public interface StatsListener {
        void onTrackMetadata(TrackMetadata track);
    }

    private final StatsListener listener;

    public ShoutcastInfoTask(StatsListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... uris) {
        // Only the first URI is used.
        TrackMetadata track = fetch(AudioItem.normalizeUri(uris[0]) + "/7.html");
        // Checked after the fetch, so a task cancelled while waiting on the network calls no
        // listener.
        if (!isCancelled()) {
            listener.onTrackMetadata(track);
        }
        return null;
    }

    /**
     * The page's figures, or TrackMetadata.empty() when the page cannot be had or read.
     */
    static TrackMetadata fetch(String pageUri) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(pageUri).openConnection();
            // Servers send the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten seconds each for connecting and reading; a silent server ends in a
            // SocketTimeoutException, an IOException, and so in the empty result.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // getInputStream throws an IOException for an error status such as 404, which also
            // gives the empty result.
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    body.write(buffer, 0, count);
                }
            } finally {
                // disconnect runs in finally, after the stream is closed, whether the read
                // succeeded or not.
                connection.disconnect();
            }
            // Tags are removed before splitting, so "<html><body>3,1,9,100,5,128,Song,
            // Live</body></html>" becomes "3,1,9,100,5,128,Song, Live".
            String line = new String(body.toByteArray(), StandardCharsets.UTF_8)
                    .replaceAll("<[^>]*>", "").trim();
            // The limit of seven keeps commas in the title in one field: the example gives
            // fields[6] = "Song, Live".
            String[] fields = line.split(",", 7);
            // A body with fewer than seven fields, such as an error page, is treated as
            // unreadable.
            if (fields.length < 7) {
                return TrackMetadata.empty();
            }
            TrackMetadata track = new TrackMetadata(fields[6].trim());
            // Any field that is not a whole number throws NumberFormatException, which is caught
            // below, so a partly parsed track is never returned.
            track.currentListeners = Integer.parseInt(fields[0].trim());
            track.status = Integer.parseInt(fields[1].trim());
            track.peakListeners = Integer.parseInt(fields[2].trim());
            track.maxListeners = Integer.parseInt(fields[3].trim());
            track.uniqueListeners = Integer.parseInt(fields[4].trim());
            track.bitrate = Integer.parseInt(fields[5].trim());
            return track;
        } catch (IOException | NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }
}
