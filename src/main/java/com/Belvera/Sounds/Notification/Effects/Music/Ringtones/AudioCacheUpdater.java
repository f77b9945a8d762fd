/*
 * Foreground worker that accepts only the SET_DOWNLOADED action. Each request changes one entry
 * and writes the whole map back with AudioCacheMap.save, in the same format that AudioCacheLoader
 * reads.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: KEY is marked
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the file's, else
 * a new one), which is then saved. Broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns before a broadcast is built, so the sender hears nothing back.
        if (!"com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String file = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(file);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, file, AudioCacheService.getMaxCacheSize(), null);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the download is recorded in a fresh map with
                    // the same maximum size. Other read or parse failures fall through to ERROR.
                    map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }
            // setPath comes first because it creates the entry; setMarked only changes an entry
            // that already exists.
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setMarked(key, true);
            // setStatus also notifies the map's statusListener, if the registered map has one.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.save(this, file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras, including KEY and PATH, are copied to the broadcast so the
        // receiver knows which download it concerns.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
