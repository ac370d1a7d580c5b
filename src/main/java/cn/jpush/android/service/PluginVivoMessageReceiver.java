/*
 * Receives vivo push callbacks and forwards them into the JPush core. Registration ids go to
 * VivoPushHelper.sendToken. Call messages and transmission messages both pass through
 * handleVoipMessage, which sends the parsed payload to JCore as a Bundle. It then syncs a cached
 * VoIP status for platform byte 5, which is 2 for call messages and 1 for transmission messages.
 * When that status changes and a regId is cached, the token is resent together with the status.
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
import cn.jpush.android.thirdpush.vivo.helper.VivoPushHelper;

import com.vivo.push.model.UnvarnishedMessage;
import com.vivo.push.sdk.CallMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;
import com.vivo.push.subscribedialog.ChannelOperation;

import java.util.List;

import org.json.JSONObject;

public class PluginVivoMessageReceiver extends OpenClientPushMessageReceiver {
    private static final String TAG = "PluginVivoMessageReceiver";

    @Override
    public void onSubscribeDialogResult(int result, List<ChannelOperation> operations) {
        // This callback receives no Context, so the application context is looked up instead, and
        // the result is dropped when none is available.
        Context context = JPushConstants.getAppContext(null);
        if (context == null) {
            Logger.w(TAG, "subscription result without application context");
            return;
        }
        VivoPushHelper.onSubscribeDialogResult(context, result, operations);
    }

    @Override
    public void onReceiveRegId(Context context, String id) {
        Logger.kd(TAG, "Vivo regId:" + id);
        // Anything thrown while sending the token is logged here and not passed back into the vivo
        // SDK.
        try {
            VivoPushHelper.sendToken(id, context);
        } catch (Throwable throwable) {
            Logger.kw(TAG,"onReceiveRegId error#",throwable);
        }
    }

    @Override
    public void onCallMessage(CallMessage callMessage) {
        if (callMessage == null) {
            Logger.v(TAG, "callMessage was null");
            return;
        }
        Logger.d(TAG, "onCallMessage is called, msgId=" + callMessage.getMsgId());
        try {
            Context context = JPushConstants.getAppContext(null);
            if (context == null) {
                Logger.w(TAG, "onCallMessage app context was null");
                return;
            }
            // Status 2 marks the call path. The source string only appears in log messages.
            handleVoipMessage(context, callMessage.getMsgId(), callMessage.getMessage(), 2,
                    "onCallMessage");
        } catch (Throwable throwable) {
            Logger.ww(TAG, "onCallMessage error#", throwable);
        }
    }

    @Override
    public void onTransmissionMessage(Context context, UnvarnishedMessage message) {
        if (message == null) {
            Logger.v(TAG, "transmission message was null");
            return;
        }
        // The vendor message id is converted to a String, and the transmission path uses status 1.
        // The received context is passed on unchecked, and the helpers below return early if it is
        // null.
        handleVoipMessage(context, String.valueOf(message.getMsgId()), message.getMessage(),
                1, "onTransmissionMessage");
    }

    /**
     * The two try blocks are independent, so the status sync still runs when dispatch is skipped
     * or throws.
     */
    private void handleVoipMessage(Context context, String msgId, String content, int status, String source) {
        try {
            boolean dispatched = dispatchVoipMessage(context, msgId, content, status);
            if (dispatched) {
                Logger.d(TAG, "dispatch vivo VoIP success, source=" + source + ", vendorMsgId=" + msgId);
            } else {
                Logger.w(TAG, "dispatch vivo VoIP skipped, source=" + source + ", vendorMsgId=" + msgId);
            }
        } catch (Throwable throwable) {
            Logger.ww(TAG, "dispatch vivo VoIP failed, source=" + source + ", vendorMsgId=" + msgId, throwable);
        }
        try {
            updateVoipSupportStatus(context, status);
        } catch (Throwable throwable) {
            Logger.ww(TAG, "sync vivo VoIP status failed, source=" + source + ", status=" + status, throwable);
        }
    }

    private void updateVoipSupportStatus(Context context, int status) {
        if (context == null) {
            Logger.w(TAG, "sync vivo VoIP status skipped: context was null");
            return;
        }
        // The cached status for platform 5 is compared with the incoming one, so repeated messages
        // of the same kind resend nothing.
        int oldStatus = Sp.get(context, Key.VoipStatus((byte) 5));
        if (oldStatus == status) {
            Logger.d(TAG, "sync vivo VoIP status skipped: unchanged status=" + status);
            return;
        }
        // The status is cached before the regId check. A later call with the same status returns
        // at the unchanged check, and sendToken is not called for it.
        Key key = Key.VoipStatus((byte) 5).set(status);
        Sp.set(context, key);
        String regId = Sp.get(context, Key.ThirdPush_RegID((byte) 5));
        if (TextUtils.isEmpty(regId)) {
            Logger.d(TAG, "sync vivo VoIP status cached without regId, old=" + oldStatus + ", new=" + status);
            return;
        }
        VivoPushHelper.sendToken(regId, context, status);
        Logger.d(TAG, "sync vivo VoIP status submitted, old=" + oldStatus + ", new=" + status);
    }

    /**
     * Returns false only for a null context or empty content, and returns true after the broadcast
     * has been handed to JCore.
     */
    private boolean dispatchVoipMessage(Context context, String vendorMsgId, String content, int status) {
        if (context == null || TextUtils.isEmpty(content)) {
            Logger.w(TAG, "dispatchVoipMessage invalid params");
            return false;
        }
        String msgId = vendorMsgId;
        String jData = "";
        String bizExtraData = content;
        // If the content is not JSON, msgId stays the vendor id, jData stays empty and extraData
        // carries the raw content. For example, vendor id "42" with content
        // {"msg_id":"","extraData":{"a":1}} produces msg_id "42", _j_data_ "" and extraData
        // {"a":1}.
        try {
            JSONObject jsonObject = new JSONObject(content);
            String parsedMsgId = jsonObject.optString("msg_id", vendorMsgId);
            // keep the vendor id when the payload carries an empty msg_id
            if (!TextUtils.isEmpty(parsedMsgId)) {
                msgId = parsedMsgId;
            }
            jData = jsonObject.optString("_j_data_", "");
            if (jsonObject.has("extraData")) {
                Object bizValue = jsonObject.opt("extraData");
                // A JSON null becomes an empty string, and a nested object or number is stored in
                // its string form.
                bizExtraData = bizValue == null || bizValue == JSONObject.NULL ? "" : String.valueOf(bizValue);
            }
        } catch (Throwable throwable) {
            // ignore parse failure
        }
        Bundle bundle = new Bundle();
        bundle.putByte("platform", (byte) 5);
        // The vendor id from a call message can be null, so a null or empty id is stored as an
        // empty string.
        bundle.putString("msg_id", TextUtils.isEmpty(msgId) ? "" : msgId);
        bundle.putString("_j_data_", jData);
        bundle.putString("extraData", bizExtraData);
        bundle.putInt("voip_status", status);
        // The receiver side in JCore picks up this action name together with the platform byte and
        // the voip_status value.
        JThirdPlatFormInterface.sendActionByJCore(
                context,
                bundle,
                "intent.plugin.platform.ON_VOIP_MESSAGING");
        return true;
    }


}
