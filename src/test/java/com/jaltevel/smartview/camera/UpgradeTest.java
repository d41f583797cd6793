/*
 * Robolectric tests of the firmware upgrade screen. The simulator is first told of a firmware
 * version for a device type, the doorbell is bound, and the screen opened from its settings
 * compares that version with the device's own. Confirming the upgrade sends it to the simulated
 * device, whose otaUrl and firmware fields are read back, or changed beforehand, through the
 * reflection helpers of DeviceSettingsBase. Each failure case must leave the device at 1.0.3.
 */
package com.jaltevel.smartview.camera;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.jaltevel.smartview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest extends DeviceSettingsBase {
    private static final String ANN = "ann@mail.example";
    private static final String URL = "http://fw.example/doorbell_1.0.5.bin";

    /**
     * Returns once the firmware text is no longer empty, that is, once the check has answered.
     */
    private Activity upgradeScreen(String sn, String name) {
        account(ANN, "secret12", "Ann");
        own(ANN, "secret12", sn, name);
        Activity settings = openSettings(loginThroughApp(ANN, "secret12"), name);
        click(settings, R.id.rl_updata);
        Activity up = follow();
        assertTrue(up instanceof ActivityUpgrade);
        waitUntil("the firmware answer", () -> !text(up, R.id.textView).isEmpty());
        return up;
    }

    @Test
    public void newerFirmwareIsSentToTheDevice() {
        // Firmware 1.0.5 for type 2; the doorbell runs 1.0.3, so the screen offers both versions
        // and the upgrade button.
        sim("POST", "sim/firmware?type=2&version=1.0.5&url=" + URL, null);
        Activity up = upgradeScreen("DB1905000101", "Front door");
        assertTrue(text(up, R.id.textView), text(up, R.id.textView).contains("1.0.3") && text(up, R.id.textView).contains("1.0.5"));
        click(up, R.id.btn_done);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the device's answer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && dialogText(ShadowDialog.getLatestDialog()).contains(up.getString(R.string.device_ota_suceess)));
        // Both the URL sent and the new version must end up on the simulated device.
        assertEquals(URL, device("DBA3R0P0V5D4O7X7Y0L9", "otaUrl"));
        assertEquals("1.0.5", device("DBA3R0P0V5D4O7X7Y0L9", "firmware"));
    }

    @Test
    public void firmwareIsTheNewest() {
        // Firmware is known only for type 3, so the doorbell has nothing newer: the screen says so
        // and hides the button.
        sim("POST", "sim/firmware?type=3&version=2.0.9&url=http://fw.example/cam_2.0.9.bin", null);
        Activity up = upgradeScreen("DB1905000101", "Front door");
        assertTrue(text(up, R.id.textView).startsWith("The firmware is lastest"));
        assertEquals(View.GONE, up.findViewById(R.id.btn_done).getVisibility());
    }

    @Test
    public void aDevicePasswordTheAppDoesNotHoldEndsInTheConnectError() {
        sim("POST", "sim/firmware?type=2&version=1.0.5&url=" + URL, null);
        Activity up = upgradeScreen("DB1905000101", "Front door");
        // The device's password changes after the screen has loaded, so the password the app sends
        // no longer matches and the upgrade ends in the check_device message.
        setDevice("DBA3R0P0V5D4O7X7Y0L9", "password", "changed1");
        assertEquals(up.getString(R.string.check_device), upgradeAnswer(up));
        assertEquals("1.0.3", device("DBA3R0P0V5D4O7X7Y0L9", "firmware"));
    }

    @Test
    public void firmwareTheDeviceRefusesEndsInTheFailMessage() {
        // The same version offered with an ftp URL is refused by the device, ending in the
        // device_ota_fail message.
        sim("POST", "sim/firmware?type=2&version=1.0.5&url=ftp://fw.example/doorbell_1.0.5.bin", null);
        Activity up = upgradeScreen("DB1905000101", "Front door");
        assertEquals(up.getString(R.string.device_ota_fail), upgradeAnswer(up));
        assertEquals("1.0.3", device("DBA3R0P0V5D4O7X7Y0L9", "firmware"));
    }

    /** Presses Upgrade, confirms, and answers the message of the dialog that ends it. */
    private static String upgradeAnswer(Activity up) {
        click(up, R.id.btn_done);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for a showing AlertDialog other than the confirmation, which is the one that
        // reports the outcome.
        waitUntil("the answer", () -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
