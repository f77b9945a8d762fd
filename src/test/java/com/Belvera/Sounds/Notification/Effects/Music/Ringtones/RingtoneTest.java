/*
 * Drives a freshly launched screen through the context-menu actions that set a track as the
 * ringtone, notification or alarm sound, with Robolectric shadows controlling storage permission,
 * the write-settings app op, the permission rationale, the phone type and the external storage
 * state. Each test picks a menu item by row and group, calls onContextItemSelected, clicks any
 * dialog that appears, and calls host.run() before it reads the results. Groups 1, 2 and 3 stand
 * for ringtone, notification and alarm, and rows 0, 1 and 2 hold bell.wav, chime.wav and beep.wav.
 * The storage request codes seen equal the group, 50 is the code for the system settings screen,
 * and pendingPermissionType reads -1 once no request is waiting.
 */
package com.Belvera.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;

/**
 * Setting a track as ringtone, notification or alarm sound from its context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private AppHost host;
    private Audio532051 screen;

    @Before
    public void setUp() throws Exception {
        // Storage is set to mounted before launch, so every test starts with storage available;
        // refusalsShowTheirToasts removes it near its end.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        screen = host.launch();
    }

    /**
     * The item of that group in the track's context menu, as a long press builds it.
     */
    static MenuItem contextItem(Audio532051 screen, int position, int group) {
        // Builds the menu the way a long press would, by asking the row view at that child
        // position of the RecyclerView to fill it. The first item in the group is returned, and
        // null when the row offers none, as after the phone type becomes NONE.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void grantStorage() {
        // Grants the permission on the application's shadow, which the screen's permission checks
        // consult.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void allowWriteSettings(boolean allowed) {
        // Writing settings is an app op rather than a runtime permission, so it is set for this
        // uid and package; MODE_ERRORED is what a refusal looks like.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * The default for the type names a MediaStore entry of that flag whose file holds the asset.
     */
    private void assertDefault(int type, String flag, String folder, String asset) throws Exception {
        // The default is read back from the system settings, so a null here means the action never
        // stored one.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertNotNull(uri);
        // Only RELATIVE_PATH and the flag column are read, so the folder is checked with a
        // trailing slash, for example Environment.DIRECTORY_RINGTONES followed by "/", and the
        // flag must be 1.
        try (Cursor entry = host.app.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.RELATIVE_PATH, flag}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals(folder + "/", entry.getString(0));
            assertEquals(1, entry.getInt(1));
        }
        try (InputStream in = host.app.getAssets().open(asset);
             InputStream copy = host.app.getContentResolver().openInputStream(uri)) {
            // Comparing the whole byte arrays proves the MediaStore file is a full copy of the
            // asset.
            assertArrayEquals(in.readAllBytes(), copy.readAllBytes());
        }
    }

    private int pending() {
        // Reads the private field by reflection; -1 means no action is waiting on a permission.
        return ReflectionHelpers.getField(screen, "pendingPermissionType");
    }

    @Test
    public void eachTypeMakesTheTrackItsDefault() throws Exception {
        grantStorage();
        allowWriteSettings(true);
        // Row 0 with group 1 must end as the ringtone bell.wav, row 1 with group 2 as the
        // notification chime.wav, and row 2 with group 3 as the alarm beep.wav.
        screen.onContextItemSelected(contextItem(screen, 0, 1));
        host.run();
        assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, Environment.DIRECTORY_RINGTONES, "bell.wav");

        screen.onContextItemSelected(contextItem(screen, 1, 2));
        host.run();
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "chime.wav");

        screen.onContextItemSelected(contextItem(screen, 2, 3));
        host.run();
        assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, Environment.DIRECTORY_ALARMS, "beep.wav");
    }

    @Test
    public void withoutWriteSettingsTheDialogSendsTheUserToTheSystemScreen() throws Exception {
        grantStorage();
        allowWriteSettings(false);
        // With the app op refused, selecting the item shows a dialog instead of acting; its
        // positive button must open the system screen with request code 50.
        screen.onContextItemSelected(contextItem(screen, 0, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(50, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());

        // The op is allowed before the result arrives, so a RESULT_OK must resume the ringtone
        // action that was waiting.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        host.run();
        assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, Environment.DIRECTORY_RINGTONES, "bell.wav");

        // The negative button must drop the request, leaving nothing pending and starting no
        // activity.
        allowWriteSettings(false);
        screen.onContextItemSelected(contextItem(screen, 1, 2));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run();
        assertEquals(-1, pending());
    }

    @Test
    public void withoutStoragePermissionItAsksAndGoesOnWhenGranted() throws Exception {
        allowWriteSettings(true);
        // Without storage permission the screen asks for it with the item's group, 2, as the
        // request code.
        screen.onContextItemSelected(contextItem(screen, 1, 2));
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        grantStorage();
        // A granted result for code 2 must carry on with the notification action that was waiting.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "chime.wav");
    }

    @Test
    public void aDeniedOrExplainedStorageRequestClearsTheRequest() throws Exception {
        allowWriteSettings(true);
        // Showing a rationale makes the screen explain first; only its positive button leads to
        // the request with code 3.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        screen.onContextItemSelected(contextItem(screen, 2, 3));
        Dialog rationale = ShadowDialog.getLatestDialog();
        ((AlertDialog) rationale).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial clears the pending type at once, before host.run(), and no alarm default is
        // ever stored.
        assertEquals(-1, pending());
        host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusalsShowTheirToasts() throws Exception {
        grantStorage();
        allowWriteSettings(true);
        // The item is changed in the shared current playlist, so the screen's menu handling sees
        // it as a live stream.
        Audio532051_PlaylistManager.getCurrentPlaylist().getItem(0).type = AudioItem.Type.LIVE_STREAM;
        screen.onContextItemSelected(contextItem(screen, 0, 2));
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

        // The item is taken while the device still has a phone, so selecting it after the phone
        // type becomes NONE reaches the refusal toast even though a new menu no longer offers it.
        MenuItem ringtone = contextItem(screen, 1, 1);
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextItem(screen, 1, 1));
        screen.onContextItemSelected(ringtone);
        assertEquals("This device has no phone to ring", ShadowToast.getTextOfLatestToast());

        // With storage removed, the alarm action must refuse with its toast rather than write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        screen.onContextItemSelected(contextItem(screen, 1, 3));
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
    }
}
