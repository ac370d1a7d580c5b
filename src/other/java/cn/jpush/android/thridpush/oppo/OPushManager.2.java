/*
 * Connects a vendor push service to the JPush third-party platform interface. Most methods pass
 * the given Context straight to OPushHelper and return its result unchanged. Pausing and resuming
 * call HeytapPushManager directly. The class holds no state beyond its log tag.
 */
package cn.jpush.android.thridpush.oppo;

import android.content.Context;
import android.os.Bundle;

import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.thirdpush.oppo.helper.OPushHelper;

import com.heytap.msp.push.HeytapPushManager;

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
    public void register(Context context, Bundle bundle) {
        OPushHelper.register(context, bundle);
    }

    @Override
    public String getRomName() {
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
        // Whether a stored token must be cleared is decided entirely by OPushHelper for the given
        // Context.
        return OPushHelper.shouldClearRegisterId(context);
    }

    @Override
    public void clearNotification(Context context, int notifyId) {
    }

    @Override
    public void clearAllNotification(Context context) {
        OPushHelper.clearNotifications(context);
    }

    @Override
    public void stopPush(Context context) {
        Logger.d(TAG, "stopPush");
        // Catching Throwable rather than Exception also absorbs Errors such as a missing class, so
        // a failed pause is only logged and never reaches the caller.
        try {
            HeytapPushManager.pausePush();
        } catch (Throwable e) {
            Logger.ww(TAG, "stopPush error#" + e);
        }
    }

    @Override
    public void resumePush(Context context) {
        Logger.d(TAG, "resumePush");
        // Uses the same guard as stopPush, so resume failures are logged as warnings instead of
        // thrown.
        try {
            HeytapPushManager.resumePush();
        } catch (Throwable e) {
            Logger.ww(TAG, "resumePush error#" + e);
        }
    }

    @Override
    public boolean needSendToMainProcess() {
        // Fixed to true for this platform, with no per-Context check.
        return true;
    }

}
