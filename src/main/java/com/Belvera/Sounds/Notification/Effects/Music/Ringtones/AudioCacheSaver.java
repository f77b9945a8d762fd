/*
 * Worker service that writes the map AudioCacheService has registered under FILENAME to the file
 * of that name, then broadcasts the outcome locally. It goes foreground in onCreate. Its static
 * startInForeground is shared with AudioCacheUpdater, so both services post the same notification.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file. Broadcasts SAVED, or ERROR when no map
 * is registered or the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate, so the notification is up before the first request is handled.
        startInForeground(this);
    }

    /**
     * AudioCacheService starts the saver and the updater as foreground services, which must show
     * a notification while they run; it goes when the service ends.
     */
    static void startInForeground(Service service) {
        // Both services use the one id R.id.audio_cache_notification on the audio_cache channel,
        // so they fill the same notification slot.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(file);
        // Stays ERROR when no map is registered under the name or when writing the file fails.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
