/*
 * Holds one audio-cache entry: its key, the file path, a status, a presence flag and a progress
 * count, all starting empty, NONE or zero.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

/**
 * An entry of the audio cache. fileName is the key the entry is kept under (the track's URI),
 * path the file the audio is saved to; marked is set while that file is present.
 */
public class CacheItem {

    /**
     * One status type covers both the download life cycle and playback states.
     */
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    String fileName = "";
    String path = "";
    CacheStatus status = CacheStatus.NONE;
    boolean marked;
    int progress;

    /**
     * A new entry that is in no cache.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
