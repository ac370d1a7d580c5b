/*
 * Receives OPPO callkit data messages, turns their content into a VoIP Bundle and hands it to
 * JCore under the ON_VOIP_MESSAGING action. After each message it also syncs the VoIP status 2 for
 * platform byte 4: it writes that value to preferences and resends the stored register id with it,
 * but only when the cached value differs. Dispatch and status sync run in separate try blocks, so
 * one failing does not stop the other. Plain enhanced data messages are ignored.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.cache.Key;
import cn.jpush.android.cache.Sp;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.local.JPushConstants;
import cn.jpush.android.thirdpush.oppo.helper.OPushHelper;

import com.heytap.msp.push.mode.CallkitDataMessage;
import com.heytap.msp.push.mode.EnhanceDataMessage;
import com.heytap.msp.push.service.EnhancedDataMessageService;

import org.json.JSONObject;

public class OPCallkitPushMessageService extends EnhancedDataMessageService {

    private static final String TAG = "OPCallkitPushMessageService";
    private static final String KEY_MSG_ID = "msg_id";
    private static final String KEY_J_DATA = "_j_data_";
    private static final String KEY_EXTRA_DATA = "extraData";

    public OPCallkitPushMessageService() {
    }

    @Override
    protected void onMessageReceived(EnhanceDataMessage enhanceDataMessage) {
    }

    @Override
    public void onCallkitMessageReceived(CallkitDataMessage callkitDataMessage) {
        Logger.d(TAG, "onCallkitMessageReceived is called. " + callkitDataMessage);
        if (callkitDataMessage == null) {
            Logger.v(TAG, "callkitDataMessage was null");
            return;
        }

        // JPushConstants may give no application context; without one nothing can be sent or
        // stored, so the message is dropped.
        Context appContext = JPushConstants.getAppContext(getApplicationContext());
        if (appContext == null) {
            Logger.v(TAG, "callkit message context was null");
            return;
        }

        handleVoipMessage(appContext, callkitDataMessage.getMessageID(), callkitDataMessage.getContent());
    }

    /**
     * The status sync runs even when dispatch throws or skips an empty content, so the cached
     * status is still updated.
     */
    private void handleVoipMessage(Context context, String msgId, String content) {
        try {
            dispatchVoipMessage(context, msgId, content);
        } catch (Throwable throwable) {
            Logger.w(TAG, "dispatch OPPO VoIP failed: " + throwable.getMessage());
        }

        try {
            updateVoipSupportStatus(context);
        } catch (Throwable throwable) {
            Logger.w(TAG, "sync OPPO VoIP status failed: " + throwable.getMessage());
        }
    }

    private void dispatchVoipMessage(Context context, String msgId, String content) {
        if (TextUtils.isEmpty(content)) {
            Logger.w(TAG, "dispatch OPPO VoIP skipped: content was empty");
            return;
        }

        // These defaults cover content that is not JSON: the callkit message id is kept, jData
        // stays empty and the whole raw content becomes extraData.
        String resolvedMsgId = msgId;
        String jData = "";
        String extraData = content;
        try {
            JSONObject jsonObject = new JSONObject(content);
            // If the JSON has no msg_id key, the id passed in from the callkit message is kept.
            resolvedMsgId = jsonObject.optString(KEY_MSG_ID, msgId);
            jData = jsonObject.optString(KEY_J_DATA, "");
            // When extraData is absent, the full JSON text stays as extraData. For
            // {"extraData":{"a":1}} it becomes {"a":1} as text, and an explicit JSON null becomes
            // an empty string.
            if (jsonObject.has(KEY_EXTRA_DATA)) {
                Object rawExtraData = jsonObject.opt(KEY_EXTRA_DATA);
                extraData = rawExtraData == null || rawExtraData == JSONObject.NULL ? "" : String.valueOf(rawExtraData);
            }
        } catch (Throwable throwable) {
            // Keep the raw content as the VoIP payload when the OPPO callkit message is not JSON.
        }

        Bundle extra = new Bundle();
        extra.putByte("platform", (byte) 4);
        // A null or empty id is stored as "" so receivers never read a null msg_id.
        extra.putString(KEY_MSG_ID, (TextUtils.isEmpty(resolvedMsgId) ? "" : resolvedMsgId));
        extra.putString(KEY_J_DATA, jData);
        extra.putString(KEY_EXTRA_DATA, extraData);
        extra.putInt("voip_status", 2);

        JThirdPlatFormInterface.sendActionByJCore(context, extra, "intent.plugin.platform.ON_VOIP_MESSAGING");
    }

    private void updateVoipSupportStatus(Context context) {
        boolean sync = shouldSyncVoipStatus(context);
        int voipStatus = 2;
        if (!sync) {
            Logger.d(TAG, "sync OPPO VoIP status skipped: unchanged status=" + voipStatus);
            return;
        }

        // The cached status is written before the token is sent, so the next message sees 2 and
        // skips the sync.
        Sp.set(context, Key.VoipStatus((byte) 4).set(voipStatus));
        String registerId = Sp.get(context, Key.ThirdPush_RegID((byte) 4));
        // The token is resent only when a register id for platform byte 4 is already stored.
        if (!TextUtils.isEmpty(registerId)) {
            OPushHelper.sendToken(context, registerId, voipStatus);
        }
    }

    private boolean shouldSyncVoipStatus(Context context) {
        int cached = Sp.get(context, Key.VoipStatus((byte) 4));
        return cached != 2;
    }

    @Override
    protected void onMessageHandleError(Exception e) {
        super.onMessageHandleError(e);
    }
}
