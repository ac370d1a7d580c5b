/*
 * Caches fence-detail JSON per fence id, and a boolean switch, in a private preferences file that
 * is opened on first use and reused afterwards.
 */
package cn.jpush.android.store;

import android.content.Context;
import android.content.SharedPreferences;

public class FenceStore {

    private static SharedPreferences prefs;

    private static void initPrefs(Context context) {
        prefs = context.getSharedPreferences("cn.jpush.scenarios.config", Context.MODE_PRIVATE);
    }

    /**
     * The preferences object is held in a static field, so the Context passed first opens it for
     * all later calls in the process.
     */
    private static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            initPrefs(context);
        }
        return prefs;
    }

    public static String getFenceInfo(Context context, String fenceId) {
        // Unknown ids return "{}", which parseFenceIdInfo turns into empty fields rather than
        // null.
        return getPrefs(context).getString("fi_" + fenceId, "{}");
    }

    public static void saveFenceInfo(Context context, String fenceId, String json) {
        getPrefs(context).edit()
                .putString("fi_" + fenceId, json)
                .apply();
    }

    public static boolean getFenceSwitch(Context context, boolean defaultValue) {
        return getPrefs(context).getBoolean("it_", defaultValue);
    }

    public static void setFenceSwitch(Context context, boolean state) {
        getPrefs(context).edit()
                .putBoolean("it_", state)
                .apply();
    }


}
