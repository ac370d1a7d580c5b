package cn.jpush.android.helper;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports what happened to a message. Each report is kept, as JSON, among the pending reports
 * (shared preferences {@link #PREFS}, key {@link #KEY_PENDING}) until they are uploaded.
 */
public final class ReportHelper {

    public static final String PREFS = "cn.jpush.android.report";
    public static final String KEY_PENDING = "pending";

    private ReportHelper() {
    }

    /** The stat report of a message step (e.g. 1018 notification shown); kept like an action. */
    public static void report(String msgId, long code, Context context) {
        reportAction(msgId, (int) code, context);
    }

    public static void reportAction(String msgId, int action, Context context) {
        try {
            JSONObject report = new JSONObject();
            report.put("msg_id", msgId);
            report.put("result", action);
            report.put("itime", System.currentTimeMillis() / 1000);
            synchronized (ReportHelper.class) {
                SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                JSONArray pending = new JSONArray(sp.getString(KEY_PENDING, "[]"));
                pending.put(report);
                sp.edit().putString(KEY_PENDING, pending.toString()).apply();
            }
        } catch (JSONException e) {
            Logger.w("ReportHelper", "reportAction failed: " + e);
        }
    }
}
