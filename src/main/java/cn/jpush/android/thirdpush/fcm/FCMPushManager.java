/*
 * Plugs a push platform into the JThirdPlatFormInterface contract. Lifecycle, token, support and
 * unregister calls go through FCMPushHelper, while the VoIP status and main-process answers are
 * fixed values.
 */
package cn.jpush.android.thirdpush.fcm;

import android.content.Context;
import android.os.Bundle;

import cn.jpush.android.api.JThirdPlatFormInterface;

/**
 * Every platform call is forwarded to static members of FCMPushHelper, so this class holds no state of its
 * own.
 */
public class FCMPushManager extends JThirdPlatFormInterface {

	@Override
	public void init(Context context) {
		FCMPushHelper.initialize(context);
	}

	@Override
	public String getToken(Context context) {
		return FCMPushHelper.requestToken(context);
	}

	@Override
	public boolean isSupport(Context context) {
		return FCMPushHelper.isSupported(context);
	}

	@Override
	public byte getRomType(Context context) {
		return FCMPushHelper.getRomType(context);
	}

	@Override
	public void register(Context context, Bundle bundle) {
		// The bundle is not passed on; only the context reaches the helper.
		FCMPushHelper.register(context);
	}

	@Override
	public int getVoipSupportStatus(Context context) {
		// Constant result, independent of the context.
		return 1;
	}

	@Override
	public String getRomName() {
		// Read from a static field of the helper on each call.
		return FCMPushHelper.platformName;
	}

	@Override
	public String getAppkey(Context context) {
		// This and getAppId return static helper fields and ignore the context argument.
		return FCMPushHelper.appKeyConfigName;
	}

	@Override
	public String getAppId(Context context) {
		return FCMPushHelper.appIdConfigName;
	}

	@Override
	public boolean isNeedClearToken(Context context) {
		return FCMPushHelper.shouldClearPluginRid(context);
	}

	@Override
	public boolean unregister(Context context) {
		return FCMPushHelper.unregister(context);
	}

	@Override
	public void clearNotification(Context context, int notificationId) {

	}

	@Override
	public void clearAllNotification(Context context) {

	}

	@Override
	public boolean needSendToMainProcess() {
		// Always true, whatever the helper's state.
		return true;
	}
}
