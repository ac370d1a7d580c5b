/*
 * Lets the shared JThirdPlatFormInterface machinery drive OPPO push. Registration, keys, token,
 * support checks and VoIP status all come from static OPushHelper calls, so the class keeps no
 * state of its own. Pause and resume go straight to HeytapPushManager, and the context argument is
 * unused there. Errors from those two calls are logged and never rethrown.
 */
package cn.jpush.android.thridpush.oppo;

import android.content.Context;
import android.os.Bundle;

import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.thirdpush.oppo.helper.OPushHelper;

import com.heytap.msp.push.HeytapPushManager;

/**
 * Forwards each platform call to OPushHelper; only the ROM name, the main-process flag and
 * pause/resume are handled here.
 */
public class OPushManager extends JThirdPlatFormInterface {

    private static final String TAG = "OPushManager";

    @Override
    public void init(Context context) {
        OPushHelper.init(context);
    }

    @Override
    public void register(Context context, Bundle bundle) {
        OPushHelper.register(context, bundle);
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
    public String getRomName() {
        // This is a fixed label and, unlike getRomType, does not depend on the context.
        return "OPPO";
    }

    @Override
    public boolean unregister(Context context) {
        return OPushHelper.unregister(context);
    }

    @Override
    public boolean isNeedClearToken(Context context) {
        // The core's clear-token question is answered by OPushHelper's rule for clearing the
        // stored register id.
        return OPushHelper.shouldClearRegisterId(context);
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
    public void clearNotification(Context context, int id) {
    }

    @Override
    public void clearAllNotification(Context context) {
        OPushHelper.clearNotifications(context);
    }

    @Override
    public String getToken(Context context) {
        // The token the core sees is the OPPO register id held by OPushHelper.
        return OPushHelper.getRegisterId(context);
    }

    @Override
    public boolean needSendToMainProcess() {
        // Returning true asks the core to route this platform's work to the main process.
        return true;
    }

    @Override
    public void stopPush(Context context) {
        Logger.d(TAG, "stopPush");

        // pausePush is wrapped so an SDK failure, including a Throwable that is not an Exception,
        // cannot escape stopPush.
        try {
            HeytapPushManager.pausePush();
        } catch (Throwable throwable) {
            Logger.ww(TAG, "stopPush error#" + throwable);
        }
    }

    @Override
    public void resumePush(Context context) {
        Logger.d(TAG, "resumePush");

        // Same guard as stopPush. A failed resume is only logged, and the caller gets no signal.
        try {
            HeytapPushManager.resumePush();
        } catch (Throwable throwable) {
            Logger.ww(TAG, "resumePush error#" + throwable);
        }
    }

}
