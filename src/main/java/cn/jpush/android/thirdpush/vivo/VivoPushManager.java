/*
 * Adapts the JPush third-party platform interface to vivo push by handing each call to
 * VivoPushHelper, whose static state is shared by every manager instance. isSupport runs the
 * helper's one-time init, and register stores the config bundle before the app key and id are
 * read.
 */
package cn.jpush.android.thirdpush.vivo;

import android.content.Context;
import android.os.Bundle;

import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.thirdpush.vivo.helper.VivoPushHelper;

/**
 * Each method delegates to the vivo helper classes.
 */
public class VivoPushManager extends JThirdPlatFormInterface {
    private static final String TAG = "VivoPushManager";

    @Override
    public void init(Context context) {
        VivoPushHelper.init(context);
    }

    @Override
    public String getToken(Context context) {
        // May be null on the first call: the helper queries asynchronously, caches the regId and
        // sends it on itself.
        return VivoPushHelper.getRegId(context);
    }

    @Override
    public boolean isSupport(Context context) {
        // A missing vendor library makes the helper's init throw a RuntimeException instead of
        // returning false.
        return VivoPushHelper.isSupport(context);
    }

    @Override
    public byte getRomType(Context context) {
        // Fixed 5, the same platform byte the helper puts in token and report bundles.
        return VivoPushHelper.getRomType(context);
    }

    @Override
    public String getRomName() {
        return "VIVO";
    }

    @Override
    public String getAppkey(Context context) {
        return VivoPushHelper.getAppKey(context);
    }

    @Override
    public String getAppId(Context context) {
        return VivoPushHelper.getAppId(context);
    }

    @Override
    public Object handleThirdAction(int action, Bundle extras, Context context) {
        // Only action 2 is handled, and only when isSupport is true. It then returns TRUE; every
        // other case, unsupported devices included, returns null.
        switch (action) {
            case 2: {
                if (!isSupport(context)) {
                    return null;
                }
                // The user's choice arrives later in VivoPushHelper.onSubscribeDialogResult.
                VivoPushHelper.showSubscribeDialog(context,extras);
                return Boolean.TRUE;
            }
            default:
                break;
        }
        return null;
    }

    @Override
    public int getVoipSupportStatus(Context context) {
        return VivoPushHelper.getVoipSupportStatus(context);
    }

    @Override
    public void register(Context context, Bundle bundle) {
        // If the app key or id is still empty after the bundle and the manifest are read, the
        // vendor client is never started.
        VivoPushHelper.register(context,bundle);
    }

    @Override
    public boolean unregister(Context context) {
       return VivoPushHelper.unregister(context);
    }

    /**
     * Clearing notifications does nothing on this platform.
     */
    @Override
    public void clearNotification(Context context, int cancelId) {
    }

    @Override
    public void clearAllNotification(Context context) {
    }

    @Override
    public boolean needSendToMainProcess() {
        // This is always true for this platform.
        return true;
    }

    @Override
    public boolean isNeedClearToken(Context context) {
        // True once after the vendor ids, JPush appkey or SDK versions change; the first call only
        // stores the flag.
        return VivoPushHelper.isNeedClearToken(context);
    }

}
