/*
 * Receives pushes from the Honor push SDK and forwards each one as a Bundle through
 * JThirdPlatFormInterface.sendActionByJCore, using the messaging action or the VoIP action
 * depending on the message type. Ordinary data messages are parsed as JSON, and their appId,
 * senderId and JMessageExtra fields are copied into the bundle. Type 2 messages take the VoIP
 * path: the payload is dispatched first, then VoIP status 2 is recorded in Sp, and the stored reg
 * id is resent with that status when the cached value changes. New tokens go to
 * HonorPushHelper.sendToken.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.cache.Key;
import cn.jpush.android.cache.Sp;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.thirdpush.honor.helper.HonorPushHelper;

import com.hihonor.push.sdk.HonorMessageService;
import com.hihonor.push.sdk.HonorPushDataMsg;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class JHonorService extends HonorMessageService {

    private static final String TAG = "HonorPushHelper";

    private static final String APP_ID = "appId";
    private static final String SENDER_ID = "senderId";
    private static final String JMESSAGE_EXTRA = "JMessageExtra";
    /**
     * Static and weakly held, so it does not keep the context alive; setContext fills it only
     * once, and later calls are ignored even after the reference has been cleared.
     */
    private static WeakReference<Context> gContext;

    /**
     * 设置context
     */
    public void setContext(Context context) {
        if (gContext == null) {
            gContext = new WeakReference<>(context);
        }
    }

    public void onMessageReceived(HonorPushDataMsg remoteMessage) {
        Logger.d(TAG, "onMessageReceived:" + remoteMessage);
        if (remoteMessage == null) {
            Logger.dd(TAG, "remoteMessage was null");
            return;
        }

        // Falls back to the service itself when setContext was never called or the referenced
        // context has been collected.
        Context currentContext = (gContext != null && gContext.get() != null) ? gContext.get() : this;
        // VoIP 消息 (type = 2)
        if (remoteMessage.getType() == 2) {
            Logger.dd(TAG, "Received VoIP message, type=2");
            handleVoipMessage(currentContext, remoteMessage.getData());
            return;
        }

        String data = remoteMessage.getData();
        if (data != null) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                Bundle bundle = new Bundle();
                // getString throws when any of the three keys is missing, so a message lacking one
                // of them is dropped in the catch below instead of being forwarded with partial
                // fields.
                bundle.putString(APP_ID, jsonObject.getString(APP_ID));
                bundle.putString(SENDER_ID, jsonObject.getString(SENDER_ID));
                bundle.putString(JMESSAGE_EXTRA, jsonObject.getString(JMESSAGE_EXTRA));
                bundle.putByte("platform", (byte) 7);
                JThirdPlatFormInterface.sendActionByJCore(currentContext, bundle, "intent.plugin.platform.ON_MESSAGING");
            } catch (Throwable e) {
                Logger.w(TAG, "onMessageReceived dropped: " + e.getMessage());
            }
        }
    }

    /**
     * 荣耀 VoIP 消息处理
     */
    private void handleVoipMessage(Context context, String data) {
        // Dispatch and status sync sit in separate try blocks so that a failed dispatch still lets
        // the VoIP status be recorded, and the reverse.
        try {
            dispatchVoipMessage(context, data);
        } catch (Throwable t) {
            Logger.w(TAG, "dispatch honor VoIP failed: " + t.getMessage());
        }

        try {
            updateVoipSupportStatus(context);
        } catch (Throwable t) {
            Logger.w(TAG, "sync honor VoIP status failed: " + t.getMessage());
        }
    }

    private void updateVoipSupportStatus(Context context) {
        // The status is fixed at 2, so once it has been written, every later VoIP message takes
        // the unchanged branch below.
        int status = 2;
        byte platform = (byte) 7;

        int cached = Sp.get(context, Key.VoipStatus(platform));
        // Skipping an unchanged value avoids rewriting Sp and calling sendToken on every VoIP message.
        if (cached == status) {
            Logger.d(TAG, "sync honor VoIP status skipped: unchanged status=" + status);
            return;
        }

        // The status is cached even when no reg id exists yet; sendToken is only called with a non-empty
        // reg id.
        Sp.set(context, Key.VoipStatus(platform).set(status));
        String regId = Sp.get(context, Key.ThirdPush_RegID(platform));
        if (!TextUtils.isEmpty(regId)) {
            HonorPushHelper.sendToken(context, regId, status);
        }
    }

    private void dispatchVoipMessage(Context context, String data) {
        if (TextUtils.isEmpty(data)) {
            Logger.w(TAG, "dispatch honor VoIP skipped: content was empty");
            return;
        }

        String msgId = "";
        String jData = "";
        String content = data;

        // Example: {"msg_id":"m1","extraData":{"k":1}} gives msgId m1, an empty jData and content
        // {"k":1}. Without an extraData key, content stays the whole raw JSON string, and an
        // explicit null extraData gives an empty string.
        try {
            JSONObject jsonObject = new JSONObject(data);
            msgId = jsonObject.optString("msg_id", "");
            jData = jsonObject.optString("_j_data_", "");
            if (jsonObject.has("extraData")) {
                Object extra = jsonObject.opt("extraData");
                content = (extra != null && extra != JSONObject.NULL) ? String.valueOf(extra) : "";
            }
        } catch (Throwable t) {
            // 解析异常不阻断 VoIP 业务消息分发，原始 data 仍按 extraData 透传。
        }

        Bundle bundle = new Bundle();
        bundle.putString("msg_id", msgId);
        bundle.putString("_j_data_", jData);
        bundle.putString("extraData", content);
        bundle.putByte("platform", (byte) 7);
        bundle.putInt("voip_status", 2);
        JThirdPlatFormInterface.sendActionByJCore(context, bundle,
                "intent.plugin.platform.ON_VOIP_MESSAGING");
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Logger.ki(TAG, "onNewToken:" + token);
        // Empty tokens are not reported; the token goes out through the two-argument sendToken
        // with the application context rather than the stored weak context.
        if (!TextUtils.isEmpty(token)) {
            Context applicationContext = this.getApplication().getApplicationContext();
            HonorPushHelper.sendToken(applicationContext, token);
        }
    }
}
