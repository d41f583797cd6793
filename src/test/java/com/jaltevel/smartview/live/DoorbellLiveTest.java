/*
 * Live screen tests for doorbells on the simulator. One test covers video, unlock, audio toggles
 * and a JPEG snapshot. Another answers a push call from a doorbell the account does not list and
 * checks that the keyguard lock is restored. A third uses a wrong stored password to get a
 * reconnect offer, and uses a doorbell added through a temporary devices table to show that an
 * unresolvable device makes the screen give up.
 */
package com.jaltevel.smartview.live;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.jaltevel.smartview.MainActivity;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.camera.ActivityCall;
import com.jaltevel.smartview.utils.PushSoundService;
import com.tutk.IOTC.SimDevices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DoorbellLiveTest extends LiveTestBase {

    @Test
    public void doorbellShowsVideoUnlocksTogglesAudioAndTakesASnapshot() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity main = ownerLogsIn("DB1905000101");
        ActivityController<Activity> c = openRow(main, "DB1905000101", R.id.cameras);
        Activity live = c.get();
        // The progress bar hides once video is showing.
        waitUntil("the video", () -> !shown(live, R.id.doorbell_pressbar));
        assertEquals("Connected", text(live, R.id.conect_state));
        idleFor(2500); // the frame reports keep the connection: no failure dialog
        assertNull(ShadowDialog.getLatestDialog());

        // btnhangup sends the unlock command; its answer comes back as a toast.
        click(live, R.id.btnhangup);
        waitUntil("the unlock answer", () -> "Unlocked".equals(lastToast()));

        click(live, R.id.btnsound);
        assertEquals(R.drawable.btnspeakon, background(live, R.id.btnsound));
        click(live, R.id.btnsound);
        assertEquals(R.drawable.btnsound_2, background(live, R.id.btnsound));
        click(live, R.id.btnvedio);
        assertEquals(R.drawable.btn_aduio_off, background(live, R.id.btnvedio));
        click(live, R.id.btnvedio);
        assertEquals(R.drawable.btn_aduio_on, background(live, R.id.btnvedio));

        byte[] jpeg = Files.readAllBytes(snapshot(live, R.id.btnpicture).toPath());
        // FF D8 is the JPEG start-of-image marker, so the saved file is a real JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        c.pause().resume();
        Thread.sleep(1000); // it connects meanwhile; the news is handled after leaving
        c.pause();
        idleFor(200);
        c.stop();
    }

    @Test
    public void aCallFromADoorbellThePhoneDoesNotListIsAnsweredWithoutASessionAndTheLockComesBack() {
        // Binding to PushSoundService is made to fail, so the call screen runs without it.
        shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), PushSoundService.class));
        // The notification message carries the doorbell's UID, and the time is passed as a string.
        ActivityController<ActivityCall> call = Robolectric.buildActivity(ActivityCall.class, new Intent(app(), ActivityCall.class)
                .putExtra(ActivityCall.NOTIFICATION_MSG, "DBK7M2X9P4R6T8W1Y3Z5").putExtra(ActivityCall.NOTIFICATION_ICON, "visitor.jpg")
                .putExtra(ActivityCall.NOTIFICATION_TIME, "" + System.currentTimeMillis())).setup();
        click(call.get(), R.id.btn_call);
        Activity live = follow();
        // The live screen is started for that UID even though no device row exists for it.
        assertEquals("DBK7M2X9P4R6T8W1Y3Z5", live.getIntent().getStringExtra("arg_uid"));
        call.pause().stop().destroy();
        KeyguardManager keyguard = (KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE);
        // After the call screen is destroyed, the keyguard lock must be enabled again.
        assertTrue("the lock is back", shadowOf(keyguard.newKeyguardLock("")).isEnabled());
    }

    @Test
    public void wrongPasswordOffersReconnectAndAnUnknownDeviceGivesUpAfterTenTries() throws Exception {
        // a doorbell whose UID is on no P2P server: the cloud knows it by serial number only
        File devices = File.createTempFile("devices", ".tsv");
        // The temporary table is the default table plus one appended row, so every stock device
        // stays available.
        Files.write(devices.toPath(), (new String(Files.readAllBytes(Paths.get(SimDevices.DEFAULT_FILE)), "UTF-8")
                + "DB1905000199\t\t2\tpw990000\t00:1A:2B:3C:4D:99\t1.0.3\tHW1.0\tlan\t0\n").getBytes("UTF-8"));
        // The simulator reads its device table from this property; the finally block clears it and
        // reloads the default.
        System.setProperty("devices.file", devices.getPath());
        try {
            // the cloud holds a password the doorbell does not have
            Activity main = ownerLogsIn("DB1905000102", "DB1905000199",
                    "doorbell/user/update?uuid=DBQ4N8V2L6J9H3F5C7A1&password=wrong999");
            ActivityController<Activity> c = openRow(main, "DB1905000102", R.id.cameras);
            Activity live = c.get();
            // With a wrong password the connection fails and a reconnect dialog appears.
            waitUntil("the failure dialog", () -> ShadowDialog.getLatestDialog() != null);
            AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Reconnect?", ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
            assertFalse("no spinner", shown(live, R.id.doorbell_pressbar));
            assertEquals("Connection failed", text(live, R.id.conect_state));
            // Talking stays unclickable while no camera is connected.
            assertFalse("no talk without a camera", live.findViewById(R.id.btnsound).isClickable());
            click(live, R.id.btnhangup);
            assertEquals("Please connect to the device first", lastToast());
            // Accepting the dialog starts a reconnect, which fails again and shows a new dialog.
            failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idleFor(1500);
            assertTrue("reconnecting", shown(live, R.id.tv_networke));
            assertNotSame("refused again", failed, ShadowDialog.getLatestDialog());
            // The first screen is paused and stopped before the second device's screen opens.
            c.pause().stop();

            c = openRow(main, "DB1905000199", R.id.cameras);
            Activity unknown = c.get();
            // The screen for the device with no UID finishes once its tries run out.
            waitUntil("giving up", unknown::isFinishing);
            assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Cleanup runs in finally so later tests see the default device table even after a
            // failed assertion.
            System.clearProperty("devices.file");
            SimDevices.reload();
            devices.delete();
        }
    }
}
