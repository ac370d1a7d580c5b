package cn.jpush.android.common;

import android.content.Context;
import android.os.Bundle;

import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.store.RecordStore;

import org.json.JSONObject;

/**
 * The core as the scenarios helpers see it: its app context, the uid it was given at registration,
 * its report path and its actions.
 */
public class CoreHelper {

    private static final String TAG = "CoreHelper";

    /** Reports are kept for the core only while this is true. */
    public static volatile boolean enabled = true;

    /** True once the scenarios SDK has made the push start itself (see StartupHelper). */
    public static volatile boolean auxInitEnabled;

    private static volatile Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isInitialized(Context context) {
        return null != appContext;
    }

    /**
     * The uid the core keeps after a successful registration; 0 before.
     */
    public static long getUid(Context context) {
        return context.getSharedPreferences("cn.jpush.android.core", Context.MODE_PRIVATE).getLong("uid", 0L);
    }

    /**
     * Hands a report to the core: it is stored with its type and time until the core sends it.
     */
    public static void report(Context context, String type, JSONObject content) {
        if (!enabled) {
            return;
        }
        try {
            content.put("type", type);
            content.put("itime", System.currentTimeMillis() / 1000);
            RecordStore.addRecord(context, content);
            Logger.d(TAG, "report:" + content);
        } catch (Throwable e) {
            Logger.e(TAG, "report:" + e.getMessage(), e);
        }
    }

    public static void sendAction(Context context, String action, Bundle bundle) {
        JThirdPlatFormInterface.sendActionByJCore(context, bundle, action);
    }
}
