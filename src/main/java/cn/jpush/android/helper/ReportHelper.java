/*
 * Sends per-message status reports. Both short overloads forward to the four-argument report with
 * a null extra, which builds one JSON record and hands it to CoreHelper.report under the
 * "msg_status" type.
 */
package cn.jpush.android.helper;

import android.content.Context;

import cn.jpush.android.common.CoreHelper;

import org.json.JSONObject;

/**
 * Reports a message's state codes: one JSON record (msg_id, result code, extra) a report, handed to
 * the core's report path.
 */
public class ReportHelper {

    private static final String TAG = "ReportHelper";

    public static void reportAction(String msgId, int action, Context context) {
        report(msgId, action, null, context);
    }

    public static void report(String msgId, long code, Context context) {
        report(msgId, code, null, context);
    }

    public static void report(String msgId, long code, JSONObject extra, Context context) {
        try {
            JSONObject record = new JSONObject();
            // A null id is sent as an empty string, so the record still carries the msg_id key.
            record.put("msg_id", msgId == null ? "" : msgId);
            record.put("result", code);
            if (extra != null) {
                record.put("extra", extra);
            }
            Logger.i(TAG, "report msg_id=" + msgId + " code=" + code);
            CoreHelper.report(context, "msg_status", record);
        } catch (Throwable e) {
            Logger.w(TAG, "report failed, " + e.getMessage());
        }
    }
}
