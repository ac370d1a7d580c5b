/*
 * Stores longs and strings for the SDK in one private SharedPreferences file. The file is reopened
 * by name on every call, so the singleton keeps no state of its own.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's own preferences. */
public final class PreferenceStore {

    private static final PreferenceStore INSTANCE = new PreferenceStore();

    private PreferenceStore() {
    }

    public static PreferenceStore getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("cn.jpush.android.prefs", Context.MODE_PRIVATE);
    }

    public void putLong(Context context, String key, long value) {
        // apply writes to disk in the background, yet a read straight after still sees the new
        // value in memory.
        prefs(context).edit().putLong(key, value).apply();
    }

    public long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }
}
