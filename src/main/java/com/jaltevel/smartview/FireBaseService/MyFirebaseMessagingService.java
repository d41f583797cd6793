/*
 * Receives Firebase Cloud Messaging messages and only logs them. It takes the push time from the
 * data payload's "time" entry, or from the current Date's toString when that entry is absent. It
 * logs the notification body if there is one, then reports a "button" event with its uuid, or a
 * "pir" event together with whether the "switchAmotion" preference is "1". The private
 * sendNotification builds a tap-to-open notification for ActivityCallInfo. That helper reads the
 * push time from the pushTimeStr field, so it reflects whichever message onMessageReceived handled
 * last.
 */
package com.jaltevel.smartview.FireBaseService;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.mycenter.ActivityCallInfo;
import com.jaltevel.smartview.mycenter.CallInfo;

import java.util.Date;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Shared between onMessageReceived, which writes it, and sendNotification, which reads it.
     */
    private String pushTimeStr;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        Date curDate = new Date(System.currentTimeMillis());//获取当前时间

        // This fallback is Date.toString text, not a millisecond count, so its format differs from
        // a "time" value sent in the payload.
        pushTimeStr = curDate.toString();
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            if (remoteMessage.getData().get("time") != null) {
                Log.v("cao", "传递了推送时间");
                pushTimeStr = remoteMessage.getData().get("time");
            }
            CallInfo callInfo = new CallInfo();
            callInfo.callTime = pushTimeStr;
        }
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.e(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody() + "   ,remoteMessage.getNotification().getBodyLocalizationArgs():" + remoteMessage.getNotification().getBodyLocalizationArgs());
        }

        SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("switchAmotion", 0);
        String switchAmotion = prefs.getString("switchAmotion", "0"); //第二参数是如果没有key的时候的默认参数
        // An event that is missing, or is neither "button" nor "pir", produces no log line beyond
        // those above.
        if (remoteMessage.getData().get("event") != null && remoteMessage.getData().get("event").equals("button")) {
            Log.v(TAG, "门铃点击事件传递的信息 UID：  " + remoteMessage.getData().get("uuid") + ", time:" + pushTimeStr);
        } else if (remoteMessage.getData().get("event") != null && remoteMessage.getData().get("event").equals("pir")) {
            // A missing "switchAmotion" value defaults to "0", which is treated as motion alerts
            // being off.
            if ("1".equals(switchAmotion)) {
                Log.v(TAG, "门铃红外事件");
            } else {
                Log.v(TAG, "没有开启移动物体检测通知 switchAmotion :" + switchAmotion);
            }
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody, String uid) {
        Log.e(TAG, "sendNotification start--------");
        Intent intent = new Intent(this, ActivityCallInfo.class);
        // CLEAR_TOP brings an existing ActivityCallInfo forward instead of stacking another one,
        // and it receives the uid and push time as extras.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("notificationMsg", uid);
        intent.putExtra("time", pushTimeStr);
        // FLAG_ONE_SHOT makes the PendingIntent usable only once. With the fixed request code 0,
        // later notifications build PendingIntents that match this one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // setAutoCancel removes the notification when tapped, and the default notification sound
        // plays when it is posted.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setContentTitle("FCM Message")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 means each new notification replaces the previous one instead of adding
        // another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
