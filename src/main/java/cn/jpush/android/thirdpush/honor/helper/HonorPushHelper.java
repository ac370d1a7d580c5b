/*
 * Decides once per process whether Honor push can be used: the vendor SDK must report support, and
 * the manifest must declare an enabled service that extends HonorMessageService. The result, the
 * app id, the vendor SDK version and the manifest meta-data are all cached in static fields.
 * register stores the config bundle before resolving the app id, so a HONOR_APPID value in the
 * bundle wins over manifest meta-data, but only until some app id has been cached. Tokens arrive
 * asynchronously through vendor callbacks and are forwarded by sendToken as an
 * "action_register_token" action with the current VoIP status. Failures are forwarded as
 * "action_send_exception" actions with a JSON extra.
 */
package cn.jpush.android.thirdpush.honor.helper;

import android.content.Context;
import android.content.SharedPreferences;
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

import com.hihonor.push.sdk.HonorMessageService;
import com.hihonor.push.sdk.HonorPushCallback;
import com.hihonor.push.sdk.HonorPushClient;

import org.json.JSONObject;

/**
 * Honor平台推送sdk集成
 */
public abstract class HonorPushHelper {

    private static final String TAG = "HonorPushHelper";

    /**
     * Process-wide state filled once by init or lazily by the getters. Nothing here resets it.
     */
    private static boolean supported = false;
    /**
     * Set only after a run with a non-null context ends normally. A null context or a throw from
     * checkSupport leaves it false, so the next call retries the whole check.
     */
    private static boolean initialized = false;
    private static Bundle configBundle;
    /**
     * An empty value means the app id is not loaded yet, so getAppId calls loadAppId again each
     * time until a non-empty id is found.
     */
    private static String appId = "";
    private static String sdkVersion;
    /**
     * Cached after the first successful lookup and never refreshed. If the manifest has no
     * meta-data it stays null and is fetched again on the next call.
     */
    private static Bundle metaData;

    /**
     * The first call runs init. That may scan the manifest, and it throws if the vendor SDK
     * classes cannot be loaded.
     */
    public static boolean isSupport(Context context) {
        init(context);
        return supported;
    }

    /**
     * Synchronized so that concurrent first callers do not both run the vendor check and the
     * manifest scan.
     */
    public static synchronized void init(Context context) {
        if (initialized) return;
        if (context == null) {
            Logger.d(TAG, "context is null");
            return;
        }
        String manufacturer = "";
        try {
            manufacturer = Build.MANUFACTURER;
        } catch (Throwable t) {
            Logger.ww(TAG, "get manufacturer error:" + t);
        }
        if (checkSupport(context)) {
            supported = true;
            // Support depends only on the SDK and the service check, not on the manufacturer. A
            // non-Honor device that passes is still marked supported, but it is reported with
            // "j10003" and the manufacturer text. If reading the manufacturer failed, the extra is
            // just "hr: ".
            if (!"honor".equalsIgnoreCase(manufacturer)) {
                reportException(context, "j10003", "hr: " + manufacturer);
            }
        }
        Logger.kd(TAG, "" + (supported ? "support " : "not support ") + "honor");
        // Set even when not supported, so a negative result is also cached for the life of the
        // process.
        initialized = true;
    }

    /**
     * 判断是否支持荣耀推送；<br>
     * 1. check sdk <br>
     * 2. check service <br>
     */
    private static boolean checkSupport(Context context) {
        try {
            // Any Throwable raised here, such as the vendor classes being absent, is rethrown as
            // RuntimeException. checkService catches its own errors, so they never reach this
            // handler.
            boolean isSupportHonorPush = HonorPushClient.getInstance().checkSupportHonorPush(context);
            Logger.d(TAG, "isSupport=" + isSupportHonorPush);
            if (isSupportHonorPush) {
                // check extend service
                return checkService(context);
            }
        } catch (Throwable t) {
            Logger.ee(TAG, "Please check *.jar files your project depends on, can't load class - com.hihonor.push.sdk.HonorInstanceId \nerror:" + t);
            throw new RuntimeException("Please check *.jar files your project depends on.", t);
        }
        return false;
    }

    /**
     * check the service extend hihonor's PushService
     */
    private static boolean checkService(Context context) {
        try {
            // Matches the app's own manifest services against the vendor base class. A subclass
            // such as JHonorService counts only if it is declared and enabled.
            ServiceInfo serviceInfo = getServiceInfo(context, context.getPackageName(), HonorMessageService.class);
            if (serviceInfo != null) {
                Logger.dd(TAG, "found service:" + serviceInfo.name);
                return true;
            }
            Logger.ww(TAG, "AndroidManifest.xml missing service extends honor's PushService");
        } catch (Throwable t) {
            Logger.ww(TAG, "checkService error:" + t);
        }
        return false;
    }

    private static ServiceInfo getServiceInfo(Context context, String packageName, Class clz) {
        try {
            if (context == null || TextUtils.isEmpty(packageName) || clz == null) {
                Logger.w(TAG, "Action - hasComponent, invalid param, context:" + context + ",packageName:" + packageName + ",cls:" + clz);
                return null;
            }
            PackageInfo packageInfo = JCoreHelper.getPackageInfo(context, packageName, PackageManager.GET_SERVICES);
            if (packageInfo == null) {
                return null;
            }
            ServiceInfo[] components = packageInfo.services;
            if (components == null) {
                return null;
            }
            if (components.length == 0) {
                return null;
            }
            for (ServiceInfo component : components) {
                try {
                    // Passing false loads the class without running its static initializers. A
                    // service whose class cannot be loaded is skipped silently, and the first
                    // enabled match is returned.
                    Class serviceClass = Class.forName(component.name, false, clz.getClassLoader());
                    if (clz.isAssignableFrom(serviceClass)) {
                        if (component.enabled) {
                            return component;
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable t) {
            Logger.ww(TAG, "getReceiver error:" + t);
        }
        return null;
    }

    /**
     * Returns 2 when Honor push is unsupported. Otherwise it returns the stored VoIP status for
     * rom type 7, which JHonorService sets to 2 when a VoIP message arrives.
     */
    public static int getVoipSupportStatus(Context context) {
        if (!isSupport(context)) {
            return 2;
        } else {
            return Sp.get(context, Key.VoipStatus((byte) 7));
        }
    }

    public static void register(Context context, Bundle bundle) {
        try {
            // Stored before getAppId runs so that loadAppId can read HONOR_APPID from it. If an
            // app id is already cached, this bundle has no effect on it.
            configBundle = bundle;
            init(context);
            if (TextUtils.isEmpty(getAppId(context))) {
                // With no app id the vendor client is never initialized and only code "j10000" is
                // reported.
                reportErrorCode(context, "j10000");
                Logger.ke(TAG, "honor sdk  appid was empty,please check your manifest config");
                return;
            }
            HonorPushClient.getInstance().init(context, false);
        } catch (Throwable t) {
            // This also catches the RuntimeException from checkSupport when the vendor jar is
            // missing, and reports it as "j10001".
            reportErrorCode(context, "j10001");
            Logger.e(TAG, "#unexpected - register error:", t);
        }
    }

    /**
     * Always returns null; the token is delivered later through the callback. An empty app id
     * means no request is made and nothing is reported.
     */
    public static String getToken(final Context context, final boolean isNeedReport) {
        try {
            if (context == null) {
                Logger.d(TAG, "context is null");
                return null;
            }
            if (!TextUtils.isEmpty(getAppId(context))) {
                HonorPushClient.getInstance().getPushToken(new HonorPushCallback<String>() {
                    @Override
                    public void onSuccess(String token) {
                        Logger.ki(TAG, "get honor token success:" + token);
                        Logger.ki(TAG, "isNeedReport:" + isNeedReport);

                        if (isNeedReport && !TextUtils.isEmpty(token)) {
                            HonorPushHelper.sendToken(context, token);
                        }
                        // honor token success
                        HonorPushHelper.reportErrorCode(context, "0");
                    }

                    @Override
                    public void onFailure(int errorCode, String errorString) {
                        Logger.ki(TAG, "get honor token onFailure code=" + errorCode + " msg=" + errorString);
                        HonorPushHelper.reportErrorCode(context, errorCode + "");
                    }
                });
            }
        } catch (Throwable t) {
            Logger.kw(TAG, "get token error:" + t.getMessage());
        }
        return null;
    }

    /**
     * Builds the bundle with "code" set to status and "extra" set to a JSON string carrying the
     * rom type, plugin and vendor SDK versions, and the caller's extra. Any error while building
     * or sending is dropped.
     */
    private static void reportException(Context context, String status, String extra) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("code", status);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("rom_type", String.valueOf(7));
            jsonObject.put("plugin_sdk_ver", "6.1.1");

            jsonObject.put("vendor_sdk_ver", getSdkVersion(context));
            jsonObject.put("extra", extra);

            bundle.putString("extra", jsonObject.toString());
            JThirdPlatFormInterface.doAction(context, "action_send_exception", bundle);
        } catch (Throwable ignored) {
        }
    }

    private static void reportErrorCode(Context context, String errorCode) {
        reportException(context, errorCode, "");
    }

    /**
     * 获取应用的app id。
     */
    public static String getAppId(Context context) {
        // A null context returns null rather than "". An empty result from loadAppId is not
        // cached, so it is retried on the next call.
        if (!TextUtils.isEmpty(appId)) {
            return appId;
        }
        if (context == null) {
            Logger.ww(TAG, "getAppID error context was null");
            return null;
        }
        appId = loadAppId(context);
        return appId;
    }

    public static String getSdkVersion(Context context) {
        // An empty version is not cached, so the meta-data lookup repeats on each call until a
        // value is found.
        if (!TextUtils.isEmpty(sdkVersion)) {
            return sdkVersion;
        }
        try {
            sdkVersion = getMetaData(context, "com.hihonor.push.sdk_version");
        } catch (Throwable t) {
            Logger.ww(TAG, "get honor version from meta error:" + t);
        }
        return sdkVersion;
    }

    private static String getMetaData(Context context, String key) {
        try {
            if (metaData == null) {
                ApplicationInfo applicationInfo = context.getPackageManager().
                        getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo == null) {
                    Logger.w(TAG, "metadata: Can not get metaData from ApplicationInfo");
                    return null;
                }
                metaData = applicationInfo.metaData;
            }
            if (metaData == null) {
                Logger.w(TAG, "NO meta data defined in manifest.");
                return "";
            }
            // Android can store numeric meta-data values as non-String objects, so String.valueOf
            // is used instead of a cast. For example, an integer value 12345 becomes "12345".
            Object val = metaData.get(key);
            if (val == null) {
                return "";
            }
            return String.valueOf(val);
        } catch (Throwable t) {
            Logger.ww(TAG, "get  meta error:" + t);
        }
        return "";
    }

    private static void saveAppIdConfig(Context context) {
        if (!TextUtils.isEmpty(appId)) {
            // Stores a non-empty app id in a private preferences file under "hihonor_app_id".
            // apply() writes it asynchronously.
            SharedPreferences preferences = context
                    .getSharedPreferences("com.honor.push_preferences.appconfig_v1",
                            Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putString("hihonor_app_id", appId);
                    editor.apply();
                    Logger.d(TAG, "update appkey config success");
                }
            }
        }
    }

    private static String loadAppId(Context context) {
        String appId = "";
        try {
            // the configured app id is kept in the static field so that it can be saved
            if (configBundle != null && !TextUtils.isEmpty(HonorPushHelper.appId = configBundle.getString("HONOR_APPID"))) {
                // replace removes every occurrence of the prefix, not just the leading one:
                // "appid=12345" becomes "12345".
                if (HonorPushHelper.appId.startsWith("appid=")) {
                    HonorPushHelper.appId = HonorPushHelper.appId.replace("appid=", "");
                }
                Logger.d(TAG, "use config data, appid: " + HonorPushHelper.appId);
                saveAppIdConfig(context);
                return HonorPushHelper.appId;
            }
            // Only the bundle path saves the id to preferences; an id taken from manifest
            // meta-data is returned but not saved.
            appId = getMetaData(context, "com.hihonor.push.app_id");
            if (!TextUtils.isEmpty(appId) && appId.startsWith("appid=")) {
                appId = appId.replace("appid=", "");
            }
        } catch (Throwable t) {
            Logger.ww(TAG, "get honor appId from meta error:" + t);
        }
        Logger.kd(TAG, "get honor appId from meta - com.hihonor.push.app_id value:" + appId);
        return appId;
    }

    public static byte getRomType(Context context) {
        // The same constant 7 is used as the platform byte in tokens, reports and VoIP keys
        // throughout.
        return 7;
    }

    public static boolean isNeedClearToken(Context context) {
        String jpushAppkey = JCoreHelper.getAppKey(context);

        if (TextUtils.isEmpty(jpushAppkey)) {
            Logger.ii(TAG, "jpush appkey is empty,need not clear plugin rid");
            return false;
        }

        String oldFlag = Sp.get(context, Key.ThirdPush_ClearFlag());
        // The flag is a hash of the JPush appkey plus the JCore and JPush SDK version numbers. If
        // any of them changes, for example after an SDK upgrade, the hash differs from the stored
        // one and this returns true once, then false after the new flag is saved.
        String newFlag = JThirdPlatFormInterface.toHash(jpushAppkey + JCoreHelper.getJCoreSDKVersionInt() + JCoreHelper.getJPushSDKVersionInt());
        if (TextUtils.isEmpty(oldFlag)) {
            // On the first run the flag is only recorded, so nothing is cleared.
            Sp.set(context, Key.ThirdPush_ClearFlag().set(newFlag));
            return false;
        }

        if (TextUtils.isEmpty(newFlag)) {
            // An empty hash returns true without saving, so every later call returns true again
            // until a hash can be computed.
            return true;
        }

        if (!TextUtils.equals(oldFlag, newFlag)) {
            Sp.set(context, Key.ThirdPush_ClearFlag().set(newFlag));
            return true;
        }
        return false;
    }

    public static void sendToken(Context context, String rid) {
        try {
            // getVoipSupportStatus may run init here, and an exception from it is only logged, so
            // the token is not sent.
            sendToken(context, rid, getVoipSupportStatus(context));
        } catch (Throwable throwable) {
            Logger.w(TAG, "sendToken error:" + throwable.getMessage());
        }
    }

    /**
     * Sends a token with the VoIP status it goes with.
     */
    public static void sendToken(Context context, String rid, int voipStatus) {
        Bundle bundle = new Bundle();
        bundle.putString("token", rid);
        bundle.putByte("platform", (byte) 7);
        bundle.putInt("voip_status", voipStatus);
        JThirdPlatFormInterface.doAction(context, "action_register_token", bundle);
    }

    /**
     * Deletes the token at the vendor; a failure is reported with its code.
     */
    public static boolean unregister(final Context context) throws Throwable {
        HonorPushClient.getInstance().deletePushToken(new HonorPushCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Logger.ki(TAG, "delete honor token success");
            }

            @Override
            public void onFailure(int errorCode, String errorString) {
                reportErrorCode(context, String.valueOf(errorCode));
            }
        });
        // Returns true as soon as the request is issued; the deletion result is not known at this
        // point.
        return true;
    }
}
