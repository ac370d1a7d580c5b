/*
 * Plugs Honor push into the JThirdPlatFormInterface contract. Setup, token, support checks,
 * registration, unregistration, app id and VoIP status are answered by static HonorPushHelper
 * calls, while the ROM name and app key are fixed strings and needSendToMainProcess is fixed to
 * true.
 */
package cn.jpush.android.thirdpush.honor;

import android.content.Context;
import android.os.Bundle;

import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.thirdpush.honor.helper.HonorPushHelper;

/**
 * Honor adapter that hands each call to HonorPushHelper. Stop, resume and notification clearing do nothing here.
 */
public class HonorPushManager extends JThirdPlatFormInterface {

    @Override
    public void init(Context context) {
        HonorPushHelper.init(context);
    }

    @Override
    public String getToken(Context context) {
        // The true flag is the only difference from HonorPushHelper.register(context, bundle), used by
        // register.
        return HonorPushHelper.getToken(context, true);
    }

    @Override
    public boolean isSupport(Context context) {
        return HonorPushHelper.isSupport(context);
    }

    @Override
    public byte getRomType(Context context) {
        return HonorPushHelper.getRomType(context);
    }

    @Override
    public int getVoipSupportStatus(Context context) {
        return HonorPushHelper.getVoipSupportStatus(context);
    }

    @Override
    public void register(Context context, Bundle bundle) {
        HonorPushHelper.register(context, bundle);
    }

    @Override
    public boolean unregister(Context context) throws Throwable {
        return HonorPushHelper.unregister(context);
    }

    @Override
    public void stopPush(Context context) {
    }

    @Override
    public void resumePush(Context context) {
    }

    @Override
    public String getRomName() {
        return "honor";
    }

    /**
     * Returns a constant key name; nothing is read from the context.
     */
    @Override
    public String getAppkey(Context context) {
        return "honor_appkey";
    }

    @Override
    public String getAppId(Context context) {
        return HonorPushHelper.getAppId(context);
    }

    @Override
    public boolean isNeedClearToken(Context context) {
        return HonorPushHelper.isNeedClearToken(context);
    }

    @Override
    public void clearNotification(Context context, int notificationId) {
    }

    @Override
    public void clearAllNotification(Context context) {
    }

    /**
     * Fixed to true; the value does not depend on the context, device or configuration.
     */
    @Override
    public boolean needSendToMainProcess() {
        return true;
    }
}
