/*
 * Adapts the Honor channel to the JThirdPlatFormInterface contract. It delegates init, support
 * checks, registration, token and app ID lookups, and token-clearing decisions to HonorPushHelper.
 * Stop, resume and notification-clearing calls are accepted but do nothing.
 */
package cn.jpush.android.thirdpush.honor;

import android.content.Context;
import android.os.Bundle;

import cn.jpush.android.api.JThirdPlatFormInterface;

public class HonorPushManager extends JThirdPlatFormInterface {

    @Override
    public void init(Context context) {
        HonorPushHelper.init(context);
    }

    @Override
    public String getToken(Context context) {
        // Returns null because the token arrives asynchronously and is reported through sendToken.
        return HonorPushHelper.getToken(context, true);
    }

    @Override
    public boolean isSupport(Context context) {
        return HonorPushHelper.isSupported(context);
    }

    @Override
    public byte getRomType(Context context) {
        return HonorPushHelper.getRomType(context);
    }

    @Override
    public void register(Context context, Bundle bundle) {
        // The bundle argument is not used.
        HonorPushHelper.register(context);
    }

    @Override
    public String getRomName() {
        return "honor";
    }

    @Override
    public void stopPush(Context context) {

    }

    @Override
    public void resumePush(Context context) {

    }

    @Override
    public void clearNotification(Context context, int notificationId) {

    }

    @Override
    public void clearAllNotification(Context context) {

    }

    @Override
    public String getAppkey(Context context) {
        // A fixed literal rather than a value read from the manifest.
        return "honor_appkey";
    }

    @Override
    public boolean needSendToMainProcess() {
        return true;
    }

    @Override
    public String getAppId(Context context) {
        return HonorPushHelper.getAppId(context);
    }

    @Override
    public boolean isNeedClearToken(Context context) {
        return HonorPushHelper.isNeedClearToken(context);
    }
}
