/*
 * Decides once per process whether this device can use Huawei push, then gives the rest of the
 * push code the platform's app id, token and message handoff. init runs first, from isSupported
 * and connect. It checks the manufacturer, the plugin receiver in the manifest, the EMUI version
 * and the Huawei push API, and stores the result in static fields along with a shared
 * HuaweiPushClient. getToken reads through that client, so it returns null until init has run with
 * a non-null context. Token registration and incoming messages are packed into a Bundle tagged
 * with platform byte 2 and passed to HWPushManager.doAction.
 */
package cn.jpush.android.thirdpush.huawei;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.lang.reflect.Method;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.api.MultiSpHelper;
import cn.jpush.android.api.ThirdLogger;

import com.huawei.hms.support.api.push.HuaweiPush;

public class HWPushHelper {

	private static final String TAG = "HWPushHelper";
	public static final String PLATFORM_NAME;

	/**
	 * Set only at the end of init; a null context returns early without setting it, so a later
	 * call tries again.
	 */
	private static boolean initialized;
	private static boolean supported;

	private static HuaweiPushClient client;

	static {
		// Lowercased so it can be compared with the lowercased manufacturer in init.
		PLATFORM_NAME = ("huawei").toLowerCase();
	}

	private static String appKeyName = "huawei_appkey";
	/**
	 * Cached by getAppId and stays null until the manifest meta-data has been read.
	 */
	private static String appId = null;

	public static boolean isSupported(Context context) {
		init(context);
		return supported;
	}

	/**
	 * Synchronized so that concurrent first calls run the checks and create the client only once.
	 */
	public synchronized static void init(Context context) {
		if (initialized)
			return;
		if (context == null) {
			ThirdLogger.d(TAG, "context is null");
			return;
		}

		String manufacturer = "";
		try {
			manufacturer = Build.MANUFACTURER;
		} catch (Throwable e) {
			ThirdLogger.ww(TAG, "get MANUFACTURER failed - error:" + e);
		}

		// The match ignores case: a manufacturer of "HUAWEI" lowercases to "huawei" and matches.
		if (!TextUtils.isEmpty(manufacturer) && TextUtils.equals(PLATFORM_NAME, manufacturer.toLowerCase())) {
			if (checkHuaweiSupport(context)) {
				supported = true;
			}
		}
		ThirdLogger.d(TAG, (supported ? "support " : "not support ") + PLATFORM_NAME);

		// The client is created whether or not the device is supported.
		client = new HuaweiPushClient(context, null);
		initialized = true;
	}

	public static void connect(Context context) {
		init(context);
		if (client == null) return;
		client.apiClient.connect(null);
	}


	/**
	 * The context is not used; this is the same byte that registerToken and handleMessage put into
	 * their bundles.
	 */
	public static byte getPlatform(Context context) {
		return 2;
	}

	public static String getAppKeyName(Context context) {
		return appKeyName;
	}

	public static String getAppId(Context context) {
		// A null or empty appId makes each call read the manifest again.
		if (TextUtils.isEmpty(appId)) {
			loadAppId(context);
		}
		return appId;
	}

	private static void loadAppId(Context context) {
		if (context == null) {
			ThirdLogger.w(TAG, "context was null");
			return;
		}
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (null != appInfo) {
				Bundle metaData = appInfo.metaData;
				if (metaData != null) {
					appId = String.valueOf(metaData.get("com.huawei.hms.client.appid"));
				} else {
					ThirdLogger.d(TAG, "NO meta data defined in manifest.");
					return;
				}
			} else {
				ThirdLogger.w(TAG, "metadata: Can not get metaData from ApplicationInfo");
				return;
			}
		} catch (Throwable e) {
			ThirdLogger.w(TAG, "load plugin sdk config info error:" + e);
		}
		ThirdLogger.d(TAG, "com.huawei.hms.client.appid value:" + appId);
	}

	public static boolean hasReceiver(Context context, String intentAction) {
		try {
			// The action string is used as the receiver's class name; getReceiverInfo throws when
			// no such receiver is declared, and that gives false.
			ComponentName component = new ComponentName(context.getPackageName(), intentAction);
			context.getPackageManager().getReceiverInfo(component, PackageManager.GET_META_DATA);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	private static boolean checkHuaweiSupport(Context context) {
		boolean supported = false;
		// Requires API 14 or higher and the plugin receiver declared in the manifest; otherwise
		// the result is false without touching Huawei classes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && hasReceiver(context, "cn.jpush.android.service.PluginHuaweiPlatformsReceiver")) {
			try {
				if (isEmuiVersionSupported() && isHuaweiPushAvailable(context))
					supported = true;
				else
					ThirdLogger.dd(TAG, "emui version must large than 4.0");
			} catch (Throwable t) {
				ThirdLogger.ee(TAG,
						"Please check *.jar files your project depends on" + ", can't load class - com.huawei.hms.support.api.push.HuaweiPush \n" + "error:" + t);
				// In debug mode a missing Huawei class fails loudly; otherwise support is simply
				// false.
				if (JCoreInterface.getDebugMode()) {
					throw new RuntimeException("Please check *.jar files your project depends on.", t);
				}
			}
		} else{
			ThirdLogger.d(TAG,
					"AndroidManifest.xml missing receiver: cn.jpush.android.service.PluginHuaweiPlatformsReceiver");
		}
		return supported;
	}


	private static boolean isHuaweiPushAvailable(Context context) {
		// Throws if the Huawei push classes are absent, which checkHuaweiSupport catches.
		return null != HuaweiPush.HuaweiPushApi;
	}

	private static boolean isEmuiVersionSupported() {
		try {
			String version = "";
			// SystemProperties is a hidden platform class, so it is reached by reflection; any
			// failure leads to false.
			Method get = Class.forName("android.os.SystemProperties")
					.getDeclaredMethod("get", new Class[]{String.class});
			version = (String) get.invoke(Class.forName("android.os.SystemProperties"), new Object[]{"ro.build.version.emui"});
			ThirdLogger.i(TAG, "get EMUI version is:" + version);
			if (!TextUtils.isEmpty(version)) {
				// This is a string comparison, not a numeric one: "EmotionUI_5.0" passes, while
				// "EmotionUI_4.0" fails at its last digit.
				return version.compareToIgnoreCase("EmotionUI_4.1") >= 0;
			}
		} catch (Throwable e) {
			ThirdLogger.e(TAG, " getEmuiVersion wrong error:" + e);
		}
		return false;
	}

	public static String getToken(Context context) {
		try {
			if (client == null) return null;
			// Returns null when init has not created the client, or when fetchToken throws.
			return client.fetchToken();
		}catch (Throwable e){
			ThirdLogger.d(TAG, "resumePush e:" + e);
			return null;
		}
	}

	/**
	 * Returns true when the fingerprint of the Huawei key name, app id, JPush app key and JCore
	 * SDK version differs from the stored one, and then stores the new one.
	 */
	public static boolean clearPluginRidIfChanged(Context context) {
		String platform = getAppKeyName(context);
		String appid = getAppId(context);
		if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(platform)) {
			ThirdLogger.ii(TAG, PLATFORM_NAME + "appkey or appid is empty,need not clear plugin rid");
			return false;
		}

		String jAppKey = JCoreInterface.getAppKey();
		if (TextUtils.isEmpty(jAppKey)) {
			ThirdLogger.ii(TAG, "jpush appkey is empty,need not clear plugin rid");
			return false;
		}

		String localMD5Cache = MultiSpHelper.getString(context, "flag_clear_plugin_huawei_rid", null);

		// The parts are joined without separators before hashing.
		String cacheData = platform + appid + jAppKey + JCoreInterface.getJCoreSDKVersionInt();
		String newMD5 = HWPushManager.toMD5(cacheData);
		// On the first run the fingerprint is only recorded and nothing is cleared.
		if (TextUtils.isEmpty(localMD5Cache)) {
			// 首次
			MultiSpHelper.commitString(context, "flag_clear_plugin_huawei_rid", newMD5);
			return false;
		} else if (TextUtils.isEmpty(newMD5)) {
			// 本次失败，有缓存清全部
			return true;
		} else if (TextUtils.equals(localMD5Cache, newMD5)) {
			// 相同
			return false;
		}

		// 有差异
		MultiSpHelper.commitString(context, "flag_clear_plugin_huawei_rid", newMD5);
		return true;
	}

	public static void registerToken(Context context, String token) {
		Bundle bundle = new Bundle();
		bundle.putString("token", token);
		// Byte 2 matches getPlatform.
		bundle.putByte("platform", (byte) 2);
		HWPushManager.doAction(context, "action_register_token", bundle);
	}

	public static void handleMessage(Context context, String content, String msgid, int notiId, String action) {
		try {
			ThirdLogger.d(TAG, "HWPushMessage,content:" + content + ",msgid:" + msgid + ",notiId:" + notiId + ",ation:" + action);
			// An empty action drops the message, because the action is the key doAction dispatches
			// on.
			if (!TextUtils.isEmpty(action)) {
				Bundle bundle = new Bundle();
				bundle.putString("data", content);
				bundle.putString("msg_id", msgid);
				bundle.putInt("noti_id", notiId);
				bundle.putByte("platform", (byte) 2);
				HWPushManager.doAction(context, action, bundle);
			}
		} catch (Throwable e) {
			ThirdLogger.w(TAG, "doMiPushMessage error:" + e.getMessage());
		}
	}

}
