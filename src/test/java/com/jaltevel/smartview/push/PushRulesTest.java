/*
 * Robolectric tests of the rules that decide whether a delivered push rings or notifies. The rules
 * covered are the repeat throttle, the device's push flags on the account, and the app heeding
 * only the push service it registered with. Each test logs in, delivers pushes and counts started
 * activities and posted notifications, and an @After hook clears the play.services property.
 */
package com.jaltevel.smartview.push;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.jaltevel.smartview.camera.ActivityCall;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The throttles and switches that decide whether a push rings or notifies. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest extends PushTestBase {
    @After
    public void noPlayServices() {
        System.clearProperty("play.services");
    }

    @Test
    public void repeatsWithinFiveSecondsAreDropped() throws Exception {
        annLoggedInWithFrontDoorbell();
        JPushCallTest.ringer(app(), new ArrayList<>());

        jpush(event(DOORBELL, "button", null));
        // The first button push opens the call screen.
        assertEquals(ActivityCall.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        jpush(event(DOORBELL, "button", null));
        // A second button push within five seconds starts nothing.
        assertNull(shadowOf(app()).getNextStartedActivity());

        jpush(event(DOORBELL, "pir", null));
        assertEquals(1, shadowOf(notifications()).size());
        notifications().cancelAll(); // the user dismisses it
        jpush(event(DOORBELL, "pir", null));
        // The repeat is dropped even though the first notification was dismissed, so the throttle
        // does not depend on what is still showing.
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void accountSwitchesOffSilenceCallsAndMotion() throws Exception {
        account("ann@mail.example", "secret12", "Ann");
        String id = addDevice("ann@mail.example", "secret12", DOORBELL, "Front", 2);
        // Both push flags are turned off on the server before the app logs in.
        sessionCall("ann@mail.example", "secret12", "devices/updateFlag?pkCudevId=" + id + "&pushPirFlag=0&pushButtonFlag=0", "POST");
        loginThroughApp("ann@mail.example", "secret12");

        // pushes still on their way when the switches went off
        jpush(event(DOORBELL, "button", null));
        jpush(event(DOORBELL, "pir", null));
        // Neither push rings nor notifies once the flags are off.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void onlyThePushServiceInUseIsHeard() throws Exception {
        // With play.services set, the app registers with FCM, so JPush deliveries are ignored.
        System.setProperty("play.services", "true");
        annLoggedInWithFrontDoorbell();
        jpush(event(DOORBELL, "button", null));
        jpush(event(DOORBELL, "pir", null));
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(0, shadowOf(notifications()).size());

        // and an app on JPush leaves FCM deliveries alone
        app().getSharedPreferences("pushservice", Context.MODE_PRIVATE).edit().putString("pushservice", "jiguang").commit();
        while (shadowOf(app()).getNextStartedService() != null) ;
        // The FCM push still starts MyCallService, which is then run by hand.
        fcm(event(DOORBELL, "pir", null));
        Intent service = shadowOf(app()).getNextStartedService();
        org.robolectric.Robolectric.buildService(com.jaltevel.smartview.FireBaseService.MyCallService.class, service)
                .create().startCommand(0, 1);
        // Gives the service a second to post anything it would post.
        idleFor(1000);
        assertEquals(0, shadowOf(notifications()).size());
    }

    NotificationManager notifications() {
        // Shared by the tests above to count and clear posted notifications.
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
