package cn.jpush.android;

import android.content.Context;

/**
 * The SDK's static settings. The app (or the start) fills them; unset, the SDK is not initialized
 * and sends no statistics.
 */
public final class JPushConfig {

    public static String appKey;
    public static long appId;
    public static String secret;
    public static String userId;
    public static String versionName;
    public static String configInfo;
    public static String configDetail;
    public static String reportValue;
    public static boolean reportEnabled = true;
    public static int maxNotificationCount = 5;
    /** Silent hours (0-23), start inclusive, end exclusive; -1 when unset. */
    public static int silenceStartHour = -1;
    public static int silenceEndHour = -1;
    private static final long START_TIME = System.currentTimeMillis();

    private JPushConfig() {
    }

    public static boolean isInitialized() {
        return appKey != null && appKey.length() > 0;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static long getAppId() {
        return appId;
    }

    public static String getSecret() {
        return secret;
    }

    public static String getUserId() {
        return userId;
    }

    public static String getVersionName() {
        return versionName;
    }

    public static String getConfigInfo() {
        return configInfo;
    }

    public static String getConfigDetail() {
        return configDetail;
    }

    public static String getReportValue() {
        return reportValue;
    }

    /** The identifier that crash reports carry: the app key. */
    public static String getIdentifier() {
        return appKey;
    }

    /** The time the reported statistics were gathered from: the start of this process. */
    public static long getReportTime() {
        return START_TIME;
    }

    public static boolean isReportEnabled() {
        return reportEnabled;
    }

    public static boolean isReportAllowed() {
        return reportEnabled && isInitialized();
    }

    public static int getMaxNotificationCount(Context context) {
        return maxNotificationCount;
    }
}
