/*
 * Adapts the vivo helper to the core's third-party platform interface. Each override delegates to
 * static VivoPushHelper methods, so every instance shares one cached state, and the
 * notification-clearing methods do nothing.
 */
package cn.jpush.android.thirdpush.vivo;

import android.content.Context;
import android.os.Bundle;

import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.thirdpush.vivo.helper.VivoPushHelper;

public class VivoPushManager extends JThirdPlatFormInterface {

	private static final String TAG = "VivoPushManager";

    @Override
    public void init(Context context) {
        VivoPushHelper.init(context);
    }

    @Override
    public String getToken(Context context) {
        // Returns the cached regId, which can still be null right after the first query because
        // the SDK answers through a listener.
        return VivoPushHelper.getRegId(context);
    }

    @Override
    public boolean isSupport(Context context) {
        return VivoPushHelper.isSupport(context);
    }

    @Override
    public byte getRomType(Context context) {
        return VivoPushHelper.getRomType(context);
    }

    @Override
    public void register(Context context, Bundle config) {
        // register runs init itself, so it works even if init was never called on this manager.
        VivoPushHelper.register(context, config);
    }

    /**
     * Left empty, so nothing is cleared for this platform when the core asks.
     */
    @Override
    public void clearNotification(Context context, int notificationId) {
    }

    @Override
    public void clearAllNotification(Context context) {
    }

    @Override
    public boolean needSendToMainProcess() {
        return true;
    }

    @Override
    public String getRomName() {
        return "VIVO";
    }

    @Override
    public String getAppkey(Context context) {
        return VivoPushHelper.getAppKey(context);
    }

    @Override
    public String getAppId(Context context) {
        return VivoPushHelper.getAppId(context);
    }

    @Override
    public boolean isNeedClearToken(Context context) {
        return VivoPushHelper.isNeedClearToken(context);
    }
}
