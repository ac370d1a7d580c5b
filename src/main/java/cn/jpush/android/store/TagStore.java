/*
 * Persists the last accepted tag set and two counters, fct and fcta, in a private preferences file
 * opened on first use. TagLabelHelper saves tags after a successful send and advances fct, and
 * ScenariosHelper advances fcta.
 */
package cn.jpush.android.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.Set;

public class TagStore {

    private static SharedPreferences prefs;

    private static void initPrefs(Context context) {
        prefs = context.getSharedPreferences("cn.jpush.scenarios.ts.config", Context.MODE_PRIVATE);
    }

    private static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            initPrefs(context);
        }
        return prefs;
    }

    // 返回副本，SharedPreferences 返回的集合不可直接修改
    public static Set<String> getTags(Context context) {
        return new LinkedHashSet<>(getPrefs(context).getStringSet("ts", new LinkedHashSet<String>()));
    }

    /**
     * Replaces the whole stored set; actions that add or remove tags first merge with getTags
     * before calling here.
     */
    public static void saveTags(Context context, Set<String> tags) {
        getPrefs(context).edit()
                .putStringSet("ts", tags)
                .apply();
    }

    /**
     * Callers pass their own default: TagLabelHelper uses 0 for fct and ScenariosHelper uses 1 for
     * fcta, so the two counters start from different values.
     */
    public static int getFenceCount(Context context, int defaultValue) {
        return getPrefs(context).getInt("fct", defaultValue);
    }

    public static void setFenceCount(Context context, int fenceCount) {
        getPrefs(context).edit()
                .putInt("fct", fenceCount)
                .apply();
    }

    public static int getFenceCountAppid(Context context, int defaultValue) {
        return getPrefs(context).getInt("fcta", defaultValue);
    }

    public static void setFenceCountAppid(Context context, int fenceCount) {
        getPrefs(context).edit()
                .putInt("fcta", fenceCount)
                .apply();
    }

}
