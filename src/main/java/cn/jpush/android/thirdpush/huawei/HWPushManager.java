/*
 * Adapts the Huawei push helper to the JThirdPlatFormInterface contract. Support checks,
 * initialization, registration, token lookup, ROM type and the token-clear decision all go to
 * static HuaweiPushHelper methods, while the ROM name and key names are fixed strings.
 */
package cn.jpush.android.thirdpush.huawei;

import android.content.Context;

import cn.jpush.android.api.JThirdPlatFormInterface;

public class HWPushManager extends JThirdPlatFormInterface {
    @Override
    public void init(Context context) {
        HuaweiPushHelper.init(context);
    }

    @Override
    public String getToken(Context context) {
        // Always null here; the token arrives later through HuaweiPushHelper.sendToken.
        return HuaweiPushHelper.fetchToken(context);
    }

    @Override
    public boolean isSupport(Context context) {
        return HuaweiPushHelper.isSupport(context);
    }

    @Override
    public byte getRomType(Context context) {
        return HuaweiPushHelper.getRomType(context);
    }

    @Override
    public void register(Context context) {
        HuaweiPushHelper.register(context);
    }


    @Override
    public String getRomName() {
        return "huawei";
    }

    @Override
    public String getAppkey(Context context) {
        return "huawei_appkey";
    }

    @Override
    public String getAppId(Context context) {
        return "huawei_appid";
    }

    @Override
    public boolean isNeedClearToken(Context context) {
        return HuaweiPushHelper.needClearToken(context);
    }

    @Override
    public boolean needSendToMainProcess() {
        return true;
    }

}
