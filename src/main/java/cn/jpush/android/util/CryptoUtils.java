/*
 * Gathers static helpers that read device and app facts, check permissions and silent hours, hash
 * and encode text, and build intents that open an app, a rich page or the package installer. No
 * mutable state is shared: INSTANCE_ID is fixed when the class loads, and the device id lives in
 * PreferenceStore. handleDownloadedTask ties the intent helpers to the download types.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import cn.jpush.android.Constants;
import cn.jpush.android.JPushConfig;
import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.data.PackageDownloadTask;
import cn.jpush.android.data.RichPushTask;

import java.io.File;
import java.util.Calendar;
import java.util.UUID;

/** The device, permission, hash and intent helpers. */
public final class CryptoUtils {

    /**
     * A fresh random UUID each time the class loads, so it changes per process and is never
     * stored, unlike the device id.
     */
    private static final String INSTANCE_ID = UUID.randomUUID().toString();
    private static final String KEY_DEVICE_ID = "device_id";

    private CryptoUtils() {
    }

    public static String md5(String s) {
        // String.valueOf turns a null input into the text null before hashing, so null never
        // reaches toHash.
        return JThirdPlatFormInterface.toHash(String.valueOf(s));
    }

    public static String hash(String s) {
        return md5(s);
    }

    public static String base64Encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** One permission check: whether this app holds the permission. */
    public static boolean isAllowed(Context context, String permission) {
        try {
            // checkCallingOrSelfPermission grants when either the calling process or this app
            // holds the permission; any exception counts as not allowed.
            return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return isAllowed(context, permission);
    }

    public static boolean isWifiScanAllowed(Context context) {
        // Both Wi-Fi permissions are needed; the second is checked only when the first is held.
        return isAllowed(context, android.Manifest.permission.ACCESS_WIFI_STATE)
                && isAllowed(context, android.Manifest.permission.CHANGE_WIFI_STATE);
    }

    public static boolean isExternalStorageAvailable() {
        // A read-only mount has a different state string, so it counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing manager or no active network both give false.
        return info != null && info.isConnected();
    }

    /** Whether the receiver or activity class is declared in the app's manifest. */
    public static boolean isComponentDeclared(Context context, String className) {
        try {
            // The two flags make the package info fill its receivers and activities arrays, which
            // the loop searches for an exact class name match.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_RECEIVERS | PackageManager.GET_ACTIVITIES);
            for (ActivityInfo[] list : new ActivityInfo[][]{info.receivers, info.activities}) {
                // Either array is null when the manifest declares none of that kind, hence the
                // null check in the loop condition.
                for (int i = 0; list != null && i < list.length; i++) {
                    if (list[i].name.equals(className)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }

    /** Whether now lies in the silent hours of the settings. */
    public static boolean isSilentTime(Context context) {
        int start = JPushConfig.silenceStartHour;
        int end = JPushConfig.silenceEndHour;
        // Negative hours, or equal start and end hours, mean there is no silent period.
        if (start < 0 || end < 0 || start == end) {
            return false;
        }
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The end hour is exclusive, and when start exceeds end the span wraps midnight: start 22
        // and end 7 give true at 23 and at 3, but false at 7 and at 12.
        return start < end ? hour >= start && hour < end : hour >= start || hour < end;
    }

    /** One intent builder: the app of the message (its package, else this app) at its launch screen. */
    public static Intent createActivityIntent(Context context, DownloadTask task, boolean newTask) {
        // A null task or an empty appPackage falls back to this app's own package.
        String pkg = task == null || StringUtils.isEmpty(task.appPackage) ? context.getPackageName() : task.appPackage;
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        // getLaunchIntentForPackage gives null when the package has no launcher activity or is not
        // installed; a bare MAIN intent bound to the package stands in.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).setPackage(pkg);
        }
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static Intent buildNotificationIntent(Context context, DownloadTask task, boolean newTask) {
        return createActivityIntent(context, task, newTask);
    }

    /** The rich page of the message, else the app. */
    public static Intent createRichIntent(Context context, DownloadTask task) {
        // Only a RichPushTask with a non-empty targetUrl opens a view intent for that URL; every
        // other task opens the app.
        if (task instanceof RichPushTask && !StringUtils.isEmpty(((RichPushTask) task).targetUrl)) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(((RichPushTask) task).targetUrl))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return createActivityIntent(context, task, true);
    }

    public static void installPackage(Context context, String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** A silent download is used without asking: a package is installed when allowed, a message shown. */
    public static void handleDownloadedTask(Context context, DownloadTask task) {
        // Package tasks never reach NotificationHelper; they are installed only when autoInstall
        // is set and filePath is non-empty, and otherwise nothing happens.
        if (task instanceof PackageDownloadTask) {
            PackageDownloadTask pkg = (PackageDownloadTask) task;
            if (pkg.autoInstall && !StringUtils.isEmpty(pkg.filePath)) {
                installPackage(context, pkg.filePath);
            }
            return;
        }
        NotificationHelper.sendNotification(context, task);
    }

    public static String getAppKey(Context context) {
        return JPushConfig.getAppKey();
    }

    public static String getInstanceId() {
        return INSTANCE_ID;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The id of this device for reports: kept once made. */
    public static String getDeviceId(Context context) {
        // With no context there is nowhere to read or store the id, so null is returned.
        if (context == null) {
            return null;
        }
        PreferenceStore store = PreferenceStore.getInstance();
        String id = store.getString(context, KEY_DEVICE_ID, null);
        if (id == null) {
            // The first call hashes the Android id joined to a random UUID and stores the result,
            // so later calls return the same value until the preferences are cleared. A null
            // Android id still hashes, as the text null plus the UUID.
            id = md5(getAndroidId(context) + UUID.randomUUID());
            store.putString(context, KEY_DEVICE_ID, id);
        }
        return id;
    }

    public static String getDeviceIdentifier() {
        return Build.DEVICE;
    }

    public static String getDeviceInfo(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** The Wi-Fi hardware address when it can be read. */
    public static String getDeviceValue(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A missing Wi-Fi service or missing connection info gives null, as does any
            // exception.
            return wifi == null || wifi.getConnectionInfo() == null ? null : wifi.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            return null;
        }
    }

    /** The screen's density. */
    public static double getDecimalDeviceValue(Context context) {
        // Density is the scale from dp to pixels, e.g. 2.0 on a 320 dpi screen.
        return context.getResources().getDisplayMetrics().density;
    }

    public static String getClientHeader(Context context) {
        return context.getPackageName() + "/" + Constants.versionName;
    }

    public static String getNetworkTypeName(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "NR";
            default:
                // Codes not listed, such as NETWORK_TYPE_HSDPA, map to UNKNOWN.
                return "UNKNOWN";
        }
    }
}
