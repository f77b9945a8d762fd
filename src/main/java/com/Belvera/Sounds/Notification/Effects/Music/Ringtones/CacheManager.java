package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Marks a component that keeps the audio cache.
 */
public interface CacheManager {
}
