package com.jaltevel.smartview.live;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.jaltevel.smartview.AppTestBase;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.utils.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A user who owns devices, the device list's buttons, and the screens they open. */
abstract class LiveTestBase extends AppTestBase {
    static final String EMAIL = "ann@mail.example", PASSWORD = "secret12";

    /**
     * Makes the account, gives it the devices through the cloud as the app's add screen does
     * (devices/user/add, named by serial number), makes any further cloud calls ("path?query")
     * with that session, and logs in through the app.
     */
    Activity ownerLogsIn(String... snsOrCalls) {
        account(EMAIL, PASSWORD, "Ann");
        String session = session(EMAIL, PASSWORD);
        int devices = 0;
        for (String s : snsOrCalls) {
            boolean device = !s.contains("?");
            if (device) devices++;
            String r = call("POST", device ? "devices/user/add?sn=" + s + "&name=" + s : s, session, null);
            if (!r.contains("\"result\":0")) throw new AssertionError(s + " failed: " + r);
        }
        Activity main = loginThroughApp(EMAIL, PASSWORD);
        RecyclerView rows = main.findViewById(R.id.camera_recyclerView);
        int n = devices;
        waitUntil("the device rows", () -> rows.getChildCount() == n);
        return main;
    }

    /** Taps a button of the device's row and starts the activity it asks for, as Android would. */
    @SuppressWarnings("unchecked")
    ActivityController<Activity> openRow(Activity main, String sn, int button) {
        RecyclerView rows = main.findViewById(R.id.camera_recyclerView);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (!sn.equals(((TextView) row.findViewById(R.id.device_type_context)).getText().toString())) continue;
            assertTrue(row.findViewById(button).performClick());
            Intent next = shadowOf(app()).getNextStartedActivity();
            try {
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                return (ActivityController<Activity>) Robolectric.buildActivity(cls, next).setup();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no row for " + sn);
    }

    static int background(Activity a, int id) {
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }


    /** Presses the snapshot button: DownloadService fetches the device's picture and saves it; returns the file. */
    File snapshot(Activity live, int button) {
        while (shadowOf(app()).getNextStartedService() != null) ; // the services started at login
        click(live, button);
        waitUntil("the snapshot answer", () -> shadowOf(app()).peekNextStartedService() != null);
        Intent download = shadowOf(app()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        waitUntil("pictures_ok", () -> shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> "pictures_ok".equals(i.getAction())));
        File[] saved = app().getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/doorbell_pic").listFiles();
        assertEquals(1, saved.length);
        return saved[0];
    }
}
