/*
 * Receives result callbacks from the Heytap push manager and passes them on to OPushHelper through
 * its static appContext. A register result is reported as an error code: the numeric code on
 * failure, "0" on success. On success the register id is then sent as the token. Unregister codes
 * are forwarded, and a non-zero push status can trigger a resume. The remaining callbacks only
 * log.
 */
package cn.jpush.android.service;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.thirdpush.oppo.helper.OPushHelper;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;

public class OPushCallback implements ICallBackResultService {

    private static final String TAG = "OPushCallback";

    @Override
    public void onRegister(int code, String registerId, String packageName, String extra) {
        //这里可以看到注册后返回的regId
        Logger.kd(TAG, "OPush registerID= :" + registerId + " packageName=" + packageName + " s1=" + extra);
        // On failure no token is sent. The registerId is only logged and the code is reported as a
        // string.
        if (code != 0) {
            Logger.kd(TAG, "OPush register failed:" + registerId);
            OPushHelper.sendErrorCode(OPushHelper.appContext, String.valueOf(code));
        } else {
            // The success code is sent before the token, matching the order used for failures.
            OPushHelper.sendErrorCode(OPushHelper.appContext, "0");
            Logger.kd(TAG, "OPush registerID is " + registerId);
            OPushHelper.sendToken(OPushHelper.appContext, registerId);
        }
    }

    @Override
    public void onUnRegister(int code, String message, String extra) {
        Logger.dd(TAG, "onUnRegister is called code=" + code + " s=" + message + " s1=" + extra);
        // The unregister message and extra strings are only logged; OPushHelper receives just the
        // numeric code.
        OPushHelper.onUnregister(code);
    }

    @Override
    public void onGetPushStatus(int code, int status) {
        Logger.dd(TAG, "onGetPushStatus is called status=" + status);
        // A non-zero status calls resumePush only when isPushStopped is false; any exception there is
        // swallowed so this callback never throws.
        if (status != 0 ) {
            try {
                if (!OPushHelper.isPushStopped(OPushHelper.appContext)) {
                    OPushHelper.sendErrorCode(OPushHelper.appContext, "j10002");
                    HeytapPushManager.resumePush();
                }
            } catch (Throwable e) {
            }

        }
    }

    /**
     * This callback, onGetNotificationStatus and onError only log, and their codes and results are
     * not acted on.
     */
    @Override
    public void onSetPushTime(int code, String result) {
        Logger.dd(TAG, "onSetPushTime is called");
    }

    @Override
    public void onGetNotificationStatus(int code, int status) {
        Logger.dd(TAG, "onGetNotificationStatus is called");
    }

    @Override
    public void onError(int code, String message, String info, String extra) {
        Logger.dd(TAG, "onError code=" + code + " string=" + message + " s1=" + info + " s2=" + extra);
    }

}
