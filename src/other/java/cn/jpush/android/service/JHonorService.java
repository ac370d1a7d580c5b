/*
 * Receives vendor push data messages and new tokens for the app. A message of type 2 is treated as
 * VoIP: the VoIP status is stored, the saved token is re-uploaded with that status, and optional
 * fields are forwarded as an "ON_VOIP_MESSAGING" action. Any other message must carry appId,
 * senderId and JMessageExtra, which are forwarded as an "ON_MESSAGING" action through JCore. New
 * tokens are passed to HonorPushHelper.sendToken, which adds the VoIP status.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.cache.Key;
import cn.jpush.android.cache.Sp;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.thirdpush.ThirdPushManager;
import cn.jpush.android.thirdpush.honor.helper.HonorPushHelper;

import com.hihonor.push.sdk.HonorMessageService;
import com.hihonor.push.sdk.HonorPushDataMsg;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Honor messaging service.
 */
public class JHonorService extends HonorMessageService {

    private static final String TAG = "HonorPushHelper";

    private static final String APP_ID = "appId";
    private static final String SENDER_ID = "senderId";
    private static final String JMESSAGE_EXTRA = "JMessageExtra";

    /**
     * Only the first setContext call takes effect. While that context is still reachable, messages
     * use it instead of the service instance.
     */
    private static WeakReference<Context> gContext;

    public void setContext(Context context) {
        if (gContext == null) {
            gContext = new WeakReference<Context>(context);
        }
    }

    @Override
    public void onMessageReceived(HonorPushDataMsg msg) {
        Logger.d(TAG, "onMessageReceived:" + msg);
        if (msg == null) {
            Logger.dd(TAG, "remoteMessage was null");
            return;
        }
        Context context = this;

        if (gContext != null && gContext.get() != null) {
            context = gContext.get();
        }
        if (msg.getType() == 2) {
            Logger.dd(TAG, "Received VoIP message, type=" + msg.getType());
            try {
                // voip messaging
                Sp.set(context, Key.VoipStatus((byte) 7).set(2));

                String token = Sp.get(context, Key.ThirdPush_RegID((byte) 7));
                if (!TextUtils.isEmpty(token)) {
                    // Re-sends the already stored token for rom type 7 with status 2; nothing is
                    // sent if no token was saved.
                    ThirdPushManager.getInstance().uploadRegIdOnMainProcess(context, (byte) 7, token, 2);
                }

                String message = msg.getData();
                if (message != null) {
                    JSONObject jsonObject = new JSONObject(message);
                    Bundle voipBundle = new Bundle();
                    // optString with "" as the default means a missing field becomes an empty
                    // string instead of aborting the VoIP message.
                    voipBundle.putString("msg_id", jsonObject.optString("msg_id", ""));
                    voipBundle.putString("_j_data_", jsonObject.optString("_j_data_", ""));
                    voipBundle.putString("extraData", jsonObject.optString("extraData", ""));
                    voipBundle.putByte("platform", (byte) 7);
                    JThirdPlatFormInterface.sendActionByJCore(context, voipBundle, "intent.plugin.platform.ON_VOIP_MESSAGING");
                }
            } catch (Throwable t) {
                Logger.w(TAG, "handle VoIP message error: " + t.getMessage());
            }
            return;
        }

        String message = msg.getData();
        if (message != null) {
            try {
                JSONObject jsonObject = new JSONObject(message);
                Bundle bundle = new Bundle();
                // getString throws if any of the three keys is missing. The exception is
                // swallowed, so the whole message is dropped.
                bundle.putString(APP_ID, jsonObject.getString(APP_ID));
                bundle.putString(SENDER_ID, jsonObject.getString(SENDER_ID));
                bundle.putString(JMESSAGE_EXTRA, jsonObject.getString(JMESSAGE_EXTRA));
                bundle.putByte("platform", (byte) 7);
                JThirdPlatFormInterface.sendActionByJCore(context, bundle, "intent.plugin.platform.ON_MESSAGING");
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Logger.ki(TAG, "onNewToken:" + token);
        if (!TextUtils.isEmpty(token)) {
            // Uses the application context rather than the service, and ignores empty tokens.
            // sendToken may trigger HonorPushHelper.init on first use.
            Context context = this.getApplication().getApplicationContext();
            HonorPushHelper.sendToken(context, token);
        }
    }
}
