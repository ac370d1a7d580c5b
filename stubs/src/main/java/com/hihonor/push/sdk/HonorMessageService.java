// Stand-in for the Honor push SDK's service that an app extends. deliver plays the vendor's part:
// it creates the app's declared subclass, as the system would, and hands it a call.
package com.hihonor.push.sdk;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.function.Consumer;

public class HonorMessageService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(HonorPushDataMsg message) {
    }

    static void deliver(final Context context, final Consumer<HonorMessageService> call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                ServiceInfo[] services = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
                for (ServiceInfo info : services == null ? new ServiceInfo[0] : services) {
                    Class<?> cls;
                    try {
                        cls = Class.forName(info.name);
                    } catch (Throwable t) {
                        continue;
                    }
                    if (HonorMessageService.class.isAssignableFrom(cls)) {
                        HonorMessageService service = (HonorMessageService) cls.getDeclaredConstructor().newInstance();
                        service.attach(context, null, info.name, null, (Application) context.getApplicationContext(), null);
                        service.onCreate();
                        call.accept(service);
                        service.onDestroy();
                        return;
                    }
                }
            } catch (Throwable t) {
                Log.w("HonorMessageService", "deliver error:" + t);
            }
        });
    }
}
