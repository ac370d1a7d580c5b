/*
 * Exposes the vendor push channel through the JThirdPlatFormInterface contract and hands support
 * detection, registration, credentials, the token and the clear-token check to the static
 * OPushHelper. Only stopPush and resumePush call the SDK's PushManager directly, and both log and
 * swallow any throwable, so a failing SDK call never reaches the caller.
 */
package cn.jpush.android.thridpush.oppo;

import android.content.Context;

import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.api.ThirdLogger;

import com.coloros.mcssdk.PushManager;

/**
 * OPPO 平台推送入口类
 */
public class OPushManager extends JThirdPlatFormInterface {
    private static final String TAG = "OPushManager";

    @Override
    public void init(final Context context) {
        // Repeated calls do little, because OPushHelper keeps its first verdict.
        OPushHelper.init(context);
    }

    @Override
    public String getToken(Context context) {
        return OPushHelper.getToken(context);
    }

    @Override
    public boolean isSupport(Context context) {
        return OPushHelper.isSupport(context);
    }

    @Override
    public byte getRomType(Context context) {
        // The same platform value is put into the bundle by the registration callback.
        return OPushHelper.getRomType(context);
    }

    /**
     * register runs init itself first, so this works even if init was never called.
     */
    @Override
    public void register(Context context) {
        OPushHelper.register(context);
    }

    @Override
    public String getRomName() {
        return "OPPO";
    }

    @Override
    public String getAppkey(Context context) {
        return OPushHelper.getAppKey(context);
    }

    @Override
    public String getAppId(Context context) {
        return OPushHelper.getAppId(context);
    }

    @Override
    public boolean isNeedClearToken(Context context) {
        return OPushHelper.isNeedClearToken(context);
    }

    @Override
    public void stopPush(Context context) {
        ThirdLogger.d(TAG, "stopPush");
        try {
            // pausePush and resumePush act on the SDK singleton, so the context argument is not
            // used.
            PushManager.getInstance().pausePush();
        } catch (Throwable e) {
            ThirdLogger.ww(TAG, "stopPush error#" + e);
        }
    }

    @Override
    public void resumePush(Context context) {
        ThirdLogger.d(TAG, "resumePush");
        try {
            PushManager.getInstance().resumePush();
        } catch (Throwable e) {
            ThirdLogger.ww(TAG, "resumePush error#" + e);
        }
    }

    @Override
    public boolean needSendToMainProcess() {
        return true;
    }
}
