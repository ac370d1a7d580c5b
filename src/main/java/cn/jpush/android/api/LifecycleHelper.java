/*
 * Keeps static state for activity lifecycle tracking and registers one shared listener on the
 * Application. The state is a first-launch flag, a public enable switch, a tag string, a map of
 * counters, and the names of the last created, resumed and paused activities. The static
 * initializer sets all of these once.
 */
package cn.jpush.android.api;

import android.app.Application;

import java.util.HashMap;

public final class LifecycleHelper {

    static boolean firstLaunch = true;
    public static boolean sEnabled = false;
    static String sTag;
    static HashMap<String, Integer> counters;
    static String createdActivity;
    static String resumedActivity;
    static String pausedActivity;
    private static ActivityLifecycleListener listener;

    static {
        // Reverses the XOR obfuscation of the string
        char[] chars = "".toCharArray();
        // Each char is XORed with a key that repeats every five positions, and the result is
        // interned into sTag.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 22;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        sTag = new String(chars).intern();
        counters = new HashMap<>();
        createdActivity = null;
        resumedActivity = null;
        pausedActivity = null;
    }

    /**
     * Creates the listener lazily and unregisters it before registering it again. Repeated calls
     * therefore reuse the same instance instead of adding it a second time.
     */
    public static void registerCallbacks(Application application) {
        if (listener == null) {
            listener = new ActivityLifecycleListener();
        }
        application.unregisterActivityLifecycleCallbacks(listener);
        application.registerActivityLifecycleCallbacks(listener);
    }

    /**
     * Clears firstLaunch and returns false whatever value is passed.
     */
    static boolean resetFirstLaunch(boolean value) {
        firstLaunch = false;
        return false;
    }
}
