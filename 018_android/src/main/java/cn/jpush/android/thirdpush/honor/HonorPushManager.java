package cn.jpush.android.thirdpush.honor;

import android.content.Context;
import android.os.Bundle;

import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.thirdpush.honor.a.a;

/**
 * Honor adapter that hands each call to a. Stop, resume and notification clearing do nothing here.
 */
public class HonorPushManager extends JThirdPlatFormInterface {

    @Override
    public void init(Context context) {
        a.i(context);
    }

    @Override
    public String getToken(Context context) {
        // The true flag is the only difference from the a.a(context, bundle) overload used by
        // register.
        return a.a(context, true);
    }

    @Override
    public boolean isSupport(Context context) {
        return a.k(context);
    }

    @Override
    public byte getRomType(Context context) {
        return a.f(context);
    }

    @Override
    public int getVoipSupportStatus(Context context) {
        return a.h(context);
    }

    @Override
    public void register(Context context, Bundle bundle) {
        a.a(context, bundle);
    }

    @Override
    public boolean unregister(Context context) throws Throwable {
        return a.c(context);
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

    @Override
    public String getAppkey(Context context) {
        // A fixed key name, not read from the context.
        return "honor_appkey";
    }

    @Override
    public String getAppId(Context context) {
        return a.e(context);
    }

    @Override
    public boolean isNeedClearToken(Context context) {
        return a.j(context);
    }

    @Override
    public void clearNotification(Context context, int notificationId) {
    }

    @Override
    public void clearAllNotification(Context context) {
    }

    @Override
    public boolean needSendToMainProcess() {
        // Always true, whatever the context or device.
        return true;
    }
}
