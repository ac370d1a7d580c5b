/*
 * Receives the vendor SDK's asynchronous results for the registration started in
 * OPushHelper.register. It passes them to the core through OPushHelper.appContext, which
 * OPushHelper.init must already have set. A successful registration reports code 0 and sends the
 * id as a token; a failure reports the SDK's numeric code as a string. The remaining callbacks
 * only log, apart from the push-status check.
 */
package cn.jpush.android.service;

import android.os.Bundle;

import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.thirdpush.oppo.helper.OPushHelper;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;

public class OPushCallback implements ICallBackResultService {
	private static final String TAG = "OPushCallback";

	@Override
	public void onRegister(int code, String registerId, String packageName, String extra) {
		Logger.kd(TAG, "OPush registerID= :" + registerId + " packageName=" + packageName + " s1=" +
				extra);
		if (code != 0) {
			Logger.kd(TAG, "OPush register failed:" + registerId);
			OPushHelper.sendErrorCode(OPushHelper.appContext, code + "");
		} else {
			OPushHelper.sendErrorCode(OPushHelper.appContext, "0");
			Logger.kd(TAG, "OPush registerID is " + registerId);
			// Unlike OPushHelper.sendToken, this bundle carries no voip_status entry.
			Bundle data = new Bundle();
			data.putString("token", registerId);
			data.putByte("platform", (byte) 4);
			JThirdPlatFormInterface.doAction(OPushHelper.appContext, "action_register_token", data);
		}
	}

	@Override
	public void onUnRegister(int code, String message, String extra) {
		Logger.dd(TAG, "onUnRegister is called");
	}

	@Override
	public void onGetPushStatus(int code, int status) {
		Logger.dd(TAG, "onGetPushStatus is called status=" + status);
		// Status 0 is left alone. For any other status, j10002 is reported and push resumed unless
		// the core says push is stopped. A reflection failure counts as not stopped.
		if (status != 0) {
			try {
				if (!OPushHelper.isPushStopped(OPushHelper.appContext)) {
					OPushHelper.sendErrorCode(OPushHelper.appContext, "j10002");
					HeytapPushManager.resumePush();
				}
			} catch (Throwable ignored) {
			}
		}
	}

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
