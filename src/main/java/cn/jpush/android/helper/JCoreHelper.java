package cn.jpush.android.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class JCoreHelper {
    private static final String TAG = "JCoreHelper";
    private static final int CORE_VERSION = 500;
    private static final int PUSH_VERSION = 560;

    /** The app's key, from its manifest meta-data PUSH_APPKEY; null when it has none. */
    public static String getAppKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("PUSH_APPKEY");
        } catch (Throwable e) {
            Logger.w(TAG, "getAppKey error:" + e);
            return null;
        }
    }

    public static int getJCoreSDKVersionInt() {
        return CORE_VERSION;
    }

    public static int getJPushSDKVersionInt() {
        return PUSH_VERSION;
    }

    /** The package's info with the given flags, or null when it is not installed. */
    public static PackageInfo getPackageInfo(Context context, String packageName, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, flags);
        } catch (Throwable e) {
            Logger.w(TAG, "getPackageInfo error:" + e);
            return null;
        }
    }
}
