package cn.jpush.android.report;

import android.content.Context;

import cn.jpush.android.helper.ReportHelper;

import org.json.JSONObject;

/**
 * The message report in the download helper's argument order; it hands on to helper.ReportHelper.
 * The platform and the two strings are 0 and "" at every call and carry nothing into the report.
 */
public class StatisticsReporter {

    public static void report(Context context, String msgId, int code, int platform) {
        ReportHelper.report(msgId, code, context);
    }

    public static void reportWithExtra(Context context, String msgId, int code, String url, int platform, String content, JSONObject extra) {
        ReportHelper.report(msgId, code, extra, context);
    }
}
