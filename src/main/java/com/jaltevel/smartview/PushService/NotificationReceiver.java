/*
 * Receives a broadcast and forwards the same intent, pointed at MyCallService in this app's
 * package, as a wakeful service start so a wake lock is held while that service begins its work.
 */
package com.jaltevel.smartview.PushService;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.jaltevel.smartview.FireBaseService.MyCallService;

public class NotificationReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = "NotificationReceiver";
    private Context mcontext;
    private String str;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("cao", "NotificationReceiver onReceive ");
        mcontext = context;
        ComponentName comp = new ComponentName(context.getPackageName(),  MyCallService.class.getName()) ;
          startWakefulService(context, (intent.setComponent(comp)));
    }
}
