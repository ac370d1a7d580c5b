/*
 * Adapts the third-party push interface to FCM: most methods pass the Context straight to a static
 * FCMPushHelper method or return one of its constants, so this class keeps no state and the helper
 * decides support, registration and token handling.
 */
package cn.jpush.android.thirdpush.fcm;

import android.content.Context;

import cn.jpush.android.api.JThirdPlatFormInterface;

public class FCMPushManager extends JThirdPlatFormInterface {
    public void init(Context context) {
        FCMPushHelper.init(context);
    }

    public String getToken(Context context) {
        return FCMPushHelper.getToken(context);
    }

    public boolean isSupport(Context context) {
        return FCMPushHelper.isSupport(context);
    }

    public byte getRomType(Context context) {
        return FCMPushHelper.getRomType(context);
    }

    public void register(Context context) {
        FCMPushHelper.register(context);
    }

    // No-op for FCM.
    public void clearNotification(Context context, int id) {
    }

    public String getRomName() {
        return FCMPushHelper.ROM_NAME;
    }

    /**
     * The Context is ignored here; the app key comes from a helper constant, as does the app ID
     * below.
     */
    public String getAppkey(Context context) {
        return FCMPushHelper.APP_KEY;
    }

    public String getAppId(Context context) {
        return FCMPushHelper.APP_ID;
    }

    /**
     * Always true, whatever the device or state.
     */
    public boolean needSendToMainProcess() {
        return true;
    }

    public boolean isNeedClearToken(Context context) {
        return FCMPushHelper.isNeedClearToken(context);
    }
}
