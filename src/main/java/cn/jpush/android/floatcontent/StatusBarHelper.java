package cn.jpush.android.floatcontent;

import android.content.Context;
import android.content.res.Resources;

/**
 * The status bar's height.
 */
public final class StatusBarHelper {

    /** The system's {@code status_bar_height}, or 24dp when the system has none. */
    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id != 0 ? res.getDimensionPixelSize(id) : Math.round(24f * res.getDisplayMetrics().density);
    }
}
