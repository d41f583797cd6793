/*
 * Adds to AppTestBase the steps the account tests share: a launch that keeps every built
 * activity's controller, and a restart that tears them all down and starts the app as a new
 * process would. Other helpers find the shown fragment, the device count and the navigation
 * drawer, and read and answer the latest dialog. restart only destroys what launch recorded in
 * alive, so activities must be opened through launch. A second cloud client over HttpURLConnection
 * logs in with its own cookie session and makes calls in it, standing for another phone on the
 * same account.
 */
package com.jaltevel.smartview.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.MyApplication;
import com.jaltevel.smartview.AppTestBase;
import com.jaltevel.smartview.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Steps of the account jobs: restarts, the drawer, dialogs, and a second client of the cloud. */
abstract class UserTestBase extends AppTestBase {
    /**
     * The controllers launch built, in launch order, kept until restart destroys them and clears
     * the list.
     */
    private final List<ActivityController<? extends Activity>> alive = new ArrayList<>();

    /** As AppTestBase's launch, keeping the activity so that a restart can destroy it. */
    @Override
    protected Activity launch(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
            alive.add(c);
            // An activity that finished in onCreate is destroyed at once instead of being resumed;
            // an activity it started stays recorded for follow.
            if (c.get().isFinishing()) return c.destroy().get();
            return c.start().postCreate(null).resume().visible().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The app's process ends and the user starts it again; saved preferences and databases stay. */
    protected Activity restart() {
        for (ActivityController<? extends Activity> c : alive) {
            if (c.get().isDestroyed()) continue;
            try {
                c.pause().stop();
            } catch (RuntimeException alreadyStopped) {
                // it was paused or stopped before
            }
            // destroy runs even when pause or stop threw, so each live controller ends destroyed.
            c.destroy();
        }
        alive.clear();
        // Pending main-thread work of the destroyed activities runs first, so starts it records
        // are cleared just after rather than followed.
        idleFor(200);
        shadowOf(app()).clearNextStartedActivities();
        // the static state a new process starts with
        ((MyApplication) app()).setVisitService(0);
        try {
            // The static user field gets a fresh instance from the private no-arg constructor, so
            // no session stays in memory while saved preferences stay.
            Constructor<User> fresh = User.class.getDeclaredConstructor();
            fresh.setAccessible(true);
            Field f = User.class.getDeclaredField("user");
            f.setAccessible(true);
            f.set(null, fresh.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Activity first = launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        // When the launcher activity started another one, that one is the screen shown; otherwise
        // the launched activity itself is.
        return shadowOf(app()).peekNextStartedActivity() != null ? follow() : first;
    }

    /** Logs in from the start screen and goes back at once, before the cloud answers. */
    protected static void leaveLogInBeforeItsAnswer(Activity user, String email, String password) {
        click(user, R.id.btn_los_login);
        type(user, R.id.et_email, email);
        type(user, R.id.et_passwd, password);
        // performClick is used and the back key sent at once, so the back press comes before the
        // login's answer is handled.
        user.findViewById(R.id.btn_login).performClick();
        user.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The late answer is then let run, leaving the tests to check what it left behind.
        idleFor(1000);
    }

    protected static Fragment shownFragment(Activity a) {
        return ((AppCompatActivity) a).getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** The devices the main screen lists (-1 while no list is shown). */
    protected static int listedDevices(Activity main) {
        RecyclerView rv = main.findViewById(R.id.camera_recyclerView);
        return rv == null || rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }

    protected static View drawerHeader(Activity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
    }

    protected static void drawerItem(Activity main, int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idleFor(100);
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The visible text of the latest dialog (title, message, buttons), "" when none is showing. */
    protected static String dialogText() {
        Dialog d = dialog();
        // A latest dialog that is no longer showing counts as none.
        if (d == null || !d.isShowing()) return "";
        StringBuilder sb = new StringBuilder();
        collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Invisible views and everything under them are skipped, so hidden text never matches.
        if (v.getVisibility() != View.VISIBLE) return;
        // Buttons are TextViews, so their labels are collected as well.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    protected static void waitForDialog(String text) {
        waitUntil("a dialog saying " + text, () -> dialogText().contains(text));
    }

    /** Presses the latest dialog's positive button. */
    protected static void pressOk() {
        Dialog d = dialog();
        // Both support and framework AlertDialogs are handled; any other dialog type fails the
        // cast.
        View b = d instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE);
        b.performClick();
        idleFor(100);
    }

    protected String str(int id) {
        return app().getString(id);
    }

    /** Another phone logging in to the account: returns its session id. */
    protected static String loginElsewhere(String email, String password) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(CLOUD + "v1/user/login?username=" + email
                    + "&password=" + password).openConnection();
            c.setRequestMethod("POST");
            String body = new String(read(c), "UTF-8");
            // An answer without result 0 gives null instead of a session id.
            if (!body.contains("\"result\":0")) return null;
            String cookie = c.getHeaderField("Set-Cookie");
            // The id is cut between "JSESSIONID=" and the first ';', so the header must start with
            // that cookie: "JSESSIONID=ab12; Path=/" gives "ab12".
            return cookie.substring("JSESSIONID=".length(), cookie.indexOf(';'));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A call to the cloud in that session; returns the answer's bytes. */
    protected static byte[] callAs(String session, String method, String path, byte[] body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(CLOUD + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Cookie", "JSESSIONID=" + session);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "image/png");
                c.getOutputStream().write(body);
            }
            return read(c);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] read(HttpURLConnection c) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 204 answer gives an empty array; an error status makes getInputStream throw, which
        // callers turn into an AssertionError.
        InputStream in = c.getResponseCode() == 204 ? null : c.getInputStream();
        if (in == null) return new byte[0];
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
