/*
 * Checks the permissions needed to show a float message: drawing over other apps, and posting
 * notifications. Each check also accounts for Android versions that lack the permission or the
 * setting.
 */
package cn.jpush.android.floatcontent;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

/**
 * Whether the app may show an overlay window or post a notification.
 */
public final class FloatPermissionHelper {

    /**
     * Below API 23 the overlay permission is granted at install, so the answer is always true.
     */
    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * From API 33 the POST_NOTIFICATIONS runtime permission must be granted; the app-level switch
     * is then checked from API 24, and earlier versions only need the service to exist.
     */
    public static boolean canPostNotification(Context context) {
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || nm.areNotificationsEnabled());
    }
}
