/*
 * Robolectric tests of renaming a device through ActivityDeviceName: the checks on the entered
 * name, saving the new name to the cloud and back into the settings and device list, refusing to
 * rename a shared device, and opening the screen for a serial with no local record. The list
 * helpers bind, row, tap and rowText come from DeviceListSupport. AddDeviceTest.leave and comeBack
 * bracket the time the main screen spends in the background.
 */
package com.jaltevel.smartview.camera;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jaltevel.smartview.AppTestBase;
import com.jaltevel.smartview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.jaltevel.smartview.camera.DeviceListSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RenameDeviceTest extends AppTestBase {
    @Test
    public void renameFromTheSettingsSavesTheNameOnTheServerAndInTheList() {
        account("ann@mail.example", "secret12", "Ann");
        bind("ann@mail.example", "secret12", "DB1905000101", "Front door");
        Activity main = loginThroughApp("ann@mail.example", "secret12");
        RecyclerView list = main.findViewById(R.id.camera_recyclerView);
        // The account has one device, so exactly one row means the list has loaded.
        waitUntil("the list", () -> list.getChildCount() == 1);
        tap(row(list, "Front door"), R.id.setting_bt);
        // Called before the settings screen is followed and paired with comeBack below, once the
        // test returns to the main screen.
        AddDeviceTest.leave(main);
        Activity settings = follow();
        click(settings, R.id.rl_name);
        Activity name = follow();

        type(name, R.id.new_et_username, "");
        click(name, R.id.btn_done);
        assertEquals("Please enter Device name", error(name));
        // This 22-character name is refused with "Too long", and the screen stays open.
        type(name, R.id.new_et_username, "A name far too long 21");
        click(name, R.id.btn_done);
        assertEquals("Too long", error(name));
        assertFalse(name.isFinishing());

        type(name, R.id.new_et_username, "Back door");
        click(name, R.id.btn_done);
        waitUntil("the name saved", name::isFinishing);
        // Robolectric does not pass a finished activity's result back by itself, so the name
        // screen's result code and intent are delivered to the settings screen's onActivityResult
        // by hand.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent,
                shadowOf(name).getResultCode(), shadowOf(name).getResultIntent());
        assertEquals("Back door", text(settings, R.id.text_name));
        AddDeviceTest.comeBack(main);
        waitUntil("the new name in the list", () -> "Back door".equals(rowText(list.getChildAt(0), R.id.device_type_context)));
        // The server must hold the new name as well, not only the screens.
        String server = asUser("ann@mail.example", "secret12", "devices/user/info?devtype=2");
        assertTrue(server, server.contains("\"name\":\"Back door\""));
    }

    @Test
    public void aSharedDeviceCannotBeRenamed() {
        account("ann@mail.example", "secret12", "Ann");
        account("bob@mail.example", "secret34", "Bob");
        bind("bob@mail.example", "secret34", "IPC1905000201", "Garden");
        asUser("bob@mail.example", "secret34", "devices/user/share?sn=IPC1905000201&toUserEmail=ann@mail.example");
        Activity main = loginThroughApp("ann@mail.example", "secret12");
        RecyclerView list = main.findViewById(R.id.camera_recyclerView);
        waitUntil("the list", () -> list.getChildCount() == 1);
        tap(row(list, "Garden"), R.id.setting_bt);
        Activity settings = follow();
        // The row is clicked directly and nothing must follow: no screen is started.
        settings.findViewById(R.id.rl_name).performClick();
        idleFor(100);
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(View.GONE, settings.findViewById(R.id.img_name).getVisibility());
    }

    @Test
    public void aSerialWithoutALocalRecordStillOpensTheScreen() {
        // No login and no bound device, so the app holds no record of this serial; the screen must
        // still open and stay open.
        Activity name = launch(new Intent(app(), ActivityDeviceName.class).putExtra("arg_uuid", "DB1905000101"));
        assertFalse(name.isFinishing());
    }

    static String error(Activity a) {
        CharSequence e = ((TextInputLayout) a.findViewById(R.id.new_username)).getError();
        // Null when the field shows no error.
        return e == null ? null : e.toString();
    }
}
