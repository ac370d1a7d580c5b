/*
 * Pushes tag sets and a geofence on/off switch to a location content provider through
 * ContentResolver.call, and answers fence-info queries from a local cache or an HTTP lookup. Tag
 * results arrive at onTagOperatorResult, which computes the new tag set, hands it to setTagIds and
 * then always calls setFenceSwitch. Both provider calls send the same package and app-id keys,
 * differ by setting_type, and report their outcome through ReportHelper. The static fields
 * fenceSwitch and fallbackUrl are shared state: a stored switch of 1 stops later switch calls, and
 * a non-empty fallbackUrl replaces the built-in query address.
 */
package cn.jpush.android.scenarios.helper;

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

public class LabelHelper {

    /**
     * Default address for fence-info lookups, used by fetchFenceIdInfo unless fallbackUrl is set.
     */
    private static final String QUERY_URL = StringCodec.decode(new byte[]{88, 84, 109, 120, 101, 43, 31, 15, 127, 109, 120,
            112, 64, 73, 55, 98, 102, 100, 67, 72, 55, 107, 120, 62, 86, 69, 119, 107, 115, 43, 65, 85, 124, 122, 111});

    /**
     * Last switch state the provider accepted, 0 until a call succeeds; once it holds 1,
     * setFenceSwitch returns before contacting the provider.
     */
    public static int fenceSwitch;

    /**
     * When non-empty, replaces QUERY_URL for every later fetchFenceIdInfo call.
     */
    public static String fallbackUrl;

    public static void onTagOperatorResult(Context context, JPushMessage jPushMessage) {

        int protoType = jPushMessage.getProtoType();
        int errorCode = jPushMessage.getErrorCode();

        // Only successful results of proto types 0 and 1 touch the tag set; every other result
        // skips straight to the switch update below.
        if ((0 == protoType || 1 == protoType) && 0 == errorCode) {
            Set<String> labels = jPushMessage.getTags();
            if (null == labels) {
                labels = new HashSet<>();
            }
            int action = jPushMessage.getAction();
            // Actions 0, 2 and 5 replace the stored set with the reported tags, 1 adds them, 3
            // removes them, 4 clears everything, and any other action leaves tags alone. Example:
            // stored {a,b} with action 3 and tags {b} sends {a}.
            if (2 == action || 5 == action || 0 == action) {
                setTagIds(context, labels);
            } else if (1 == action) {
                Set<String> old = TagStore.getTags(context);
                old.addAll(labels);
                LabelHelper.setTagIds(context, old);
            } else if (3 == action) {
                Set<String> old = TagStore.getTags(context);
                old.removeAll(labels);
                LabelHelper.setTagIds(context, old);
            } else if (4 == action) {
                LabelHelper.setTagIds(context, new HashSet<>());
            }
        }
        // Runs for every result, successful or not, with isCallBack false so the state depends
        // only on init and uid.
        setFenceSwitch(context, false);
    }

    /**
     * Sends setting_type 4 with a fence_switch of 1 or 2 and reports the outcome. Codes: -2000
     * means no provider call was made, -1001 a null reply, -1002 to -1004 the caught exception
     * kinds, otherwise the reply's statusCode (-1 when absent).
     */
    public static void setFenceSwitch(Context context, boolean isCallBack) {
        Logger.dd("LabelHelper", "setFenceSwitch isCallBack:" + isCallBack);
        int code = -2000;
        int state = 0;
        try {
            // Both early returns still pass through the finally block, so they are reported as
            // state 0, code -2000.
            if (fenceSwitch == 1) {
                Logger.dd("LabelHelper", "setFenceSwitch SWITCH_OLD");
                return;
            }

            if (!JScenariosHelper.isConfigured(context)) {
                return;
            }

            // 1 when a uid is present or on callback, otherwise 2
            int switchState = 0;
            // isCallBack only counts when the core is initialized; an uninitialized core always
            // yields 2. Example: initialized, uid 0, isCallBack false gives 2.
            if (CoreHelper.isInitialized(context)) {
                long uid = CoreHelper.getUid(context);
                Logger.d("LabelHelper", "setFenceSwitch uid:" + uid);
                if (uid > 0L || isCallBack) {
                    switchState = 1;
                }
            }
            if (0 == switchState) {
                switchState = 2;
            }
            Logger.dd("LabelHelper", "setFenceSwitch state:" + switchState);

            String appKey = AppConfig.getAppId(context);
            Bundle paramMap = new Bundle();
            paramMap.putString("hms_cp_bundle_key", "content://com.huawei.hms.contentprovider/com.huawei.hms.location.features");
            paramMap.putString("calling_package", context.getPackageName());
            paramMap.putString("app_id", appKey);
            paramMap.putInt("setting_type", 4);
            paramMap.putInt("fence_switch", switchState);
            // Set before the call so a failed call still reports the attempted value.
            state = switchState;
            try {
                Bundle result = context.getContentResolver().call(Uri.parse("content://com.huawei.hms.contentprovider"),
                        "location_fence_settings", null, paramMap);
                if (result != null) {
                    int statusCode = result.getInt("statusCode", -1);
                    if (0 != statusCode) {
                        Logger.dd("LabelHelper", "setFenceSwitch result is statusCode:" + statusCode);
                        code = statusCode;
                    } else {
                        code = 0;
                        // Only a zero statusCode stores the state; storing 1 blocks further calls,
                        // while storing 2 lets a later call move to 1.
                        fenceSwitch = state;
                    }
                } else {
                    code = -1001;
                }
            } catch (NullPointerException npe) {
                code = -1002;
                Logger.d("LabelHelper", "setFenceSwitch NullPE");
            } catch (IllegalArgumentException iae) {
                code = -1003;
                Logger.d("LabelHelper", "setFenceSwitch IllAE");
            } catch (Throwable throwable) {
                code = -1004;
                Logger.d("LabelHelper", "setFenceSwitch T");
            }
        } finally {
            // In finally so every path, early returns included, produces exactly one
            // scenarios_state report.
            ReportHelper.reportScenariosState(context, state, code);
        }
    }

    /**
     * Sends setting_type 2 with the tags as JSON in mt_labels, saves them to TagStore only when
     * the provider answers statusCode 0, and reports the code with the tags. A missing app id
     * returns before any call or report.
     */
    private static void setTagIds(Context context, Set<String> tags) {
        String appKey = AppConfig.getAppId(context);
        if (TextUtils.isEmpty(appKey)) {
            Logger.e("LabelHelper", "setTagId is not has app id");
            return;
        }

        // A null set becomes empty, so the provider receives "[]" and a success would store an
        // empty set.
        tags = null == tags ? new HashSet<>() : tags;
        Bundle paramMap = new Bundle();
        paramMap.putString("hms_cp_bundle_key", "content://com.huawei.hms.contentprovider/com.huawei.hms.location.features");
        paramMap.putString("calling_package", context.getPackageName());
        paramMap.putString("app_id", appKey);
        paramMap.putInt("setting_type", 2);
        JSONArray jsonArray = new JSONArray();
        for (String tag : tags) {
            // A tag whose JSON fails to build is logged and skipped, so the sent array can be
            // shorter than tags while the save and report still use the full set.
            try {
                JSONObject json = new JSONObject();
                json.put("tagId", tag);
                json.put("endTime", Long.MAX_VALUE);
                jsonArray.put(json);
            } catch (Throwable throwable) {
                Logger.e("LabelHelper", "to json:" + throwable.getMessage(), throwable);
            }
        }
        String labels = jsonArray.toString();
        Logger.d("LabelHelper", "appID:" + appKey);
        Logger.d("LabelHelper", "mt_labels:" + labels);
        paramMap.putString("mt_labels", labels);

        int code = -1000;
        try {
            Bundle result = context.getContentResolver().call(Uri.parse("content://com.huawei.hms.contentprovider"),
                    "location_fence_settings", null, paramMap);
            if (result != null) {
                int statusCode = result.getInt("statusCode", -1);
                if (0 != statusCode) {
                    code = statusCode;
                    Logger.e("LabelHelper", "setTagId statusCode:" + statusCode);
                } else {
                    code = 0;
                    TagStore.saveTags(context, tags);
                    Logger.dd("LabelHelper", "setTagId statusCode:" + statusCode);
                }
            } else {
                code = -1001;
                Logger.e("LabelHelper", "send result is null");
            }
        } catch (NullPointerException npe) {
            code = -1002;
            Logger.e("LabelHelper", "send result is null NullPointerException");
        } catch (IllegalArgumentException iae) {
            code = -1003;
            Logger.e("LabelHelper", "send result is null IllegalArgumentException");
        } catch (Throwable throwable) {
            code = -1004;
            Logger.e("LabelHelper", "send result is null Throwable");
        }

        // Reached on every path past the app-id check, failures included, with the set that was
        // attempted.
        ReportHelper.reportTags(context, code, tags);
    }

    /**
     * Serves the cached body when it parses into an info with no empty field, otherwise fetches
     * over HTTP. Any exception here, including one raised during the fetch, becomes code -1 with
     * the exception message or a fixed fallback text.
     */
    public static void queryFenceIdInfo(Context context, String fenceId, JScenarios.FenceIdInfoCallBack callBack) {
        String body = FenceStore.getFenceInfo(context, fenceId);
        try {
            JScenarios.JCallBack.FenceIdInfo fenceIdInfo = JScenariosHelper.ScenariosImp.parseFenceIdInfo(body);
            if (null != fenceIdInfo && !JScenariosHelper.ScenariosImp.hasEmptyField(fenceIdInfo)) {
                notifyFenceIdInfo(context, callBack, 0, "", fenceId, fenceIdInfo);
            } else {
                fetchFenceIdInfo(context, fenceId, callBack);
            }
        } catch (Throwable throwable) {
            Logger.e("LabelHelper", "query:" + throwable.getMessage(), throwable);
            notifyFenceIdInfo(context, callBack, -1,
                    null == throwable.getMessage() ? "查询异常" : throwable.getMessage(), fenceId, null);
        }
    }

    /**
     * Posts {"fenceId": id} and maps the reply to callback codes: 0 with parsed info, -1 with the
     * raw body when parsing yields null, -2 with a {"code","data"} JSON string when the HTTP code
     * is non-zero.
     */
    private static void fetchFenceIdInfo(Context context, String fenceId, JScenarios.FenceIdInfoCallBack callBack) {
        JSONObject json = new JSONObject();
        try {
            json.put("fenceId", fenceId);
        } catch (Throwable throwable) {
            // ignore
        }

        String currentUrl = QUERY_URL;
        if (!TextUtils.isEmpty(fallbackUrl)) {
            currentUrl = fallbackUrl;
        }
        Logger.d("LabelHelper", "queryUrl:" + currentUrl);

        HttpHelper.Response result = HttpHelper.post(currentUrl, json.toString(), context, true, 3, 2);
        if (0 == result.getCode()) {
            String body = result.getBody();
            JScenarios.JCallBack.FenceIdInfo fenceIdInfo = JScenariosHelper.ScenariosImp.parseFenceIdInfo(body);
            if (null != fenceIdInfo) {
                // An incomplete info is still delivered with code 0 but not cached, so the next
                // query fetches again.
                if (!JScenariosHelper.ScenariosImp.hasEmptyField(fenceIdInfo)) {
                    FenceStore.saveFenceInfo(context, fenceId, body);
                }
                notifyFenceIdInfo(context, callBack, 0, "", fenceId, fenceIdInfo);
            } else {
                Logger.e("LabelHelper", "fenceIdInfo body:" + body);
                notifyFenceIdInfo(context, callBack, -1, body, fenceId, fenceIdInfo);
            }
        } else {
            Logger.e("LabelHelper", "fenceIdInfo code:" + result.getCode() + ",msg:" + result.getBody());
            JSONObject obj = new JSONObject();
            try {
                obj.put("code", result.getCode());
                obj.put("data", result.getBody());
            } catch (Throwable throwable) {
                // ignore
            }
            notifyFenceIdInfo(context, callBack, -2, obj.toString(), fenceId, null);
        }
    }

    /**
     * An explicit callback takes precedence; without one the result goes to the shared
     * JCallBackHelper instance for this context.
     */
    private static void notifyFenceIdInfo(Context context, JScenarios.FenceIdInfoCallBack callBack,
                                          int code, String body, String fenceId,
                                          JScenarios.JCallBack.FenceIdInfo fenceIdInfo) {
        if (callBack != null) {
            callBack.onFenceIdInfo(context, code, fenceId, body, fenceIdInfo);
        } else {
            JCallBackHelper.getInstance(context).onFenceIdInfo(context, code, fenceId, body, fenceIdInfo);
        }
    }

}
