/*
 * Builds JSON payloads for three scenario events and hands each to CoreHelper.report under its own
 * event name: scenarios_state, scenarios_tags and scenarios_msg. Each method logs and swallows any
 * exception, so a failed report is dropped and never reaches the caller. The init field is
 * inverted: 0 when the core is initialized, 1 when it is not.
 */
package cn.jpush.android.scenarios.helper;

import android.content.Context;
import android.os.Build;

import cn.jpush.android.action.ActionBroadcaster;
import cn.jpush.android.common.CoreHelper;
import cn.jpush.android.floatcontent.FloatWindowHelper;
import cn.jpush.android.helper.Logger;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportHelper {

    /**
     * Called from LabelHelper.setFenceSwitch; hw_state and hw_code carry the attempted switch
     * state and the provider result code.
     */
    public static void reportScenariosState(Context context, int state, int code) {
        try {
            JSONObject object = new JSONObject();
            object.put("hw_state", state);
            object.put("hw_code", code);
            object.put("init", CoreHelper.isInitialized(context) ? 0 : 1);
            object.put("uid", CoreHelper.getUid(context));

            CoreHelper.report(context, "scenarios_state", object);
        } catch (Throwable throwable) {
            Logger.e("ReportHelper", "reportScenariosState:" + throwable.getMessage(), throwable);
        }
    }

    /**
     * A null tags set throws inside the try, so the whole report is skipped rather than sent
     * without tags.
     */
    public static void reportTags(Context context, int code, Set<String> tags) {
        try {
            JSONArray array = new JSONArray();
            for (String tag : tags) {
                array.put(tag);
            }
            JSONObject object = new JSONObject();
            object.put("tcode", code);
            object.put("tags", array);
            CoreHelper.report(context, "scenarios_tags", object);
        } catch (Throwable throwable) {
            Logger.e("ReportHelper", "reportTags:" + throwable.getMessage(), throwable);
        }
    }

    public static void reportMsg(Context context, int policyType, String fenceId, String geoId,
                                 String groupId, String title, ArrayList<String> ids, boolean justPresent, int fenceType,
                                 String carryUrl, String carryTitle, String carryContent, String action) {
        try {
            JSONArray array = new JSONArray();
            // The same ids array is filed under wifi_name for policy type 2, under tags for type
            // 1, and omitted for any other type; null ids drops the report.
            for (String tag : ids) {
                array.put(tag);
            }
            JSONObject object = new JSONObject();
            object.put("groupId", groupId);
            object.put("groupName", title);
            object.put("fenceId", fenceId);
            object.put("geoId", geoId);
            object.put("policyType", policyType);
            if (2 == policyType) {
                object.put("wifi_name", array);
            } else if (1 == policyType){
                object.put("tags", array);
            }
            object.put("justPresent", justPresent);
            object.put("fenceType", fenceType);
            JSONObject carry = new JSONObject();
            carry.put("title", carryTitle);
            carry.put("content", carryContent);
            carry.put("url", carryUrl);
            object.put("carry", carry);
            object.put("init", CoreHelper.isInitialized(context) ? 0 : 1);
            object.put("uid", CoreHelper.getUid(context));
            // Inverted like init: 0 when auxInitEnabled is true, 1 when it is false.
            object.put("aux_init_disabled", CoreHelper.auxInitEnabled ? 0 : 1);
            object.put("repeat", 0);
            object.put("float_window", FloatWindowHelper.getFloatWindowPermission(context));
            // Stored as a boolean, true only when the notification state equals 1.
            object.put("notification_enabled", ActionBroadcaster.getNotificationState(context) == 1);
            object.put("action", action);
            object.put("android_ver", Build.VERSION.SDK_INT);
            CoreHelper.report(context, "scenarios_msg", object);
        } catch (Throwable throwable) {
            Logger.e("ReportHelper", "reportMsg:" + throwable.getMessage(), throwable);
        }
    }

}
