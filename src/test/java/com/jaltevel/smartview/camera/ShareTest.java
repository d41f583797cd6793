/*
 * Robolectric tests of sharing a device from its settings. The share list screen is opened from
 * the settings, and its share menu item opens the screen where an email is entered. The tests
 * check the address checks and the server's answer for an unknown account. They also check that a
 * share shows up in the other account's device list, and that removing it from the share list
 * takes the device away from that account.
 */
package com.jaltevel.smartview.camera;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.jaltevel.smartview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends DeviceSettingsBase {
    private static final String ANN = "ann@mail.example", BOB = "bob@mail.example";

    private Activity shareScreen(Activity settings) {
        click(settings, R.id.rl_list);
        Activity list = follow();
        assertTrue(list instanceof ActivityShared);
        // Runs the menu item's handler as a tap on the action bar would.
        shadowOf(list).clickMenuItem(R.id.action_share_doorbell);
        Activity other = follow();
        assertTrue(other instanceof ActivityShareOther);
        return other;
    }

    @Test
    public void shareListAndRemove() {
        account(ANN, "secret12", "Ann");
        account(BOB, "secret34", "Bob");
        own(ANN, "secret12", "IPC1905000201", "Garden");
        Activity settings = openSettings(loginThroughApp(ANN, "secret12"), "Garden");
        Activity other = shareScreen(settings);
        idleFor(1000); // the share button ignores a tap within a second of the last one
        type(other, R.id.et_share_eamil, BOB);
        click(other, R.id.btn_done);
        waitUntil("the share", other::isFinishing);
        assertEquals("Share success", lastToast());
        String bobs = asUser(BOB, "secret34", "devices/user/info");
        // Bob's list must now hold the camera with userType 1, which is how the shared entry
        // appears here.
        assertTrue(bobs, bobs.contains("\"userType\":1") && bobs.contains("IPC1905000201"));

        click(settings, R.id.rl_list);
        Activity list = follow();
        View rows = list.findViewById(R.id.remove_item_recycler);
        waitUntil("the share list", () -> allText(rows).contains(BOB));
        // Bob is the only share, so the first delete button found belongs to his row.
        rows.findViewById(R.id.item_delete).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText(ask).contains(BOB));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls the server until Bob's list no longer holds the camera, then checks the screen's
        // list dropped his row as well.
        waitUntil("the removal", () -> !asUser(BOB, "secret34", "devices/user/info").contains("IPC1905000201"));
        idleFor(100);
        assertFalse(allText(rows).contains(BOB));
    }

    @Test
    public void badAddressesAreRefused() {
        account(ANN, "secret12", "Ann");
        own(ANN, "secret12", "DB1905000101", "Front door");
        Activity other = shareScreen(openSettings(loginThroughApp(ANN, "secret12"), "Front door"));
        TextInputLayout field = other.findViewById(R.id.ti_share_email);
        String[][] cases = {
                {"", "Please enter Email"},
                {"bob@mail", other.getString(R.string.check_email)},
                {"a.very.long.name@mail.example", other.getString(R.string.user_password_toolong_25)},
        };
        for (String[] c : cases) {
            // Each try waits out the share button's one-second guard.
            idleFor(1000);
            type(other, R.id.et_share_eamil, c[0]);
            click(other, R.id.btn_done);
            // String.valueOf turns a missing error into "null", so the assert fails with a message
            // instead of throwing.
            assertTrue(c[0] + ": " + field.getError(), String.valueOf(field.getError()).contains(c[1]));
            // A refused address must not start the progress dialog.
            assertFalse(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        }
        // well formed, but nobody has this address
        idleFor(1000);
        type(other, R.id.et_share_eamil, "nobody@mail.example");
        click(other, R.id.btn_done);
        // A well-formed address with no account gets the device_addit toast and leaves the screen
        // open.
        waitUntil("the answer", () -> other.getString(R.string.device_addit).equals(lastToast()));
        assertFalse(other.isFinishing());
    }
}
