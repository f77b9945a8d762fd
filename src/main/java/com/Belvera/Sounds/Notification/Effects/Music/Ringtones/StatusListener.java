/*
 * Callback that receives a cached file's key and its new CacheStatus; AudioCacheMapTest shows one
 * call for each status set.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

public interface StatusListener {

    void onStatusChanged(String file, CacheItem.CacheStatus status);
}
