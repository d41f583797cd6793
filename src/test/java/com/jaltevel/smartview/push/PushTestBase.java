package com.jaltevel.smartview.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jaltevel.smartview.AppTestBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;


import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Steps of the push tests: devices bound as the app binds them, and pushes as the services deliver them. */
abstract class PushTestBase extends AppTestBase {
    static final String DOORBELL = "DB1905000101", DOORBELL_UID = "DBK7M2X9P4R6T8W1Y3Z5";
    static final String CAMERA = "IPC1905000201", CAMERA_UID = "CMR3T7Y1U5I9O2P6A4S8";

    /** Binds the device to the account with the call the app makes (devices/user/add, sn, name, devtype); answers its pkCudevId. */
    static String addDevice(String email, String password, String sn, String name, int type) {
        try {
            String r = call("POST", "devices/user/add?sn=" + sn + "&name=" + name + "&devtype=" + type, session(email, password), null);
            return new JSONObject(r).getJSONObject("data").getString("pkCudevId");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Ann's account with her doorbell "Front", logged in through the app; answers the main screen. */
    Activity annLoggedInWithFrontDoorbell() {
        account("ann@mail.example", "secret12", "Ann");
        addDevice("ann@mail.example", "secret12", DOORBELL, "Front", 2);
        return loginThroughApp("ann@mail.example", "secret12");
    }

    /** Calls a cloud path in a session of its own (this replaces the app's session). */
    static String sessionCall(String email, String password, String path, String method) {
        return call(method, path, session(email, password), null);
    }


    /** A simulated device reports the event; answers the cloud's push payload. */
    static JSONObject event(String sn, String event, Long time) {
        return event(sn, event, time, null);
    }

    /** The same with a picture or clip sent along. */
    static JSONObject event(String sn, String event, Long time, byte[] media) {
        try {
            return new JSONObject(sim("POST", "sim/event?sn=" + sn + "&event=" + event
                    + (time == null ? "" : "&time=" + time), media)).getJSONObject("data");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The cloud's recipient entry for the account in a push payload. */
    static JSONObject recipient(JSONObject push, String email) {
        try {
            JSONArray to = push.getJSONArray("recipients");
            for (int i = 0; i < to.length(); i++) {
                if (to.getJSONObject(i).getString("username").equalsIgnoreCase(email)) return to.getJSONObject(i);
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("not a recipient: " + email);
    }

    /** Delivers the FCM data message to the app as Google Play services broadcasts it. */
    void fcm(JSONObject push) throws JSONException {
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
        i.addCategory(app().getPackageName());
        i.setPackage(app().getPackageName());
        JSONObject data = push.getJSONObject("fcm");
        for (java.util.Iterator<String> k = data.keys(); k.hasNext(); ) {
            String key = k.next();
            i.putExtra(key, data.getString(key));
        }
        app().sendBroadcast(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers a custom message to the app as the JPush service broadcasts it. */
    void jpush(JSONObject push) throws JSONException {
        Intent i = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
        i.addCategory(app().getPackageName());
        i.setPackage(app().getPackageName());
        i.putExtra(JPushInterface.EXTRA_MESSAGE, push.getString("message"));
        i.putExtra(JPushInterface.EXTRA_EXTRA, push.getString("extras"));
        app().sendBroadcast(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    Notification onlyNotification(String title) {
        List<Notification> all = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, all.size());
        assertEquals(title, shadowOf(all.get(0)).getContentTitle().toString());
        return all.get(0);
    }

    /** The user taps the notification. */
    Activity open(Notification n) {
        Intent i = shadowOf(n.contentIntent).getSavedIntent();
        return launch(i);
    }
}
