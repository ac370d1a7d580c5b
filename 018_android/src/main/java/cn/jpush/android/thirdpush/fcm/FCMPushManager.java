package cn.jpush.android.thirdpush.fcm;

import android.content.Context;
import android.os.Bundle;

import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.thirdpush.fcm.a.a;

/**
 * Every platform call is forwarded to static members of a, so this class holds no state of its
 * own.
 */
public class FCMPushManager extends JThirdPlatFormInterface {

	@Override
	public void init(Context context) {
		a.h(context);
	}

	@Override
	public String getToken(Context context) {
		return a.f(context);
	}

	@Override
	public boolean isSupport(Context context) {
		return a.k(context);
	}

	@Override
	public byte getRomType(Context context) {
		return a.e(context);
	}

	@Override
	public void register(Context context, Bundle bundle) {
		// The bundle is ignored; only the context is passed on.
		a.m(context);
	}

	@Override
	public int getVoipSupportStatus(Context context) {
		// Fixed at 1 for every context; nothing is queried.
		return 1;
	}

	@Override
	public String getRomName() {
		return a.c_2;
	}

	@Override
	public String getAppkey(Context context) {
		return a.d;
	}

	@Override
	public String getAppId(Context context) {
		return a.e;
	}

	@Override
	public boolean isNeedClearToken(Context context) {
		return a.j(context);
	}

	@Override
	public boolean unregister(Context context) {
		return a.b(context);
	}

	@Override
	public void clearNotification(Context context, int notificationId) {

	}

	@Override
	public void clearAllNotification(Context context) {

	}

	@Override
	public boolean needSendToMainProcess() {
		// Always true, whatever the current state.
		return true;
	}
}
