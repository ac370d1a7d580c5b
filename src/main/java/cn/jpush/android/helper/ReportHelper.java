package cn.jpush.android.helper;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.common.HttpHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Reports a message's state codes: one JSON record (msg_id, result code, time, extra) a report,
 * posted in order to the report server.
 */
public class ReportHelper {

    private static final String TAG = "ReportHelper";

    /** The report server's address: a setting that a run or a test points at its server; unset, reports are only logged. */
    public static volatile String reportUrl = System.getProperty("push.report.url");

    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();

    public static void reportAction(String msgId, int action, Context context) {
        report(msgId, action, null, context);
    }

    public static void report(String msgId, long code, Context context) {
        report(msgId, code, null, context);
    }

    public static void report(String msgId, long code, JSONObject extra, Context context) {
        try {
            JSONObject record = new JSONObject();
            record.put("msg_id", msgId == null ? "" : msgId);
            record.put("result", code);
            record.put("itime", System.currentTimeMillis() / 1000);
            if (extra != null) {
                record.put("extra", extra);
            }
            Logger.i(TAG, "report msg_id=" + msgId + " code=" + code);
            final String url = reportUrl;
            if (TextUtils.isEmpty(url)) {
                return;
            }
            final String body = record.toString();
            SENDER.execute(() -> Logger.d(TAG, "report sent, code "
                    + HttpHelper.post(url, body, context, false, 1, 0).getCode()));
        } catch (Throwable e) {
            Logger.w(TAG, "report failed, " + e.getMessage());
        }
    }
}
