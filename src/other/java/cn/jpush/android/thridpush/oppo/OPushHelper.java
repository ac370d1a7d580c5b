/*
 * Detects whether OPPO push can be used on this device and registers with the OPPO SDK, passing
 * the resulting token on. init caches the application context and a supported flag, which needs
 * the manufacturer "OPPO", the declared service and PushManager.isSupportPush. loadMetaData reads
 * the credentials lazily from three manifest meta-data entries into static fields shared by
 * register and isNeedClearToken. register gives PushManager a RegisterAdapter whose onRegister
 * sends the token through OPushManager.doAction using appContext, so init must run first.
 * isNeedClearToken keeps a hash of the credentials in Sp to detect config changes.
 */
package cn.jpush.android.thridpush.oppo;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.cache.Key;
import cn.jpush.android.cache.Sp;
import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.helper.Logger;

import com.coloros.mcssdk.PushManager;
import com.coloros.mcssdk.callback.PushAdapter;
import com.coloros.mcssdk.mode.SubscribeResult;

import java.util.List;

/**
 * 部分逻辑处理类
 * */
public class OPushHelper {

	private static String logTag = "OPushHelper";
	
	/**
	 * Set only at the end of a completed init; a null context or a thrown exception leaves it
	 * false, so the next call runs init again.
	 */
	private static boolean initialized;
	private static String appKey;
	private static String appId;
	private static String appSecret;
	/**
	 * Meta-data keys read by loadMetaData, whose values have a three-character prefix stripped
	 * before use.
	 */
	private static String APPKEY_META = "OPPO_APPKEY";
	private static String APPID_META = "OPPO_APPID";
	private static String APPSECRET_META = "OPPO_APPSECRET";
	private static Context appContext;
	/**
	 * True only when all three checks in init pass; isSupport returns it.
	 */
	private static boolean supported = false;
	
	public static void init(Context context){
		if (initialized) {
			return;
		}
		
		if (context == null) {
			Logger.d(logTag, "context is null");
			return;
		}
		
		// The application context is kept because RegisterAdapter needs a context long after
		// register returns.
		appContext = context.getApplicationContext();
		
		String romName = "";
		try {
			romName = Build.MANUFACTURER;
		} catch (Throwable e) {
			Logger.ww(logTag, "get MANUFACTURER failed - error:" + e);
		}
		
		if (!TextUtils.isEmpty(romName)) {
			// TextUtils.equals is case-sensitive, so a manufacturer string such as "oppo" leaves
			// supported false.
			if (TextUtils.equals("OPPO", romName)) {
				if (isPushSupported(context)) {
					supported = true;
				}
			}
		}
		Logger.d(logTag, (supported?"support ":"not support ") + "OPPO");
		initialized = true;
	}

	/**
	 * PushManager is only touched once the manifest service is found; a failure loading it is
	 * rethrown instead of being reported as unsupported.
	 */
	private static boolean isPushSupported(Context context){
		boolean result = false;
		if (hasService(context, "cn.jpush.android.service.PluginOppoPushService")) {
			try {
				if (PushManager.isSupportPush(context)) {
					result = true;
				} else {
					Logger.dd(logTag, "should not Use OPush");
				}
			} catch (Throwable e) {
				Logger.ee(logTag, "Please check *.jar files your project depends on, can't load class - com.coloros.mcssdk.PushManager \nerror:" + e);
				// This exception leaves init before initialized is set, so the next isSupport or
				// register call runs the check again.
				throw new RuntimeException("Please check *.jar files your project depends on.", e);
			}
		} else {
			Logger.d(logTag, "AndroidManifest.xml missing service: cn.jpush.android.service.PluginOppoPushService");
		}
		return result;
	}

	/**
	 * getServiceInfo throws when the component is not declared in this package, which lands in the
	 * catch and yields false, as does any other Throwable.
	 */
	public static boolean hasService(Context context, String serviceName) {
		try {
			PackageManager pkgMgr = context.getPackageManager();
			ComponentName component = new ComponentName(context.getPackageName(), serviceName);
			pkgMgr.getServiceInfo(component, PackageManager.GET_META_DATA);
			return true;
		} catch (Throwable ex) {
			Logger.ww(logTag, "hasService error:" + ex.getMessage());
		}
		return false;
	}
	
	public static boolean isSupport(Context context){
		init(context);
		return supported;
	}
	
	/**
	 * The outcome arrives later through RegisterAdapter.onRegister; errors thrown here are only
	 * logged and not passed to the caller.
	 */
	public static void register(Context context) {
		init(context);
		try {
			String oppoAppkey = getAppKey(context);
			String oppoAppid = getAppId(context);
			String appSecret = getAppSecret(context);
			// The secret is masked unless it is empty or null, in which case that empty value
			// itself is printed.
			Logger.d(logTag, "oppoAppkey:" + oppoAppkey + ",oppoAppid:" + oppoAppid + ",appSecret:" + (TextUtils.isEmpty(appSecret) ? appSecret : "******"));
			if (TextUtils.isEmpty(oppoAppkey) || TextUtils.isEmpty(oppoAppid) || TextUtils.isEmpty(appSecret)) {
				Logger.ee(logTag, "oppo sdk appkey \u3001appid appSecret or was empty,please check your manifest config");
				return;
			}
			PushManager.getInstance().register(context, oppoAppkey, appSecret, new RegisterAdapter());
		} catch (Throwable e) {
			Logger.e(logTag, "#unexpected - register error:", e);
		}
	}

	 /**
	  * Like getAppKey and getAppId, this reloads all three fields whenever the requested one is
	  * empty, so a missing entry makes every call read the manifest again.
	  */
	 private static String getAppSecret(Context context) {
		if (TextUtils.isEmpty(appSecret)){
			loadMetaData(context);
		}
		return appSecret;
	}

	public static String getAppKey(Context context){
		if (TextUtils.isEmpty(appKey)){
			loadMetaData(context);
		}
		return appKey;
	}
	
	public static String getAppId(Context context){
		if (TextUtils.isEmpty(appId)){
			loadMetaData(context);
		}
		return appId;
	}
	
	/**
	 * Overwrites all three fields in one pass; when ApplicationInfo or its Bundle is missing it
	 * returns early and leaves earlier values untouched.
	 */
	private static void loadMetaData(Context context) {
		if (context == null) {
			Logger.w(logTag, "context was null");
			return;
		}
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (null != appInfo) {
				Bundle metaData = appInfo.metaData;
				if (metaData != null) {
					appKey = metaData.getString(APPKEY_META);
					appId = metaData.getString(APPID_META);
					appSecret = metaData.getString(APPSECRET_META);
					// manifest values carry a 3-character prefix that is stripped here
					if (!TextUtils.isEmpty(appKey) && appKey.length() > 3) {
						// Drops the first three characters, e.g. a 10-character value keeps its
						// last 7; a value of 3 characters or fewer becomes null.
						appKey = appKey.substring(3, appKey.length());
					} else {
						Logger.w(logTag, "metadata: " + APPKEY_META + " - not defined in manifest");
						appKey = null;
					}
					if (!TextUtils.isEmpty(appId) && appId.length() > 3) {
						appId = appId.substring(3, appId.length());
					} else {
						Logger.w(logTag, "metadata: " + APPID_META + " - not defined in manifest");
						appId = null;
					}
					if (!TextUtils.isEmpty(appSecret) && appSecret.length() > 3) {
						appSecret = appSecret.substring(3, appSecret.length());
					} else {
						Logger.w(logTag, "metadata: " + APPSECRET_META + " - not defined in manifest");
						appSecret = null;
					}
				} else {
					Logger.d(logTag, "NO meta data defined in manifest.");
					return;
				}
			} else {
				Logger.w(logTag, "metadata: Can not get metaData from ApplicationInfo");
				return;
			}
		} catch (Throwable e) {
			// A failure part way through can leave some fields assigned and others not; the
			// summary logs below still run.
			Logger.w(logTag, "load plugin sdk config info error:" + e);
		}
		Logger.d(logTag, APPKEY_META + " value:" + appKey);
		Logger.d(logTag, APPID_META + " value:" + appId);
		Logger.d(logTag, APPSECRET_META + " value:" + (TextUtils.isEmpty(appSecret) ? appSecret : "******"));
	}

	/**
	 * Reads the id held by the OPPO SDK; nothing is cached in this class.
	 */
	public static String getToken(Context context) {
		return PushManager.getInstance().getRegisterID();
	}
	
	/**
	 * Same byte as the platform value put in the Bundle by RegisterAdapter.onRegister.
	 */
	public static byte getRomType(Context context) {
		return 4;
	}

	/**
	 * Returns true only when a stored hash exists and differs from the hash of the three OPPO
	 * credentials, the JPush appkey and the JCore version int. With full config, the first call
	 * only stores the hash and returns false. Changing OPPO_APPID in the manifest then makes the
	 * next call store the new hash and return true once.
	 */
	public static boolean isNeedClearToken(Context context) {
		String appKey = getAppKey(context);
		String appId = getAppId(context);
		String appSecret = getAppSecret(context);
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
			Logger.ii(logTag, "OPPOappkey \u3001 appid  or appSecret is empty,need not clear plugin rid");
			return false;
		} else {
			String jpushAppkey = JCoreHelper.getAppKey(context);
			if (TextUtils.isEmpty(jpushAppkey)) {
				Logger.ii(logTag, "jpush appkey is empty,need not clear plugin rid");
				return false;
			} else {
				String currentMD5 = Sp.get(context, Key.ThirdPush_ClearFlag());
				String newMD5 = OPushManager.toMD5(appKey + appId + appSecret + jpushAppkey + String.valueOf(JCoreHelper.getJCoreSDKVersionInt()));
				if (TextUtils.isEmpty(currentMD5)) {
					Sp.set(context, Key.ThirdPush_ClearFlag().set(newMD5));
					return false;
				} else {
					// An empty new hash returns true without replacing the stored one, so the same
					// result repeats on later calls.
					if (TextUtils.isEmpty(newMD5)) {
						return true;
					} else {
						if (!TextUtils.equals(currentMD5, newMD5)) {
							Sp.set(context, Key.ThirdPush_ClearFlag().set(newMD5));
							return true;
						} else {
							return false;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Receives the OPPO SDK callbacks for the register call; only onRegister acts, and the others
	 * only log.
	 */
	static class RegisterAdapter extends PushAdapter {
		@Override
		public void onRegister(int code, String id) {
			// Code 0 means success and forwards id as the token; any other code is only logged.
			if (code == 0){
				Logger.dd(logTag, "OPush registerID is " + id);
				Bundle content = new Bundle();
				content.putString("token", id);
				content.putByte("platform", (byte) 4);
				// appContext was set by the init call at the start of register.
				OPushManager.doAction(appContext, "action_register_token", content);
			} else {
				Logger.dd(logTag, "OPush register failed:" + id);
			}
		}

		@Override
		public void onUnRegister(int code) {
			Logger.dd(logTag, "onUnRegister is called");
		}

		@Override
		public void onGetAliases(int code, List<SubscribeResult> result) {
			Logger.dd(logTag, "onGetAliases is called");
		}

		@Override
		public void onSetAliases(int code, List<SubscribeResult> result) {
			Logger.dd(logTag, "onSetAliases is called");
		}

		@Override
		public void onUnsetAliases(int code, List<SubscribeResult> result) {
			Logger.dd(logTag, "onUnsetAliases is called");
		}

		@Override
		public void onSetUserAccounts(int code, List<SubscribeResult> result) {
			Logger.dd(logTag, "onSetUserAccounts is called");
		}

		@Override
		public void onUnsetUserAccounts(int code, List<SubscribeResult> result) {
			Logger.dd(logTag, "onUnsetUserAccounts is called");
		}

		@Override
		public void onGetUserAccounts(int code, List<SubscribeResult> result) {
			Logger.dd(logTag, "onGetUserAccounts is called");
		}

		@Override
		public void onSetTags(int code, List<SubscribeResult> result) {
			Logger.dd(logTag, "onSetTags is called");
		}

		@Override
		public void onUnsetTags(int code, List<SubscribeResult> result) {
			Logger.dd(logTag, "onUnsetTags is called");
		}

		@Override
		public void onGetTags(int code, List<SubscribeResult> result) {
			Logger.dd(logTag, "onGetTags is called");
		}

		@Override
		public void onGetPushStatus(int code, int status) {
			Logger.dd(logTag, "onGetPushStatus is called");
		}

		@Override
		public void onSetPushTime(int code, String result) {
			Logger.dd(logTag, "onSetPushTime is called");
		}

		@Override
		public void onGetNotificationStatus(int code, int status) {
			Logger.dd(logTag, "onGetNotificationStatus is called");
		}
	}

}
