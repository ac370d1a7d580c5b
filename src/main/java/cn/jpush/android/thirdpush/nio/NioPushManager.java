/*
 * Adapts the NIO vendor push service to the JThirdPlatFormInterface plugin contract, so the host
 * push SDK can drive it like its other platforms. Most calls forward to the static NioPushHelper,
 * which holds the shared initialization state and the cached app id. Pausing and resuming go
 * straight to SkyPushAgent's push service. Both notification-clearing hooks do nothing, the app
 * key is a fixed string, and needSendToMainProcess reports true.
 */
package cn.jpush.android.thirdpush.nio;

import android.content.Context;
import android.os.Bundle;

import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.thirdpush.nio.helper.NioPushHelper;

import com.skyui.push.sdk.SkyPushAgent;

public class NioPushManager extends JThirdPlatFormInterface {

    @Override
    public void init(Context context) {
        NioPushHelper.init(context);
    }

    @Override
    public String getToken(Context context) {
        return NioPushHelper.getToken(context);
    }

    @Override
    public boolean isSupport(Context context) {
        return NioPushHelper.isSupport(context);
    }

    @Override
    public byte getRomType(Context context){
        return NioPushHelper.getRomType(context);
    }

    @Override
    public void register(Context context, Bundle bundle) {
        NioPushHelper.register(context,bundle);
    }

    @Override
    public String getRomName() {
        return "NIO";
    }

    @Override
    public void clearNotification(Context context, int builderId) {

    }

    @Override
    public String getAppkey(Context context){
        return  "nio_appkey";
    }


    @Override
    public String getAppId(Context context) {
        return  NioPushHelper.getAppId(context);
    }


    @Override
    public boolean isNeedClearToken(Context context) {
        return NioPushHelper.isNeedClearToken(context);
    }

    @Override
    public void clearAllNotification(Context context) {

    }

    @Override
    public boolean needSendToMainProcess() {
        return true;
    }

    @Override
    public void stopPush(Context context) {
        // Pausing leaves the helper's state untouched, and NioPushHelper.register resumes a paused
        // service before it registers again.
        SkyPushAgent.getPushService().pausePush(context);
    }

    @Override
    public void resumePush(Context context) {
        SkyPushAgent.getPushService().resumePush(context);
    }
}
