/*
 * Plays a looping alarm sound while a client is bound. onBind picks a default tone and starts a
 * MediaPlayer on the alarm stream, onUnbind stops it and onDestroy releases it. The binder hands
 * the bound client this service instance.
 */
package com.jaltevel.smartview.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;

public class PushSoundService extends Service {

    /**
     * Created in playSound on each bind. onUnbind and onDestroy use it, so they rely on onBind
     * having run first.
     */
    private MediaPlayer mMediaPlayer;

    private static String TAG = PushSoundService.class.getSimpleName();

    private MyBinder mBinder = new MyBinder();

    public class MyBinder extends Binder {
        public PushSoundService getService() {
            return PushSoundService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        mMediaPlayer.release();
        super.onDestroy();
    }


    @Override
    public boolean onUnbind(Intent intent) {
        // stop() halts playback but keeps the player; it is freed only by release() in onDestroy.
        mMediaPlayer.stop();//关闭提示音
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Sound starts during binding, before the binder is returned to the client.
        playSound(this, getAlarmUri());
        return mBinder;
    }

    /*************************************************************************************************************************************
     *******
     ****************************************  播 放 铃 声 ************************************************************************************
     ******
     ************************************************************************************************************************************/
    private void playSound(Context context, Uri alert) {
        Log.v(TAG, "开始播放铃声！！");
        mMediaPlayer = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback with the screen off; Android
        // requires the WAKE_LOCK permission for it.
        mMediaPlayer.setWakeMode(this.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        try {
            mMediaPlayer.setDataSource(context, alert);
            final AudioManager audioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
            // With the alarm stream volume at 0, the player is never prepared or started and stays
            // silent.
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                // prepare() blocks until the data source is ready, so start() below can begin
                // playback at once.
                mMediaPlayer.prepare();
                mMediaPlayer.setLooping(true);
                mMediaPlayer.start();
                Log.v(TAG, "开始播放铃声！！");
            }
        } catch (IOException e) {
            System.out.println("OOPS");
            Log.v(TAG, "开始播放铃声失败！！");
        }
    }

    /*************************************************************************************************************************************
     *******
     **************************************** 获 取 铃 声 地 址 *********************************************************************************
     ******
     ************************************************************************************************************************************/
    //Get an alarm sound. Try for an alarm. If none set, try notification,
    //Otherwise, ringtone.
    private Uri getAlarmUri() {
        Uri alert = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_ALARM);
        // getDefaultUri can return null, and each fallback type is tried only in that case.
        if (alert == null) {
            alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (alert == null) {
                alert = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }
        return alert;
    }

}
