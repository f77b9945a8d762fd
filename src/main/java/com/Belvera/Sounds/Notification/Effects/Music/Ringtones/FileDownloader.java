/*
 * Downloads one URL at a time on the IntentService worker thread and reports each stage as a local
 * broadcast that carries the request's extras, so receivers can tell requests apart. Cancels go
 * into a static set from the main thread, and the worker consumes a matching entry before it
 * connects and after each read. Bytes go to a partial file that replaces the target only after the
 * whole body is read; any IOException deletes the partial file and ends in ERROR.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, writing to the partial path beside it until the download is
 * whole. Broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the
 * request's extras. action.CANCEL with a FROM_URI stops that URI's download.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    /**
     * Progress is broadcast at most once per 65536 bytes written, plus once at the end.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * URIs whose cancel arrived; the worker checks it while it downloads.
     */
    private static final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is taken on the main thread, since the worker is busy with the download it stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel intent is still handed to super below, so it joins the queue like any other
        // request and onHandleIntent then ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if (fromUri != null) {
                cancelled.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        // A cancel sent while this request waited is consumed here, so the request ends as
        // CANCELLED without connecting; removing the entry lets a later request for the same URI
        // run.
        if (cancelled.remove(fromUri)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        // The unfinished file's path comes from AudioCacheMap.partialPathOf; this file is deleted
        // on cancel and on any error.
        File partial = new File(AudioCacheMap.partialPathOf(toPath));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                int code = connection.getResponseCode();
                if (code >= 400) {
                    throw new IOException("HTTP " + code + " for " + fromUri);
                }
                String contentType = connection.getContentType();
                List<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any ';' is compared, lowercased: 'Audio/MPEG;
                // charset=x' is checked as 'audio/mpeg'. With no list or no header, every type
                // passes.
                if (contentType != null && unacceptable != null
                        && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                    throw new IOException("Unacceptable content type " + contentType + " for " + fromUri);
                }
                // This is -1 when the server sends no length, and it is passed on as is in
                // PROGRESS broadcasts.
                long total = connection.getContentLengthLong();
                partial.getParentFile().mkdirs();
                long done = 0;
                long reported = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        // Checked once per chunk read; on cancel the output is closed before the
                        // partial file is deleted, and the return skips the final progress, the
                        // rename and DOWNLOADED.
                        if (cancelled.remove(fromUri)) {
                            out.close();
                            partial.delete();
                            broadcast(intent, "CANCELLED");
                            return;
                        }
                        out.write(buffer, 0, count);
                        done += count;
                        // With full 8192-byte reads this fires after 65536 bytes, then 131072
                        // bytes, and so on; shorter reads shift those points.
                        if (done - reported >= PROGRESS_STEP) {
                            reported = done;
                            broadcastProgress(intent, done, total);
                        }
                    }
                }
                // A last report with the final count, so bodies under 64 KiB still get one.
                broadcastProgress(intent, done, total);
            } finally {
                connection.disconnect();
            }
            File target = new File(toPath);
            target.delete();
            if (!partial.renameTo(target)) {
                throw new IOException("Unable to move the download to " + toPath);
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            partial.delete();
            Intent error = new Intent(intent);
            error.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage());
            broadcast(error, "ERROR");
        }
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent progress = new Intent(request);
        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
        broadcast(progress, "PROGRESS");
    }

    /**
     * Broadcasts the result with all the request's extras: FROM_URI, TO_PATH,
     * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT among them.
     */
    private void broadcast(Intent request, String result) {
        // Each result has its own action under one prefix, such as
        // FileDownloader.broadcast.PROGRESS; because the DEFAULT category is added, receiver
        // filters must list it.
        Intent broadcast = new Intent(PREFIX + "FileDownloader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
