package cn.jpush.android;

import android.app.Service;
import android.content.Context;

/** The SDK's running state and version. */
public final class Constants {

    /** The app's context, kept by the start. */
    public static Context appContext;
    /** The icon of the download progress notification. */
    public static int notificationIconId = android.R.drawable.stat_sys_download;
    /** Whether PushService may be started. */
    public static boolean serviceEnabled = true;
    /** The running PushService, null while it is not running. */
    public static Service serviceInstance;
    public static final int versionCode = 1;
    public static final String versionName = "1.0";

    private Constants() {
    }
}
