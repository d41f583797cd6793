/*
 * Receives JPush broadcasts, saves the registration ID, and turns custom-message payloads into
 * doorbell actions. onReceive dispatches on the intent action, and only custom messages go on to
 * processCustomMessage. That method parses the JSON extras into instance fields, starts
 * DownloadService for the pushed image, and throttles events with timestamps kept in
 * SharedPreferences. A button press less than a minute old opens ActivityCall over the keyguard
 * when the call switch is "1". Other recent events can post a motion notification when the motion
 * switch is "1", and older pushes can post a call notification.
 */
package com.jaltevel.smartview.Jpush;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.MyApplication;
import com.jaltevel.smartview.PushService.PushNotification;
import com.jaltevel.smartview.camera.ActivityCall;
import com.jaltevel.smartview.database.DateBaseHelper;
import com.jaltevel.smartview.utils.DownloadService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class JPushReciver extends BroadcastReceiver {
	private static final String TAG = "JPushReciver";
	public static final String INTERNAL_ACTION_PUSH_PICTURES = "pushPicturesOk";//intentFilter所设置的actionName
	private SharedPreferences prefs;
	private String name;//家庭子帐号名字
	private String time;//推送时间
	private String event;//button，pir推送事件
	private String pushIcon;
	private String uuid;//发送该条推送的子帐号uuid
	private String currentTimeStr;//当前时间
	private MyApplication myApplication;
	private DownloadService.MyBinder myBinder;
	private File dir;
	private DateBaseHelper mDateBaseHelper;
	private String pushID;//pushID
	private String icon;//图片
	private String video;//视频地址
	private int type;
	private List<String> imgs;

	/**
	 * True means suppress. Each flag becomes false only when more than 5 s have passed since the
	 * stored timestamp. A recent event that no throttle block handles keeps the flag's last value,
	 * which starts as true.
	 */
	private boolean Pirpushing = true;//5S是否推送过PIR事件的通知标志
	private boolean Btnpushing = true;//5S是否通知过门铃按动事件

	@Override
	public void onReceive(Context context, Intent intent) {

		// The cast requires the application object to be a MyApplication, otherwise it throws
		// ClassCastException.
		myApplication = (MyApplication) context.getApplicationContext();
		mDateBaseHelper = new DateBaseHelper(context, "doorbell.db", null, 1);

		Bundle bundle = intent.getExtras();
		Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

		// Only the registration-ID and custom-message branches act on the data; every other branch
		// only logs.
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);
			if (regId != null) {
				//保存token_jpush
				SharedPreferences pref = context.getSharedPreferences("token_jpush", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("token_jpush", regId);
				editor.apply();
			}

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
			processCustomMessage(context, bundle);

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");

			int notificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notificationId);

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户点击打开了通知");

		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

		} else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
			boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			Log.w(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);

		} else {
			Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
		}

	}

	// 访客呼叫时解锁屏幕；呼叫界面关闭时（ActivityCall.onDestroy）重新上锁
	public static KeyguardManager.KeyguardLock keyguardLock;
	/**
	 * Each call replaces the static lock reference with a new lock whose tag is empty, then
	 * disables the keyguard through it.
	 */
	private static void disableKeyguard(Context context) {
		Log.v(TAG, "开始解锁");
		KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
		keyguardLock = keyguardManager.newKeyguardLock("");
		keyguardLock.disableKeyguard();
		Log.v(TAG, "解锁完成");
	}

	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		// Int and boolean extras are read with their typed getters, because getString returns null
		// for them. The JSON extra is expanded to one line per key. An empty extra is skipped, and
		// a parse failure keeps whatever text was already appended.
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else if( key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			}
			else if (key.equals(JPushInterface.EXTRA_EXTRA)) {
				if (TextUtils.isEmpty(bundle.getString(JPushInterface.EXTRA_EXTRA))) {
					Log.i(TAG, "This message has no Extra data");
					continue;
				}

				try {
					JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
					Iterator<String> it =  json.keys();

					while (it.hasNext()) {
						String myKey = it.next().toString();
						sb.append("\nkey:" + key + ", value: [" +
								myKey + " - " + json.optString(myKey) + "]");
					}
				} catch (JSONException e) {
					Log.e(TAG, "Get message extra JSON error!");
				}

			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

	// 处理自定义消息
	private void processCustomMessage(Context context, Bundle bundle) {
		// A stored value of "fcm" means custom messages are ignored here; any other value,
		// including the default "", lets them through.
		SharedPreferences prefs = context.getSharedPreferences("pushservice", Context.MODE_PRIVATE);
		String pushservice = prefs.getString("pushservice", "");
		Log.v(TAG, "开启的推送服务是：" + pushservice);
		if("fcm".equals(pushservice)) return;//fcm推送不走jpush

		bundle.getString(JPushInterface.EXTRA_CONTENT_TYPE);
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		Log.e("wl","extras:"+extras);

		//解析推送来的参数 time event uuid imgs
		try {
			if (extras != null) {
				JSONObject json = new JSONObject(extras);
				// optString turns missing keys into empty strings, so a message without "time"
				// falls back to the current time below.
				time = json.optString("time");
				event = json.optString("event");
				uuid = json.optString("uuid");
				name = json.optString("name");
				pushID = json.optString("id");
				icon = json.optString("img");
				video = json.optString("video");
				// getExternalFilesDir returns null when external storage is unavailable, so the
				// internal files directory is used instead.
				dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES+"/visitor_pic");
				if(dir == null) {
					dir = context.getFilesDir();
				}
				// This is the expected local path of the image. For example, icon "a.jpg" gives
				// dir + "/a.jpg". Here it is only logged.
				pushIcon = dir.getAbsolutePath() + File.separator + icon;
				Log.v("cao","pushIcon"+pushIcon);
				Log.v("cao","icon:"+icon);
				if(pushIcon != null && uuid != null) {
					// DownloadService receives the image name and the uuid. The service is
					// started, not bound.
					Intent iStart = new Intent(context, DownloadService.class);
					iStart.putExtra(DownloadService.PUSH_PIC, icon);
					iStart.putExtra(DownloadService.PUSH_UID, uuid);
					context.startService(iStart);
					Log.v("cao","bindService");
				} else {
					Log.v("cao","启动service失败 icon:"+icon+",uuid:"+uuid);
				}


				Log.v(TAG, time + ", " + event + " ," + uuid + ",imgs:" + icon);

			}

			// If extras were null, the fields keep the values from an earlier message handled by
			// this instance.
			Date curDate = new Date(System.currentTimeMillis());//获取当前时间
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			long currentTime = curDate.getTime();
			currentTimeStr = String.valueOf(currentTime);
			// An empty time is replaced by the current time, so the message's age is 0 and it
			// counts as recent.
			if (TextUtils.isEmpty(time)) {
				Log.v(TAG, "传递了推送时间");
				time = currentTimeStr;
			}
			// A non-numeric time throws NumberFormatException, which the JSONException handler
			// does not catch.
			long pushTime = Long.valueOf(time);
		// Age under 60000 ms counts as recent. For example, a push 30000 ms old takes this branch,
		// and one 90000 ms old takes the else branch.
		if (currentTime - pushTime < 60 * 1000) {
			if(event != null && "button".equals(event)){
				prefs = context.getSharedPreferences("push_timing_btn", Context.MODE_PRIVATE);
				String t = prefs.getString("push_timing_btn", "0");//默认值0
				long time1 = Long.valueOf(t);
				long time2 = Long.valueOf(currentTimeStr);
				Log.v("cao","time1:"+time1+",time2"+time2+"间隔时间:"+(time2-time1));
				// Example: stored 1000, now 7000, so 6000 > 5000, 7000 is saved, and the press is
				// allowed. The stamp is only updated when a press is allowed, so the window runs
				// from the last accepted press.
				if (time2 - time1 > 5 * 1000) {
					SharedPreferences pref = context.getSharedPreferences("push_timing_btn",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
	                editor.putString("push_timing_btn", currentTimeStr);
	                editor.apply();
	                Btnpushing = false;//5S内没有动作，表明可以推送通知了
				} else {
					Btnpushing = true;//5S内已经标记过，不用推送
				}
				Log.v("cao","pir推送间隔是否大于5S"+Btnpushing);
			}
		}else {
			// Every old push, whatever its event, uses the PIR throttle key. When nothing is
			// stored yet, the given default string is parsed.
			prefs = context.getSharedPreferences("push_timing_pir", Context.MODE_PRIVATE);
			String t = prefs.getString("push_timing_pir", "1487315617185");
			long time1 = Long.valueOf(t);
			long time2 = Long.valueOf(currentTimeStr);
			Log.v("cao","间隔时间:"+(time2-time1));
            if (time2 - time1 > 5 * 1000) {//检测距上次PIR通知是否超过5S
				SharedPreferences pref = context.getSharedPreferences("push_timing_pir",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("push_timing_pir", currentTimeStr);
                editor.apply();
				Pirpushing = false;//5S内没有动作，表明可以推送通知了
            } else {
				Pirpushing = true;//可能已经推送过一次
			}
			Log.v("cao","pir推送间隔是否大于5S"+Pirpushing);
		}

			// Recent "pir" events share the same "push_timing_pir" stamp as old pushes, so both
			// kinds of event fall into one 5 s window.
			if(currentTime - pushTime < 60 * 1000 && event != null && "pir".equals(event)){
				prefs = context.getSharedPreferences("push_timing_pir", Context.MODE_PRIVATE);
				String t = prefs.getString("push_timing_pir", "1487315617185");
				long time1 = Long.valueOf(t);
				long time2 = Long.valueOf(currentTimeStr);
				Log.v("cao","间隔时间:"+(time2-time1));
				if (time2 - time1 > 5 * 1000) {
					SharedPreferences pref = context.getSharedPreferences("push_timing_pir",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("push_timing_pir", currentTimeStr);
					editor.apply();
					Pirpushing = false;//5S内没有动作，表明可以推送通知了
				} else {
					Pirpushing = true;//可能已经推送过一次
				}
				Log.v("cao","pir推送间隔是否大于5S"+Pirpushing);
			}

			//判断推送事件是否需要通知
			prefs = context.getSharedPreferences("switchAmotion",Context.MODE_PRIVATE);
			// Both switches default to "0", and only "1" enables the matching action.
			String switchAmotion = prefs.getString("switchAmotion", "0");
			prefs = context.getSharedPreferences("switchCall",Context.MODE_PRIVATE);
			String switchCall = prefs.getString("switchCall", "0");
			Log.v(TAG,"switchAmotion:"+switchAmotion+", switchCall: "+switchCall);

			if (currentTime - pushTime < 60 * 1000) {//实时处理：1分钟以内的推送
				//门铃按下：开启访客呼叫时启动ActivityCall语音接听
				if(event != null && "button".equals(event)){
					if("1".equals(switchCall)){
						// Notification id 0 is cancelled before the call screen opens.
						if(PushNotification.notificationManager != null){
							PushNotification.notificationManager.cancel(0);
						}
						Log.v("cao","Btnpushing" + Btnpushing);
						if(!Btnpushing){//5S内未处理过门铃动作则启动语音接听
							// Marks in the application state that the call came from a push.
							myApplication.setIspush(true);//推送事件标识
							Intent callIntent = new Intent(context,ActivityCall.class);
							callIntent.putExtra("notificationMsg",uuid);
							callIntent.putExtra("time",time);
							callIntent.putExtra("pushId",pushID);
							callIntent.putExtra("pushicon",icon);
							Log.v(TAG,"MyPushIntentService 启动ActivityCall");
							//需要从后台运行
							callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// The keyguard is disabled before startActivity so that the call
							// screen shows over the lock screen.
							disableKeyguard(context);
							context.startActivity(callIntent);
						}
						Log.v(TAG,"门铃点击事件");
					}else{
						Log.v(TAG,"没有开启访客呼叫通知 switchCall :"+switchCall);
					}
				}else{//门铃红外：5S内不再通知
					// Any recent event other than "button", including an empty or unknown event,
					// is handled here. It is gated by the motion switch and by Pirpushing.
					if("1".equals(switchAmotion)){
						if(!Pirpushing){

							String title = "The " + name + " motion Alarm";
							// The last argument is 0 when the message carries no video and 1 when
							// it has one.
							if(video.length() == 0){
								// The SimpleDateFormat renders pushTime as yyyy-MM-dd HH:mm:ss in
								// the device's default time zone.
								PushNotification.sendNotification(context,title , formatter.format(pushTime), uuid,0);//默认通知

							}else{
								PushNotification.sendNotification(context,title , formatter.format(pushTime), uuid,1);

							}

							Log.e("wl","门铃红外事件"+video.length());

						}else{
							Log.v(TAG,"5S前有门铃红外事件");
						}
					}else{
						Log.v(TAG,"没有开启移动物体检测通知 switchAmotion :"+switchAmotion);
					}

				}

			} else {//超过1分钟的推送，只发通知
				String formattedTime = formatter.format(pushTime);
				// Old pushes ignore both switches and use only the PIR throttle result. So a
				// button press more than a minute old yields a "Call Alarm" notification at most
				// once per 5 s window.
				if (!Pirpushing) {//和门铃按钮通知处理不一样
					String title = "The " + name + " Call Alarm";
					PushNotification.sendNotification(context, title, formattedTime, uuid,0);
				}
				Log.v(TAG, "5分钟前有人按门铃");
			}


		} catch (JSONException e) {
			Log.e(TAG, "Get message extra JSON error!");
		}

	}

}
