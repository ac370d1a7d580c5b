package cn.jpush.android.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The app's location-kit app id, from its manifest:
 * {@code <meta-data android:name="com.huawei.hms.client.appid" android:value="appid=..." />}.
 */
public class AppConfig {

    private static final String META_APP_ID = "com.huawei.hms.client.appid";
    private static final String PREFIX = "appid=";

    /**
     * The id without its "appid=" prefix; "" when the meta-data is missing.
     */
    public static String getAppId(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = null == metaData ? null : metaData.get(META_APP_ID);
            if (null == value) {
                return "";
            }
            String appId = String.valueOf(value).trim();
            return appId.startsWith(PREFIX) ? appId.substring(PREFIX.length()) : appId;
        } catch (Throwable e) {
            return "";
        }
    }
}
