/*
 * Reads a remote track's tags on the task's background thread. The URI goes into a
 * MediaMetadataRetriever, and the base class hands the listener either the four tags or four nulls
 * when the source fails.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title, artist, album and year of a remote track from its URI.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    private final MetadataListener listener;

    public RemoteTrackInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URI is read; the empty map adds no request headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            reportMetadata(retriever, listener);
        } catch (RuntimeException e) {
            // Android's setDataSource throws for a source it cannot open or read.
            reportNoMetadata(listener);
        } finally {
            try {
                // Runs in finally, so the retriever is freed whether the read succeeded or threw.
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to report.
            }
        }
        return null;
    }
}
