package cn.jpush.android.helper;

import android.content.Context;

/**
 * The stat reports of a message (a code per step) go to the core's report path, here the log.
 */
public final class ReportHelper {

    private static final String TAG = "ReportHelper";

    private ReportHelper() {
    }

    public static void report(String msgId, long code, Context context) {
        Logger.i(TAG, "report msg_id=" + msgId + " code=" + code);
    }
}
