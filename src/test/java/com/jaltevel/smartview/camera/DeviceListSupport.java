package com.jaltevel.smartview.camera;

import com.jaltevel.smartview.AppTestBase;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.MyApplication;
import com.jaltevel.smartview.R;


import okhttp3.Dispatcher;

import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the device tests: another phone's cloud calls, and the device list's rows. */
final class DeviceListSupport {
    private static final String CLOUD = "https://mqtt.smartview.example:8080/cloud_platform_api/";

    private DeviceListSupport() {
    }

    /** Logs in as email from another phone (the app's session ends) and makes one call. */
    static String asUser(String email, String password, String path) {
        return AppTestBase.call("POST", path, AppTestBase.session(email, password), null);
    }

    static String bind(String email, String password, String sn, String name) {
        return asUser(email, password, "devices/user/add?sn=" + sn + "&name=" + name.replace(" ", "%20"));
    }


    /** True when the app's HTTP calls have all answered. */
    static boolean httpIdle() {
        Dispatcher d = MyApplication.getOkHttpClientInstance().dispatcher();
        return d.runningCallsCount() == 0 && d.queuedCallsCount() == 0;
    }

    /** The message of the dialog last shown, if it is still showing. */
    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        TextView m = d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }

    static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (name.equals(rowText(v, R.id.device_type_context))) return v;
        }
        throw new AssertionError("no row " + name);
    }

    static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void tap(View row, int id) {
        row.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
