package cn.jpush.android.service;

import cn.jpush.android.thirdpush.huawei.HuaweiPushHelper;

import com.huawei.hms.push.HmsMessageService;

/**
 * Hands a token that HMS delivers to HuaweiPushHelper.
 */
public class PluginHuaweiPlatformsService extends HmsMessageService {

    @Override
    public void onNewToken(String token) {
        HuaweiPushHelper.sendToken(getApplicationContext(), token);
    }
}
