/*
 * Checks that picking a sound type from a row's context menu does three things: copies the track
 * to public external storage, records it with the media provider, and makes it the default for
 * that type. It also checks that the screens refuse, or ask first, when that can't be done. Each
 * test opens a screen, takes away one condition (storage state, phone type, write-settings mode or
 * storage permission), and picks a menu entry with select. It then asserts either assertSet, which
 * waits for the RINGTONE_SET broadcast collected by receiver, or assertRefused. setUp makes
 * storage mounted and the storage permission granted, so each test removes only what it tests.
 */
package com.rensalia.janetjacksonmadefornow;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: a track becomes the ringtone, notification or alarm sound, and the refusals the screens make first. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of SetRingtoneService's broadcast actions, used both for the filter and for the
     * expected result.
     */
    private static final String RT = Host.PREFIX + "SetRingtoneService.";
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of the RINGTONE_SET and ERROR broadcasts in arrival order; assertSoundSet expects
     * exactly one, a RINGTONE_SET.
     */
    private final List<String> results = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            results.add(intent.getAction());
        }
    };

    @Before
    public void setUp() {
        Host.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The app targets SDK 28, where MediaStore takes a _data path. Robolectric's stand-in for the media provider
        // refuses that (scoped storage), so "media" goes to ShadowContentResolver's plain recording instead.
        ShadowContentResolver.registerProviderInternal("media", null);
        IntentFilter filter = new IntentFilter(RT + "RINGTONE_SET");
        filter.addAction(RT + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter carries the default category; the receiver is removed again in tearDown.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void ringtoneFromAnAssetRow() throws Exception {
        // Group 1 is the ringtone entry; row 0 here is the asset Audio377556/track1.mp3, which
        // must come out byte for byte in the ringtones directory.
        Audio377556 screen = open(Audio377556.class);
        select(screen, 1, 0);
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE,
                "Audio377556/track1.mp3");
    }

    @Test
    public void notificationSoundFromAnAssetRow() throws Exception {
        Audio377549 screen = open(Audio377549.class);
        select(screen, 2, 1);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.Media.IS_NOTIFICATION, "Audio377549/track2.mp3");
    }

    @Test
    public void alarmSoundFromAnAssetRow() throws Exception {
        Audio377525 screen = open(Audio377525.class);
        select(screen, 3, 0);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM,
                "Audio377525/track1.mp3");
    }

    @Test
    public void notificationSoundFromAFileUriRow() throws Exception {
        Audio377540 screen = open(Audio377540.class);
        // The row is rewritten in place as a FILE track pointing at a file URI, so the copy must
        // take its bytes from that file rather than from assets and keep its name x.mp3.
        File track = new File(app.getFilesDir(), "x.mp3");
        Files.write(track.toPath(), new byte[] {1, 2, 3, 4});
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        AudioItem item = ((PlaylistAdapter) recycler.getAdapter()).getItem(0);
        item.type = AudioItem.TrackType.FILE;
        item.uri = Uri.fromFile(track).toString();
        select(screen, 2, 0);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.Media.IS_NOTIFICATION, "x.mp3", new byte[] {1, 2, 3, 4});
    }

    @Test
    public void liveStreamsAndUnmountedStorageAreRefused() {
        // Row 1 is made a STREAM, and the alarm entry for it must be refused with a toast naming
        // the alarm sound.
        Audio377556 screen = open(Audio377556.class);
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        ((PlaylistAdapter) recycler.getAdapter()).getItem(1).type = AudioItem.TrackType.STREAM;
        select(screen, 3, 1);
        assertRefused(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)));

        // With storage removed, even an asset row is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(screen, 2, 0);
        assertRefused(screen.getString(R.string.unable_to_set_no_external_storage,
                screen.getString(R.string.notification_sound)));
    }

    @Test
    public void withoutAPhoneRadioOnlyTheRingtoneIsRefused() {
        // With PHONE_TYPE_NONE only the ringtone is refused; the notification sound is still set
        // from the same row.
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Audio377549 screen = open(Audio377549.class);
        select(screen, 1, 0);
        assertRefused(screen.getString(R.string.unable_to_set_ringtone_on_wifi));

        select(screen, 2, 0);
        assertSoundSet();
    }

    @Test
    public void withoutWriteSettingsTheAppsOwnSettingsScreenIsOpenedAndADenialSetsNothing() {
        // With write-settings not allowed, the screen shows a confirm dialog and then opens the
        // system screen for this package; a cancelled result must start nothing.
        setCanWrite(false);
        Audio377556 screen = open(Audio377556.class);
        select(screen, 2, 0);
        ShadowActivity.IntentForResult settings = confirm(screen);
        assertEquals(Uri.parse("package:" + screen.getPackageName()), settings.intent.getData());
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertRefused(null);
    }

    @Test
    public void afterBothGrantsTheSoundIsSet() {
        // Both grants are missing: write-settings is asked first, and storage is requested only
        // after the OK result. The request code equals the menu group, 2 here, and granting it
        // completes the set.
        setCanWrite(false);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio377525 screen = open(Audio377525.class);
        select(screen, 2, 1);
        ShadowActivity.IntentForResult settings = confirm(screen);
        // The mode is allowed before the OK result is delivered, so the screen finds the granted
        // state when it handles that result.
        setCanWrite(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(2, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
        assertSoundSet();
    }

    @Test
    public void aDeniedStoragePermissionSetsNothing() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio377549 screen = open(Audio377549.class);
        select(screen, 1, 0);
        // The request code equals the menu group: 1 here, as group 2 gives 2 in the test above.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        assertRefused(null);
    }

    /** The screen asks before it opens the system write-settings screen (request 50); the user says OK. */
    private static ShadowActivity.IntentForResult confirm(Activity screen) {
        // Casts the latest dialog to the support AlertDialog, checks its message and presses OK.
        // It then runs the main looper so the click's work records the started activity, which
        // callers answer with receiveResult.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        return settings;
    }

    private <T extends Activity> T open(Class<T> type) {
        T screen = Robolectric.buildActivity(type).setup().get();
        Host.settle(2000);
        return screen;
    }

    /**
     * The menu group picks the sound type (1 ringtone, 2 notification, 3 alarm in these tests) and
     * the item id the row position; a RoboMenuItem carries both without a real context menu.
     */
    private static void select(Activity screen, int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private void setCanWrite(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this uid and package, which the tests use to control
        // whether writing settings is allowed.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** SetRingtoneService works on its own thread; its broadcast reaches the main looper a little later. */
    private void assertSoundSet() {
        // Up to 100 settles of 100 ms each, stopping at the first result; then exactly one
        // RINGTONE_SET must be present, so an ERROR or a duplicate fails.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Host.settle(100);
        }
        assertEquals(Collections.singletonList(RT + "RINGTONE_SET"), results);
    }

    private void assertSet(int type, String directory, String flag, String asset) throws Exception {
        // Expected bytes come from the same asset, and the copy keeps only the file's own name,
        // for example track1.mp3 for Audio377556/track1.mp3.
        try (InputStream in = app.getAssets().open(asset)) {
            assertSet(type, directory, flag, new File(asset).getName(), in.readAllBytes());
        }
    }

    private void assertSet(int type, String directory, String flag, String name, byte[] bytes) throws Exception {
        assertSoundSet();
        // The copy must sit directly in the public directory for the type.
        File copy = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        // Only the first recorded insert is checked, so each test must make exactly one: its DATA
        // must be the copy's path and the type's flag true.
        ShadowContentResolver.InsertStatement insert = shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        assertEquals(copy.getAbsolutePath(), insert.getContentValues().getAsString(MediaStore.Audio.Media.DATA));
        assertTrue(insert.getContentValues().getAsBoolean(flag));
        // The type's default must be a row under the insert's URI, that is, the insert URI
        // followed by a slash and an id.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertTrue(sound + " is the inserted row", sound.toString().startsWith(insert.getUri() + "/"));
    }

    /** Nothing was handed to SetRingtoneService; the screen said why (or nothing, for a refused permission). */
    private void assertRefused(String toast) {
        // getNextStartedService removes each entry, so this drains every recorded start, and none
        // may be SetRingtoneService.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        }
        // A null toast skips the text check, for refusals the screen makes without a toast.
        if (toast != null) {
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
    }
}
