package com.jaltevel.smartview;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import cloudstub.CloudServer;
import com.MyApplication;
import com.tutk.IOTC.SimDevices;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the job tests: the running cloud stand-in, and a user's taps and typing. */
public abstract class AppTestBase {
    protected static final String CLOUD = "https://mqtt.smartview.example:8080/cloud_platform_api/";

    @BeforeClass
    public static void startServer() {
        try {
            CloudServer.start(8080);
        } catch (IOException alreadyRunning) {
            // started by an earlier test class (another Robolectric sandbox)
        }
    }

    @Before
    public void resetServer() {
        sim("POST", "sim/reset", null);
        SimDevices.reload();
        // a new process: the shared HTTP client's cookie jar belongs to this test's Application, no push is pending
        ReflectionHelpers.setStaticField(MyApplication.class, "mOkHttpClient", null);
        ReflectionHelpers.setStaticField(MyApplication.class, "ispush", false);
    }

    /** Calls the cloud stand-in's device side and test helpers; returns the answer's body. */
    protected static String sim(String method, String path, byte[] body) {
        return call(method, path, null, body);
    }

    /** Another phone logs in to the account (ending the app's session); returns its session cookie. */
    public static String session(String email, String password) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(CLOUD + "v1/user/login?username=" + email
                    + "&password=" + password).openConnection();
            c.setRequestMethod("POST");
            c.getInputStream().close();
            String cookie = c.getHeaderField("Set-Cookie");
            return cookie.substring(0, cookie.indexOf(';'));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A call to the cloud in that session (or none); returns the answer's body. */
    public static String call(String method, String path, String session, byte[] body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(CLOUD + path).openConnection();
            c.setRequestMethod(method);
            if (session != null) c.setRequestProperty("Cookie", session);
            if (body != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(body);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = c.getInputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Makes an account on the cloud as the sign-up does (code mailed, checked, then reg). */
    protected static void account(String email, String password, String nickname) {
        sim("POST", "v1/user/regSendCodeToEmail?email=" + email, null);
        String code = mailed(email, "code");
        sim("POST", "v1/user/checkCode?email=" + email + "&code=" + code, null);
        String r = sim("POST", "v1/user/reg?username=" + email + "&password=" + password + "&nickname=" + nickname, null);
        if (!r.contains("\"result\":0")) fail("reg failed: " + r);
    }

    /** What the cloud stand-in last mailed to the address: "code" or "password". */
    protected static String mailed(String email, String what) {
        try {
            return new JSONObject(sim("GET", "sim/mail?email=" + email, null)).getJSONObject("data").getString(what);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the app as a new user and logs in through its screens; returns the main screen. */
    protected Activity loginThroughApp(String email, String password) {
        launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        Activity user = follow();
        click(user, R.id.btn_los_login);
        type(user, R.id.et_email, email);
        type(user, R.id.et_passwd, password);
        click(user, R.id.btn_login);
        waitUntil("the main screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Activity main = follow();
        idleFor(500);
        return main;
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, letting background calls answer. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("timed out waiting for " + what);
    }

    protected static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Starts the activity that the app last asked Android to start, as Android would. */
    protected Activity follow() {
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (next == null) fail("no activity was started");
        return launch(next);
    }

    protected Activity launch(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
            // as Android does: an activity that finishes in onCreate goes straight to onDestroy
            if (c.get().isFinishing()) return c.destroy().get();
            return c.start().postCreate(null).resume().visible().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static void type(Activity a, int id, String text) {
        View v = a.findViewById(id);
        ((EditText) v).setText(text);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        if (!v.performClick()) fail("nothing handles a click on " + a.getResources().getResourceEntryName(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String lastToast() {
        CharSequence t = ShadowToast.getTextOfLatestToast();
        return t == null ? null : t.toString();
    }
}
