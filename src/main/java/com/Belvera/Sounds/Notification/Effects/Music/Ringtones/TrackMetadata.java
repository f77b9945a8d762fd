/*
 * Holds one status-page reading. ShoutcastInfoTask.fetch fills the package-private counts after
 * construction, and the song title is fixed at construction.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

/**
 * What a stream server reports of a live stream. empty() is one shared instance, which callers
 * compare by identity.
 */
public class TrackMetadata {

    /**
     * The empty instance has a blank title and all counts at 0. A real reading with the same
     * values is still a different object, so identity, not content, marks a failed fetch.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String serverTitle;

    TrackMetadata(String serverTitle) {
        this.serverTitle = serverTitle;
    }

    static TrackMetadata empty() {
        return EMPTY;
    }

    String getServerTitle() {
        return serverTitle;
    }
}
