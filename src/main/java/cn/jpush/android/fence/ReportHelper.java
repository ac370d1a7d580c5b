/*
 * Packs tag-sync results and triggered scenario events into JSON objects and hands them to
 * CoreHelper.report under the event names scenarios_tags and scenarios_msg. Any failure while
 * building or reporting is caught and logged, so callers never see an exception from either
 * method.
 */
package cn.jpush.android.fence;

import android.content.Context;

import cn.jpush.android.common.CoreHelper;
import cn.jpush.android.helper.Logger;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportHelper {

    /**
     * The status code goes under tcode and the tag set is sent as a JSON array, one entry per tag.
     */
    public static void reportTags(Context context, int code, Set<String> tags) {
        try {
            JSONArray array = new JSONArray();
            for (String tag : tags) {
                array.put(tag);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("tcode", code);
            jsonObject.put("tags", array);
            CoreHelper.report(context, "scenarios_tags", jsonObject);
        } catch (Throwable e) {
            Logger.e("ReportHelper", "reportTags:" + e.getMessage(), e);
        }
    }

    /**
     * Policy results go under wifi_name for type 2 and under tags for type 1, and are left out for
     * any other type; the message title, content and url are nested under carry.
     */
    public static void reportScenarios(Context context, int policyType, String fenceId
            , String geoId, String groupId, ArrayList<String> policyResult
            , boolean justPresent, int fenceType, String url, String title, String content) {
        try {
            JSONArray array = new JSONArray();
            // A null policyResult throws here and lands in the catch below, so no event is
            // reported for it.
            for (String result : policyResult) {
                array.put(result);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("groupId", groupId);
            jsonObject.put("fenceId", fenceId);
            jsonObject.put("geoId", geoId);
            jsonObject.put("policyType", policyType);
            if (2 == policyType) {
                jsonObject.put("wifi_name", array);
            } else if (1 == policyType) {
                jsonObject.put("tags", array);
            }
            jsonObject.put("justPresent", justPresent);
            jsonObject.put("fenceType", fenceType);

            JSONObject carry = new JSONObject();
            carry.put("title", title);
            carry.put("content", content);
            carry.put("url", url);

            jsonObject.put("carry", carry);
            CoreHelper.report(context, "scenarios_msg", jsonObject);
        } catch (Throwable e) {
            Logger.e("ReportHelper", "reportTags:" + e.getMessage(), e);
        }
    }

}
