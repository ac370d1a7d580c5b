/*
 * Connects the mcssdk push library to the JPush third-party platform interface. Support checks,
 * registration, the token and the manifest credentials all come from OPushHelper, which runs its
 * own init inside isSupport and register, so callers need no fixed call order. stopPush and
 * resumePush call the PushManager singleton directly.
 */
package cn.jpush.android.thridpush.oppo;

import android.content.Context;

import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.helper.Logger;

import com.coloros.mcssdk.PushManager;

/**
 * Adapter that hands every platform call to OPushHelper, whose static state (init flag, cached
 * credentials) is shared by all instances.
 */
public class OPushManager extends JThirdPlatFormInterface {

	private static final String TAG = "OPushManager";

	@Override
	public void init(Context context) {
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
		return OPushHelper.getRomType(context);
	}

	@Override
	public void register(Context context) {
		// If any of the three manifest credentials is empty after prefix stripping, the helper
		// returns without registering. The token does not come back from this call; it arrives
		// later through the helper's register callback.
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
		// The helper compares a stored fingerprint of the credentials, the JPush appkey and the
		// JCore version; its very first call only stores that fingerprint and returns false.
		return OPushHelper.isNeedClearToken(context);
	}
	
	/**
	 * 停止推送服务
	 * */
	@Override
	public void stopPush(Context context) {
		Logger.d(TAG,"stopPush");
		try {
			// pausePush ignores the context, and catching Throwable keeps a missing SDK class from
			// reaching the caller.
			PushManager.getInstance().pausePush();
		} catch (Throwable e) {
			Logger.ww(TAG,"stopPush error#" + e);
		}
	}
	
	/**
	 * 重启推送服务
	 * */
	@Override
	public void resumePush(Context context) {
		Logger.d(TAG,"resumePush");
		try {
			PushManager.getInstance().resumePush();
		} catch (Throwable e) {
			Logger.ww(TAG,"resumePush error#" + e);
		}
	}

	@Override
	public boolean needSendToMainProcess() {
		return true;
	}
	
}
