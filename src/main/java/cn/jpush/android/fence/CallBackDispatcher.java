/*
 * Holds one application-supplied JScenarios.JCallBack behind a shared instance and forwards
 * scenario, error and fence-info events to it, dropping them while none is set. dispatchScenarios
 * builds a Scenarios object from a triggered fence event. It maps the policy type through
 * SmartFenceService.getType, attaches fence and geo ids and cached fence details only for mapped
 * types 0 and 1, adds the message text, and reports the result with the OK code.
 */
package cn.jpush.android.fence;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.scenarios.api.JScenarios;
import cn.jpush.android.scenarios.service.SmartFenceService;
import cn.jpush.android.store.FenceStore;

import java.util.ArrayList;

/**
 * Extending JCallBack lets the dispatcher be used as a callback itself while it relays each event
 * to the registered one.
 */
public class CallBackDispatcher extends JScenarios.JCallBack {

    private static volatile CallBackDispatcher instance = new CallBackDispatcher();

    /**
     * Each setCallBack call replaces this value, and while it is null every forwarding method
     * below does nothing.
     */
    private JScenarios.JCallBack callBack = null;

    public static CallBackDispatcher getInstance() {
        return instance;
    }

    public void setCallBack(Context context, JScenarios.JCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void onScenarios(Context context, Scenarios scenarios, int code, String desc) {
        if (null != callBack) {
            callBack.onScenarios(context, scenarios, code, desc);
        }
    }

    /**
     * Errors reuse onScenarios with a null Scenarios, so the receiver tells failures apart by the
     * null argument and the code.
     */
    public void onScenariosError(Context context, int code, String reason) {
        if (null != callBack) {
            callBack.onScenarios(context, null, code, reason);
        }
    }

    @Override
    public void onFenceIdInfo(Context context, int code, String data, String fenceId, FenceIdInfo fenceIdInfo) {
        if (null != callBack) {
            callBack.onFenceIdInfo(context, code, fenceId, data, fenceIdInfo);
        }
    }

    /**
     *
     * @param policyType - 策略类型，1标签，2wifi热点
     * @param fenceId - 围栏id
     * @param geoId - 地理围栏点id
     * @param groupId - 场景分组id
     * @param policyResult - 匹配的标签或wifi热点
     * @param url - 消息的URL
     * @param title - 消息的标题
     * @param content - 消息的内容
     */
    public void dispatchScenarios(Context context, int policyType, String fenceId, String geoId
            , String groupId, ArrayList<String> policyResult, boolean justPresent
            , int fenceType, String url, String title, String content) {
        Scenarios scenarios = new Scenarios();
        int type = SmartFenceService.getType(policyType);
        scenarios.setType(type);
        // Fence and geo ids are kept only for these mapped types; for any other type they stay
        // unset on the Scenarios.
        if (0 == type || 1 == type) {
            scenarios.setFenceId(fenceId);
            scenarios.setGeoId(geoId);
        }
        scenarios.setGroupId(groupId);
        scenarios.setPolicyResult(policyResult);
        // Uses the mapped type, not the raw policy type, to decide whether cached fence details
        // are attached.
        setFenceIdInfo(context, type, fenceId, scenarios);
        setMessage(url, title, content, scenarios);
        // Successful dispatch always carries an empty description; failures go through
        // onScenariosError instead.
        onScenarios(context, scenarios, Scenarios.CODE.OK_STATE, "");
    }

    private void setMessage(String url, String title, String content, Scenarios scenarios) {
        try {
            JScenarios.JCallBack.Message message = new JScenarios.JCallBack.Message();
            message.setTitle(title);
            message.setContent(content);
            message.setUrl(url);
            scenarios.setMessage(message);
        } catch (Throwable ignored) {
        }
    }

    /**
     * FenceStore returns "{}" for an unknown id, which is not empty and parses to a FenceIdInfo
     * with empty fields; only a parse failure leaves the Scenarios without fence details.
     */
    private void setFenceIdInfo(Context context, int type, String fenceId, Scenarios scenarios) {
        if (type == 0 || type == 1) {
            String info = FenceStore.getFenceInfo(context, fenceId);
            try {
                if (!TextUtils.isEmpty(info)) {
                    FenceIdInfo fenceIdInfo = ScenariosHelper.ScenarioIntentHelper.parseFenceIdInfo(info);
                    scenarios.setFenceIdInfo(fenceIdInfo);
                }
            } catch (Throwable ignored) {
            }
        }
    }

}
