/*
 * Wraps the Honor push SDK for the hosting push framework. init decides once per process whether
 * this is a Honor-made device with the SDK available and an enabled manifest service subclassing
 * HonorMessageService. register stores the caller's config bundle and starts the SDK client once
 * an app id resolves. getToken asks the SDK for a token asynchronously and reports the token and
 * the outcome code through HonorPushManager.doAction. App id, SDK version, meta-data and token are
 * cached in static fields, so register must run before the first getAppId call if the bundle's
 * HONOR_APPID is to win over manifest meta-data.
 */
package cn.jpush.android.thirdpush.honor;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.cache.Key;
import cn.jpush.android.cache.Sp;
import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.helper.Logger;

import com.hihonor.push.sdk.HonorMessageService;
import com.hihonor.push.sdk.HonorPushCallback;
import com.hihonor.push.sdk.HonorPushClient;

import org.json.JSONObject;

public class HonorPushHelper {
    /**
     * supported and initialized are written only inside init under the class lock; supported stays
     * false unless both of init's checks pass.
     */
    private static boolean supported;
    private static boolean initialized;
    /**
     * Set by register and read by resolveAppId as the first source of the app id.
     */
    private static Bundle configBundle;
    /**
     * Application meta-data bundle, loaded once by getMetaData and reused for every key.
     */
    private static Bundle metaData;
    /**
     * Set only by the SDK success callback; while it is non-empty, getToken makes no new request.
     */
    private static String token;

    /**
     * Runs init on first use; with a null context and init not yet done it returns false without
     * marking initialized, so a later call with a context still checks.
     */
    public static boolean isSupport(Context context){
        init(context);
        return supported;
    }

    /**
     * The lock makes concurrent first calls run the checks once; after a pass with a context,
     * initialized stays true even when unsupported, so the result is never recomputed.
     */
    public static synchronized void init(Context context) {
        if (initialized) {
            return;
        }

        if (context == null) {
            Logger.d(TAG, "context is null");
            return;
        }

        // The empty default keeps the manufacturer comparison false if reading Build.MANUFACTURER
        // throws.
        String manufacturer = "";
        try {
            manufacturer = Build.MANUFACTURER;
        } catch (Throwable e) {
            Logger.ww(TAG, "get manufacturer error:" + e);
        }

        // The manufacturer test short-circuits, so the SDK is never touched on other devices; the
        // comparison ignores case, so "HONOR" matches.
        if ("honor".equalsIgnoreCase(manufacturer) && isHonorPushSupported(context)) {
            supported = true;
        }

        Logger.kd(TAG, (supported ? "support " : "not support ") + "honor");
        initialized = true;
    }

    /**
     * 是否支持Honor Push SDK
     */
    private static boolean isHonorPushSupported(Context context) {
        try {
            boolean result =  HonorPushClient.getInstance().checkSupportHonorPush(context);
            Logger.d(TAG, "isSupport=" + result);

            // SDK support alone is not enough; the app must also declare an enabled service that
            // subclasses HonorMessageService.
            return result && hasPushService(context);
        } catch (Throwable e) {
            Logger.ee(TAG, "Please check *.jar files your project depends on, can't load class - com.hihonor.push.sdk.HonorInstanceId \nerror:" + e);
            // The exception escapes init and isSupport with initialized still false, so every
            // later call repeats the check and throws again.
            throw new RuntimeException("Please check *.jar files your project depends on.", e);
        }
    }

    private final static String TAG = "HonorPushHelper";

    /**
     * Any failure during the lookup counts as no service.
     */
    private static boolean hasPushService(Context context) {
        try {
            ServiceInfo serviceInfo = findServiceInfo(context, context.getPackageName(), HonorMessageService.class);
            if (serviceInfo != null) {
                Logger.dd(TAG, "found service:" + serviceInfo.name);
                return true;
            } else {
                Logger.ww(TAG, "AndroidManifest.xml missing service extends honor's PushService");
                return false;
            }
        } catch (Throwable e) {
            Logger.ww(TAG, "checkService error:" + e);
        }
        return false;
    }

    /**
     * Returns the first declared service that loads through cls's class loader, is cls or a
     * subclass of it, and is enabled; returns null on bad arguments, when no services are
     * declared, or when the lookup fails.
     */
    private static ServiceInfo findServiceInfo(Context context, String packageName, Class<? extends Service> cls) {
        if (context != null && !TextUtils.isEmpty(packageName) && cls != null) {
            try {
                // GET_SERVICES is needed for packageInfo.services to be filled.
                PackageInfo packageInfo = JCoreHelper.getPackageInfo(context, packageName, PackageManager.GET_SERVICES);
                if (packageInfo != null && packageInfo.services != null && packageInfo.services.length != 0) {
                    ServiceInfo[] services = packageInfo.services;
                    int count = services.length;

                    for (int i = 0; i < count; ++i) {
                        ServiceInfo serviceInfo = services[i];

                        try {
                            // forName with initialize=false loads the class without running static
                            // initializers; a class that cannot be loaded throws, the empty catch
                            // swallows it, and the loop moves on to the next entry.
                            if (cls.isAssignableFrom(Class.forName(serviceInfo.name, false, cls.getClassLoader())) && serviceInfo.enabled) {
                                return serviceInfo;
                            }
                        } catch (Throwable ignored) {
                        }
                    }

                    return null;
                } else {
                    return null;
                }
            } catch (Throwable e) {
                Logger.ww(TAG, "getReceiver error:" + e);
                return null;
            }
        } else {
            Logger.w(TAG, "Action - hasComponent, invalid param, context:" + context + ",packageName:" + packageName + ",cls:" + cls);
            return null;
        }
    }

    /**
     * The bundle is stored before init and getAppId so that resolveAppId can read HONOR_APPID from
     * it. An empty app id reports j10000 and skips SDK init, and any throw reports j10001.
     */
    public static void register(Context context, Bundle bundle) {
        try {
            configBundle = bundle;
            HonorPushHelper.init(context);
            String appId = getAppId(context);
            if (TextUtils.isEmpty(appId)) {
                reportException(context, "j10000");
                Logger.ke(TAG, "honor sdk  appid was empty,please check your manifest config");
                return;
            }
            HonorPushClient.getInstance().init(context,false);
        } catch (Throwable e) {
            reportException(context, "j10001");
            Logger.e(TAG, "#unexpected - register error:", e);
        }

    }

    /**
     * Set by reportToken; once it is true, later successful callbacks skip reporting.
     */
    private static boolean tokenReported = false;

    /**
     * Always returns null. The token arrives later in the callback, which stores it, reports it
     * only when isNeedReport is set and tokenReported is still false, and then sends code 0 on
     * success or the SDK error code on failure.
     */
    public static String getToken(Context context, boolean isNeedReport) {
        try {
            if (context == null) {
                Logger.d(TAG, "context is null");
                return null;
            }
            if (TextUtils.isEmpty(HonorPushHelper.getAppId(context))) {
                return null;
            }
            // The lock covers only the check and the request; token is set later by the callback,
            // so each call issues a request until a success arrives.
            synchronized (HonorPushHelper.class) {
                if (TextUtils.isEmpty(token)) {
                    HonorPushClient.getInstance().getPushToken(new HonorPushCallback<String>() {

                        @Override
                        public void onSuccess(String result) {
                            token = result;
                            Logger.ki(TAG, "get honor token success:" + result);
                            Logger.ki(TAG, "isNeedReport:" + isNeedReport);
                            if (isNeedReport && !TextUtils.isEmpty(result) && !tokenReported) {
                                reportToken(context, result);
                            }
                            // Code 0 is sent after every success, even when the token itself was
                            // not reported.
                            reportException(context, "0");
                        }

                        @Override
                        public void onFailure(int errorCode, String errorString) {
                            Logger.ki(TAG, "get honor token onFailure code=" + errorCode + " msg=" + errorString);
                            reportException(context, String.valueOf(errorCode));
                        }
                    });
                }
            }
        } catch (Throwable e) {
            Logger.kw(TAG, "get token error:" + e.getMessage());
        }
        return null;
    }

    /**
     * Bundles the outcome code with an extra JSON string holding rom type, plugin version and
     * vendor SDK version, then hands it to doAction; every failure is swallowed so reporting never
     * breaks the caller.
     */
    private static void reportException(Context context, String code) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("code", code);

            JSONObject extraJson = new JSONObject();
            // This is the same value returned by getRomType and sent as the platform byte in
            // reportToken.
            extraJson.put("rom_type", String.valueOf(7));
            extraJson.put("plugin_sdk_ver", "5.4.0");
            extraJson.put("vendor_sdk_ver", getSdkVersion(context));
            bundle.putString("extra", extraJson.toString());
            HonorPushManager.doAction(context, "action_send_exception", bundle);
        } catch (Throwable e) {
        }
    }

    /**
     * Empty means unresolved, so getAppId retries resolution on each call until a non-empty value
     * is cached.
     */
    private static String appId = "";

    /**
     * Returns null for a null context when nothing is cached; otherwise it stores and returns the
     * resolved value, which may still be empty or null.
     */
    public static String getAppId(Context context) {
        if (!TextUtils.isEmpty(appId)) {
            return appId;
        }

        if (context == null) {
            Logger.ww(TAG, "getAppID error context was null");
            return null;
        }

        appId = resolveAppId(context);

        return appId;
    }

    private static String sdkVersion;

    /**
     * Cached like getAppId: a missing entry yields an empty string, which is not cached, so later
     * calls look it up again in the cached meta-data.
     */
    public static String getSdkVersion(Context context) {
        if (!TextUtils.isEmpty(sdkVersion)) {
            return sdkVersion;
        }

        try {
            sdkVersion = getMetaData(context, "com.hihonor.push.sdk_version");
        } catch (Throwable e) {
            Logger.ww(TAG, "get honor version from meta error:" + e);
        }

        return sdkVersion;
    }

    /**
     * Returns the value as a string, so an integer entry 123 becomes "123". It returns an empty
     * string when the key or the whole meta-data is absent or on error, and null only when
     * ApplicationInfo is null.
     */
    private static String getMetaData(Context context, String key) {
        try {
            if (metaData == null) {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (null == appInfo) {
                    Logger.w(TAG, "metadata: Can not get metaData from ApplicationInfo");
                    return null;
                }
                metaData = appInfo.metaData;
            }

            // A missing meta-data bundle is not cached, so this path reloads ApplicationInfo on
            // every call.
            if (null == metaData) {
                Logger.w(TAG, "NO meta data defined in manifest.");
                return "";
            }
            Object value = metaData.get(key);
            if (null == value) {
                return "";
            }
            return String.valueOf(value);

        } catch (Throwable e) {
            Logger.ww(TAG, "get  meta error:" + e);
        }
        return "";
    }

    /**
     * Persists the cached app id under hihonor_app_id in a private preferences file; apply writes
     * asynchronously. It does nothing while appId is empty.
     */
    private static void saveAppId(Context context) {
        if (TextUtils.isEmpty(appId)) {
            return;
        }
        String prefer_name = "com.honor.push_preferences.appconfig_v1";
        SharedPreferences sp = context.getSharedPreferences(prefer_name, Context.MODE_PRIVATE);
        if (null != sp) {
            SharedPreferences.Editor editor = sp.edit();
            if (null != editor) {
                editor.putString("hihonor_app_id", appId);
                editor.apply();
                Logger.d(TAG, "update appkey config success");
            }
        }
    }

    /**
     * Prefers HONOR_APPID from the register bundle, which is cached and persisted, and falls back
     * to com.hihonor.push.app_id meta-data, which is returned but not persisted. Either source may
     * carry the appid= prefix, so "appid=12345" becomes "12345".
     */
    private static String resolveAppId(Context context) {
        String appId = "";
        try {
            if (null != configBundle) {
                appId = configBundle.getString("HONOR_APPID");

                if (!TextUtils.isEmpty(appId)) {
                    if (appId.startsWith("appid=")) {
                        appId = appId.replace("appid=", "");
                    }
                    // Assigns the static field explicitly, because saveAppId reads the field
                    // rather than this local.
                    HonorPushHelper.appId = appId;
                    Logger.d(TAG, "use config data, appid: " + appId);

                    //保存到 prefer 中
                    saveAppId(context);
                    return appId;
                }
            }

            appId = getMetaData(context, "com.hihonor.push.app_id");

            if (!TextUtils.isEmpty(appId) && appId.startsWith("appid=")) {
                appId = appId.replace("appid=", "");
            }

        } catch (Throwable e) {
            Logger.ww(TAG, "get honor appId from meta error:" + e);
        }
        Logger.kd(TAG, "get honor appId from meta - com.hihonor.push.app_id value:" + appId);

        return appId;
    }

    /**
     * This constant matches the rom_type in the exception extras and the platform byte sent with
     * the token.
     */
    public static byte getRomType(Context context) {
        return 7;
    }


    /**
     * Compares a hash of the app key plus both SDK version numbers with the saved one and returns
     * true when they differ, saving the new hash. The first call only saves and returns false, and
     * an empty app key returns false without touching storage.
     */
    public static boolean isNeedClearToken(Context context) {
        String appKey = JCoreHelper.getAppKey(context);
        if (TextUtils.isEmpty(appKey)) {
            Logger.ii(TAG, "jpush appkey is empty,need not clear plugin rid");
            return false;
        }
        String saveFlag = Sp.get(context, Key.ThirdPush_ClearFlag());
        String currentFlag = HonorPushManager.toHash(appKey + JCoreHelper.getJCoreSDKVersionInt() + JCoreHelper.getJPushSDKVersionInt());
        if (TextUtils.isEmpty(saveFlag)) {
            Sp.set(context, Key.ThirdPush_ClearFlag().set(currentFlag));
            return false;
        }

        // When a flag is saved and the hash is empty, this returns true without overwriting the
        // saved flag, so every such call returns true.
        if (TextUtils.isEmpty(currentFlag)) {
            return true;
        }

        if (!TextUtils.equals(saveFlag, currentFlag)) {
            Sp.set(context, Key.ThirdPush_ClearFlag().set(currentFlag));
            return true;
        }
        return false;
    }

    /**
     * tokenReported is set before sending, so even a failed doAction suppresses later reports from
     * getToken's callback.
     */
    public static void reportToken(Context context, String token) {
        try {
            tokenReported = true;
            Bundle bundle = new Bundle();
            bundle.putString("token", token);
            bundle.putByte("platform", (byte) 7);
            HonorPushManager.doAction(context, "action_register_token", bundle);
        } catch (Throwable e) {
            Logger.w(TAG, "sendToken error:" + e.getMessage());
        }

    }
}
