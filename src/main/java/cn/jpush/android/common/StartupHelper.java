package cn.jpush.android.common;

import android.content.Context;

/**
 * Runs just before the scenarios SDK makes the push start on the app's behalf.
 */
public class StartupHelper {

    public static void prepare(Context context) {
        CoreHelper.auxInitEnabled = true;
    }
}
