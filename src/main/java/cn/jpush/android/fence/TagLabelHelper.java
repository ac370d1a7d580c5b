/*
 * Connects tag changes and fence lookups to a location-settings content provider and a query
 * endpoint. applyTagMessage turns a successful tag operation into a full tag set, and sendTags
 * writes that set to the provider and saves it in TagStore on status 0. The fence switch goes
 * through the same provider call with a different setting type. queryFenceInfo answers from the
 * FenceStore cache when the cached details are complete and otherwise posts to the query URL,
 * caching complete replies; results reach the app through CallBackDispatcher.
 */
package cn.jpush.android.fence;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.common.AppConfig;
import cn.jpush.android.common.CoreHelper;
import cn.jpush.android.common.HttpHelper;
import cn.jpush.android.common.StringCodec;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.scenarios.api.JScenarios;
import cn.jpush.android.store.FenceStore;
import cn.jpush.android.store.TagStore;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagLabelHelper {

    /**
     * Default query endpoint, produced once at class load by StringCodec; a non-empty customUrl
     * takes its place.
     */
    private static final String queryUrl = StringCodec.decode(new byte[]{88, 84, 109, 120, 101, 43, 31, 15, 127
            , 109, 120, 112, 64, 73, 55, 98, 102, 100, 67, 72, 55, 107, 120, 62, 86, 69, 119, 107, 115
            , 43, 65, 85, 124, 122, 111});

    /**
     * Set through setCustomUrl and read by requestFenceInfo; null or empty means the default
     * endpoint is used.
     */
    private static String customUrl;

    /**
     * Only protocol types 0 and 1 with error code 0 change tags, and every message, whatever its
     * type or outcome, ends in a switch update with justFence false.
     */
    public static void applyTagMessage(Context context, JPushMessage message) {
        int protoType = message.getProtoType();
        int errorCode = message.getErrorCode();
        if (0 == protoType || 1 == protoType) {
            if (0 == errorCode) {
                Set<String> tags = message.getTags();
                if (null == tags) {
                    tags = new HashSet<String>();
                }
                int action = message.getAction();
                // Actions 0, 2 and 5 send the message's tags as the complete set; 1 adds them to
                // the stored set, 3 removes them, 4 clears all, and other actions send nothing.
                // For example, stored {a, b} with action 3 and tags {b} sends {a}.
                if (2 == action || 5 == action || 0 == action) {
                    sendTags(context, tags);
                } else if (1 == action) {
                    // Changing this set affects storage only if sendTags later saves it after a
                    // status 0 reply.
                    Set<String> tagsOld = TagStore.getTags(context);
                    tagsOld.addAll(tags);
                    sendTags(context, tagsOld);
                } else if (3 == action) {
                    Set<String> tagsOld = TagStore.getTags(context);
                    tagsOld.removeAll(tags);
                    sendTags(context, tagsOld);
                } else if (4 == action){
                    sendTags(context, new HashSet<String>());
                }
            }
        }
        updateFenceSwitch(context, false);
    }

    /**
     * A positive CoreHelper.getUid(context) sends state 1. Otherwise, with justFence, the fct counter goes up
     * and state 2 is sent from the third call on. For example, stored 0 gives 1 and 2, which
     * return, and then 3, which sends. The counter goes up even when no appid is configured,
     * because the appid check comes later.
     */
    public static void updateFenceSwitch(Context context, boolean justFence) {
        Logger.d("LabelHelper", "setFenceSwitch isFence:" + justFence);
        int state;
        if (0 < CoreHelper.getUid(context)) {
            state = 1;
        } else if (justFence) {
            int fenceCount = TagStore.getFenceCount(context, 0) + 1;
            TagStore.setFenceCount(context, fenceCount);
            Logger.d("LabelHelper", "setFenceSwitch fenceCount:" + fenceCount);
            if (fenceCount >= 3) {
                state = 2;
            } else {
                return;
            }
        } else {
            return;
        }
        if (!ScenariosHelper.isAppIdConfigured(context)) {
            Logger.e("LabelHelper", "setFenceSwitch is not has app id");
            return;
        }
        Logger.d("LabelHelper", "setFenceSwitch state:" + state);
        String appID = AppConfig.getAppId(context);
        Bundle extras = new Bundle();
        extras.putString("hms_cp_bundle_key", "content://com.huawei.hms.contentprovider/com.huawei.hms.location.features");
        extras.putString("calling_package", context.getPackageName());
        extras.putString("app_id", appID);
        // Setting type 4 carries the switch state, while sendTags uses type 2 for labels.
        extras.putInt("setting_type", 4);
        extras.putInt("fence_switch", state);
        // A reply without statusCode reads as -1, a null reply as -1001, and the caught exception
        // kinds as -1002 to -1004.
        int result = -1000;
        try {
            Uri uri = Uri.parse("content://com.huawei.hms.contentprovider");
            Bundle bundle = context.getContentResolver().call(uri, "location_fence_settings", null, extras);
            if (null != bundle) {
                result = bundle.getInt("statusCode", -1);
                if (0 != result) {
                    Logger.e("LabelHelper", "setFenceSwitch result is statusCode:" + result);
                }
            } else {
                result = -1001;
                Logger.e("LabelHelper", "setFenceSwitch result is null");
            }
        } catch (NullPointerException npe) {
            result = -1002;
            Logger.d("LabelHelper", "setFenceSwitch NullPE");
        } catch (IllegalArgumentException iae) {
            result = -1003;
            Logger.d("LabelHelper", "setFenceSwitch IllAE");
        } catch (Throwable t) {
            result = -1004;
            Logger.d("LabelHelper", "setFenceSwitch T");
        }
    }

    /**
     * Sends the given set as the full label list and saves it locally only when the provider
     * answers status 0.
     */
    private static void sendTags(Context context, Set<String> tagIds) {
        String appID = AppConfig.getAppId(context);
        if (TextUtils.isEmpty(appID)) {
            Logger.e("LabelHelper", "setTagId is not has app id");
            return;
        }
        // A null set is sent as an empty array.
        if (null == tagIds) {
            tagIds = new HashSet<String>();
        }
        Bundle extras = new Bundle();
        extras.putString("hms_cp_bundle_key", "content://com.huawei.hms.contentprovider/com.huawei.hms.location.features");
        extras.putString("calling_package", context.getPackageName());
        extras.putString("app_id", appID);
        extras.putInt("setting_type", 2);
        JSONArray array = new JSONArray();
        for (String tagId : tagIds) {
            try {
                JSONObject tagJson = new JSONObject();
                tagJson.put("tagId", tagId);
                // Every tag gets the same endTime, Long.MAX_VALUE.
                tagJson.put("endTime", Long.MAX_VALUE);
                array.put(tagJson);
            } catch (Throwable e) {
                Logger.e("LabelHelper", "to json:" + e.getMessage(), e);
            }
        }
        String mtLabels = array.toString();
        Logger.d("LabelHelper", "appID:" + appID);
        Logger.d("LabelHelper", "mt_labels:" + mtLabels);
        extras.putString("mt_labels", mtLabels);

        // Stays -1000 only if no branch below runs; the other codes match those used by
        // updateFenceSwitch, and the final value is reported.
        int result = -1000;
        try {
            Uri uri = Uri.parse("content://com.huawei.hms.contentprovider");
            Bundle bundle = context.getContentResolver().call(uri, "location_fence_settings", null, extras);
            if (null != bundle) {
                result = bundle.getInt("statusCode", -1);
                if (0 != result) {
                    Logger.e("LabelHelper", "send result is statusCode:" + result);
                } else {
                    // Saving only on success keeps TagStore equal to the last set the provider
                    // accepted, which actions 1 and 3 build on.
                    TagStore.saveTags(context, tagIds);
                    Logger.d("LabelHelper", "send result is statusCode:" + result);
                }
            } else {
                result = -1001;
                Logger.e("LabelHelper", "send result is null");
            }
        } catch (NullPointerException npe) {
            result = -1002;
            Logger.e("LabelHelper", "send result is null NullPointerException");
        } catch (IllegalArgumentException iae) {
            result = -1003;
            Logger.e("LabelHelper", "send result is null IllegalArgumentException");
        } catch (Throwable t) {
            result = -1004;
            Logger.e("LabelHelper", "send result is null Throwable");
        }
        // Reached for every outcome past the appid check, so failures are reported along with the
        // tag set that was attempted.
        ReportHelper.reportTags(context, result, tagIds);
    }



    /**
     * Answers from the cache only when all four fields are filled. An unknown id reads as "{}",
     * parses to empty fields and so falls through to the network request.
     */
    public static void queryFenceInfo(Context context, String fenceId) {
        String info = FenceStore.getFenceInfo(context, fenceId);
        try {
            JScenarios.JCallBack.FenceIdInfo fenceIdInfo = ScenariosHelper.ScenarioIntentHelper.parseFenceIdInfo(info);
            if (null != fenceIdInfo) {
                if (!ScenariosHelper.ScenarioIntentHelper.isIncomplete(fenceIdInfo)) {
                    CallBackDispatcher.getInstance().onFenceIdInfo(context, 0, "", fenceId, fenceIdInfo);
                    return;
                }
            }
            requestFenceInfo(context, fenceId);
        } catch (Throwable e) {
            Logger.e("LabelHelper", "query:" + e.getMessage(), e);
        }
    }

    /**
     * Takes effect on the next request; null or empty restores the default endpoint.
     */
    public static void setCustomUrl(String customUrl) {
        TagLabelHelper.customUrl = customUrl;
    }

    /**
     * Callback codes: 0 with parsed details, -1 with the raw body when it does not parse, and -2
     * with a JSON object holding the response code and body when the response code is non-zero.
     */
    private static void requestFenceInfo(Context context, String fenceId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("fenceId", fenceId);
        } catch (Throwable e) {
        }
        String queryUrlValue = TagLabelHelper.queryUrl;
        if (!TextUtils.isEmpty(customUrl)) {
            queryUrlValue = customUrl;
        }
        Logger.d("LabelHelper", "queryUrl:" + queryUrlValue);
        HttpHelper.Response response = HttpHelper.post(queryUrlValue, jsonObject.toString(), context, true, 3, 2);
        // A response code of 0 counts as success here; any other code goes to the -2 branch.
        if (0 == response.getCode()) {
            String body = response.getBody();
            JScenarios.JCallBack.FenceIdInfo fenceIdInfo = ScenariosHelper.ScenarioIntentHelper.parseFenceIdInfo(body);
            if (null != fenceIdInfo) {
                if (!ScenariosHelper.ScenarioIntentHelper.isIncomplete(fenceIdInfo)) {
                    // Only complete replies are cached, so an incomplete one is still passed on
                    // with code 0 but fetched again on the next query.
                    FenceStore.saveFenceInfo(context, fenceId, body);
                }
                CallBackDispatcher.getInstance().onFenceIdInfo(context, 0, "", fenceId, fenceIdInfo);
            }else {
                Logger.e("LabelHelper", "fenceIdInfo body:" + body);
                CallBackDispatcher.getInstance().onFenceIdInfo(context, -1, body, fenceId, fenceIdInfo);
            }
        } else {
            Logger.e("LabelHelper", "fenceIdInfo code:" + response.getCode() + ",msg:" + response.getBody());
            JSONObject data = new JSONObject();
            try {
                data.put("code", response.getCode());
                data.put("data", response.getBody());
            } catch (Throwable ignored) {
            }
            CallBackDispatcher.getInstance().onFenceIdInfo(context, -2, data.toString(), fenceId, null);
        }
    }


}
