package com.jaltevel.smartview.FireBaseService;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    /**
     * Called if InstanceID token is updated. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // Logs only whether a token arrived, never the token itself.
        Log.e(TAG, "Refreshed token received: " + (refreshedToken != null));

        sendRegistrationToServer(refreshedToken);
        // A null token leaves any previously stored token in place.
        if (refreshedToken != null) {

            // The token is written to a preferences file named "token_FCM" under a key of the same
            // name. Readers must use both names.
            SharedPreferences pref = getSharedPreferences("token_FCM",
                    MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            Log.e("lingpai", "editor --------" + editor);
            // saving the token in preferences
            editor.putString("token_FCM", refreshedToken);
            editor.apply();
        }
    }

    /**
     * Hook for sending the token to a server; currently does nothing.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    }

}
