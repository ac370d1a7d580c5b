/*
 * Converts dp to pixels for a context by forwarding to DimensionUtil.
 */
package cn.jpush.android.util;

import android.content.Context;

import cn.jpush.android.display.DimensionUtil;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static int dpToPx(Context context, float dp) {
        return DimensionUtil.dpToPx(context, dp);
    }
}
