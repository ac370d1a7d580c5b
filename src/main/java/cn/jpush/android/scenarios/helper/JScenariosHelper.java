/*
 * Logic behind the JScenarios facade. init starts JPush only when an app id is configured and a
 * user JCallBack exists. Tag results, fence queries and incoming scenario intents are each moved
 * onto TaskExecutor. ScenariosImp.handleIntent reads an event from intent extras and parses its
 * policy result according to the policy type. It reports the event through ReportHelper, passes it
 * to JCallBackHelper, and always switches the fence switch off afterwards. ScenariosImp also
 * parses stored fence JSON and checks a FenceIdInfo for blank fields.
 */
package cn.jpush.android.scenarios.helper;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.common.AppConfig;
import cn.jpush.android.common.CoreHelper;
import cn.jpush.android.common.StartupHelper;
import cn.jpush.android.common.TaskExecutor;
import cn.jpush.android.data.JPushConfig;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.scenarios.api.JScenarios;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Scenarios
 *
 */
public class JScenariosHelper {

    /**
     * 初始化
     *
     * @param context context
     */
    public static void init(Context context) {
        // Same as init with a null config, which uses the plain JPushInterface.init.
        init(context, null);
    }

    /**
     * 初始化
     *
     * @param context context
     * @param config config
     */
    public static void init(Context context, JPushConfig config) {
        // Runs before the checks, so it happens even when the checks fail and nothing else starts.
        CoreHelper.init(context);
        // The app id check runs first, and && skips the callback search when it fails.
        // StartupHelper.prepare must come before JPushInterface.init.
        if (isConfigured(context) && JCallBackHelper.UserCallBackLoader.isConfigured(context)) {
            StartupHelper.prepare(context);
            if (config != null) {
                JPushInterface.init(context, config);
            } else {
                JPushInterface.init(context);
            }
            // Called with false here and again in the finally block of every handled intent.
            LabelHelper.setFenceSwitch(context, false);
        }
    }

    /**
     * 配置是否正确
     *
     * @param context context
     * @return boolean
     */
    public static boolean isConfigured(Context context) {
        // A null or empty app id fails the check. Only emptiness is tested; the value's format is
        // not.
        String appId = AppConfig.getAppId(context);
        if (TextUtils.isEmpty(appId)) {
            Logger.e("JScenariosHelper", "Configuration is not configured, please configure https://docs.vendor.example/push/client/Android/android_3rd_guide#\u534e\u4e3a\u901a\u9053\u96c6\u6210\u6307\u5357");
            return false;
        }
        return true;
    }

    /**
     * dispatchTagOperatorResult
     *
     * @param context context
     * @param jPushMessage jPushMessage
     */
    public static void dispatchTagOperatorResult(final Context context, final JPushMessage jPushMessage) {
        // Returns at once. LabelHelper handles the message later on a TaskExecutor task.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                LabelHelper.onTagOperatorResult(context, jPushMessage);
            }
        });
    }

    /**
     * query
     *
     * @param context context
     * @param fenceId fenceId
     * @param callBack callBack
     */
    public static void query(final Context context, final String fenceId, final JScenarios.FenceIdInfoCallBack callBack) {
        // The lookup and any callback call happen on the TaskExecutor task, not on the caller's
        // thread.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                LabelHelper.queryFenceIdInfo(context, fenceId, callBack);
            }
        });
    }

    /**
     * ScenariosImp
     */
    public static class ScenariosImp {
        /**
         * parseFenceIdInfo
         *
         * @param message message
         * @return JScenarios.JCallBack.FenceIdInfo
         */
        public static JScenarios.JCallBack.FenceIdInfo parseFenceIdInfo(String message) {
            // Example: {"fenceId":"f1","cityName":"X"} gives fenceId "f1", fenceCityName "X", and
            // "" for fenceName and typesName. Text that is not a JSON object gives null instead of
            // throwing.
            try {
                JSONObject o = new JSONObject(message);

                String fenceId = o.optString("fenceId", "");
                String fenceName = o.optString("fenceName", "");
                String cityName = o.optString("cityName", "");
                String typesName = o.optString("typesName", "");

                JScenarios.JCallBack.FenceIdInfo info = new JScenarios.JCallBack.FenceIdInfo();
                info.setFenceId(fenceId);
                info.setFenceName(fenceName);
                info.setFenceCityName(cityName);
                info.setTypesName(typesName);

                return info;
            } catch (Throwable e) {
                return null;
            }
        }

        /**
         * 是否有空字段
         *
         * @param fenceIdInfo fenceIdInfo
         * @return boolean
         */
        public static boolean hasEmptyField(JScenarios.JCallBack.FenceIdInfo fenceIdInfo) {
            // Expects a non-null argument. It returns true at the first blank field, checking
            // fenceName, fenceId, city name and then typesName.
            if (isBlank(fenceIdInfo.getFenceName())) {
                return true;
            }
            if (isBlank(fenceIdInfo.getFenceId())) {
                return true;
            }
            if (isBlank(fenceIdInfo.getFenceCityName())) {
                return true;
            }
            if (isBlank(fenceIdInfo.getTypesName())) {
                return true;
            }
            return false;
        }

        /**
         * Trims before testing, so null, "" and "  " all count as blank, while " a " does not.
         */
        private static boolean isBlank(String data) {
            if (null != data) {
                data = data.trim();
            }

            if (TextUtils.isEmpty(data)) {
                return true;
            }
            return false;
        }

        /**
         * dispatch
         *
         * @param context context
         * @param intent intent
         */
        public static void dispatch(final Context context, final Intent intent) {
            // Returns at once. The intent is processed later on a TaskExecutor task.
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    handleIntent(context, intent);
                }
            });
        }

        /**
         * handleIntent
         *
         * @param context context
         * @param intent intent
         */
        public static void handleIntent(Context context, Intent intent) {
            try {
                Logger.dd("JScenariosHelper", "scenariosImp:" + intent);
                // The action string serves as the message id and is used only for reporting.
                String messageId = intent.getAction();
                String fenceId = intent.getStringExtra("fenceId");
                String geoId = intent.getStringExtra("geoId");
                String groupId = intent.getStringExtra("groupId");
                // Sent only to ReportHelper; groupName is not part of the user callback.
                String groupName = intent.getStringExtra("groupName");
                boolean justPresent = intent.getBooleanExtra("justPresent", false);
                int fenceType = intent.getIntExtra("fenceType", 0);
                String url = intent.getStringExtra("url");
                String title = intent.getStringExtra("title");
                String content = intent.getStringExtra("content");
                // A missing extra gives 0, the one value accepted without a list and without an
                // error log.
                int policyType = intent.getIntExtra("policyType", 0);
                String policyResultString = intent.getStringExtra("policyResult");
                // Stays an empty list for policy type 0 and for unknown types.
                ArrayList<String> policyResult = new ArrayList<String>();

                // Example: policyType 2 with ["home","office"] gives both WiFi names. Policy type
                // 1 reads the "tagId" of each object. An unknown type is logged but still reported
                // and dispatched with an empty list.
                if (2 == policyType) {
                    policyResult = parseWifiNames(policyResultString);
                } else if (1 == policyType) {
                    policyResult = parseTagIds(policyResultString);
                } else if (0 != policyType) {
                    // it should not be
                    Logger.e("JScenariosHelper", "is not policy type:" + policyType);
                }

                // Reporting happens before the user callback, so an exception here skips the
                // callback and goes to the catch below.
                ReportHelper.reportMsg(context, policyType, fenceId, geoId, groupId, groupName, policyResult, justPresent, fenceType, url, title, content, messageId);

                // 用户回调
                JCallBackHelper.getInstance(context).dispatchScenarios(context, policyType, fenceId, geoId, groupId, policyResult, justPresent, fenceType, url, title, content);
            } catch (Throwable e) {
                Logger.e("JScenariosHelper", "scenarios:" + e.getMessage(), e);
            } finally {
                // Runs on success and on failure, so every intent ends with the fence switch set
                // to false.
                LabelHelper.setFenceSwitch(context, false);
            }
        }

        /**
         * Every element must be a JSON object, and one without "tagId" adds "". If parsing stops
         * partway, the ids added so far are returned. Unparseable or missing input gives an empty
         * list.
         */
        private static ArrayList<String> parseTagIds(String policyResultString) {
            ArrayList<String> policyResult = new ArrayList<String>();
            try {
                JSONArray array = new JSONArray(policyResultString);
                for (int i=0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    policyResult.add(object.optString("tagId"));
                }
            } catch (Throwable e) {
                Logger.e("JScenariosHelper", "getTagName policyResult:" + policyResultString, e);
                Logger.e("JScenariosHelper", "getTagName:" + e.getMessage(), e);
            }
            return policyResult;
        }

        /**
         * Each array element is added in order. On a parse error the names read before it are
         * kept, and an unparseable string gives an empty list.
         */
        private static ArrayList<String> parseWifiNames(String policyResultString) {
            ArrayList<String> policyResult = new ArrayList<String>();
            try {
                JSONArray array = new JSONArray(policyResultString);
                for (int i = 0; i < array.length(); i++) {
                    String wifiName = array.getString(i);
                    policyResult.add(wifiName);
                }
            } catch (Throwable e) {
                Logger.e("JScenariosHelper", "getWifiName policyResult:" + policyResultString, e);
                Logger.e("JScenariosHelper", "getWifiName:" + e.getMessage(), e);
            }
            return policyResult;
        }
    }
}
