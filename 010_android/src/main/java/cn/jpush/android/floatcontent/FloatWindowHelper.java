package cn.jpush.android.floatcontent;

import android.content.Context;

/**
 * Where the overlay window sits.
 */
public final class FloatWindowHelper {

    /** The window's offset from the top of the screen: just below the status bar. */
    public static int getTopOffset(Context context) {
        return StatusBarHelper.getStatusBarHeight(context);
    }
}
