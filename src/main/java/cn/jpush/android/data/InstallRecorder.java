package cn.jpush.android.data;

import android.content.Context;

/**
 * Remembers which message a downloaded package came from, so that its install can be told apart.
 */
public final class InstallRecorder {

    static final String PREFS = "cn.jpush.android.install";

    private InstallRecorder() {
    }

    public static void record(Context context, DownloadTask task, String packageName, String extraInfo) {
        if (packageName == null || packageName.length() == 0) {
            return;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(packageName, task.messageId + (extraInfo == null ? "" : "," + extraInfo)).apply();
    }
}
