// Stand-in for Firebase messaging's service that an app extends. deliver plays Firebase's part: it
// creates the app's declared subclass, as the system would, and hands it a call.
package com.google.firebase.messaging;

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

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    static void deliver(final Context context, final Consumer<FirebaseMessagingService> call) {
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
                    if (FirebaseMessagingService.class.isAssignableFrom(cls)) {
                        FirebaseMessagingService service = (FirebaseMessagingService) cls.getDeclaredConstructor().newInstance();
                        service.attach(context, null, info.name, null, (Application) context.getApplicationContext(), null);
                        service.onCreate();
                        call.accept(service);
                        service.onDestroy();
                        return;
                    }
                }
            } catch (Throwable t) {
                Log.w("FirebaseMessaging", "deliver error:" + t);
            }
        });
    }
}
