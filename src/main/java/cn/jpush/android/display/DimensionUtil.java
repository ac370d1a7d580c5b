/*
 * Converts dp to whole pixels by the screen density, rounding to the nearest: 16dp at density 2.75
 * gives 44px.
 */
package cn.jpush.android.display;

import android.content.Context;

public final class DimensionUtil {

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
