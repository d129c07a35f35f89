/*
 * Checks, under Robolectric, that the track row's context menu items copy the row's bundled track
 * into the matching public folder and make it the system default sound, on both Audio476442 and
 * Audio476459. setUp binds the services, grants storage write and mounts shared storage with its
 * public folders at the top. Each pick goes through select and menuItem, which build the first
 * row's context menu afresh and choose an item by group id. soundFile then waits for the default
 * Uri of the picked type to change and resolves it through MediaStore to a file. assertRefused
 * checks a refusal: a toast appears and no default is set.
 */
package com.lorlevel.nbagain.kompakdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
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
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** A track set as ringtone, notification sound or alarm from the context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * TYPES and FOLDERS are parallel arrays: index i is the sound type set by menu group i + 1 and
     * the folder its copy must land in. So their order must follow the menu's groups: 1 ringtone,
     * 2 notification, 3 alarm.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};
    private static final String[] FOLDERS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
            Environment.DIRECTORY_ALARMS};

    @Before
    public void setUp() {
        Host.bindServices();
        // With storage write already granted, a pick copies the file without asking for
        // permission; the rationale test denies it again to reach the request path.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A device's shared storage: mounted, its public folders at the top of it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Putting the public folders at the storage root makes
        // getExternalStoragePublicDirectory(FOLDERS[i]) a child of that root, which is what the
        // parent-folder assertions compare against.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    @Test
    public void eachMenuItemCopiesTheBundledTrackAndMakesItTheDefault() throws Exception {
        // Both screens run in one test, so defaults set during the first pass are still set during
        // the second. Each check therefore compares against the default read just before the pick,
        // not against null.
        for (Class<? extends Activity> screen : new Class[] {Audio476442.class, Audio476459.class}) {
            Activity activity = Host.launch(screen).get();
            Host.settle(1500);
            String name = screen.getSimpleName();
            String file = activity.getResources().getStringArray(
                    activity.getResources().getIdentifier(name + "_track_files", "array", Host.PKG))[0];
            byte[] track;
            try (InputStream in = Host.app().getAssets().open(name + "/playlist_906817_653135_"
                    + name.substring(5) + "/" + file)) {
                track = in.readAllBytes();
            }
            for (int i = 0; i < TYPES.length; i++) {
                Uri before = RingtoneManager.getActualDefaultRingtoneUri(Host.app(), TYPES[i]);
                select(activity, 0, i + 1);
                // soundFile blocks until the default of this type differs from before, so the copy
                // is only looked up once the screen has set it.
                File copy = soundFile(TYPES[i], before);
                assertEquals(Environment.getExternalStoragePublicDirectory(FOLDERS[i]), copy.getParentFile());
                // The message names the screen and folder, so a failure shows which pair broke;
                // the copy must match the asset byte for byte.
                assertArrayEquals(name + " " + FOLDERS[i], track, Files.readAllBytes(copy.toPath()));
            }
        }
    }

    @Test
    public void withoutTheWriteSettingsGrantTheRationaleLeadsToTheSettingsScreenAndOnToStorage() throws Exception {
        for (Class<? extends Activity> screen : new Class[] {Audio476442.class, Audio476459.class}) {
            // Reset at the start of every pass, because the previous pass ends with the mode
            // allowed.
            writeSettings(AppOpsManager.MODE_DEFAULT); // as installed: not allowed yet
            // Denying storage here forces the screen to ask for it after the user comes back from
            // the settings screen, which the second half checks.
            shadowOf(Host.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Activity activity = Host.launch(screen).get();
            Host.settle(1500);
            Uri before = RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_ALARM);
            // Group 3 is the alarm item; the rationale dialog must open instead of the sound being
            // set.
            select(activity, 0, 3);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(activity.getString(R.string.write_settings_permission_request),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // The positive button is expected to start the system write-settings screen for this
            // package for a result, with request code 50.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.settle(100);
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals(Uri.parse("package:" + Host.PKG), settings.intent.getData());
            assertEquals(50, settings.requestCode);

            // The user allows it and comes back: the storage permission is asked for, then the sound is set
            writeSettings(AppOpsManager.MODE_ALLOWED);
            // The mode is set to allowed before the result is delivered, so the screen sees the
            // grant when it handles the return.
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
            // The grant is recorded in the shadow before the callback runs, so later permission
            // checks agree with the GRANTED result passed in.
            shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            // Only the folder is checked here; byte equality is covered by the first test.
            File copy = soundFile(RingtoneManager.TYPE_ALARM, before);
            assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), copy.getParentFile());
        }
    }

    @Test
    public void liveStreamMissingStorageAndRingtoneWithoutAPhoneAreRefusedWithAToast() throws Exception {
        for (Class<? extends Activity> screen : new Class[] {Audio476442.class, Audio476459.class}) {
            Activity activity = Host.launch(screen).get();
            Host.settle(1500);
            // Storage is removed only after the screen has loaded, so the refusal must come from a
            // check made when the item is picked (group 2, notification sound).
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            select(activity, 0, 2);
            assertRefused(activity.getString(R.string.unable_to_set_no_external_storage,
                    activity.getString(R.string.notification_sound)));
            // Restored so that the ringtone checks below can fail only for the missing phone.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

            // Without a phone the menu offers no ringtone; an item picked from a menu shown before says why
            MenuItem ringtone = menuItem(activity, 0, 1);
            shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                    .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            // menuItem rebuilds the menu on every call, so this reflects the new phone type and
            // finds no group 1 item.
            assertNull(menuItem(activity, 0, 1));
            activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, ringtone);
            assertRefused(activity.getString(R.string.unable_to_set_ringtone_on_wifi));
            // Restored so that the next screen's pass starts with a phone.
            shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                    .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        }

        // The player already holds this screen's list, now with a live stream first
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio476442.class.getName(), "Live");
        Host.service(AudioService.class).setPlaylist(expander.setTracks(new String[] {"http://127.0.0.1:9/live"},
                new String[] {"Live"}, new String[] {""}, new String[] {"live"}).build());
        Activity activity = Host.launch(Audio476442.class).get();
        Host.settle(1500);
        // Group 1 (ringtone) on a live track must be refused with the live-stream toast, formatted
        // with the ringtone name.
        select(activity, 0, 1);
        assertRefused(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)));
    }

    /**
     * Works only while no default has been set in this test, which holds here because every pick
     * in the calling test is refused.
     */
    private static void assertRefused(String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // No service may have been started by the refused pick.
        assertNull(shadowOf(Host.app()).peekNextStartedService());
        // Settles first, so that a default set late by background work would still be caught.
        Host.settle(300);
        for (int type : TYPES) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), type));
        }
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid and package in the shadow AppOpsManager;
     * the rationale test switches it between default and allowed.
     */
    private static void writeSettings(int mode) {
        shadowOf((AppOpsManager) Host.app().getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), Host.PKG, mode);
    }

    /** Waits for the default sound of the type to change from before; the file it points at, through MediaStore. */
    private static File soundFile(int type, Uri before) {
        // Starting from before means a null default also keeps polling. The loop runs at most 50
        // times with settle(100) each, and stops once the Uri is non-null and changed.
        Uri uri = before;
        for (int wait = 0; ((uri == null) || uri.equals(before)) && (wait < 50); wait++) {
            Host.settle(100);
            uri = RingtoneManager.getActualDefaultRingtoneUri(Host.app(), type);
        }
        // If the wait ran out, these fail with the unchanged value.
        assertNotNull(uri);
        assertFalse(uri.equals(before));
        // The DATA column holds the file path; moveToFirst returns false when the Uri matches no
        // MediaStore row.
        try (Cursor cursor = Host.app().getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return new File(cursor.getString(0));
        }
    }

    /** Long-presses a row and picks the context menu item of the given group, as the user does. */
    private static void select(Activity activity, int row, int group) {
        MenuItem item = menuItem(activity, row, group);
        assertNotNull("no menu item of group " + group, item);
        // For FEATURE_CONTEXT_MENU, Activity.onMenuItemSelected passes the item to
        // onContextItemSelected, as a real context-menu pick does.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
    }

    /**
     * Builds a new menu from the row view on every call, so the screen's onCreateContextMenu runs
     * against the current device state. Returns the first item of the group, or null when the menu
     * has none, which the phone check relies on.
     */
    private static MenuItem menuItem(Activity activity, int row, int group) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // getChildAt counts laid-out children only, so the row must be on screen; otherwise this
        // yields null and throws.
        list.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }
}
