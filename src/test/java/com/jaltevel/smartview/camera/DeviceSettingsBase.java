package com.jaltevel.smartview.camera;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltevel.smartview.AppTestBase;
import com.jaltevel.smartview.R;



import static org.junit.Assert.fail;

/** Steps shared by the device settings, share, upgrade and password tests. */
abstract class DeviceSettingsBase extends AppTestBase {

    /** Logs in on the cloud as another phone would and makes one call with that session. */
    static String asUser(String email, String password, String path) {
        return call("POST", path, session(email, password), null);
    }

    /** The account adds the device the way the app's add screens call the cloud. */
    static void own(String email, String password, String sn, String name) {
        String r = asUser(email, password, "devices/user/add?sn=" + sn + "&name=" + name.replace(" ", "%20"));
        if (!r.contains("\"result\":0")) fail("add failed: " + r);
    }


    /** The device list row showing this name, once the list has loaded. */
    static View row(Activity main, String name) {
        RecyclerView rv = main.findViewById(R.id.camera_recyclerView);
        View[] found = new View[1];
        waitUntil("the row of " + name, () -> {
            rv.measure(0, 0);
            rv.layout(0, 0, 1000, 4000);
            for (int i = 0; i < rv.getChildCount(); i++) {
                if (allText(rv.getChildAt(i)).contains(name)) {
                    found[0] = rv.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Presses the settings button of the device's row and opens the settings screen. */
    Activity openSettings(Activity main, String name) {
        row(main, name).findViewById(R.id.setting_bt).performClick();
        idleFor(100);
        return follow();
    }

    /** All text shown in a view and its children. */
    static String allText(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) sb.append(allText(g.getChildAt(i)));
        }
        return sb.toString();
    }

    static String dialogText(Dialog d) {
        return allText(d.getWindow().getDecorView());
    }

    /** A field of the simulated device with this uid (its state for this run), e.g. "password". */
    static String device(String uid, String field) {
        return (String) deviceValue(uid, field);
    }

    static Object deviceValue(String uid, String field) {
        try {
            return deviceField(field).get(simDevice(uid));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Changes the simulated device's state, as happens on the device itself (another phone, a reset). */
    static void setDevice(String uid, String field, String value) {
        try {
            deviceField(field).set(simDevice(uid), value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Object simDevice(String uid) throws ReflectiveOperationException {
        java.lang.reflect.Method find = com.tutk.IOTC.SimDevices.class.getDeclaredMethod("find", String.class);
        find.setAccessible(true);
        return find.invoke(null, uid);
    }

    private static java.lang.reflect.Field deviceField(String field) throws ReflectiveOperationException {
        java.lang.reflect.Field f = com.tutk.IOTC.SimDevices.Device.class.getDeclaredField(field);
        f.setAccessible(true);
        return f;
    }
}
