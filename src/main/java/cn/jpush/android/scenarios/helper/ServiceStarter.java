/*
 * Asks the core to start the scenarios service by sending a "start_service" bundle through
 * CoreHelper.sendAction under the "jpush_scenarios" name.
 */
package cn.jpush.android.scenarios.helper;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import cn.jpush.android.common.CoreHelper;

/**
 * 服务启动
 */
public class ServiceStarter {

    /**
     * 启动服务
     *
     * @param context context
     */
    public static void start(Context context) {
        sendStartService(context);
    }

    private static void sendStartService(Context context) {
        Bundle bundle = new Bundle();
        // Uses time since boot, which changes to the wall clock do not affect.
        bundle.putLong("time_id", SystemClock.elapsedRealtime());
        bundle.putString("type", "start_service");
        CoreHelper.sendAction(context, "jpush_scenarios", bundle);
    }
}
