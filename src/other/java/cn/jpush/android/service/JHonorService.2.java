/*
 * Receives Honor push callbacks and hands them to the JPush side. Data messages carry a JSON
 * payload. Its appId, senderId and JMessageExtra fields are copied into a Bundle tagged with
 * platform 7 and passed to HonorPushManager.sendActionByJCore. Refreshed tokens go to
 * HonorPushHelper.sendToken.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.thirdpush.honor.HonorPushHelper;
import cn.jpush.android.thirdpush.honor.HonorPushManager;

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
     * Static, so it is shared by every instance, and setContext fills it only on the first call
     * while later calls are ignored. It is held weakly, so once the referent is collected
     * onMessageReceived falls back to the service itself.
     */
    private static WeakReference<Context> gContext = null;

    public void setContext(Context context) {
        if (gContext == null) {
            gContext = new WeakReference<>(context);
        }
    }

    @Override
    public void onMessageReceived(HonorPushDataMsg remoteMessage) {
        Logger.d(TAG, "onMessageReceived:" + remoteMessage);
        if (remoteMessage == null) {
            Logger.dd(TAG, "remoteMessage was null");
            return;
        }
        // Defaults to the service context; a live context from setContext takes precedence.
        Context ctx = this;
        if (gContext != null && gContext.get() != null) {
            ctx = gContext.get();
        }

        //数据透穿是通过data数据透传下发
        String data = remoteMessage.getData();
        if (data != null) {
            try {
                // getString throws if any of the three keys is absent, so such a payload lands in
                // the catch and is dropped without being forwarded.
                JSONObject jsonObject = new JSONObject(data);
                Bundle bundle = new Bundle();
                bundle.putString(APP_ID, jsonObject.getString(APP_ID));
                bundle.putString(SENDER_ID, jsonObject.getString(SENDER_ID));
                bundle.putString(JMESSAGE_EXTRA, jsonObject.getString(JMESSAGE_EXTRA));
                // 7 is the same code HonorPushHelper.getRomType returns, identifying the channel
                // to the receiver.
                bundle.putByte("platform", (byte) 7);
                HonorPushManager.sendActionByJCore(ctx, bundle, "intent.plugin.platform.ON_MESSAGING");
            } catch (Throwable throwable) {
                // JSON解析异常处理
            }
        }
    }

    /**
     * On new token.
     *
     * @param token update token
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Logger.ii(TAG, "onNewToken:" + token);
        // Empty or null tokens are only logged, not forwarded.
        if (!TextUtils.isEmpty(token)) {
            HonorPushHelper.sendToken(getApplication().getApplicationContext(), token);
        }
    }
}
