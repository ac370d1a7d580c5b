/*
 * Bound service that receives geofence intents: when bound with either of the two geofence actions
 * it starts ServiceStarter and dispatches the intent to JScenariosHelper.ScenariosImp, then
 * returns the binder from onScenariosBind.
 */
package cn.jpush.android.scenarios.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.scenarios.helper.JScenariosHelper;
import cn.jpush.android.scenarios.helper.ServiceStarter;

public class SmartFenceService extends Service {
    private static final String TAG = "SmartFenceService";

    private static final String ACTION =  "com.huawei.hms.location.action.common.geofence";

    private static final String ACTION_JG = "com.huawei.hms.location.action.jg.geofence";

    /**
     * Passes 0, 1 and 2 through unchanged and maps every other value to 0.
     */
    public static int getType(int type) {
        int result = 0;
        if (0 == type) {
            result = 0;
        } else if (2 == type) {
            result = 2;
        } else if (1 == type) {
            result = 1;
        }

        return result;
    }

    /**
     * Being final, it cannot be overridden; subclasses change the returned binder through
     * onScenariosBind. A null intent or other action skips dispatch but still gets a binder.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        Logger.dd(TAG, "onBind:");
        if (intent != null) {
            String action = intent.getAction();
            Logger.dd(TAG, "onBind action:" + action);
            if (ACTION.equals(action) || ACTION_JG.equals(action)) {
                Context context = getApplicationContext();
                ServiceStarter.start(context);
                JScenariosHelper.ScenariosImp.dispatch(context, intent);
            }
        }
        return onScenariosBind(intent);
    }

    /**
     * Default returns a new empty Binder.
     */
    public IBinder onScenariosBind(Intent intent) {
        return new Binder();
    }

}
