/*
 * Finds the activity now in front of the app, returning the given context itself when it already
 * is an activity. Otherwise it reads the activity records of android.app.ActivityThread through
 * reflection and returns the first record whose paused flag is false. Any reflection failure is
 * logged and yields null.
 */
package cn.jpush.android.ui;

import android.app.Activity;
import android.content.Context;

import cn.jpush.android.helper.Logger;

import java.lang.reflect.Field;
import java.util.Map;

public class ActivityUtils {

    /** The app's resumed activity, from the activity records of the app's main thread; null when none. */
    public static Activity getCurrentActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        }
        try {
            Class<?> threadClass = Class.forName("android.app.ActivityThread");
            Object thread = threadClass.getMethod("currentActivityThread").invoke(null);
            Field activities = threadClass.getDeclaredField("mActivities");
            activities.setAccessible(true);
            // Returns the first unpaused record met in the map's iteration order, so when several
            // records are unpaused, that order decides which one is returned.
            for (Object record : ((Map<?, ?>) activities.get(thread)).values()) {
                Field paused = record.getClass().getDeclaredField("paused");
                paused.setAccessible(true);
                if (!paused.getBoolean(record)) {
                    Field activity = record.getClass().getDeclaredField("activity");
                    activity.setAccessible(true);
                    return (Activity) activity.get(record);
                }
            }
        } catch (Throwable e) {
            Logger.error("ActivityUtils", "getCurrentActivity failed, " + e.getMessage());
        }
        return null;
    }
}
