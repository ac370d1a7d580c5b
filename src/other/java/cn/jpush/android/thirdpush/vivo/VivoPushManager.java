/*
 * Adapts the Vivo plugin to JThirdPlatFormInterface by forwarding each call to the static
 * VivoPushHelper methods, so all instances share the helper's detection state and cached keys.
 */
package cn.jpush.android.thirdpush.vivo;

import android.content.Context;

import cn.jpush.android.api.JThirdPlatFormInterface;

public class VivoPushManager extends JThirdPlatFormInterface {
	private static final String TAG = "VivoPushManager";

	@Override
	public void init(Context context) {
		VivoPushHelper.init(context);
	}

	@Override
	public String getToken(Context context) {
		return VivoPushHelper.getToken(context);
	}

	@Override
	public boolean isSupport(Context context) {
		return VivoPushHelper.isSupport(context);
	}

	@Override
	public byte getRomType(Context context) {
		return VivoPushHelper.getRomType(context);
	}

	@Override
	public void register(Context context) {
		VivoPushHelper.register(context);
	}

	@Override
	public String getRomName() {
		// The same name that VivoPushHelper.init compares against Build.MANUFACTURER, ignoring
		// case.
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
	public boolean isNeedClearToken(Context context) {
		return VivoPushHelper.isNeedClearToken(context);
	}
}
