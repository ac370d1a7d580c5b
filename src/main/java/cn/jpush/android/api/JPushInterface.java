package cn.jpush.android.api;

import android.content.Context;

import cn.jpush.android.data.JPushConfig;

/**
 * The SDK's start, as the app calls it.
 */
public class JPushInterface {

    private static Context appContext;

    public static void init(Context context) {
        init(context, null);
    }

    public static void init(Context context, JPushConfig config) {
        appContext = context.getApplicationContext();
    }
}
