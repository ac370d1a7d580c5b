package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.jpush.android.Constants;

/** The SDK's long-running service: while it runs, Constants.serviceInstance names it. */
public class PushService extends Service {

    /** The thread the service runs on; notifications are not built on it. */
    public static long serviceThreadId = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        serviceThreadId = Thread.currentThread().getId();
        Constants.serviceInstance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Constants.serviceInstance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
