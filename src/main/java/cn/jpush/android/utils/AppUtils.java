/*
 * Small app helpers: a foreground check that matches this process's pid against the system's
 * running-process list, an MD5 wrapper that maps empty text to "", and an installed-package check
 * that refuses a null context.
 */
package cn.jpush.android.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import cn.jpush.android.helpers.AppStateHelper;
import cn.jpush.android.util.CryptoUtils;

import java.util.List;

public class AppUtils {

    /** Whether this app's own process is the one in the foreground. */
    public static boolean isForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing service or a null list both end as false, never as foreground.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // Only this process's own entry counts; other processes of the same app are ignored.
            if (info.pid == pid) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /** Lower-case hex MD5 of the text; "" for an empty text. */
    public static String md5(String text) {
        return TextUtils.isEmpty(text) ? "" : CryptoUtils.md5(text);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return context != null && AppStateHelper.isAppInstalled(packageName, 0, context);
    }
}
