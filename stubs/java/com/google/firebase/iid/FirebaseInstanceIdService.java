/*
 * Stand-in for Firebase's FirebaseInstanceIdService (not served by any registry): a Service whose
 * onTokenRefresh() subclasses override; starting the service calls onTokenRefresh(), as Firebase
 * does when a token is generated.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
