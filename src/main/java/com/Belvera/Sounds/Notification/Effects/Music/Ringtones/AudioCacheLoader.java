/*
 * Worker service that turns a saved cache file back into a live AudioCacheMap. It loads the file,
 * bounded by AudioCacheService's maximum size, registers the map with AudioCacheService under the
 * file name, and tells local listeners the outcome. Requests are handled one at a time on the
 * IntentService worker thread.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it under that name. Broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA + "FILENAME");
        // ERROR is the default, so a missing or empty FILENAME and an unreadable file both report
        // it.
        String result = "ERROR";
        if (file != null && file.length() > 0) {
            try {
                AudioCacheService.registerCache(file,
                        AudioCacheMap.load(this, file, AudioCacheService.getMaxCacheSize(), null));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", file);
        // MERGE_AND_DELETE is not acted on here. It is echoed back so the receiver can decide what
        // to do with the loaded map.
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
