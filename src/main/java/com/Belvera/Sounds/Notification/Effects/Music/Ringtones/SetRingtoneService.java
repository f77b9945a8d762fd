/*
 * Runs on an IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * folder and type extras; setDefault picks the type's public folder and MediaStore flag, copies
 * the audio, finds or makes the MediaStore entry and sets it as the system default. Before Android
 * Q the file is written first and its path recorded; from Q the entry is made first and the audio
 * is written through it. Any IOException or RuntimeException along the way ends as one ERROR
 * broadcast, and success ends as RINGTONE_SET.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies its audio into
 * the public folder for that type, records the copy in MediaStore and sets it as the default.
 * Broadcasts RINGTONE_SET, or ERROR with a MESSAGE when a step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefixes both the extra names and the broadcast actions, so senders and receivers must build
     * the same full strings.
     */
    private static final String PREFIX = "com.Belvera.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing AUDIO_ITEM leaves item null; setDefault then throws NullPointerException,
        // which is caught below and reported as ERROR.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the type is TYPE_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            setDefault(item, folder, type);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into the text "null", so MESSAGE is always
            // present.
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "MESSAGE", String.valueOf(e.getMessage()));
        }
        // Every category of an intent must appear in a receiver's filter for it to match, so
        // receivers must list CATEGORY_DEFAULT, as AppHost.record does.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setDefault(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        // Any type but notification or alarm uses the ringtone folder and flag, while the type
        // itself goes unchanged to setActualDefaultRingtoneUri.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
        }
        // The copy takes the URI's last path segment as its file name, so a URI ending in
        // /tones/bell.mp3 gives bell.mp3; a later track with the same name finds the same entry.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The type is guessed from the name's extension and is null when the extension is unknown.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(flag, true);
        String selection;
        String[] selectionArgs;
        File target = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // MediaStore places the file in the type's folder and the audio is written through it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // The trailing slash is the same in the stored value and in the query below, so an
            // earlier entry for this name is found.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            selection = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
            selectionArgs = new String[]{directory + "/", name};
        } else {
            target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // The result of mkdirs is not checked; if the folder is still missing,
            // FileOutputStream throws FileNotFoundException, an IOException that is reported as
            // ERROR.
            target.getParentFile().mkdirs();
            // copy closes the file stream whether it finishes or fails.
            copy(item, folder, new FileOutputStream(target));
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            selection = MediaStore.MediaColumns.DATA + "=?";
            selectionArgs = new String[]{target.getAbsolutePath()};
        }

        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // An earlier entry for the same file is updated, so the file is not listed twice.
        Uri entry = null;
        // Only the first match is updated; try-with-resources closes the cursor and skips a null
        // one.
        try (Cursor cursor = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID},
                selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                entry = ContentUris.withAppendedId(collection, cursor.getLong(0));
                resolver.update(entry, values, null, null);
            }
        }
        if (entry == null) {
            // insert returns null when the provider refuses the row, and the next check turns that
            // into an IOException.
            entry = resolver.insert(collection, values);
        }
        if (entry == null) {
            throw new IOException("MediaStore did not take " + name);
        }
        // A null target means the Q branch ran, so the audio is written only now, through the
        // entry's content stream.
        if (target == null) {
            copy(item, folder, resolver.openOutputStream(entry));
        }
        // The entry's content URI, not a file path, becomes the default for the requested type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
    }

    /**
     * Copies the track's audio, an asset of the app or a remote file, into out and closes both.
     */
    private void copy(AudioItem item, String folder, OutputStream target) throws IOException {
        // folder is used only to locate an asset; a remote item is streamed from its URL.
        try (InputStream in = item.isAsset()
                ? getAssets().open(item.assetPath(folder))
                : new URL(item.uri).openStream();
             OutputStream out = target) {
            byte[] buffer = new byte[8192];
            int count;
            // read blocks until it returns at least one byte, or -1 at the end of the stream,
            // which ends the loop.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
    }
}
