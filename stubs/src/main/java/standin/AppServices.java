// Shared by the vendor stand-ins: plays the system's part for a vendor service that an app extends.
// It creates the app's declared subclass of the given type, as the system would, and hands it a call,
// later, on the main thread.
package standin;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.function.Consumer;

public final class AppServices {

    private AppServices() {
    }

    public static <T extends Service> void deliver(final Context context, final Class<T> type, final Consumer<T> call) {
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
                    if (type.isAssignableFrom(cls)) {
                        T service = type.cast(cls.getDeclaredConstructor().newInstance());
                        service.attach(context, null, info.name, null, (Application) context.getApplicationContext(), null);
                        service.onCreate();
                        call.accept(service);
                        service.onDestroy();
                        return;
                    }
                }
            } catch (Throwable t) {
                Log.w(type.getSimpleName(), "deliver error:" + t);
            }
        });
    }
}
