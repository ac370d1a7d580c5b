package cn.jpush.android.api;

import android.content.Context;
import android.os.Bundle;

import cn.jpush.android.helper.Logger;

/**
 * The core's side that the push channels and helpers hand their actions to.
 */
public abstract class JThirdPlatFormInterface {

    public static void sendActionByJCore(Context context, Bundle bundle, String action) {
        Logger.d("JThirdPlatFormInterface", "sendActionByJCore action:" + action + ", bundle:" + bundle);
    }
}
