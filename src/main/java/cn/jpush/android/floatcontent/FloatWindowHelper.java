package cn.jpush.android.floatcontent;

import android.content.Context;

/**
 * Float-window (overlay) helpers: the permission and where the overlay window sits.
 */
public final class FloatWindowHelper {

    /**
     * Whether the app may draw over other apps.
     */
    public static boolean getFloatWindowPermission(Context context) {
        return FloatPermissionHelper.canDrawOverlays(context);
    }

    /** The window's offset from the top of the screen: just below the status bar. */
    public static int getTopOffset(Context context) {
        return StatusBarHelper.getStatusBarHeight(context);
    }
}
