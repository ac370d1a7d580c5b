package cn.jpush.android.data;

import android.os.Bundle;

/**
 * Settings the app hands to init: the vendor channels' credentials (e.g. OPPO_APPKEY, VIVO_APPID,
 * HONOR_APPID), which win over the manifest's meta-data. Not the static cn.jpush.android.JPushConfig, which is another thing.
 */
public class JPushConfig {
    private final Bundle thirdPushConfig = new Bundle();

    public Bundle getThirdPushConfig() {
        return thirdPushConfig;
    }
}
