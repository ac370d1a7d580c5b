package cn.jpush.android.resource;

import android.content.Context;
import android.text.TextUtils;

/**
 * Finds the app's drawables by name.
 */
public final class ResourceIdResolver {

    private ResourceIdResolver() {
    }

    /** The drawable (or mipmap) id of {@code name} in the app's package; 0 when there is none. */
    public static int resolveResourceId(Context context, String name) {
        if (context == null || TextUtils.isEmpty(name)) {
            return 0;
        }
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id != 0 ? id : context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
    }

    /** The app's icon, or the system's notification icon when the app has none. */
    public static int getDefaultSmallIcon(Context context) {
        int icon = context.getApplicationInfo().icon;
        return icon != 0 ? icon : android.R.drawable.stat_notify_chat;
    }
}
