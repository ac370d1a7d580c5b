/*
 * Stores typed Key entries in one private preferences file. get reads the raw stored object and
 * casts it to the key's type, or gives the key's default when nothing is stored under that name;
 * set writes each key's pending value and commits them together.
 */
package cn.jpush.android.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preferences, read and written through typed {@link Key}s.
 */
public class Sp {
    private static final String FILE = "cn.jpush.android.sp";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Context context, Key<T> key) {
        Object value = prefs(context).getAll().get(key.name);
        return value == null ? key.defaultValue : (T) value;
    }

    public static void set(Context context, Key<?>... keys) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (Key<?> key : keys) {
            // Only an Integer goes through putInt; any other value is cast to String.
            if (key.value instanceof Integer) {
                editor.putInt(key.name, (Integer) key.value);
            } else {
                editor.putString(key.name, (String) key.value);
            }
        }
        editor.commit();
    }
}
