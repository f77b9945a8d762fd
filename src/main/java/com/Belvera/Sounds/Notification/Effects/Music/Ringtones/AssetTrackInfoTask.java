/*
 * Opens the byte range of the first asset descriptor passed in a MediaMetadataRetriever. It hands
 * the retriever to reportMetadata with the listener, or calls reportNoMetadata when the source
 * cannot be opened.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album and year of an asset.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final MetadataListener listener;

    public AssetTrackInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read; any others passed are ignored.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length matter because an asset descriptor can point into a larger
            // file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            reportMetadata(retriever, listener);
        } catch (RuntimeException e) {
            // Android's setDataSource throws for a source it cannot open or read.
            reportNoMetadata(listener);
        } finally {
            try {
                // Runs on every path, whether metadata was reported or not, so the retriever is
                // released and the descriptor closed.
                retriever.release();
                descriptor.close();
            } catch (IOException e) {
                // Nothing is left to report.
            }
        }
        return null;
    }
}
