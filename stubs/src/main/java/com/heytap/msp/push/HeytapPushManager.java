// Stand-in for the OPPO (Heytap) push SDK: only the members this project calls. It registers the
// app with a registration id made from its package and credentials and answers, later, through the
// callback the caller gives, as the vendor's service does.
package com.heytap.msp.push;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.Arrays;
import java.util.UUID;

public class HeytapPushManager {
    private static Context context;
    private static ICallBackResultService callback;
    private static String registerId;
    private static boolean paused;

    public static void init(Context ctx, boolean debug) {
        context = ctx.getApplicationContext();
    }

    /** The vendor's push service is on this maker's devices only. */
    public static boolean isSupportPush(Context ctx) {
        return Arrays.asList("OPPO", "REALME", "ONEPLUS").contains(Build.MANUFACTURER.toUpperCase());
    }

    public static String getSDKVersionName() {
        return "stand-in";
    }

    public static void register(Context ctx, String appKey, String appSecret, ICallBackResultService cb) {
        context = ctx.getApplicationContext();
        callback = cb;
        final String pkg = ctx.getPackageName();
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            post(() -> cb.onRegister(-1, null, pkg, "appKey or appSecret was empty"));
            return;
        }
        registerId = UUID.nameUUIDFromBytes((pkg + ":" + appKey + ":" + appSecret).getBytes()).toString();
        final String id = registerId;
        post(() -> cb.onRegister(0, id, pkg, null));
    }

    public static void getPushStatus() {
        final ICallBackResultService cb = callback;
        final int status = paused ? 1 : 0;
        if (cb != null) {
            post(() -> cb.onGetPushStatus(0, status));
        }
    }

    public static void pausePush() {
        paused = true;
    }

    public static void resumePush() {
        paused = false;
    }

    public static String getRegisterID() {
        return registerId;
    }

    public static void clearNotifications() {
        if (context != null) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        }
    }

    public static void unRegister() {
        registerId = null;
        final ICallBackResultService cb = callback;
        if (cb != null) {
            post(() -> cb.onUnRegister(0, null, null));
        }
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
