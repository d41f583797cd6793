/*
 * Robolectric tests that the app registers its push token with the cloud when logging in. Without
 * the play.services property it stores and sends the JPush registration id under the pushservice
 * "jiguang". With the property set, the FCM token that MyFirebaseInstanceIDService stores is sent
 * instead, with the pushservice "fcm".
 */
package com.jaltevel.smartview.push;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jaltevel.smartview.FireBaseService.MyFirebaseInstanceIDService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest extends PushTestBase {
    @Test
    public void jpushRegistrationIdIsSentAtLogin() throws Exception {
        annLoggedInWithFrontDoorbell();
        String id = JPushInterface.getRegistrationID(app());
        assertFalse(id.isEmpty());
        // The id is also kept in the token_jpush preferences.
        assertEquals(id, app().getSharedPreferences("token_jpush", Context.MODE_PRIVATE).getString("token_jpush", ""));
        JSONObject to = recipient(event(DOORBELL, "button", null), "ann@mail.example");
        assertEquals(id, to.getString("pushToken"));
        // The recipient record pairs the token with the push service that delivers to it.
        assertEquals("jiguang", to.getString("pushservice"));
    }

    @Test
    public void withPlayServicesTheFcmTokenIsSentInstead() throws Exception {
        System.setProperty("play.services", "true");
        try {
            account("ann@mail.example", "secret12", "Ann");
            addDevice("ann@mail.example", "secret12", DOORBELL, "Front", 2);
            // Firebase starts the service when it has generated the token
            Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
            String token = FirebaseInstanceId.getInstance().getToken();
            // The token is stored before login, so login finds it and sends it.
            assertEquals(token, app().getSharedPreferences("token_FCM", Context.MODE_PRIVATE).getString("token_FCM", ""));
            loginThroughApp("ann@mail.example", "secret12");
            JSONObject to = recipient(event(DOORBELL, "button", null), "ann@mail.example");
            assertEquals(token, to.getString("pushToken"));
            assertEquals("fcm", to.getString("pushservice"));
        } finally {
            // Cleared in finally so the property does not reach later tests.
            System.clearProperty("play.services");
        }
    }
}
