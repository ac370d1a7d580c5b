/*
 * Receives Vivo push SDK callbacks for notification clicks and new registration ids, and hands
 * each one to VivoPushHelper, which packs it into a Bundle tagged with platform 5 and dispatches
 * it.
 */
package cn.jpush.android.service;

import android.content.Context;

import cn.jpush.android.api.ThirdLogger;
import cn.jpush.android.thirdpush.vivo.VivoPushHelper;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

/**
 * 接收通知点击事件和客户端收到regId等事件广播
 * 该类继承于OpenClientPushMessageReceiver，对外接口全部为系统回调。
 */
public class PluginVivoMessageReceiver extends OpenClientPushMessageReceiver {

	/**
	 * TAG to Log
	 */
	private static final String TAG = "PushMessageReceiver";

	@Override
	public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
		ThirdLogger.dd(TAG, "onNotificationMessageClicked is called. " + message);
		// The null check has to come first because sendNotificationClicked reads the message's
		// fields without checking.
		if (message == null) {
			ThirdLogger.v(TAG, "message was null");
			return;
		}
		try {
			VivoPushHelper.sendNotificationClicked(context, message);
		} catch (Throwable e) {
			ThirdLogger.ww(TAG, "onNotificationMessageClicked error#", e);
		}

	}

	@Override
	public void onReceiveRegId(Context context, String regId) {
		ThirdLogger.dd(TAG, "Vivo regId:" + regId);
		// Any failure is logged and swallowed, so no exception escapes from the SDK callback.
		try {
			VivoPushHelper.sendRegToken(regId, context);
		} catch (Throwable e) {
			ThirdLogger.ww(TAG, "onReceiveRegId error#", e);
		}

	}
}
