/*
 * Decides whether Firebase Cloud Messaging can be used in this app, fetches its registration
 * token, and passes tokens, incoming messages and status codes to FCMPushManager.doAction as
 * Bundles. isSupported and register both call initialize, which runs checkSupport once and caches
 * the answer in static flags. requestToken works asynchronously: the token arrives in a completion
 * callback, which reports code "0" and forwards the token through registerToken, while a failure
 * reports the digits of the exception message. The app label and icon are cached lazily, and a
 * stored hash decides when the plugin registration id must be cleared.
 */
package cn.jpush.android.thirdpush.fcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.jpush.android.cache.Key;
import cn.jpush.android.cache.Sp;
import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.helper.Logger;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Helper for FCM support checks, token handling and message dispatch.
 */
public class FCMPushHelper {

	/**
	 * Evaluates to "fcm" and is used only in the support log line.
	 */
	public static final String platformName = "FCM".toLowerCase();
	public static String appKeyConfigName = "fcm_appkey";

	public static String appIdConfigName = "fcm_appid";

	/**
	 * Together with initialized, written only by initialize; false until a non-null context has
	 * been checked.
	 */
	private static boolean fcmSupported = false;
	private static boolean initialized = false;
	/**
	 * An empty label and an icon of -1 mean "not loaded yet", so the getters retry loading while
	 * these hold.
	 */
	private static String appLabel = "";
	private static int appIcon = -1;

	public static boolean isSupported(Context context) {
		initialize(context);
		return fcmSupported;
	}

	/**
	 * Synchronized so that concurrent first calls run checkSupport once. A null context returns
	 * without setting initialized, so a later call tries again; after success the cached result
	 * never changes.
	 */
	public synchronized static void initialize(Context context) {
		if (initialized) {
			return;
		}
		if (null == context) {
			Logger.d("FCMPushHelper", "context is null");
			return;
		}
		fcmSupported = FCMPushHelper.checkSupport(context);
		Logger.kd("FCMPushHelper", (fcmSupported ? "support " : "not support ") + FCMPushHelper.platformName);
		initialized = true;
	}

	public static void register(Context context) {
		Logger.d("FCMPushHelper", "register");
		initialize(context);
		try {
			// Failures are reported with a fixed code and logged, never rethrown to the caller.
			FirebaseApp.initializeApp(context);
		} catch (Throwable t) {
			reportException(context, "j10001");
			Logger.kw("FCMPushHelper", "register error:" + t.getMessage());
		}
	}

	public static byte getRomType(Context context) {
		// Fixed platform id 8, placed in every token, message and exception Bundle.
		return (byte) 8;
	}

	public static boolean checkSupport(Context context) {
		if (null == context) {
			Logger.ww("FCMPushHelper", "context was null");
			return false;
		}
		return checkFcmAvailable(context);
	}

	private static boolean checkFcmAvailable(Context context) {
		boolean fcmSupported = false;
		// The plugin messaging service must be declared in the manifest; without it the channel is
		// off whatever else is present.
		if (FCMPushHelper.hasService(context, "cn.jpush.android.service.PluginFCMMessagingService")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				try {
					// isFirebaseAvailable throws when the messaging class is missing, landing in
					// the catch below; Play services must also answer SUCCESS.
					fcmSupported = isFirebaseAvailable() && ConnectionResult.SUCCESS ==
							(GoogleApiAvailabilityLight.getInstance()).isGooglePlayServicesAvailable(context);
				} catch (Throwable t) {
					Logger.ee("FCMPushHelper", "Please check *.jar files your project depends on," +
							" can't load class - com.google.firebase.iid.FirebaseInstanceId \nerror:" + t);
					// The channel is then not supported; initialize() still completes.
					fcmSupported = false;
				}
			} else {
				fcmSupported = false;
				Logger.ww("FCMPushHelper", "Os version is lower 14 ,will not use fcm");
			}
		} else {
			Logger.d("FCMPushHelper", "AndroidManifest.xml missing service: " +
					"cn.jpush.android.platforms.PluginFCMMessagingService");
		}
		return fcmSupported;
	}

	private static boolean isFirebaseAvailable() throws ClassNotFoundException {
		// Only probes that the class can be loaded; the method returns true or throws
		// ClassNotFoundException.
		Class.forName("com.google.firebase.messaging.FirebaseMessaging");
		return true;
	}

	/**
	 * The token is delivered later through registerToken, so the return value is null on every
	 * path.
	 */
	public static String requestToken(final Context context) {
		try {
			if (null != context) {

				FirebaseMessaging.getInstance().getToken()
						.addOnCompleteListener(new OnCompleteListener<String>() {
							@Override
							public void onComplete(@NonNull Task<String> task) {
								if (!task.isSuccessful()) {
									// A message such as "Error 503 code" yields "503"; a message
									// with no digits yields "", and then nothing is reported.
									String error = sanitizeMessage(task.getException());
									if (!TextUtils.isEmpty(error)) {
										reportException(context, error);
									}
									Logger.kd("FCMPushHelper", "Fetching FCM registration token failed="
											+ task.getException());
									return;
								}

								String token = task.getResult();
								// Code "0" marks success and is sent before the token is
								// forwarded.
								reportException(context, "0");
								Logger.kd("FCMPushHelper", "fcm token is success " + String.valueOf(token));
								FCMPushHelper.registerToken(context, token);
							}
						});
			} else {
				Logger.d("FCMPushHelper", "context is null");
			}
		} catch (Throwable t) {
			Logger.kw("FCMPushHelper", "get token error:" + t.getMessage());
			return null;
		}
		return null;
	}

	private static String nonDigitPattern = "[^0-9]";

	/**
	 * Packs the code plus a JSON "extra" with platform id and plugin and vendor SDK version
	 * strings; any exception is swallowed so reporting cannot disturb the caller.
	 */
	private static void reportException(Context context, String errCode) {
		try {
			Bundle data = new Bundle();
			data.putString("code", errCode);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("rom_type", String.valueOf(FCMPushHelper.getRomType(context)));
			jsonObject.put("plugin_sdk_ver", "5.0.7");
			jsonObject.put("vendor_sdk_ver", getSdkVersion(context));
			data.putString("extra", jsonObject.toString());
			FCMPushManager.doAction(context, "action_send_exception", data);
		} catch (Throwable ignored) {
		}
	}

	public static String getSdkVersion(Context context) {
		return "23.1.0";
	}

	// Keeps only the digits of the exception message, used as an error code
	private static String sanitizeMessage(Exception e) {
		try {
			return Pattern.compile(nonDigitPattern).matcher(e.getMessage()).replaceAll("").trim();
		} catch (Throwable t) {
		}
		return "";
	}

	public static boolean shouldClearPluginRid(@NonNull Context context) {
		String jpush_appkey = JCoreHelper.getAppKey(context);
		if (TextUtils.isEmpty(jpush_appkey)) {
			Logger.ii("FCMPushHelper", "jpush appkey is empty,need not clear plugin rid");
			return false;
		}
		String lastFlag = Sp.get(context, Key.ThirdPush_ClearFlag());
		// Hash of the app key with the JCore and JPush version numbers. The first call stores it
		// and returns false; a later differing hash is stored and returns true; an empty hash
		// returns true without storing; an equal hash returns false.
		String nowFlag = FCMPushManager.toHash(jpush_appkey + JCoreHelper.getJCoreSDKVersionInt() + JCoreHelper.getJPushSDKVersionInt());
		if (TextUtils.isEmpty(lastFlag)) {
			Sp.set(context, Key.ThirdPush_ClearFlag().set(nowFlag));
		} else {
			if (TextUtils.isEmpty(nowFlag)) {
				return true;
			} else if (!TextUtils.equals(lastFlag, nowFlag)) {//与上次不一样
				Sp.set(context, Key.ThirdPush_ClearFlag().set(nowFlag));
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	public static boolean hasService(Context app, String serviceClz) {
		try {
			PackageManager pm = app.getPackageManager();
			ComponentName cn = new ComponentName(app.getPackageName(), serviceClz);
			// Throws when the component is not declared, which falls through to false.
			pm.getServiceInfo(cn, PackageManager.GET_META_DATA);
			return true;
		} catch (Throwable ignored) {
		}
		return false;
	}

	public static void dispatchMessage(Context context, String content, String msgId, int notificationId, String intentAction) {
		try {
			Logger.d("FCMPushHelper", "FCMPushMessage,content:" + content + ",msgid:" + msgId + ",notiId:" + notificationId + ",ation:" + intentAction);
			// A null or empty action means the message is only logged, not dispatched.
			if (!TextUtils.isEmpty(intentAction)) {
				Bundle data = new Bundle();
				data.putString("data", content);
				data.putString("msg_id", msgId);
				data.putInt("noti_id", notificationId);
				data.putByte("platform", FCMPushHelper.getRomType(context));
				FCMPushManager.doAction(context, intentAction, data);
			}
		} catch (Throwable t) {
			Logger.w("FCMPushHelper", "doFCMPushMessage error:" + t.getMessage());
		}
	}

	public static String getAppName(Context context) {
		if (TextUtils.isEmpty(appLabel)) {
			loadAppInfo(context);
		}
		return appLabel;
	}

	public static int getAppIcon(Context context) {
		if (appIcon < 0) {
			loadAppInfo(context);
		}
		return appIcon;
	}

	private static void loadAppInfo(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			// The icon is set before the label is read, so if reading the label fails the icon
			// stays cached while the label remains empty.
			appIcon = ai.icon;
			appLabel = context.getPackageManager().getApplicationLabel(ai).toString();
		} catch (Throwable ignored) {
		}
	}

	public static void registerToken(Context context, String refreshedToken) {
		try {
			Bundle data = new Bundle();
			data.putString("token", refreshedToken);
			data.putByte("platform", FCMPushHelper.getRomType(context));
			FCMPushManager.doAction(context, "action_register_token", data);
		} catch (Throwable t) {
			Logger.w("FCMPushHelper", "tokenRefesh error:" + t.getMessage());
		}
	}

	public static boolean unregister(Context context) {
		// The delete task is not awaited, so true is returned before the token is actually
		// removed.
		FirebaseMessaging.getInstance().deleteToken();
		return true;
	}
}
