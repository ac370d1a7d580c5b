/*
 * Adapts the Honor helper to the JThirdPlatFormInterface contract. Support, init, register, token,
 * app id and clear-token checks delegate to HonorPushHelper's static methods. Stop, resume and
 * notification clearing do nothing, and rom name, app key string and the main-process flag are
 * constants.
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
        // Passing true lets a token obtained this way be reported; the result is null because the
        // token arrives asynchronously.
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
    public void register(Context context, Bundle bundle) {
        HonorPushHelper.register(context, bundle);
    }

    @Override
    public String getRomName() {
        return "honor";
    }

    @Override
    public String getAppkey(Context context) {
        return "honor_appkey";
    }

    @Override
    public String getAppId(Context context) {
        return HonorPushHelper.getAppId(context);
    }

    @Override
    public void stopPush(Context context) {

    }

    @Override
    public void resumePush(Context context) {

    }

    @Override
    public boolean isNeedClearToken(Context context) {
        return HonorPushHelper.isNeedClearToken(context);
    }

    @Override
    public boolean needSendToMainProcess() {
        return true;
    }

    @Override
    public void clearNotification(Context context, int uid) {

    }

    @Override
    public void clearAllNotification(Context context) {

    }
}
