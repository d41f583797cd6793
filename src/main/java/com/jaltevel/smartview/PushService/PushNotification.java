/*
 * Builds and posts one system notification whose tap target depends on a stored user flag and a
 * push type. Only the stored YES value leads to the device screens, where the type chooses
 * doorbell or camera; any other value leads to UserActivity. The chosen intent is wrapped in a
 * one-shot PendingIntent and posted under a fixed id.
 */
package com.jaltevel.smartview.PushService;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.jaltevel.smartview.GlobalDefinition;
import com.jaltevel.smartview.R;
import com.jaltevel.smartview.camera.ActivityCamerasAll;
import com.jaltevel.smartview.mycenter.ActivityCallInfo;
import com.jaltevel.smartview.user.UserActivity;

public class PushNotification {
	
	/**
	 * Both are overwritten on every sendNotification call, so they hold only the latest builder
	 * and manager.
	 */
	public static NotificationCompat.Builder notificationBuilder = null;
	public static NotificationManager notificationManager;
	
	public static void sendNotification(Context mContext, String title, String messageBody, String uid, int type) {
		
		Intent intent = null;
		
		SharedPreferences userSP = mContext.getSharedPreferences("user_has_user", Context.MODE_PRIVATE);
		// NO is the fallback when nothing is stored. Only YES opens the doorbell or camera screens;
		// any other value opens UserActivity.
		int userHasUser = userSP.getInt("user_has_user", GlobalDefinition.NO);
		Log.e("wl", "我需要的video的值~~" + type);
		if(GlobalDefinition.YES == userHasUser){
			// Type 0 opens the call details and type 1 the camera list, and both pass uid as the
			// "uuid" extra.
			switch (type){
			case 0:
				intent = new Intent(mContext, ActivityCallInfo.class);
			    intent.putExtra("uuid", uid);
			    Log.i("wl", "触发门铃");
				break;
				
			case 1:
				intent = new Intent(mContext, ActivityCamerasAll.class);
				intent.putExtra("uuid", uid);
				Log.i("wl", "触发摄像头");
				break;
			}
		}else{
			intent = new Intent(mContext, UserActivity.class);
		}
		// With CLEAR_TOP, if the target activity is already in the task, the activities above it
		// are closed instead of a new copy being stacked on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// FLAG_ONE_SHOT lets this PendingIntent fire only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		Uri defaultSoundUri = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION);
		Log.v("cao", "红外提示音"+defaultSoundUri);
           notificationBuilder  =  new NotificationCompat.Builder(mContext) 
				.setSmallIcon(R.drawable.ic_launcher)  //设置图标
		  	    .setContentTitle(title)  //标题
		  	    .setContentText(messageBody)   // 下面需要显示的信息(正文)
		  	    .setAutoCancel(true) //用户触摸时自动关闭
		  	    .setSound(defaultSoundUri) //设置通知铃声
		  	    .setDefaults(Notification.DEFAULT_ALL) //// 属性为默认
		        .setContentIntent(pendingIntent); //设置通知的点击事件
           
           
              notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE); 
		          // The fixed id 0 means each new notification replaces any one still shown
		          // instead of adding another.
		          notificationManager.notify(0, notificationBuilder.build());
	
	}
}
