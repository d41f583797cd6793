package com;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 保活服务：MainActivity 启动后一直运行，保持应用进程存活
 */
public class GrayService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
}
