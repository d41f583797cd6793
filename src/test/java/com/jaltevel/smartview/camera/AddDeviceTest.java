package com.jaltevel.smartview.camera;

import android.app.Activity;
import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jaltevel.smartview.AppTestBase;
import com.jaltevel.smartview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.jaltevel.smartview.camera.DeviceTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest extends AppTestBase {
    @Test
    public void lanSearchFindsTheDevicesAndBindsOneWithItsPin() {
        account("ann@mail.example", "secret12", "Ann");
        bind("ann@mail.example", "secret12", "IPC1905000201", "Garden");
        Activity main = loginThroughApp("ann@mail.example", "secret12");
        shadowOf(main).clickMenuItem(R.id.action_add_doorbell);
        leave(main);
        Activity add = follow();
        click(add, R.id.btn_add_type_search);
        waitUntil("the devices found", () -> current(add) instanceof FragmentAddCameraList
                && ((RecyclerView) add.findViewById(R.id.recyclerView)).getChildCount() > 0);
        RecyclerView found = add.findViewById(R.id.recyclerView);
        StringBuilder uids = new StringBuilder();
        for (int i = 0; i < found.getChildCount(); i++) uids.append(rowText(found.getChildAt(i), R.id.mainText)).append(' ');
        assertEquals("DBK7M2X9P4R6T8W1Y3Z5 DBQ4N8V2L6J9H3F5C7A1 CMR3T7Y1U5I9O2P6A4S8 CMD6F2G8H4J1K7L3Z9X5 ", uids.toString());
        found.getChildAt(0).performClick();
        idleFor(100);
        assertEquals("DBK7M2X9P4R6T8W1Y3Z5", text(add, R.id.et_sn));

        type(add, R.id.et_pin, "door9999");
        type(add, R.id.et_device_name, "Front door");
        click(add, R.id.btn_login);
        waitUntil("the wrong-password message", () -> "Wrong password".equals(dialogMessage()));
        ShadowDialog.getLatestDialog().dismiss();

        type(add, R.id.et_pin, "door1234");
        click(add, R.id.btn_login);
        waitUntil("the add screen to close", add::isFinishing);
        backWithResult(main, add);
        RecyclerView list = main.findViewById(R.id.camera_recyclerView);
        waitUntil("the new device in the list", () -> list.getChildCount() == 2);
        assertEquals("Owner", rowText(row(list, "Front door"), R.id.device_type_so));
    }

    static Fragment current(Activity a) {
        return ((AppCompatActivity) a).getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** As Android does when the add screen closes: its result to the main screen, which comes back. */
    static void backWithResult(Activity main, Activity child) {
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        in.callActivityOnRestart(main);
        in.callActivityOnStart(main);
        in.callActivityOnResume(main);
    }

    /** As Android does when the app opens another screen over this one. */
    static void leave(Activity main) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
    }
}
