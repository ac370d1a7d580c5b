/*
 * Maps full style-type names and their short aliases to the full name, and reads a display time
 * from JSON with a fallback default.
 */
package cn.jpush.android.floatcontent;

import org.json.JSONObject;

public final class FloatStyleHelper {

    public static String normalizeStyleType(String styleType) {
        String t = styleType == null ? "" : styleType.trim();
        if (t.isEmpty()) {
            return "";
        }
        if ("overlay".equals(t) || "o".equals(t)) {
            return "overlay";
        }
        if ("custom_notification".equals(t) || "cn".equals(t)) {
            return "custom_notification";
        }
        if ("standard_notification".equals(t) || "sn".equals(t)) {
            return "standard_notification";
        }
        if ("activity".equals(t) || "a".equals(t)) {
            return "activity";
        }
        // Unknown values come back trimmed but otherwise unchanged; null or blank input gives "".
        return t;
    }

    public static int getShowTime(JSONObject data) {
        int showTime = data != null ? data.optInt("show_time", 5) : 5;
        // Out-of-range values such as 0 or 15 reset to 5 rather than to the nearest bound; a
        // missing or non-numeric show_time also yields 5.
        if (showTime < 1 || showTime > 10) {
            showTime = 5;
        }
        return showTime;
    }
}
