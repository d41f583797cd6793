/*
 * Handles a push that arrives as an Intent on the IntentService worker thread, and does so only
 * when the "pushservice" preference is not "jiguang". It copies the string extras, starts
 * DownloadService to fetch the visitor picture, and classes the push as live (under 60 s old) or
 * late. It then throttles repeats through stored timestamps in the "push_timing_btn" and
 * "push_timing_pir" preferences, using a 5 s window. A live "button" push with "switchCall" set to
 * "1" opens ActivityCall. Other live pushes, when "switchAmotion" is "1", post a motion
 * notification. Late pushes post a call notification. Btnpushing and Pirpushing carry the throttle
 * result to the later branches, where false means show.
 */
package com.jaltevel.smartview.FireBaseService;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.MyApplication;
import com.jaltevel.smartview.PushService.NotificationReceiver;
import com.jaltevel.smartview.PushService.PushNotification;
import com.jaltevel.smartview.camera.ActivityCall;
import com.jaltevel.smartview.database.DateBaseHelper;
import com.jaltevel.smartview.utils.DownloadService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyCallService extends IntentService {
    private static final String TAG = "MyCallService";
    private File dir;
    private String time;
    private String uid;
    private String iconPic;
    private String icon;
    private String pushIcon;
    private String event;
    private String name;
    private String pushID;
    private String pushTimeStr;
    /**
     * Both flags start true, which means suppress. They are fields, so a value from an earlier
     * intent handled by this same instance stays in place until a branch below sets it again.
     */
    private boolean Pirpushing = true;
    private boolean Btnpushing = true;

    private MyApplication myApplication;
    private NotificationCompat.Builder notificationBuilder = null;
    private DateBaseHelper mDateBaseHelper;

    private String video;
    private SharedPreferences prefs;

    public MyCallService() {
        super("sdffds");
    }

    public MyCallService(String name) {
        super(name);
    }

    private DownloadService.MyBinder myBinder;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.v("cao", "onServiceDisconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.v("cao", "onServiceConnected");
            myBinder = (DownloadService.MyBinder) service;

        }
    };


    @Override
    protected void onHandleIntent( Intent intent) {
        Log.v("cao", "MyCallService onHandleIntent  data:" + intent.getExtras().toString());
        Context context = this.getApplicationContext();
        myApplication = (MyApplication) getApplication();
        SharedPreferences prefs = context.getSharedPreferences("pushservice", 0);
        String pushservice = prefs.getString("pushservice", "");
        Log.v(TAG,"开启的推送服务是："+pushservice);
        // Pushes from the "jiguang" service skip all handling, including completeWakefulIntent at
        // the end.
        if (!"jiguang".equals(pushservice)){
            Intent intent1 = new Intent();
            if (intent1.hasExtra("OPEN_DOORBELL")){
                Log.e("cao","---------OPEN_DOORBELL");
            }
            mDateBaseHelper = new DateBaseHelper(getApplicationContext(), "doorbell.db", null, 1);
            HashMap<String, String> hashMap = new HashMap<>();
            Bundle extras = intent.getExtras();
            try {
                // Only string-valued extras are copied. Other types are read as null by getString
                // and left out of the map.
                for (String key : extras.keySet()) {
                    if (extras.getString(key) != null) {
                        hashMap.put(key, extras.getString(key));
                    }
                }

                time = hashMap.get("time");
                uid = hashMap.get("uuid");
                event = hashMap.get("event");
                icon = hashMap.get("imgs");
                name = hashMap.get("name");
                pushID = hashMap.get("id");
                video = hashMap.get("video");

                // Drops every character except ASCII letters, digits, '.' and '-'. Example:
                // "a/b_1.jpg" becomes "ab1.jpg". If "imgs" is missing, matcher(null) throws here,
                // the catch swallows it, and the picture download is skipped.
                String regEx = "[^a-zA-Z0-9.-]";
                Pattern p = Pattern.compile(regEx);
                Matcher m = p.matcher(icon);
                iconPic = m.replaceAll("").trim();

                Log.v("cao", "icon:" + icon);
                Log.v("cao", "iconPic:" + iconPic);
                // Pictures go under the app's external Pictures/visitor_pic directory, or the
                // internal files directory when external storage is unavailable.
                dir = getApplicationContext().getExternalFilesDir((Environment.DIRECTORY_PICTURES + ("/visitor_pic")));
                if (dir == null) {
                    dir = this.getFilesDir();
                }
                pushIcon = dir.getAbsolutePath() + File.separator + iconPic;
                Log.v("cao", "pushIcon:" + pushIcon);
                if (pushIcon == null || uid == null) {
                    Log.v("cao", "启动service失败 icon:" + icon + ",uuid:" + uid);
                } else {
                    // The picture file name and the uuid are handed to DownloadService as extras,
                    // so the download runs in that service and not on this thread.
                    Intent i = new Intent(getApplicationContext(), DownloadService.class);
                    i.putExtra(DownloadService.PUSH_PIC, iconPic);
                    i.putExtra(DownloadService.PUSH_UID, uid);
                    startService(i);
                    Log.v("cao", "bindService");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Date curDate = new Date(System.currentTimeMillis());
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置的推送的时间格式
            long currentTime = curDate.getTime();// 将日期转化为长整型的毫秒数
            // "time" must be a millisecond count; a missing one counts as now. This line is outside
            // the try, so a non-numeric value throws and ends the handling here.
            long pushTime = time == null ? currentTime : Long.valueOf(time);//推送时间转化为长整型毫秒；
            // pushTimeStr is the value written to the throttle preferences and compared against
            // them. It is the sender's "time" when one is present, and the local clock otherwise.
            pushTimeStr = String.valueOf(currentTime);
            if (time != null) {
                Log.v(TAG, "传递了推送时间");
                pushTimeStr = time;
            }

            // 60000 ms splits live pushes from late ones. Example: a push at 1000000 handled at
            // 1030000 is 30000 ms old, so it is live.
            if (currentTime - pushTime < 60000) {


                if (event != null && "button".equals(event)) {
                    prefs = this.getApplicationContext().getSharedPreferences("push_timing_btn", 0);
                    String a = prefs.getString("push_timing_btn", "0"); //第二参数是如果没有key的时候的默认参数
                    long time1 = Long.valueOf(a);
                    long time2 = Long.valueOf(pushTimeStr);
                    Log.v("cao", "time1:" + time1 + ",time2" + time2 + "间隔时间:" + (time2 - time1));
                    // A press is shown only when more than 5000 ms have passed since the last
                    // stored press, and only a shown press updates the store. Example: stored
                    // 1000000, new 1004000, a gap of 4000, so it is suppressed. A later press at
                    // 1008000 has a gap of 8000 from the unchanged store, so it is shown.
                    if (time2 - time1 > 5000) {
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("push_timing_btn", 0).edit();
                        editor.putString("push_timing_btn", pushTimeStr);
                        editor.apply();
                        Btnpushing = false;
                    } else {
                        Btnpushing = true;
                    }
                    Log.v("cao", "pir推送间隔是否大于5S" + Btnpushing);
                }
            } else {
                // Late pushes of any event are throttled against the pir timestamp. When nothing
                // is stored yet, the fixed default here stands in as the last time.
                prefs = context.getSharedPreferences("push_timing_pir", 0);
                String a = prefs.getString("push_timing_pir", "1487315617185"); //第二参数是如果没有key的时候的默认参数
                long time1 = Long.valueOf(a);
                long time2 = Long.valueOf(pushTimeStr);
                Log.v("cao", "间隔时间:" + (time2 - time1));
                if (time2 - time1 > 5000) {
                    SharedPreferences.Editor editor = context.getSharedPreferences("push_timing_pir", 0).edit();
                    editor.putString("push_timing_pir", pushTimeStr);
                    editor.apply();
                    Pirpushing = false;
                } else {
                    Pirpushing = true;
                }
                Log.v("cao", "pir推送间隔是否大于5S" + Pirpushing);
            }


            // Only live pushes go through here: a push 60 s or older was already throttled above.
            if (currentTime - pushTime < 60000 && event != null && "pir".equals(event)) {
                prefs = this.getApplicationContext().getSharedPreferences("push_timing_pir", 0);
                String a = prefs.getString("push_timing_pir", "0"); //第二参数是如果没有key的时候的默认参数
                long time1 = Long.valueOf(a);
                long time2 = Long.valueOf(pushTimeStr);
                Log.v("cao", "time1:" + time1 + ",time2" + time2 + "间隔时间:" + (time2 - time1));
                // Same 5000 ms rule as the button path, but for live "pir" pushes and sharing the
                // store that late pushes use.
                if (time2 - time1 > 5000) {
                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("push_timing_pir", 0).edit();
                    editor.putString("push_timing_pir", pushTimeStr);
                    editor.apply();
                    Pirpushing = false;
                } else {
                    Pirpushing = true;
                }
                Log.v("cao", "btn推送间隔是否大于5S" + Pirpushing);
            }


            // Each switch is read from its own preferences file. A missing value is "0", which
            // turns that kind of alert off.
            prefs = this.getApplicationContext().getSharedPreferences("switchAmotion", 0);
            String switchAmotion = prefs.getString("switchAmotion", "0"); //第二参数是如果没有key的时候的默认参数
            prefs = this.getApplicationContext().getSharedPreferences("switchCall", 0);
            String switchCall = prefs.getString("switchCall", "0"); //第二参数是如果没有key的时候的默认参数

            Log.v(TAG, "switchAmotion:" + switchAmotion + ", switchCall: " + switchCall);

            Log.e(TAG, "MyCallService getData  time:" + time + "  ,uid:" + uid + ", event:" + event);
            // Uses the same 60 s test as above, so each push's throttle result lines up with the
            // branch that reads it.
            if (currentTime - pushTime < 60000) {
                if ("button".equals(event) && event != null) {
                    if ("1".equals(switchCall)) {
                        // Clears notification id 0 before any call screen is opened. This happens
                        // even when the throttle suppresses the screen.
                        if (PushNotification.notificationManager != null) {
                            PushNotification.notificationManager.cancel(0);
                        }
                        // Sets the application's push flag before starting ActivityCall. The
                        // activity receives the uuid, push time, push id and cleaned picture name.
                        if (!Btnpushing) {
                            myApplication.setIspush(true);
                            Intent in = new Intent(context, ActivityCall.class);
                            in.putExtra("notificationMsg", uid);
                            in.putExtra("time", pushTimeStr);
                            in.putExtra("pushId", pushID);
                            in.putExtra("pushicon", iconPic);
                            Log.v(TAG, "MyCallService 启动ActivityCall");
                            // NEW_TASK is needed because the activity is started from a service
                            // context. CLEAR_TOP reuses an existing ActivityCall instead of
                            // stacking another one.
                            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            Log.d("cao---", "ViewRootImpl " + android.os.Process.myPid() + " Thread: " + android.os.Process.myTid() + " name " + Thread.currentThread().getName());
                            startActivity(in);
                            Log.v(TAG, "门铃点击事件 hou");
                        }
                    } else {
                        Log.v(TAG, "没有开启访客呼叫通知 switchCall :" + switchCall);
                    }
                } else if ("1".equals(switchAmotion)) {
                    if (!Pirpushing) {
                        String formattedTime = formatter.format(Long.valueOf(pushTime));
                        String title = "There is Motion Alarm at your" + name;
                        // The last argument to sendNotification is 1 when a "video" extra came
                        // with the push, and 0 otherwise.
                        if (video == null) {
                            PushNotification.sendNotification(context, title, formattedTime, uid, 0);
                        } else {
                            PushNotification.sendNotification(context, title, formattedTime, uid, 1);
                        }
                    }

                    Log.v(TAG, "门铃红外事件");
                } else {
                    Log.v(TAG, "没有开启移动物体检测通知 switchAmotion :" + switchAmotion);
                }
            } else {
                // DateFormat.format accepts a Number, so the boxed millisecond count is printed as
                // "yyyy-MM-dd HH:mm:ss" in the device's time zone.
                String formattedTime = formatter.format(Long.valueOf(pushTime));
                if (!Pirpushing) {
                    String title = "There is Call Alarm at your" + name;
                    PushNotification.sendNotification(context, title, formattedTime, uid, 0);
                }
                Log.v(TAG, "5分钟前有人按门铃");
            }
            // This is reached only on the non-"jiguang" path, and only when no exception escaped
            // the time parsing above.
            NotificationReceiver.completeWakefulIntent(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
