/*
 * Detects whether Vivo push is usable, reads the Vivo api key and app id from manifest meta-data,
 * registers with the Vivo PushClient, and turns Vivo callbacks into Bundles passed to
 * VivoPushManager.doAction. All state is held in static fields, so every caller shares one
 * detection result and one cached key pair. isSupport and register both call init first, and once
 * a detection pass completes, init does nothing on later calls. isNeedClearToken combines the Vivo
 * keys with the JPush app key and core version into a digest kept in shared preferences, to tell
 * when a cached registration id is stale.
 */
package cn.jpush.android.thirdpush.vivo;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.api.MultiSpHelper;
import cn.jpush.android.api.ThirdLogger;

import com.vivo.push.IPushActionListener;
import com.vivo.push.model.UPSNotificationMessage;

public class VivoPushHelper {
	private static final String TAG = "VivoPushHelper";
	/**
	 * loadMetaData fills both values together and stores null instead of an empty string, so the
	 * getters retry the load on every call until the value is defined.
	 */
	private static String apiKey;
	private static String appId;
	/**
	 * Set only after a detection pass finishes. A null context, or an exception from
	 * checkPushSupport, leaves it false, so a later call runs detection again.
	 */
	private static boolean initialized = false;
	private static boolean vivoSupported = false;

	/**
	 * SDK初始化
	 */
	public static void init(Context context) {
		if (initialized) {
			return;
		}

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

		// The comparison ignores case, so "vivo" and "Vivo" both match. Any other manufacturer, or
		// a failed read, keeps support false.
		if ("VIVO".equalsIgnoreCase(manufacturer)) {
			//设备mainifest配置正确才认为设备支持VIVO
			if (checkPushSupport(context)) {
				vivoSupported = true;
			}
		}

		ThirdLogger.d(TAG, (vivoSupported ? "support " : "not support ") + "VIVO");
		initialized = true;
	}

	/**
	 * 对厂商的机制进行检测，如果不支持，直接返回false
	 */
	private static boolean checkPushSupport(Context context) {
		// Support needs both the receiver declared in the manifest and PushClient.isSupport
		// returning true. If the receiver is missing, the method returns false without touching
		// the Vivo SDK.
		boolean support = false;
		if (hasReceiver(context, "cn.jpush.android.service.PluginVivoMessageReceiver")) {
			try {
				support = com.vivo.push.PushClient.getInstance(context).isSupport();
				if (!support) {
					ThirdLogger.dd(TAG, "should not Use Vivo Push");
				}
			} catch (Throwable e) {
				StringBuilder builder = new StringBuilder();
				builder.append("Please check *.jar files your project depends on");
				builder.append(", can't load class - com.vivo.push.PushClient ");
				builder.append("\nerror:").append(e);
				ThirdLogger.ee(TAG, builder.toString());
				// The rethrow leaves init before initialized is set. register catches it as a
				// Throwable, while isSupport and VivoPushManager.init pass it on to their caller.
				throw new RuntimeException("Please check *.jar files your project depends on.", e);
			}
		} else {
			ThirdLogger.d(TAG, "AndroidManifest.xml missing service: cn.jpush.android.service.PluginVivoMessageReceiver");
		}
		return support;
	}

	private static boolean hasReceiver(Context context, String receiverName) {
		try {
			ComponentName component = new ComponentName(context.getPackageName(), receiverName);
			// getReceiverInfo throws when this package declares no such component, and the catch
			// turns that into false. The returned info itself is not used.
			context.getPackageManager().getReceiverInfo(component,
			        PackageManager.GET_META_DATA);
			return true;
		} catch (Throwable e) {
			ThirdLogger.w(TAG, "hasReceiver error:" + e.getMessage());
			return false;
		}
	}

	/**
	 * 获取regId
	 */
	public static String getToken(Context context) {
		String pushId = null;
		try {
			// Returns null when the SDK call throws.
			pushId = com.vivo.push.PushClient.getInstance(context).getRegId();
			ThirdLogger.d(TAG, "VIVO regId:" + pushId);
		} catch (Throwable e) {
			ThirdLogger.w(TAG, "get Token error#", e);
		}

		return pushId;
	}

	/**
	 * @return 是否支持Vivo Push
	 */
	public static boolean isSupport(Context context) {

		init(context);

		return vivoSupported;
	}

	public static byte getRomType(Context context) {
		// Same value as the platform byte that sendNotificationClicked and sendRegToken put into
		// their Bundles.
		return 5;
	}

	/**
	 * 注册推送服务
	 */
	public static void register(Context context) {
		init(context);
		try {

			final String vivoAppKey = getAppKey(context);
			final String vivoAppId = getAppId(context);

			ThirdLogger.d(TAG, "vivoAppKey:" + vivoAppKey + ",vivoAppId:" + vivoAppId);
			// Both values must be non-empty. If either is missing from the manifest, registration
			// is skipped rather than attempted with partial config.
			if (TextUtils.isEmpty(vivoAppKey) || TextUtils.isEmpty(vivoAppId)) {
				ThirdLogger.ee(TAG, "vivo sdk appkey or appid was empty,please check your manifest config");
				return;
			}

			// 打开push开关
			com.vivo.push.PushClient.getInstance(context).initialize();
			com.vivo.push.PushClient.getInstance(context).turnOnPush(new IPushActionListener() {
				@Override
				public void onStateChanged(int state) {
					ThirdLogger.dd(TAG, "register state:" + state);
				}
			});
		} catch (Throwable e) {
			ThirdLogger.ee(TAG, "register error#", e);
		}
	}

	public static String getAppKey(Context context) {
		if (TextUtils.isEmpty(apiKey)) {
			loadMetaData(context);
		}
		return apiKey;
	}

	public static String getAppId(Context context) {
		if (TextUtils.isEmpty(appId)) {
			loadMetaData(context);
		}
		return appId;
	}

	private static void loadMetaData(Context context) {
		if (context == null) {
			ThirdLogger.w(TAG, "context was null");
			return;
		}
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (null == appInfo) {
				ThirdLogger.w(TAG, "metadata: Can not get metaData from ApplicationInfo");
				return;
			}
			Bundle metaData = appInfo.metaData;
			if (metaData == null) {
				ThirdLogger.d(TAG, "NO meta data defined in manifest.");
				return;
			}
			apiKey = metaData.getString("com.vivo.push.api_key");
			Object appIdObj = metaData.get("com.vivo.push.app_id");
			// The app id is read as a plain Object and converted with String.valueOf, because a
			// numeric manifest meta-data value is stored in the Bundle as a number. For example,
			// an Integer 12345 becomes "12345".
			appId = appIdObj == null ? null : String.valueOf(appIdObj);
			if (TextUtils.isEmpty(apiKey)) {
				apiKey = null;
				ThirdLogger.w(TAG, "metadata: com.vivo.push.api_key - not defined in manifest");
			}
			if (TextUtils.isEmpty(appId)) {
				appId = null;
				ThirdLogger.w(TAG, "metadata: com.vivo.push.app_id - not defined in manifest");
			}
		} catch (Throwable e) {
			ThirdLogger.w(TAG, "load plugin sdk config info error:" + e);
		}

		ThirdLogger.d(TAG, "com.vivo.push.api_key value:" + apiKey);
		ThirdLogger.d(TAG, "com.vivo.push.app_id value:" + appId);
	}

	public static boolean isNeedClearToken(Context context) {
		//需要计算appid或appkey或者sdk版本等信息，看是否需要重新注册
		final String apikey = getAppKey(context);
		final String appId = getAppId(context);
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(apikey)) {
			ThirdLogger.ii(TAG, "VIVOappkey or appid is empty,need not clear plugin rid");
			return false;
		}
		//本地应用自身appKey
		String jpushAppKey = JCoreInterface.getAppKey();
		if (TextUtils.isEmpty(jpushAppKey)) {
			ThirdLogger.ii(TAG, "jpush appkey is empty,need not clear plugin rid");
			return false;
		}
		//计算apikey+appid+appkey+jpush_core_sdk_version的md5值，后续区分
		int coreSdkVersion = JCoreInterface.getJCoreSDKVersionInt();
		// If any of the four parts changes, for example the core SDK version int after an upgrade,
		// the concatenation and its digest change, and the branches below report true.
		String flagSource = apikey + appId + jpushAppKey + coreSdkVersion;
		String flagMd5 = VivoPushManager.toMD5(flagSource);
		String oldFlag = MultiSpHelper.getString(context, "flag_clear_plugin_oppo_rid", null);

		boolean isNeedClear = false;
		// First call with no stored flag: the digest is saved and false is returned. Unchanged
		// digest: false. Changed digest: the new one is saved and true is returned. Empty digest
		// with a stored flag: true, and the stored flag is left as it was.
		if (TextUtils.isEmpty(oldFlag)) {
			MultiSpHelper.commitString(context, "flag_clear_plugin_oppo_rid", flagMd5);
			isNeedClear = false;
		} else if (TextUtils.isEmpty(flagMd5)) {
			//计算关键字为空，异常，需要清除缓存的rid
			isNeedClear = true;
		} else if (!TextUtils.equals(oldFlag, flagMd5)) {
			//之前缓存的关键字与本地计算的关键字不匹配，需要重新再注册
			MultiSpHelper.commitString(context, "flag_clear_plugin_oppo_rid", flagMd5);
			isNeedClear = true;
		} else {
			isNeedClear = false;
		}
		return isNeedClear;
	}

	/**
	 * 点击VIVO通知事件，将通知点击事件通过doAction分发
	 *
	 * @param context BroadcastReceiver中的context
	 * @param message 点击的通知的信息
	 */
	public static void sendNotificationClicked(Context context, UPSNotificationMessage message) {
		Bundle activityBundle = new Bundle();
		activityBundle.putString("data", message.getSkipContent());
		// Concatenation turns msgId into text, so the bundle always carries a string id. noti_id
		// is fixed at 0.
		activityBundle.putString("msg_id", message.getMsgId() + "");
		activityBundle.putInt("noti_id", 0);
		activityBundle.putByte("platform", (byte) 5);
		VivoPushManager.doAction(context, "action_notification_clicked", activityBundle);
	}

	public static void sendRegToken(String regId, Context context) {
		Bundle bundle = new Bundle();
		bundle.putString("token", regId);
		bundle.putByte("platform", (byte) 5);
		VivoPushManager.doAction(context, "action_register_token", bundle);
	}

}
