/*
 * Decides whether the audio cache can be used, from the external storage state alone.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Environment;

final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * The cache lives on external storage, so it works only while that is mounted for writing.
     */
    static boolean isEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
