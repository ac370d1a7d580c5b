/*
 * Connects the core push service to the vendor push SDK (HeytapPushManager) through static state
 * that all callers share. init runs its check once per process. It keeps the application context
 * and decides support from three things: the device manufacturer, the SDK's own check, and an
 * enabled matching service in the manifest. isSupported, register and unregister call init first.
 * register gets the app key, id and secret from loadConfig, then hands an OPushCallback to the
 * SDK, whose results reach the core through sendErrorCode and the register-token action.
 * shouldClearRegisterId keeps a hash of the configuration and reports when that hash changes.
 */
package cn.jpush.android.thirdpush.oppo.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.cache.Key;
import cn.jpush.android.cache.Sp;
import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.service.OPushCallback;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService;

import org.json.JSONObject;

import java.lang.reflect.Method;

public abstract class OPushHelper {
	private static String tag = "OPushHelper";
	/**
	 * Both flags are only ever set to true and never reset. Once initialized is true, a later
	 * context cannot change supported.
	 */
	private static boolean supported = false;
	private static boolean initialized = false;
	/**
	 * init sets this to the application context, not the caller's context. OPushCallback reads it,
	 * so it stays null until init has run with a non-null context.
	 */
	public static Context appContext = null;

	private static String appKeyMetaKey = "OPPO_APPKEY";
	private static String appIdMetaKey = "OPPO_APPID";
	private static String appSecretMetaKey = "OPPO_APPSECRET";
	/**
	 * Holds the first non-null Bundle passed to register; later Bundles are ignored while this one
	 * is set.
	 */
	private static Bundle apiConfig;
	/**
	 * Cached by loadConfig with any leading "OP-" removed. A missing value, or one of three
	 * characters or fewer, is stored as null.
	 */
	private static String appKey = null;
	private static String appId = null;
	private static String appSecret = null;

	public static void init(Context context) {
		if (initialized) {
			return;
		}
		// Returning before initialized is set means a later call with a real context still runs
		// the support check.
		if (context == null) {
			Logger.d(tag, "context is null");
			return;
		}
		appContext = context.getApplicationContext();

		if (checkSupport(context)) {
			supported = true;
		}
		Logger.kd(tag, (supported ? "support " : "not support ") + "OPPO");

		initialized = true;
	}

	/**
	 * Any brand other than the three below returns false without touching the vendor SDK. If the
	 * SDK classes fail, a RuntimeException is thrown before init marks itself done, so
	 * isSupported, register and unregister propagate it, and each later call tries again.
	 */
	private static boolean checkSupport(Context context) {
		// Upper-casing makes the match ignore case, so "oneplus" passes.
		String brand = Build.MANUFACTURER.toUpperCase();

		if (TextUtils.isEmpty(brand)) {
			return false;
		}
		if (TextUtils.equals(brand, "OPPO") || TextUtils.equals(brand, "REALME") || TextUtils.equals(brand, "ONEPLUS")) {
			boolean pushSupported = false;
			try {
				HeytapPushManager.init(context, true);
				if (HeytapPushManager.isSupportPush(context)) {
					// Support also needs an enabled service in the app's own manifest whose class
					// extends the SDK's data-message callback service.
					pushSupported = OPushHelper.hasPushService(context);

				} else {
					Logger.dd(tag, "should not Use OPush");
				}
			} catch (Throwable e) {
				Logger.ke(tag, "Please check *.jar files your project depends on, can't load " +
						"class - com.heytap.msp.push.HeytapPushManager \n" + "error:" + e);
				throw new RuntimeException("Please check *.jar files your project depends on.", e);
			}
			return pushSupported;
		}

		return false;
	}

	/**
	 * 获取厂商sdk的版本
	 *
	 * @return version name
	 */
	public static String getVendorSdkVersion() {
		// Stays empty when the SDK call throws.
		String version = "";

		try {
			version = HeytapPushManager.getSDKVersionName();

		} catch (Throwable ignored) {
		}
		return version;
	}

	private static boolean hasPushService(Context context) {
		ServiceInfo componentInfo = findEnabledService(context, context.getPackageName(),
				CompatibleDataMessageCallbackService.class);

		if (componentInfo != null) {
			Logger.d(tag, "found service:" + componentInfo.name);
			return true;
		} else {
			Logger.ww(tag, "AndroidManifest.xml missing service extends oppo's PushService");
			return false;
		}
	}

	/**
	 * Walks the package's declared services and returns the first enabled one whose class is cls
	 * or a subclass of it. Classes are loaded through cls's class loader without running static
	 * initialisers, and any class that fails to load is skipped. Returns null on bad arguments,
	 * missing package info, no services, or any error.
	 */
	private static ServiceInfo findEnabledService(Context context, String pkgName, Class cls) {

		if (context == null || TextUtils.isEmpty(pkgName) || cls == null) {
			Logger.w(tag, "Action - hasComponent, invalid param, context:" + context +
					",packageName:" + pkgName + ",cls:" + cls);
			return null;
		}

		try {
			PackageInfo packageInfo = JCoreHelper.getPackageInfo(context, pkgName, PackageManager.GET_SERVICES);
			if (packageInfo == null) {
				return null;
			}

			ServiceInfo[] services = packageInfo.services;
			if (services == null) {
				return null;
			}
			if (services.length == 0) {
				return null;
			}
			ServiceInfo info = null;
			for (ServiceInfo serviceInfo : services) {
				try {
					if (cls.isAssignableFrom(Class.forName(serviceInfo.name, false, cls.getClassLoader()))) {
						if (serviceInfo.enabled) {
							info = serviceInfo;
							break;
						}
					}
				} catch (Throwable ignored) {
				}
			}
			return info;
		} catch (Throwable e) {
			Logger.ww(tag, "getReceiver error:" + e);
		}
		return null;
	}

	public static boolean isSupported(Context context) {
		init(context);
		return supported;
	}

	/**
	 * init runs before loadConfig so support is already decided, and the Bundle is stored before
	 * loadConfig reads it. Missing credentials report j10000 and skip registration; any throwable
	 * from loading or from the SDK reports j10001. register does not check the supported flag.
	 */
	public static void register(Context context, Bundle apiConfig) {
		init(context);
		try {
			if (OPushHelper.apiConfig == null) {
				OPushHelper.apiConfig = apiConfig;
			}
			loadConfig(context);
			if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSecret)) {
				OPushHelper.sendErrorCode(context, "j10000");
				Logger.ke(tag, "oppo sdk appkey 、appid appSecret or was empty,please check your " +
						"manifest config");
				return;
			}
			HeytapPushManager.register(context, appKey, appSecret, new OPushCallback());
			HeytapPushManager.getPushStatus();

		} catch (Throwable e) {
			OPushHelper.sendErrorCode(context, "j10001");
			Logger.ke(tag, "#unexpected - register error:", e);
		}
	}

	/**
	 * Calls JPushInterface.isPushStopped through reflection. If the class or method is missing, or
	 * the call throws, the result stays false.
	 */
	public static boolean isPushStopped(Context context) {
		boolean isPushStopped = false;
		try {
			Class<?> jpushInterface = Class.forName("cn.jpush.android.api.JPushInterface");
			Method isPushStoppedMethod = jpushInterface.getDeclaredMethod("isPushStopped",
					new Class[]{Context.class});
			isPushStopped = (boolean) isPushStoppedMethod.invoke(jpushInterface, new Object[]{context});
			Logger.ki(tag, " isPushStopped:" + isPushStopped);
		} catch (Throwable e) {
			Logger.e(tag, " isSupportHonorPush error:" + e);
		}
		return isPushStopped;
	}

	/**
	 * These getters load lazily: an empty cached value triggers loadConfig, which reloads all
	 * three fields together.
	 */
	private static String getAppSecret(Context context) {
		if (TextUtils.isEmpty(appSecret)) {
			loadConfig(context);
		}
		return appSecret;
	}

	public static String getAppKey(Context context) {
		if (TextUtils.isEmpty(appKey)) {
			loadConfig(context);
		}
		return appKey;
	}

	public static String getAppId(Context context) {
		if (TextUtils.isEmpty(appId)) {
			loadConfig(context);
		}
		return appId;
	}


	/**
	 * Reads the stored Bundle first and falls back to the manifest meta-data only when all three
	 * values are empty. A Bundle that supplies just one value therefore leaves the other two unset
	 * rather than taken from the manifest. With no Bundle, the fields keep their earlier values,
	 * and those values count in the all-empty check.
	 */
	private static void loadConfig(Context context) {
		if (context == null) {
			Logger.w(tag, "context was null");
			return;
		}
		try {
			if (OPushHelper.apiConfig != null) {
				appKey = apiConfig.getString(appKeyMetaKey);
				appId = apiConfig.getString(appIdMetaKey);
				appSecret = OPushHelper.apiConfig.getString(appSecretMetaKey);

			} else {
				Logger.d(tag, "NO push  config from api.");
			}
		} catch (Throwable e) {
			Logger.d(tag, "load push data defined from api error=" + e);
		}

		try {
			if (!(TextUtils.isEmpty(appSecret) && TextUtils.isEmpty(appKey) && TextUtils.isEmpty
					(appId))) {
				Logger.d(tag, "use api push config");
			} else {
				ApplicationInfo app = context.getPackageManager().getApplicationInfo(context
						.getPackageName(), PackageManager.GET_META_DATA);
				if (app == null) {
					Logger.w(tag, "metadata: Can not get metaData from ApplicationInfo");
					return;
				}
				Bundle metaData = app.metaData;

				if (metaData == null) {
					Logger.d(tag, "NO meta data defined in manifest.");
					return;
				}
				appKey = metaData.getString(appKeyMetaKey);
				appId = metaData.getString(appIdMetaKey);
				appSecret = metaData.getString(appSecretMetaKey);
				Logger.d(tag, "use manifest push config");
			}

			// "OP-abc123" becomes "abc123". "OP-" alone, or any value of three characters or
			// fewer, becomes null whether or not it has the prefix.
			if (!TextUtils.isEmpty(appKey) && appKey.length() > 3) {
				if (appKey.startsWith("OP-")) {
					appKey = appKey.substring(3, appKey.length());
				}
			} else {
				Logger.w(tag, "metadata: " + appKeyMetaKey + " - not defined in manifest");
				appKey = null;
			}

			if (!TextUtils.isEmpty(appId) && appId.length() > 3) {
				if (appId.startsWith("OP-")) {
					appId = appId.substring(3, appId.length());
				}
			} else {
				Logger.w(tag, "metadata: " + appIdMetaKey + " - not defined in manifest");
				appId = null;
			}

			if (!TextUtils.isEmpty(appSecret) && appSecret.length() > 3) {
				if (appSecret.startsWith("OP-")) {
					appSecret = appSecret.substring(3, appSecret.length());
				}
			} else {
				Logger.w(tag, "metadata: " + appSecretMetaKey + " - not defined in manifest");
				appSecret = null;
			}
		} catch (Throwable e) {
			Logger.w(tag, "load plugin sdk config info error:" + e);
		}

		Logger.kd(tag, appKeyMetaKey + " value:" + appKey);
		Logger.kd(tag, appIdMetaKey + " value:" + appId);
		// the secret itself is not written to the log
		Logger.kd(tag, appSecretMetaKey + " value:" + (TextUtils.isEmpty(appSecret) ? appSecret : "******"));
	}

	/**
	 * Reads the id straight from the vendor SDK without going through init.
	 */
	public static String getRegisterId(Context context) {
		return HeytapPushManager.getRegisterID();
	}

	/**
	 * Sends the code to the core through action_send_exception. An extra JSON string carries the
	 * platform byte, the plugin SDK version and the vendor SDK version. Any failure, including
	 * while building the JSON, is swallowed.
	 */
	public static void sendErrorCode(Context context, String code) {
		try {
			Bundle bundle = new Bundle();
			bundle.putString("code", code);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("rom_type", String.valueOf(getPlatform(context)));
			jsonObject.put("plugin_sdk_ver", "5.6.0");
			jsonObject.put("vendor_sdk_ver", OPushHelper.getVendorSdkVersion());
			bundle.putString("extra", jsonObject.toString());
			JThirdPlatFormInterface.doAction(context, "action_send_exception", bundle);

		} catch (Throwable ignored) {

		}
	}

	/**
	 * OPushCallback.onRegister writes the same byte as the token's platform, and the VoIP status
	 * key uses it too.
	 */
	public static byte getPlatform(Context context) {
		return 4;
	}

	/**
	 * On the first call this only stores the hash and returns false. Afterwards it returns true
	 * when the hash of key, id, secret, core app key and both core SDK version numbers differs
	 * from the stored one, for example after the secret changes; the new hash is stored, so the
	 * next call returns false. Missing credentials or a missing core app key return false and
	 * leave the store untouched. An empty hash with a stored flag returns true and stores nothing.
	 */
	public static boolean shouldClearRegisterId(Context context) {
		String appKey = getAppKey(context);
		String appId = getAppId(context);
		String appSecret = getAppSecret(context);
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
			Logger.ii(tag, "OPPOappkey 、 appid  or appSecret is empty,need not clear plugin rid");
			return false;

		} else {
			String jAppKey = JCoreHelper.getAppKey(context);
			if (TextUtils.isEmpty(jAppKey)) {
				Logger.ii(tag, "jpush appkey is empty,need not clear plugin rid");
				return false;
			}

			String storedClearFlag = Sp.get(context, Key.ThirdPush_ClearFlag());
			String clearFlag = appKey + appId + appSecret + jAppKey + JCoreHelper
					.getJCoreSDKVersionInt
							() + JCoreHelper.getJPushSDKVersionInt();
			clearFlag = JThirdPlatFormInterface.toHash(clearFlag);

			if (TextUtils.isEmpty(storedClearFlag)) {
				Sp.set(context, Key.ThirdPush_ClearFlag().set(clearFlag));
				return false;
			} else {
				if (TextUtils.isEmpty(clearFlag)) {
					return true;
				} else {
					if (!TextUtils.equals(storedClearFlag, clearFlag)) {
						Sp.set(context, Key.ThirdPush_ClearFlag().set(clearFlag));
						return true;
					} else {
						return false;
					}
				}
			}
		}
	}

	public static void clearNotifications(Context context) {
		Logger.d(tag, "clearAllNotification ");
		HeytapPushManager.clearNotifications();
	}

	/**
	 * Reads the VoIP status stored under this platform's key. sendToken uses it when no status is
	 * passed in.
	 */
	public static int getVoipSupportStatus(Context context) {
		return Sp.get(context, Key.VoipStatus(getPlatform(context)));
	}

	public static void sendToken(Context context, String regId) {
		sendToken(context, regId, getVoipSupportStatus(context));
	}

	/**
	 * Hands the registration id to the core with the VoIP status it goes with.
	 */
	public static void sendToken(Context context, String regId, int voipStatus) {
		Bundle bundle = new Bundle();
		bundle.putString("token", regId);
		bundle.putByte("platform", getPlatform(context));
		bundle.putInt("voip_status", voipStatus);
		JThirdPlatFormInterface.doAction(context, "action_register_token", bundle);
	}

	/**
	 * The result arrives in OPushCallback.onUnRegister.
	 */
	public static boolean unregister(Context context) {
		// Returns true whatever the SDK does. init can still throw here if the SDK classes fail to
		// load.
		init(context);
		HeytapPushManager.unRegister();
		return true;
	}

	public static void onUnregister(int code) {
		Logger.dd(tag, "unregister result code=" + code);
	}
}
