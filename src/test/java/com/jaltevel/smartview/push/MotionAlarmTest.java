/*
 * Robolectric tests for motion and late-call pushes delivered through JPush. For each case they
 * check whether a notification is posted under the expected title and which history screen tapping
 * it opens, waiting until that screen's list is loaded. They also check that the motion switch on
 * the device row is sent to the cloud, and that calls older than a minute notify instead of
 * ringing.
 */
package com.jaltevel.smartview.push;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.Switch;

import com.jaltevel.smartview.R;
import com.jaltevel.smartview.camera.ActivityCamerasAll;
import com.jaltevel.smartview.mycenter.ActivityCallInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MotionAlarmTest extends PushTestBase {
    @Test
    public void doorbellMotionNotificationOpensItsCallHistory() throws Exception {
        annLoggedInWithFrontDoorbell();
        jpush(event(DOORBELL, "pir", null));
        // onlyNotification expects one posted notification with this title.
        Activity history = open(onlyNotification("The Front motion Alarm"));
        assertTrue(history instanceof ActivityCallInfo);
        assertEquals("Front", text(history, R.id.device_call_name));
        RecyclerView list = history.findViewById(R.id.call_recyclerview);
        // The list is filled asynchronously and must hold exactly the one motion event.
        waitUntil("the motion event listed", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void cameraMotionNotificationOpensTheCameraHistory() throws Exception {
        account("ann@mail.example", "secret12", "Ann");
        addDevice("ann@mail.example", "secret12", CAMERA, "Yard", 3);
        loginThroughApp("ann@mail.example", "secret12");
        // A camera motion push carries a clip, given here as raw bytes.
        jpush(event(CAMERA, "pir", null, "a short clip".getBytes()));
        Activity history = open(onlyNotification("The Yard motion Alarm"));
        assertTrue(history instanceof ActivityCamerasAll);
        // The camera history is opened for the camera's uid, passed as "uuid".
        assertEquals(CAMERA_UID, history.getIntent().getStringExtra("uuid"));
        RecyclerView list = history.findViewById(R.id.camera_recyclerview);
        waitUntil("the motion clip listed", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
    }

    @Test
    public void motionSwitchOffOnTheRowStopsTheAlarms() throws Exception {
        Activity main = annLoggedInWithFrontDoorbell();
        waitUntil("the device row", () -> main.findViewById(R.id.switchmotion) != null);
        ((Switch) main.findViewById(R.id.switchmotion)).performClick();
        // Polls the cloud's recipient record until its notify flag reads false after the switch
        // was tapped.
        waitUntil("the switch reaches the cloud", () -> !recipient(event(DOORBELL, "pir", null), "ann@mail.example").optBoolean("notify"));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void callOlderThanAMinuteGivesANotificationInsteadOfRinging() throws Exception {
        annLoggedInWithFrontDoorbell();
        jpush(event(DOORBELL, "button", System.currentTimeMillis() - 90_000));
        // A call older than a minute starts no call screen.
        assertNull(shadowOf(app()).peekNextStartedActivity());
        assertTrue(open(onlyNotification("The Front Call Alarm")) instanceof ActivityCallInfo);
    }

    @Test
    public void motionOlderThanAMinuteGivesANotificationToo() throws Exception {
        annLoggedInWithFrontDoorbell();
        jpush(event(DOORBELL, "pir", System.currentTimeMillis() - 90_000));
        // Late motion also posts exactly one notification.
        assertEquals(1, shadowOf(notifications()).size());
    }
}
