/*
 * Keeps an in-memory audio cache map for one named cache file, starts file downloads into it, and
 * saves or loads such maps through separate saver and loader services. Four inner receivers listen
 * on the local broadcast bus for results from the downloader, saver, loader and updater services;
 * they update item statuses and re-announce outcomes as AudioCache broadcasts. pendingDownloads
 * and activeDownloads track unfinished downloads and keep the foreground notification up; when the
 * count reaches zero the map is saved if it changed and the notification is dropped.
 * lastChangeTime against lastSaveTime decides whether a save is needed, while savingFile and
 * loadingFile stop the same save or load from being started twice. Maps are shared by file name
 * through a static registry.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, driven by onStartCommand actions, and as a bound service, whose
 * clients call the public methods directly through the binder returned by onBind.
 */
public class AudioCacheService extends Service implements CacheManager{

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * URIs whose final downloader or updater result is still awaited. The set is created on first
     * add and reset to null whenever it empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Time of the last status change or cache load; hasChanged compares it against lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Advanced only by a successful save, and then to savingTime rather than to the finish time.
     */
    private long lastSaveTime;
    /**
     * Moment the in-flight save was started, copied into lastSaveTime when that save reports
     * success.
     */
    private long savingTime;
    /**
     * Name of the save in flight, or empty when none. Saver broadcasts naming any other file are
     * ignored.
     */
    private String savingFile;
    /**
     * Name of the load in flight, or empty when none. Loader results for other names do not
     * broadcast errors or cancellations.
     */
    private String loadingFile;
    /**
     * When non-empty, this file is loaded as soon as the current save ends, whatever its outcome,
     * and then cleared.
     */
    private String queuedFile = "";
    /**
     * Static, so every instance of the service and the static helpers see the same maps. Created
     * lazily on first registration; getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheInstances;

    /**
     * Name of the cache file the active map belongs to. Downloads are tagged with it, and the
     * downloader receiver compares the tag against it to decide whether a result belongs to this
     * map.
     */
    String currentFile = "";
    /**
     * Number of downloads holding the foreground notification. startDownloadForeground raises it;
     * each ending download lowers it, clamped at zero, and reaching zero ends foreground mode.
     */
    private int activeDownloads;
    /**
     * Optional listener that mapStatusListener forwards every status change to after broadcasting
     * it.
     */
    private StatusListener statusListener;


    /**
     * Handles the results of AudioCacheUpdater, which records a finished download into a cache
     * file other than the current one. The downloaded URI arrives in the KEY extra and the local
     * path in the PATH extra.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A saved update counts as a finished download: autoplay is fired, then, when the URI
            // was pending here, its counter slot is released and DOWNLOADED is re-broadcast.
            if ("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");

                    // The autoplay intent is sent before the bookkeeping so playback can start at
                    // once. A cancelled PendingIntent is swallowed because its target no longer
                    // wants the result.
                    if (intent.getBooleanExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a URI this service is still waiting on may lower activeDownloads;
                    // otherwise a stray result could end foreground mode while another download is
                    // running.
                    if (isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove( fromUri );
                            if (pendingDownloads.isEmpty()) {
                                // Reset to null when empty, the same state addPendingDownload
                                // starts from.
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded( fromUri, toPath );

                        // With two downloads running, the first result takes the count from 2 to 1
                        // and the notification stays; the second takes it to 0, which saves the
                        // map if it changed and removes the notification with
                        // stopForeground(true).
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground( true );
                        }
                    } else {
                        // A result for a URI not pending here is still announced, so listeners
                        // learn the file is available.
                        broadcastDownloaded( fromUri, toPath );
                    }
                }
            } else if ("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isDownloadPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove( fromUri );
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground( true );
                    }
                }
            } else if ("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");

                if (fromUri != null && fromUri.length() > 0 && isDownloadPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground( true );
                    }
                }
            }
        }
    }


    /**
     * Handles lifecycle broadcasts from FileDownloader for each URI: DOWNLOADING, PROGRESS, then
     * one of DOWNLOADED, CANCELLED or ERROR. Each result is applied to the active map when it
     * belongs to it, and a DOWNLOADED result for another cache file is passed on to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String file = intent.getStringExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
            // download() tags each request with currentFile, so after switchCache moves to another
            // file, results for older downloads are no longer current. A missing tag is never
            // current.
            boolean isCurrent = (file != null && file.equals(currentFile));

            if ("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

                // A result is accepted when it is tagged with the current file or when the active
                // map already shows the URI as downloading.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isDownloading(fromUri))) {
                    String savePath = intent.getStringExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");

                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // Pending here means the final result will lower activeDownloads. Because
                    // pendingDownloads is a set, a URI already added by download() is not added
                    // twice.
                    addPendingDownload( fromUri );

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING" );
                    downloadingIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    downloadingIntent.putExtra( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", savePath);

                    // Re-announced as an AudioCache broadcast, carrying the same URI and target
                    // path as the downloader's.
                    localBroadcastManager.sendBroadcast( downloadingIntent );
                }
            }

            // Every DOWNLOADED broadcast ends in the return below, so none of the later action
            // checks run for it.
            if ("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 ) {
                    if (isCurrent || cacheMap.isDownloading(fromUri)) {
                        String toPath = intent.getStringExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");

                        // Mark the file as present
                        cacheMap.setMarked(fromUri, true);
                        // The item is both marked present and set to DOWNLOADED before any
                        // listener hears about it.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Captured before the URI is removed from pendingDownloads, because
                        // isDownloadPending is false once it is gone and the counter would then
                        // never be lowered.
                        boolean fileDecremented = (isCurrent || isDownloadPending( fromUri ));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove( fromUri );
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Listeners hear of the download before a possible save and stopForeground
                        // triggered by the counter reaching zero.
                        broadcastDownloaded( fromUri, toPath );

                        if (fileDecremented ) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground( true );
                            }
                        }
                    }

                    // Also runs when the URI was accepted above through isDownloading, so the
                    // active map and the tagged cache file can both record the same download.
                    if (!isCurrent) {
                        // Not the current cache, so let the updater record the download in that cache file
                        String toPath = intent.getStringExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                        // The updater needs the cache file name, the URI and the path. If any of
                        // them is missing, nothing is recorded for the other cache.
                        if (file == null || file.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) {
                            return;
                        }

                        // Explicit intent aimed at the AudioCacheUpdater component with the
                        // SET_DOWNLOADED action.
                        Intent updaterIntent = new Intent(
                                "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class
                        );

                        if (intent != null) {
                            // Copies every original extra, such as the autoplay flag and intent,
                            // so the updater receives them along with the three keys set next.
                            updaterIntent.putExtras( intent.getExtras() );
                        }

                        // KEY and PATH are the same extra names AudioCacheUpdaterReceiver reads
                        // back from the updater's broadcasts.
                        updaterIntent.putExtra( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", file );
                        updaterIntent.putExtra( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", fromUri );
                        updaterIntent.putExtra( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", toPath );

                        // ContextCompat calls startForegroundService on API 26 and later and
                        // startService before that.
                        ContextCompat.startForegroundService(
                                AudioCacheService.this,
                                updaterIntent
                        );
                    }
                }

                return;
            }

            // Progress only updates the shared notification; item status and counters are
            // untouched.
            if ("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isDownloading(fromUri))) {
                    long progress = intent.getLongExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0);
                    String savePath = intent.getStringExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                    // Shows only the last path segment. For example "/sdcard/cache/song.mp3"
                    // becomes "song.mp3", "a\b.mp3" becomes "b.mp3", a path with no separator is
                    // shown whole, and a null path shows nothing.
                    String filename = "";
                    if (savePath != null) {
                        filename = savePath;
                        int p = savePath.lastIndexOf('/');
                        if (p < 0) {
                            p = savePath.lastIndexOf('\\');
                        }
                        if (p >= 0) {
                            filename = savePath.substring(p + 1);
                        }
                    }

                    // The shared builder keeps this text and progress for later notifications as
                    // well.
                    Notification notification =  getNotificationBuilder()
                            .setContentText( filename )
                            .setProgress((int)max, (int)progress, false)
                            .build();

                    // Posting under the foreground notification's id replaces that notification in
                    // place instead of adding a second one.
                    notificationManager.notify( R.id.audio_download_notification, notification );
                }

                return;
            }

            // Cancellation sets the item's status, then releases the pending slot and counter when
            // the download was current or pending.
            if ("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isDownloading(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                    if (isCurrent || isDownloadPending( fromUri )) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground( true );
                        }
                    }
                }

                return;
            }

            // Sets the ERROR status and reports the downloader's message with the URI when one is
            // given; otherwise only the generic error is sent, with an empty FILE.
            if ("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isDownloading(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                    String errorMessage = intent.getStringExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage( fromUri, errorMessage );
                    }
                    else {
                        broadcastError();
                    }

                    // Same release as a cancellation, so a failed download never holds the
                    // foreground notification.
                    if (isCurrent || isDownloadPending( fromUri )) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground( true );
                        }
                    }
                }
            }
        }

    }

    /**
     * Every call raises the counter and posts the notification again under the same id. The
     * matching decrement happens in the receivers when the download ends.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloads++;
        startForeground( R.id.audio_download_notification, notification );
    }

    /**
     * Publishes or withdraws a map under a cache file name. A null map removes the entry, and an
     * empty or null name is ignored. Because the map is static, the registration outlives this
     * service instance.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (cacheInstances == null) {
            cacheInstances = new ConcurrentHashMap<>();
        }

        if (cacheInstances != null) {
            if (map != null) {
                cacheInstances.put(filename, map);
            } else {
                cacheInstances.remove(filename);
            }
        }
    }

    /**
     * Reacts to AudioCacheSaver outcomes, but only for the file in savingFile. After any outcome
     * savingFile is cleared, so the next save of that name is allowed, and a queued load is
     * started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Only a successful save advances lastSaveTime, to when the save started, so
                    // changes made while it ran still count; cancelled and failed saves leave
                    // hasChanged() true.
                    lastSaveTime = savingTime;

                    Intent savedIntent = new Intent();
                    // Re-announced as AudioCache SAVED with the same file name.
                    savedIntent.setAction( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED" );
                    savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    savedIntent.putExtra( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", file);

                    localBroadcastManager.sendBroadcast( savedIntent );
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the map still counts as
                    // changed and is saved again at the next opportunity.
                    broadcastCancelled(file);
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // A failed save is reported with the generic error broadcast, whose FILE extra
                    // is empty.
                    broadcastError();
                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Reacts to AudioCacheLoader results. When MERGE_AND_DELETE is set, the loaded file is folded
     * into the current cache and then removed; otherwise a load of the current file activates that
     * file's map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

                // A result without a file name cannot be matched to any load.
                if (file == null || file.length() <= 0) {
                    return;
                }

                boolean merge = intent.getBooleanExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);

                if (merge) {
                    boolean madechange = false;

                    // Merging the current file into itself is skipped.
                    if (file != null && file.length() > 0 && !file.equals(currentFile)) {

                        // The loaded map is looked up in the static registry by file name. If no
                        // map is registered, nothing changes and the method returns without
                        // broadcasting.
                        AudioCacheMap map = getCache(file);

                        if (map != null) {
                            if (map != null) {
                                map.deleteListener = deleteCallback;
                                map.statusListener = mapStatusListener;

                                if (map != cacheMap && cacheMap != null) {
                                    // The current map's entries are merged into the loaded map,
                                    // which then becomes the active map.
                                    map.mergeFrom( cacheMap );
                                }

                                cacheMap = map;

                                // The merged map is registered under the current file name, so it
                                // is what the next save of currentFile writes.
                                registerCache( currentFile, cacheMap );
                            }

                            // Delete the merged cache file if it exists
                            File mergedFile = getFileStreamPath( file );
                            String pathToDelete = mergedFile.getAbsolutePath();
                            if (mergedFile.exists()) {
                                new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                        // Result is ignored
                                    }

                                }).execute(pathToDelete);
                            }

                            // Mark the file as not found
                            markNotFound(AudioCacheService.this, file );

                            if (file != null && file.length() > 0) {
                                if (cacheInstances != null) {
                                    // We don't want to hang on to this instance
                                    cacheInstances.remove(file);
                                }
                            }

                            madechange = true;
                        }
                    }

                    if (madechange) {
                        // Bumping the change time makes hasChanged true, so the next
                        // saveCurrentIfChanged writes the merged map.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                    }
                    else {
                        return;
                    }
                } else {
                    if (file.equals(currentFile)) {
                        // loadingFile still equals file at this point, so if switchCache finds no
                        // registered map its own loadCache call returns at once instead of
                        // starting a second load.
                        switchCache(file, true);

                        if (file.equals(queuedFile)) {
                            queuedFile = "";
                        }

                        // Loading counts as a change, so the loaded state is saved again later
                        // even though nothing was edited.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFile = "";
                    }
                    else if (file.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            } else if ("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

                // Only the load in flight is reported as cancelled; others are ignored.
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled( file );
                    loadingFile = "";
                }
            } else if ("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // For a merge, a missing file is marked not found so the merge is not retried; for
                // an ordinary load it is reported as an error, but only for the load in flight.
                if (intent.getBooleanExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, file );
                } else {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // Errors during a merge are not reported; only errors of the load in flight are.
                if (!intent.getBooleanExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate. Every receiver registration and outgoing broadcast goes through it, so none
     * of them works before onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Given to every map this service adopts. It turns each deletion result into a DELETED
     * broadcast or into an error message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String file, String path, boolean success) {
            if (success) {
                broadcastDeleted(file, path);
            } else {
                broadcastErrorMessage( file, getString( R.string.unable_to_delete_file, path ) );
            }
        }
    };

    /**
     * Created when the service object is constructed, before onCreate; onCreate replaces it only
     * if it is null or the shared EMPTY map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap( getMaxCacheSize(), deleteCallback );

    /**
     * Fixed size limit passed to every map this service creates.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the key, in preferences named
     * after this class. An empty key is never marked.
     */
    static boolean isMarkedNotFound(Context context, String key) {
        if (key.length()<=0)
            return false;

        SharedPreferences settings = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (settings == null) {
            return false;
        }

        return settings.getBoolean("notfound_" + key, false);
    }

    /**
     * Sets the not-found flag for a cache file name. Nothing in this class clears the flag once it
     * is set.
     */
    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() <= 0) {
            return;
        }
        SharedPreferences settings = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }

        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) {
            return;
        }

        editor.putBoolean("notfound_" + key, true);
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }


    /**
     * Called whenever the last download ends and from onDestroy, so the current map is written
     * only when something changed since the last successful save.
     */
    private void saveCurrentIfChanged() {
        if (hasChanged()) {
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Starts AudioCacheSaver for a file name. The intent carries only the name, and the map is
     * registered under that name in the static registry just before. An empty name or a null map
     * does nothing.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (map == null) {
            return;
        }

        // A second save of the same file while one is in flight is dropped, not queued. A save
        // under another name replaces savingFile, and the first save's result is then ignored.
        if (filename.equals(savingFile)) {
            return;
        }

        Intent saveIntent = new Intent(this, AudioCacheSaver.class);

        registerCache(filename, map);

        saveIntent.putExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        savingFile = filename;
        // Taken before the save starts: a save begun at t=100 with a change at t=150 sets
        // lastSaveTime to 100, and hasChanged stays true because 150 > 100.
        savingTime = System.currentTimeMillis();

        ContextCompat.startForegroundService(
                this,
                saveIntent
        );
    }

    /**
     * Strict comparison: both times start at 0, so a fresh service has no change until a status
     * change or load. A change in the same millisecond as savingTime counts as saved.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Returns null for an empty name or before any map has been registered.
     */
    public static AudioCacheMap getCache(String file) {
        if (file != null && file.length() > 0 && cacheInstances != null) {
            return cacheInstances.get(file);
        }

        return null;
    }

    /**
     * True when a map is registered for the file or the file is marked not found, so a merge is
     * not started twice or for a missing file.
     */
    static boolean hasCache(AudioCacheService service, String filename) {
        return getCache(filename) != null || isMarkedNotFound(service, filename);
    }

    /**
     * Starts AudioCacheLoader with a plain startService. A repeated request for the file already
     * loading is ignored; a request for another file replaces loadingFile, and the earlier load's
     * cancel and error results are then ignored.
     */
    final void loadCache(String file) {
        if (file == null || file.length() <= 0) {
            return;
        }

        if (file.equals(loadingFile)) {
            return;
        }

        Intent loadIntent = new Intent(this, AudioCacheLoader.class);

        loadIntent.putExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", file);
        loadingFile = file;

        startService( loadIntent );

        // Starting the load also satisfies a queued request for the same file.
        if (file.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. This one is low importance, hidden on
        // the lock screen and silent; its id "audio_cache" is the one getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString( R.string.audio_manager_notification_channel ),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap( getMaxCacheSize(), deleteCallback );
        }
        // Attaching the listener is what lets status changes bump lastChangeTime and reach
        // listeners as broadcasts.
        cacheMap.statusListener = mapStatusListener;

        // Each receiver is created and registered only once; onDestroy unregisters it and resets
        // the field to null.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter;

            downloaderFilter = new IntentFilter("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED" );
            saverFilter.addAction( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR" );
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // No save can be in flight for a newly registered receiver, so the marker is
                // reset.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
            loaderFilter.addAction( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED" );
            loaderFilter.addAction( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR" );
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise, no load is in flight yet.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED" );
            updaterFilter.addAction( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR" );
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so that save's result broadcast is not
        // handled by this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Final save if the cache has changed
        saveCurrentIfChanged();

        // Disconnect from cache
        if (cacheMap != null) {
            // The map may still be held in the static registry. Clearing its listeners stops it
            // from calling into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        // With the map gone, the public accessors below fall back to their empty defaults.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. START and SET_ITEM do nothing beyond starting the
        // service.
        String action = intent.getAction();

        if (action.equals( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START" )) {

        } else if (action.equals( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE" )) {
            String file = intent.getStringExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            // Without a file name the current file is saved; if both are empty, startSaving
            // ignores the request.
            if (file == null || file.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    file = currentFile;
                }
            }

            // ONLY_IF_CHANGED skips the save unless the map changed since the last successful
            // save.
            if (intent.getBooleanExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false)) {
                if (hasChanged()) {
                    saveCache(file);
                }
            } else {
                saveCache(file);
            }
        } else if (action.equals( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE" )) {
            String file = intent.getStringExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
            // Without a file name the current file is reloaded.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }

            loadCache(file);
        } else if (action.equals( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM" )) {
        } else if (action.equals( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD" )) {
            String fromUri = intent.getStringExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");

            download(
                fromUri,
                intent.getBooleanExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE" )) {
            // DELETE reads the FROM_URI extra as the cache key of the item whose local file should
            // be removed.
            String file = intent.getStringExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
            deleteCache(file);
        }

        // The system does not recreate the service after it is killed, unless new intents are
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Saves the active map under any given name, which need not be currentFile.
     */
    final void saveCache(String file) {
        startSaving(file, cacheMap);
    }

    /**
     * Makes a file's map the active one. An unregistered file gets a fresh empty map and a load; a
     * registered map is adopted, after optionally merging the current map's entries into it.
     * currentFile changes last.
     */
    final void switchCache(String file, boolean mergeAndDelete) {
        AudioCacheMap map = getCache(file);
        if (map == null) {
            cacheMap = new AudioCacheMap( getMaxCacheSize(), deleteCallback );
            cacheMap.statusListener = mapStatusListener;
            registerCache(file, cacheMap);
            loadCache(file);
        } else {
            map.deleteListener = deleteCallback;
            map.statusListener = mapStatusListener;

            if (mergeAndDelete && cacheMap != null && map != cacheMap) {
                map.mergeFrom( cacheMap );
            }

            cacheMap = map;
        }

        currentFile = file;
    }

    /**
     * Plain download: no overwrite, no autoplay, no callback intent.
     */
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when a download is pending, is started, or is not needed because the file
     * already exists; false for a missing map or URI, or when caching is disabled in
     * CacheSettings.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent onDownloadedIntent) {
        if (isDownloadPending( fromUri )) {
            return true;
        }

        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // A cached entry counts only if its file still exists on disk; otherwise the download goes
        // ahead and rewrites the entry.
        if (!overwrite && cacheMap.isCached( fromUri)) {
            String toPath = cacheMap.getFilePath( fromUri );
            File file = new File( toPath );
            if (file.exists()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                // Announces that the file is already cached without entering the foreground or
                // touching the counters.
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }

        if (!CacheSettings.isEnabled()) {
            return false;
        }

        Notification notification = getNotificationBuilder()
                .setContentText( "" )
                .build();

        // Enters the foreground before starting the downloader. The counter raised here is lowered
        // again when the download's CANCELLED, ERROR or DOWNLOADED result for a pending URI
        // arrives.
        startDownloadForeground( notification );

        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

        File cacheDir = new File( cacheMap.getCacheDirectory() );
        // Creates the cache directory if it is missing; the boolean result is ignored.
        cacheDir.mkdirs();

        String suggestedPath = cacheMap.getSuggestedPath( fromUri );
        // The stored path is read back next, so the downloader writes where the map expects the
        // file.
        cacheMap.setPath( fromUri, suggestedPath );

        Intent httpIntent = new Intent( this, FileDownloader.class );
        httpIntent.putExtra( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri );
        httpIntent.putExtra( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", cacheMap.getFilePath( fromUri ) );
        httpIntent.putExtra( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*" );
        httpIntent.putExtra( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoplay );
        // Tags the download with the current file name; FileDownloaderReceiver uses the tag to
        // route the result if the active file has changed by then.
        httpIntent.putExtra( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", currentFile );

        httpIntent.putExtra( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis() );

        if (onDownloadedIntent != null) {
            httpIntent.putExtra( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", onDownloadedIntent );
        }

        httpIntent.putExtra( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", overwrite );

        // Set the exclusion list for mimetypes we are not interested in
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        // We don't want any html
        unacceptableMimeTypes.add("text/html");

        // Downloads whose content type is in this list are to be refused by the downloader, which
        // keeps HTML pages out of the audio cache.
        httpIntent.putStringArrayListExtra("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService( httpIntent );

        // Marked pending after the request is sent; the downloader's final result releases the
        // slot.
        addPendingDownload(fromUri);

        return true;
    }

    /**
     * Removes the local file of a cached item. Returns true once the deletion has started, when
     * the file is already missing, or when the stored path is empty; returns false when there is
     * no map, caching is disabled or the item is not cached.
     */
    public final boolean deleteCache(final String file) {
        if (cacheMap == null || file == null || file.length() <= 0) {
            return false;
        }

        if (!CacheSettings.isEnabled()) {
            return false;
        }

        if (!cacheMap.isCached( file )) {
            return false;
        }

        final String path = cacheMap.getFilePath( file );
        // The deletion ends after this returns, when onDestroy may have cleared cacheMap.
        final AudioCacheMap map = cacheMap;
        if (path != null && path.length() > 0) {
            File cachedFile = new File(path);
            if (cachedFile.exists()) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (success) {
                            // On success the item is unmarked and reset to READY before DELETED is
                            // broadcast.
                            map.setMarked(file, false);
                            map.setStatus(file, CacheItem.CacheStatus.READY);
                            broadcastDeleted(file, path);
                        } else {
                            broadcastErrorMessage( file, getString( R.string.unable_to_delete_file, path ) );
                        }
                    }
                }).execute(path);
            } else {
                // A file that is already missing is unmarked and reset at once, without any
                // broadcast.
                cacheMap.setMarked(file, false);
                cacheMap.setStatus(file, CacheItem.CacheStatus.READY);
            }
        }

        return true;
    }

    /**
     * This and the following accessors delegate to the active map and return empty defaults when
     * there is none, as after onDestroy.
     */
    public final CacheItem getItem(String uri) {
        if (cacheMap == null) {
            return CacheItem.empty();
        }
        return cacheMap.getItem( uri );
    }

    public final boolean isDownloading(String file) {
        if (cacheMap == null) {
            return false;
        }
        return cacheMap.isDownloading( file );
    }

    public final boolean isCached(String file) {
        if (cacheMap == null) {
            return false;
        }
        return cacheMap.isCached( file );
    }

    public final void setMarked(String file, boolean marked) {
        if (cacheMap != null) {
            cacheMap.setMarked( file, marked );
        }
    }

    public final String getFilePath(String file) {
        if (cacheMap == null) {
            return "";
        }
        return cacheMap.getFilePath( file );
    }

    public final String getPartialPath(String file) {
        if (cacheMap == null) {
            return "";
        }
        return cacheMap.getPartialPath( file );
    }


    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getCacheDirectory();
        }

        return "";
    }

    /**
     * Every status change of the active map bumps lastChangeTime, which marks the map for saving,
     * and is broadcast as STATUS_CHANGE with the enum constant's name before being forwarded.
     */
    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE" );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            intent.putExtra( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", status.name() );
            intent.putExtra( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", file );

            localBroadcastManager.sendBroadcast( intent );

            if (statusListener != null) {
                statusListener.onStatusChanged( file, status );
            }
        }
    };

    public final void setProgress(String file, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress( file, progress );
        }
    }

    public final void setProgressWithStatus(String file, int progress, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressWithStatus( file, progress, status );
        }
    }

    public final void setStatus(String file, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus( file, status );
        }

    }

    /**
     * Creates the set on demand, since every removal path resets it to null once it is empty.
     */
    private void addPendingDownload(String file) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(file);
    }

    /**
     * Null-safe check used to decide whether a result should lower activeDownloads.
     */
    final boolean isDownloadPending(String file) {
        return (pendingDownloads != null && file != null && pendingDownloads.contains(file));
    }

    /**
     * Announces a finished download with its URI and local path.
     */
    final void broadcastDownloaded(String fromUri, String savePath) {
        Intent intent = new Intent();
        intent.setAction( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        intent.putExtra( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", savePath);

        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Announces an item whose file was already on disk, with the same extras as a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String savePath) {
        Intent intent = new Intent();
        intent.setAction( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        intent.putExtra( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", savePath);

        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Announces a removed file with its cache key and former path.
     */
    final void broadcastDeleted(String fromUri, String savePath) {
        Intent intent = new Intent();
        intent.setAction("com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
        intent.putExtra( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", savePath);

        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Announces that a cache file's map is now active or merged in.
     */
    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", file);

        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Announces a cancelled save or load of the named cache file.
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", file);

        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Error without details; FILE is empty, so listeners cannot tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");

        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Same ERROR action as broadcastError, but with a message and the item's key.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra( "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", file);

        localBroadcastManager.sendBroadcast( intent );
    }

    /**
     * Builds the notification builder once and reuses it for every download. Text and progress set
     * on it persist between calls, which is why download() resets the content text to empty.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =  new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache"
            )
                    .setContentTitle(
                            getString( R.string.status_downloading )
                    )
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon( android.R.drawable.stat_sys_download )
                    .setTicker( "" )
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }

        return notificationBuilder;
    }

}
