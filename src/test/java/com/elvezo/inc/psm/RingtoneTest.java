/*
 * Drives each screen in TrackMenuTest.SCREENS from a row's context menu to set a track as
 * ringtone, notification sound or alarm sound. The screen has to pass the write-settings question
 * and then the storage permission before SetRingtoneService runs. The checks cover the questions
 * shown, the intents and permission requests, the results the service broadcasts, and the rows
 * inserted into Robolectric's MediaStore that become the default sound. Each test needs
 * TrackMenuTest's server and mounted external storage, and both are set up before it and the
 * server stopped after it.
 */
package com.elvezo.inc.psm;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.elvezo.inc.psm.TrackMenuTest.SCREENS;
import static com.elvezo.inc.psm.TrackMenuTest.asset;
import static com.elvezo.inc.psm.TrackMenuTest.idle;
import static com.elvezo.inc.psm.TrackMenuTest.pick;
import static com.elvezo.inc.psm.TrackMenuTest.remote;
import static com.elvezo.inc.psm.TrackMenuTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/** Setting a track as ringtone, notification sound or alarm sound from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Compared with what the screen requests, and granted or denied on the application to steer
     * the screen.
     */
    static final String[] STORAGE = {"android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * The exact message of the question the screen shows before sending the user to the
     * write-settings screen.
     */
    static final String ASK_SETTINGS = "To set a sound, allow this app to modify system settings.";
    final Host host = new Host();

    @Before
    public void device() throws Exception {
        TrackMenuTest.startServer();
        // Storage must look mounted for a sound to be saved; the refusals test switches it to
        // read-only to get the "No storage" toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's fake MediaStore cannot delete by a selection; its resolver records the statements instead.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
    }

    @After
    public void stopServer() {
        TrackMenuTest.server.stop(0);
    }

    void writeSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this uid and package, either allowed or errored,
        // which is what decides whether the screen shows ASK_SETTINGS.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Clicks a button of the Allow / Cancel question showing the message. */
    static void answer(String message, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The question must offer exactly Allow as the positive button and Cancel as the negative
        // one.
        assertEquals("Allow Cancel", dialog.getButton(BUTTON_POSITIVE).getText() + " " + dialog.getButton(BUTTON_NEGATIVE).getText());
        // Button 0 stands for dismissing the dialog without pressing either button.
        if (button == 0) {
            dialog.cancel();
        }
        else {
            dialog.getButton(button).performClick();
        }
        // Lets the dialog's result run before the test checks what followed.
        idle();
    }

    /** The results SetRingtoneService broadcast since the last call. */
    String broadcasts() {
        // Keeps only SetRingtoneService's actions, then clears them, so the next call sees only
        // newer ones; a typical result is "[RINGTONE_SET, ERROR]".
        String actions = shadowOf(host.app).getBroadcastIntents().stream().map(Intent::getAction)
                .filter(action -> action.startsWith("com.elvezo.inc.psm.SetRingtoneService.")).collect(Collectors.toList()).toString();
        shadowOf(host.app).clearBroadcastIntents();
        return actions.replace("com.elvezo.inc.psm.SetRingtoneService.", "");
    }

    /** Checks that the last sound MediaStore got is this copy in the folder, flagged and the default of its type. */
    void assertStored(int type, String flag, String folder, byte[] content) throws Exception {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(host.app.getContentResolver()).getInsertStatements();
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        // The new default sound must be a row of the table the last insert went to, which is
        // checked by removing its trailing "/<id>".
        assertEquals(insert.getUri().toString(), RingtoneManager.getActualDefaultRingtoneUri(host.app, type).toString().replaceAll("/\\d+$", ""));
        assertEquals(Boolean.TRUE, insert.getContentValues().getAsBoolean(flag));
        // The DATA column points at the copied file, which must sit directly in the public folder
        // and hold the source's bytes.
        File file = new File(insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void ringtoneAfterTheWriteSettingsAndStorageGrants() throws Exception {
        for (String screen : SCREENS) {
            // With write settings refused, picking the item shows the question instead of asking
            // for storage.
            writeSettings(false);
            Activity activity = start(host, screen, asset()).get();
            pick(activity, 0, "Set as ringtone");
            answer(ASK_SETTINGS, BUTTON_POSITIVE);
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            // Allow opens the system's write-settings screen for this package, with request code
            // 50.
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:com.elvezo.inc.psm 50",
                    settings.intent.getAction() + " " + settings.intent.getData() + " " + settings.requestCode);

            writeSettings(true);
            // Once the grant is in place, returning from settings moves on to asking for storage.
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(STORAGE, request.requestedPermissions);
            shadowOf(host.app).grantPermissions(STORAGE);
            // A result of 0 is PERMISSION_GRANTED, so the screen starts the service, which runs
            // during the drain.
            activity.onRequestPermissionsResult(request.requestCode, STORAGE, new int[]{0});
            host.drain();

            assertEquals(screen, "[RINGTONE_SET]", broadcasts());
            assertStored(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, Environment.DIRECTORY_RINGTONES,
                    host.app.getAssets().open("audio/track1.wav").readAllBytes());
            // Taken back so the next screen starts again from no storage grant.
            shadowOf(host.app).denyPermissions(STORAGE);
        }
    }

    @Test
    public void serviceCopiesARemoteFileOrReportsTheFailure() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        for (String screen : SCREENS) {
            // Row 0 is a file the server serves and row 1 one it does not, so the same flow shows
            // a success and a failure.
            Activity activity = start(host, screen, remote("remote"), remote("missing")).get();
            pick(activity, 0, "Set as alarm sound");
            host.drain();
            assertStored(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, Environment.DIRECTORY_ALARMS,
                    "RIFF remote tone".getBytes("UTF-8"));

            pick(activity, 1, "Set as notification sound");
            host.drain();
            // The first call's RINGTONE_SET is still unread, so this list holds it and the missing
            // file's ERROR.
            assertEquals(screen, "[RINGTONE_SET, ERROR]", broadcasts());
            // A failed copy leaves no default notification sound.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        }
    }

    @Test
    public void declinedPermissionsEndTheRequest() throws Exception {
        // With the rationale flag set, the screen explains storage use before the system request.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        for (String screen : SCREENS) {
            Activity activity = start(host, screen, asset()).get();
            // The settings question is declined three ways: Cancel, dismissing it, and Allow
            // followed by no grant.
            for (int button : new int[]{BUTTON_NEGATIVE, 0, BUTTON_POSITIVE}) {
                writeSettings(false);
                pick(activity, 0, "Set as notification sound");
                answer(ASK_SETTINGS, button);
                // Back from the settings screen without the grant, and a grant that comes too late.
                shadowOf(activity).callOnActivityResult(50, Activity.RESULT_CANCELED, null);
                writeSettings(true);
                shadowOf(activity).callOnActivityResult(50, Activity.RESULT_OK, null);
                // None of the three paths reaches the storage request, not even the OK that
                // arrives after the grant.
                assertNull(screen, shadowOf(activity).getLastRequestedPermission());
            }
            // Storage: the rationale first, then the system's refusal sets nothing.
            pick(activity, 0, "Set as alarm sound");
            answer("To set a sound, allow this app to save the track to storage.", BUTTON_POSITIVE);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(STORAGE, request.requestedPermissions);
            // A result of -1 is PERMISSION_DENIED, so no service starts and nothing is broadcast.
            activity.onRequestPermissionsResult(request.requestCode, STORAGE, new int[]{-1});
            host.drain();
            assertNull(shadowOf(host.app).getNextStartedService());
            assertEquals(screen, "[]", broadcasts());
        }
    }

    @Test
    public void refusals() throws Exception {
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        for (String screen : SCREENS) {
            Activity activity = start(host, screen, asset(),
                    TrackMenuTest.item("Radio", "http://radio.invalid/", AudioItem.TrackType.STREAM)).get();
            shadowOf(host.app).grantPermissions(STORAGE);
            pick(activity, 1, "Set as notification sound");
            // A STREAM row is refused with a toast before any question is shown.
            assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());

            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
            pick(activity, 0, "Set as alarm sound");
            assertEquals("No storage is available to save the alarm sound.", ShadowToast.getTextOfLatestToast());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

            // The phone goes while the storage question is open.
            shadowOf(host.app).denyPermissions(STORAGE);
            pick(activity, 0, "Set as ringtone");
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            // The storage grant arrives after the device has lost its phone, and the ringtone is
            // refused then, not only when the menu item is picked.
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, STORAGE, new int[]{0});
            assertEquals("This device cannot make calls, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
            // Put back for the next screen.
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
            assertNull(shadowOf(host.app).getNextStartedService());
        }
    }
}
