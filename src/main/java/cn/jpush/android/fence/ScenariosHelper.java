/*
 * Entry points for the scenario feature: initialization, callback registration, and background
 * handling of tag messages, fence-info queries and fence-trigger intents. Tag messages and fence
 * queries are handed to TagLabelHelper on TaskExecutor. Trigger intents go through
 * ScenarioIntentHelper, which parses the extras, reports the event, and then delivers it through
 * CallBackDispatcher or sends an error. Without a positive uid it sends error 1000 and polls for
 * the uid, delivering the scenario once one appears or dropping it after 61 seconds.
 */
package cn.jpush.android.fence;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.common.AppConfig;
import cn.jpush.android.common.CoreHelper;
import cn.jpush.android.common.TaskExecutor;
import cn.jpush.android.data.JPushConfig;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.scenarios.api.JScenarios;
import cn.jpush.android.store.TagStore;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScenariosHelper {

    /**
     * CoreHelper.init(context) runs whether or not an appid is present. Push init and the switch update run
     * only when one is present.
     */
    public static void init(Context context) {
        CoreHelper.init(context);
        if (isAppIdConfigured(context)) {
            JPushInterface.init(context);
            // With justFence false, this sends the switch only when CoreHelper.getUid(context) is positive.
            // Otherwise it does nothing.
            TagLabelHelper.updateFenceSwitch(context, false);
        }
    }

    /**
     * Same order as init(Context), with the config passed on to JPushInterface.
     */
    public static void init(Context context, JPushConfig jPushConfig) {
        CoreHelper.init(context);
        if (isAppIdConfigured(context)) {
            JPushInterface.init(context, jPushConfig);
            TagLabelHelper.updateFenceSwitch(context, false);
        }
    }

    /**
     * Returns false and logs for a null or empty appid; any other string is accepted as
     * configured.
     */
    public static boolean isAppIdConfigured(Context context) {
        String appId = AppConfig.getAppId(context);
        if (TextUtils.isEmpty(appId)) {
            Logger.e("JScenariosHelper", "Configuration No Not configured, please configure appid: " +
                    "AndroidManifest.xml <meta-data android:name=\"com.huawei.hms.client.appid\" android:value=\"appid=你的id\" />");
            return false;
        }
        return true;
    }

    /**
     * Goes to the dispatcher singleton, so a later call replaces the earlier callback for every
     * delivery path.
     */
    public static void setCallBack(Context context, JScenarios.JCallBack callBack) {
        CallBackDispatcher.getInstance().setCallBack(context, callBack);
    }


    /**
     * Runs tag syncing off the caller's thread; the message object is read only when the task
     * runs.
     */
    public static void handleMessageAsync(final Context context, final JPushMessage message) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                TagLabelHelper.applyTagMessage(context, message);
            }
        });
    }

    /**
     * Runs on TaskExecutor because TagLabelHelper.queryFenceInfo may wait on a network request
     * when the cache is incomplete.
     */
    public static void handleFenceQuery(final Context context, final String fenceId) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                TagLabelHelper.queryFenceInfo(context, fenceId);
            }
        });
    }

    /**
     * Parses fence-trigger intents and delivers them, and turns stored or fetched fence JSON into
     * FenceIdInfo objects.
     */
    public static class ScenarioIntentHelper {

        /** Counts the waiting scenarios, so each one retries and times out under its own ids. */
        private static final AtomicInteger waiting = new AtomicInteger();

        /**
         * Missing keys become empty strings, so "{}" yields an object whose four fields are all
         * empty; any parse failure returns null.
         */
        public static JScenarios.JCallBack.FenceIdInfo parseFenceIdInfo(String info) {
            try {
                JSONObject infoJson = new JSONObject(info);
                String fenceId = infoJson.optString("fenceId", "");
                String fenceName = infoJson.optString("fenceName", "");
                String cityName = infoJson.optString("cityName", "");
                String typesName = infoJson.optString("typesName", "");
                JScenarios.JCallBack.FenceIdInfo fenceIdInfo = new JScenarios.JCallBack.FenceIdInfo();
                fenceIdInfo.setFenceId(fenceId);
                fenceIdInfo.setFenceName(fenceName);
                fenceIdInfo.setFenceCityName(cityName);
                fenceIdInfo.setTypesName(typesName);
                return fenceIdInfo;
            } catch (Throwable ignored) {
            }
            return null;
        }

        /**
         * Returns true if any of the four fields is null, empty or whitespace only. The argument
         * must be non-null, which every caller checks first.
         */
        public static boolean isIncomplete(JScenarios.JCallBack.FenceIdInfo fenceIdInfo) {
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
         * Trims before testing, so "  " counts as blank just like null or "".
         */
        private static boolean isBlank(String value) {
            if (null != value) {
                value = value.trim();
            }
            return TextUtils.isEmpty(value);
        }

        public static void handleIntentAsync(final Context context, final Intent intent) {
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    handleIntent(context, intent);
                }
            });
        }

        /**
         * Absent extras fall back to null strings, false and 0; policyType 0 carries no policy
         * results and leaves the list empty.
         */
        public static void handleIntent(final Context context, final Intent intent) {
            try {
                String fenceId = intent.getStringExtra("fenceId");
                String geoId = intent.getStringExtra("geoId");
                String groupId = intent.getStringExtra("groupId");
                boolean justPresent = intent.getBooleanExtra("justPresent", false);
                int fenceType = intent.getIntExtra("fenceType", 0);
                String url = intent.getStringExtra("url");
                String title = intent.getStringExtra("title");
                String content = intent.getStringExtra("content");
                int policyType = intent.getIntExtra("policyType", 0);
                String policyResult = intent.getStringExtra("policyResult");
                // Starts empty so type 0 and unknown types still pass a non-null list to reporting
                // and dispatch.
                ArrayList<String> policyResults = new ArrayList<>();
                if (2 == policyType) {
                    policyResults = parseWifiNames(policyResult);
                } else if (1 == policyType) {
                    policyResults = parseTagIds(policyResult);
                } else if (0 != policyType) {
                    Logger.e("JScenariosHelper", "is not policy type:" + policyType);
                }
                // Reporting happens before the appid and uid checks, so an event is reported even
                // when no scenario callback follows.
                ReportHelper.reportScenarios(context, policyType, fenceId, geoId, groupId
                        , policyResults, justPresent, fenceType, url, title, content);
                if (!ScenariosHelper.isAppIdConfigured(context)) {
                    // The counter reads 1 when unset. The first intent reads 1, stores 2 and sends
                    // error 2000; the second reads 2, stores 3 and sends it; from the third on it
                    // reads 3 and returns, so only two such errors reach the callback.
                    int fenceCountAppid = TagStore.getFenceCountAppid(context, 1);
                    Logger.d("JScenariosHelper", "fenceCountAppid:" + fenceCountAppid);
                    if (fenceCountAppid >= 3) {
                        Logger.e("JScenariosHelper", "fenceCountAppid>=3");
                        return;
                    }
                    TagStore.setFenceCountAppid(context, fenceCountAppid + 1);
                    CallBackDispatcher.getInstance().onScenariosError(context, 2000, "Configuration is not configured, please configure https://docs.vendor.example/push/client/Android/android_3rd_guide#华为通道集成指南");
                    return;
                }
                long uid = CoreHelper.getUid(context);
                // When CoreHelper.getUid(context) is not positive, error 1000 is sent immediately. The scenario
                // itself is delivered later through scheduleDispatch.
                if (0 >= uid) {
                    CallBackDispatcher.getInstance().onScenariosError(context, 1000, "If it has not been initialized successfully, please initialize it successfully within 1 minute, and call back onScenarios after it is successfully initialized");
                    scheduleDispatch(context, fenceId, geoId, groupId, justPresent
                            , fenceType, url, title, content, policyType, policyResults);
                } else {
                    CallBackDispatcher.getInstance().dispatchScenarios(context, policyType, fenceId, geoId
                            , groupId, policyResults, justPresent, fenceType, url, title, content);
                }
            } catch (Throwable e) {
                Logger.e("JScenariosHelper", "scenarios:" + e.getMessage(), e);
            }finally {
                // Runs on every exit, including early returns and caught exceptions, with
                // justFence true so the fct counter advances when no uid is present.
                TagLabelHelper.updateFenceSwitch(context, true);
            }
        }

        private static void scheduleDispatch(final Context context, final String fenceId
                , final String geoId, final String groupId, final boolean justPresent, final int fenceType
                , final String url, final String title, final String content
                , final int policyType, final ArrayList<String> policyResult) {
            // Ids come in pairs: the odd id names the polling task and id + 1 the timeout task.
            // For example, the first waiting scenario gets 1 and 2 and the second gets 3 and 4, so
            // cancelling one pair leaves the others running.
            final int id = 2 * waiting.getAndIncrement() + 1;
            // The timeout is scheduled before the first poll, and when it fires after 61000 ms it
            // cancels both tasks, dropping the scenario if no uid arrived.
            TaskExecutor.schedule(id + 1, 61000L, new Runnable() {
                @Override
                public void run() {
                    TaskExecutor.cancel(id + 1);
                    TaskExecutor.cancel(id);
                }
            });
            deliverScenarios(id, context, fenceId, geoId, groupId, justPresent, fenceType, url, title, content
                    , policyType, policyResult);
        }

        /**
         * Each poll schedules the next one under the same id, which is the id the timeout task
         * cancels to end the chain.
         */
        private static void deliverScenarios(final int id, final Context context, final String fenceId
                , final String geoId, final String groupId, final boolean justPresent, final int fenceType
                , final String url, final String title, final String content
                , final int policyType, final ArrayList<String> policyResult) {
            // While CoreHelper.getUid(context) stays non-positive, this re-posts itself every 2000 ms. That
            // allows 30 checks within the 61000 ms window (61000 / 2000 = 30.5).
            TaskExecutor.schedule(id, 2000L, new Runnable() {
                @Override
                public void run() {
                    long uid = CoreHelper.getUid(context);
                    if (0 >= uid) {
                        deliverScenarios(id, context, fenceId, geoId, groupId, justPresent, fenceType, url, title, content
                                , policyType, policyResult);
                    } else {
                        // Once the uid is known, both tasks of the pair are cancelled before
                        // dispatch so the timeout no longer fires.
                        TaskExecutor.cancel(id + 1);
                        TaskExecutor.cancel(id);
                        CallBackDispatcher.getInstance().dispatchScenarios(context, policyType, fenceId, geoId
                                , groupId, policyResult, justPresent, fenceType, url, title, content);
                    }
                }
            });
        }

        /**
         * Expects a JSON array of objects with a tagId key; an entry without one adds an empty
         * string. On a parse error the entries read so far are returned.
         */
        private static ArrayList<String> parseTagIds(String policyResult) {
            ArrayList<String> policyResults = new ArrayList<>();
            try {
                JSONArray jsonArray = new JSONArray(policyResult);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject tagObj = jsonArray.getJSONObject(i);
                    String tagId = tagObj.optString("tagId");
                    policyResults.add(tagId);
                }
            } catch (Throwable e) {
                Logger.e("JScenariosHelper", "getTagName policyResult:" + policyResult, e);
                Logger.e("JScenariosHelper", "getTagName:" + e.getMessage(), e);
            }
            return policyResults;
        }

        /**
         * Expects a JSON array of strings; a null or malformed input is logged and yields the
         * entries read before the failure, possibly none.
         */
        private static ArrayList<String> parseWifiNames(String policyResult) {
            ArrayList<String> policyResults = new ArrayList<>();
            try {
                JSONArray jsonArray = new JSONArray(policyResult);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String name = jsonArray.getString(i);
                    policyResults.add(name);
                }
            } catch (Throwable e) {
                Logger.e("JScenariosHelper", "getWifiName policyResult:" + policyResult, e);
                Logger.e("JScenariosHelper", "getWifiName:" + e.getMessage(), e);
            }
            return policyResults;
        }
    }
}
