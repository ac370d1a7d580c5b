/*
 * Connects JPush's third-party push interface to the OPPO/Heytap channel without holding any state
 * of its own beyond a log tag. Token, support, ROM type, VoIP status, registration, app
 * credentials, token clearing and clearing all notifications each forward their Context to a
 * static OPushHelper method and return its result unchanged. Pausing and resuming push call
 * HeytapPushManager directly instead.
 */
package cn.jpush.android.thridpush.oppo;

import android.content.Context;
import android.os.Bundle;

import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.thirdpush.oppo.helper.OPushHelper;

import com.heytap.msp.push.HeytapPushManager;

/**
 * Adapts the JPush third-party platform interface to the Heytap push SDK; most calls pass straight
 * through to OPushHelper.
 */
public class OPushManager extends JThirdPlatFormInterface {
    private static final String TAG = "OPushManager";

    @Override
    public void init(Context context) {
        OPushHelper.init(context);
    }

    @Override
    public String getToken(Context context) {
        return OPushHelper.getRegisterId(context);
    }

    @Override
    public boolean isSupport(Context context) {
        return OPushHelper.isSupported(context);
    }

    @Override
    public byte getRomType(Context context) {
        return OPushHelper.getPlatform(context);
    }

    @Override
    public int getVoipSupportStatus(Context context) {
        return OPushHelper.getVoipSupportStatus(context);
    }

    @Override
    public void register(Context context, Bundle bundle) {
        OPushHelper.register(context, bundle);
    }

    @Override
    public String getRomName() {
        // The name is a fixed literal, while getRomType asks the helper at runtime.
        return "OPPO";
    }

    @Override
    public String getAppkey(Context context) {
        return OPushHelper.getAppKey(context);
    }

    @Override
    public String getAppId(Context context) {
        return OPushHelper.getAppId(context);
    }

    @Override
    public boolean isNeedClearToken(Context context) {
        return OPushHelper.shouldClearRegisterId(context);
    }

    @Override
    public void clearNotification(Context context, int id) {
    }

    @Override
    public void clearAllNotification(Context context) {
        OPushHelper.clearNotifications(context);
    }

    @Override
    public void stopPush(Context context) {
        Logger.d(TAG, "stopPush");
        // Catching Throwable also covers errors such as NoClassDefFoundError thrown from the
        // Heytap SDK, so a failure is only logged and never propagates to the caller.
        try {
            HeytapPushManager.pausePush();
        } catch (Throwable th) {
            Logger.ww(TAG, "stopPush error#" + th);
        }
    }

    @Override
    public void resumePush(Context context) {
        Logger.d(TAG, "resumePush");
        // Same guard as stopPush: a resume failure is logged and swallowed.
        try {
            HeytapPushManager.resumePush();
        } catch (Throwable th) {
            Logger.ww(TAG, "resumePush error#" + th);
        }
    }

    @Override
    public boolean needSendToMainProcess() {
        return true;
    }
}
