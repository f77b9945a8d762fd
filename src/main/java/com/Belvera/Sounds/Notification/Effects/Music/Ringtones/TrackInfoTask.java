/*
 * Shared base of background tag readers. A subclass opens a MediaMetadataRetriever in
 * doInBackground and then calls reportMetadata or reportNoMetadata. Both call the listener on the
 * background thread, and only while the task is not cancelled.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's details in the background. A task hands on its result
 * from the background thread, nulls when the source cannot be read, and nothing once cancelled.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Void> {

    /**
     * Each argument is null when the source lacks that tag or could not be read at all.
     */
    public interface MetadataListener {
        void onMetadata(String title, String artist, String album, String year);
    }

    /**
     * Hands the listener the title, artist, album and year the retriever's source gives.
     */
    final void reportMetadata(MediaMetadataRetriever retriever, MetadataListener listener) {
        // extractMetadata returns null for a key the source does not carry.
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // The cancel check comes after all four reads, so a task cancelled during extraction
        // reports nothing.
        if (!isCancelled()) {
            listener.onMetadata(title, artist, album, year);
        }
    }

    /**
     * Hands the listener no metadata, as for a source the retriever cannot open or read.
     */
    final void reportNoMetadata(MetadataListener listener) {
        if (!isCancelled()) {
            listener.onMetadata(null, null, null, null);
        }
    }
}
