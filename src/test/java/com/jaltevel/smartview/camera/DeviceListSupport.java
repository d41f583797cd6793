package com.jaltevel.smartview.camera;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.MyApplication;
import com.jaltevel.smartview.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.Dispatcher;

import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the device tests: another phone's cloud calls, and the device list's rows. */
final class DeviceListSupport {
    private static final String CLOUD = "http://mqtt.smartview.example:8080/cloud_platform_api/";

    private DeviceListSupport() {
    }

    /** Logs in as email from another phone (the app's session ends) and makes one call. */
    static String asUser(String email, String password, String path) {
        String login = call("v1/user/login?username=" + email + "&password=" + password, null);
        return call(path, login);
    }

    static String bind(String email, String password, String sn, String name) {
        return asUser(email, password, "devices/user/add?sn=" + sn + "&name=" + name.replace(" ", "%20"));
    }

    private static String call(String path, String session) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(CLOUD + path).openConnection();
            c.setRequestMethod("POST");
            if (session != null) c.setRequestProperty("Cookie", session);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = c.getInputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            String cookie = c.getHeaderField("Set-Cookie");
            return session == null ? cookie.substring(0, cookie.indexOf(';')) : out.toString("UTF-8");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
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
