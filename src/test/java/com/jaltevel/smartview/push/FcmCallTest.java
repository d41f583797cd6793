/*
 * Robolectric tests for pushes delivered through FCM. They set the play.services property so the
 * account's recipient record uses fcm, deliver an event with fcm(...) and then run MyCallService
 * themselves from the intent the app started. From there, the tests check that a button push opens
 * the call screen and that motion posts a notification. An @After hook clears the property so it
 * does not leak into other tests.
 */
package com.jaltevel.smartview.push;

import android.app.Activity;
import android.content.Intent;

import com.jaltevel.smartview.FireBaseService.MyCallService;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.camera.ActivityCall;
import com.jaltevel.smartview.mycenter.ActivityCallInfo;
import com.jaltevel.smartview.utils.DownloadService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FcmCallTest extends PushTestBase {
    @After
    public void noPlayServices() {
        // Runs even when a test fails, since system properties outlive a single test.
        System.clearProperty("play.services");
    }

    @Test
    public void buttonPressByFcmOpensTheCallScreen() throws Exception {
        System.setProperty("play.services", "true");
        annLoggedInWithFrontDoorbell();
        // Registers PushSoundService for binding so the call screen can bind to it.
        JPushCallTest.ringer(app(), new ArrayList<>());

        JSONObject push = event(DOORBELL, "button", null);
        // The cloud's recipient record shows the app registered with FCM because play.services is
        // set.
        assertEquals("fcm", recipient(push, "ann@mail.example").getString("pushservice"));
        while (shadowOf(app()).getNextStartedService() != null) ; // services the app started before
        fcm(push);
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(MyCallService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records startService intents, so the test creates the service and
        // delivers the intent itself.
        Robolectric.buildService(MyCallService.class, service).create().startCommand(0, 1);
        waitUntil("the call screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent call = shadowOf(app()).peekNextStartedActivity();
        assertEquals(ActivityCall.class.getName(), call.getComponent().getClassName());
        // The call screen is tied to this push through the push message id.
        assertEquals(push.getJSONObject("pushmsg").getString("id"), call.getStringExtra("pushId"));
        // A DownloadService start follows the call screen.
        assertEquals(DownloadService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        Activity screen = follow();
        assertEquals("Front", text(screen, R.id.call_doolbell_name));
    }

    @Test
    public void doorbellMotionByFcmNotificationOpensItsCallHistory() throws Exception {
        System.setProperty("play.services", "true");
        annLoggedInWithFrontDoorbell();
        while (shadowOf(app()).getNextStartedService() != null) ; // services the app started before
        fcm(event(DOORBELL, "pir", null));
        Robolectric.buildService(MyCallService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        // The notification appears asynchronously, so the test polls for it.
        waitUntil("the notification", () -> !shadowOf(notifications()).getAllNotifications().isEmpty());
        assertTrue(open(shadowOf(notifications()).getAllNotifications().get(0)) instanceof ActivityCallInfo);
    }

    @Test
    public void motionOlderThanAMinuteNotifiesAndACallWithoutTimeRings() throws Exception {
        System.setProperty("play.services", "true");
        annLoggedInWithFrontDoorbell();
        // Motion stamped 90 s in the past is older than a minute.
        handle(event(DOORBELL, "pir", System.currentTimeMillis() - 90_000));
        waitUntil("the notification", () -> !shadowOf(notifications()).getAllNotifications().isEmpty());
        JSONObject push = event(DOORBELL, "button", null);
        // The fcm section loses its time field, and the call must still ring.
        push.getJSONObject("fcm").remove("time");
        handle(push);
        waitUntil("the call screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
    }

    /** FCM delivers the push and Android runs the service it starts. */
    void handle(JSONObject push) throws Exception {
        while (shadowOf(app()).getNextStartedService() != null) ; // services the app started before
        fcm(push);
        // Runs MyCallService on the intent that the FCM delivery just started.
        Robolectric.buildService(MyCallService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
    }
}
