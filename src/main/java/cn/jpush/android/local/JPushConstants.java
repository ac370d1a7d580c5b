package cn.jpush.android.local;

import android.content.Context;

public class JPushConstants {
    private static Context appContext;

    /**
     * Keeps the application context of the given context and returns the one kept; a null context
     * returns the one kept by an earlier call.
     */
    public static Context getAppContext(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
        return appContext;
    }
}
