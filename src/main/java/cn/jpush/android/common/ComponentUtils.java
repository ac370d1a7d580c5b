package cn.jpush.android.common;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Finds a component that a package declares by the type its class extends.
 */
public class ComponentUtils {

    /**
     * The first receiver of the package whose class is a subclass of type, or null.
     */
    public static ComponentInfo getComponentInfo(Context context, String packageName, Class<?> type) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
            if (null == info.receivers) {
                return null;
            }
            for (ActivityInfo receiver : info.receivers) {
                try {
                    if (type.isAssignableFrom(Class.forName(receiver.name))) {
                        return receiver;
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
