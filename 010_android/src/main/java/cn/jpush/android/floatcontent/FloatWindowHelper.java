package cn.jpush.android.floatcontent;

import android.content.Context;
import android.provider.Settings;

/**
 * Float-window (overlay) helpers.
 */
public class FloatWindowHelper {

    /**
     * Whether the app may draw over other apps.
     */
    public static boolean getFloatWindowPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }
}
