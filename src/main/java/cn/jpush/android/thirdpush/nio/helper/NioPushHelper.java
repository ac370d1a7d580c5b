/*
 * Holds the static state behind the NIO push integration and the operations that NioPushManager
 * and NioPushCallback delegate to. init runs at most once successfully: it records the application
 * context and marks the platform supported only when the device manufacturer is NIO and
 * SkyPushAgent reports push support, and isSupport triggers it. register stores the config bundle
 * and resolves the app id from the config first, then from manifest metadata, and only then starts
 * vendor registration and installs the callback. Results and failures leave through
 * JThirdPlatFormInterface.doAction with a platform byte of 16, and isNeedClearToken tracks a
 * stored hash of the app key and SDK versions.
 */
package cn.jpush.android.thirdpush.nio.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.cache.Key;
import cn.jpush.android.cache.Sp;
import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.helper.Logger;

import com.skyui.push.sdk.SkyPushAgent;

import org.json.JSONObject;

public abstract  class NioPushHelper {

    private static final String TAG = "NioPushHelper";

    /**
     * Set by register before init; loadAppId reads nio_push_app_id from it ahead of the manifest.
     */
    private static Bundle pushConfig;
    /**
     * Stays false if init returns early on a null context or if checkSupport throws, so the next
     * call repeats the whole check.
     */
    private static boolean initialized;
    /**
     * Caches the resolved app id; an empty value makes getAppId resolve it again on its next call.
     */
    public static String appId = "";
    private static boolean supported;
    /**
     * Manifest meta-data, cached by getMetaData after the first lookup that finds any.
     */
    private static Bundle metaData;
    /**
     * Context used for every outgoing action; it stays null until init receives a non-null
     * context.
     */
    public static Context appContext;

    /**
     * 判断是否支持nio推送。
     * 检查逻辑：当前rom类型是nio    初始化返回 true
     */
    public static boolean isSupport(final Context context) {
        init(context);
        return supported;
    }

    /**
     * 判断是否支持nio push
     */
    public static synchronized void init(final Context context) {
        if (initialized) {
            return;
        }
        if (context == null) {
            Logger.d(TAG, "context is null");
            return;
        }
        appContext = context;
        String mfrs="";
        // If the manufacturer read fails, mfrs stays empty and the device counts as unsupported.
        try {
            mfrs = Build.MANUFACTURER;
        }catch (Throwable t){
            Logger.ww(TAG,"get manufacturer error:"+ t);
        }
        // The comparison ignores case, so "nio" also matches; checkSupport runs only on such
        // devices.
        if ("NIO".equalsIgnoreCase(mfrs)) {
            if (checkSupport(context)) {
                supported = true;
            }
        }
        Logger.kd(TAG, (supported ? "support " : "not support ") + "NIO");
        initialized = true;
    }

    private static boolean checkSupport(final Context context) {
        try {
            return SkyPushAgent.getPushService().isSupportPush(context);
        } catch (Throwable t) {
            Logger.ee(TAG, "Please check *.jar files your project depends on, can't load class - SkyPushAgent \n"
                    + "error:" + t);
            // This rethrows, so isSupport and init propagate the failure instead of returning
            // false. register catches it and reports it as j10001.
            throw new RuntimeException("Please check *.jar files your project depends on.", t);
        }
    }

    public static void register(Context context, Bundle config) {
        try {
            pushConfig = config;
            init(context);

            // getAppId runs after pushConfig is assigned, so a non-empty config id wins over the
            // manifest unless an id was already cached.
            if (TextUtils.isEmpty(getAppId(context))) {
                reportError("j10000");
                Logger.ke(TAG, "nio sdk  appid was empty,please check your manifest config");
                return;
            }
            // A service paused through stopPush is resumed before registering.
            if(!SkyPushAgent.getPushService().isPushResume(context)){
                SkyPushAgent.getPushService().resumePush(context);
            }
            Logger.ke(TAG,"current package="+context.getPackageName());
            SkyPushAgent.getPushService().register(context);
            SkyPushAgent.getPushService().setPushCallback(new NioPushCallback());
        } catch (Throwable e) {
            reportError("j10001");
            Logger.e(TAG, "#unexpected - register error:", e);
        }
    }

    public static String getToken(Context context) {
        String regId = null;
        try {
            if (context == null) {
                Logger.d(TAG, "context is null");
                return null;
            }
            // The result is null when the context is null or the vendor call throws, and otherwise
            // whatever getRid returns.
            regId = SkyPushAgent.getPushService().getRid(context);

        } catch (Throwable t) {
            Logger.kw(TAG, "get token error:" + t.getMessage());
        }
        return regId;
    }

    /**
     * Wraps the code and extra text in a bundle whose extra JSON also carries rom type 16 and the
     * plugin version; any failure while building or sending is swallowed.
     */
    private static void sendException(String code, String extra) {
        try {
            Bundle exceptionbundle = new Bundle();
            exceptionbundle.putString("code", code);

            JSONObject extraJson = new JSONObject();
            extraJson.put("rom_type", String.valueOf(16));
            extraJson.put("plugin_sdk_ver", "5.7.0");
            extraJson.put("vendor_sdk_ver", "getVendorSDKVersionName(context)");
            extraJson.put("extra", extra);
            exceptionbundle.putString("extra", extraJson.toString());
            JThirdPlatFormInterface.doAction(appContext, "action_send_exception", exceptionbundle);
        } catch (Throwable t) {

        }
    }



    public static void sendMessageAction(String pushId, String data, String action) {
        try {
            // Events without a push id are dropped; noti_id is derived from the push id through
            // getNofiticationID with 0 as the second argument.
            if (!TextUtils.isEmpty(pushId)) {
                Bundle bundle = new Bundle();
                bundle.putString("data", data);
                bundle.putString("msg_id", pushId);
                bundle.putInt("noti_id", JThirdPlatFormInterface.getNofiticationID(pushId, 0));
                bundle.putByte("platform", (byte) 16);
                JThirdPlatFormInterface.doAction(appContext, action, bundle);
            }
        } catch (Throwable t) {
            Logger.w(TAG, "doMiPushMessage error:" + t.getMessage());
        }


    }

    public static void reportError(String code) {
        sendException(code, "");
    }

    public static byte getRomType(Context context) {
        return 16;
    }


    /**
     * Returns the cached id when it is non-empty, null for a null context, and otherwise loads and
     * stores the id; an empty load result is stored but retried on the next call.
     */
    public static String getAppId(Context context) {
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

    /**
     * Returns "" when the key is absent, when the manifest has no meta-data or on any exception,
     * and null only when ApplicationInfo is null; other values go through String.valueOf, so
     * numeric meta-data also comes back as text.
     */
    private static String getMetaData(Context context, String key) {
        String ret = null;
        try {
            if (metaData == null) {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo == null) {
                    Logger.w(TAG, "metadata: Can not get metaData from ApplicationInfo");
                    return null;
                }
                metaData = applicationInfo.metaData;
            }
            if (metaData != null) {
                Object value = metaData.get(key);
                if (value == null) {
                    return "";
                } else {
                    ret = String.valueOf(value);
                }
            } else {
                Logger.w(TAG, "NO meta data defined in manifest.");
                return "";
            }
        } catch (Throwable t) {
            Logger.ww(TAG, "get  meta error:" + t);
            return "";
        }
        return ret;
    }

    private static String loadAppId(Context context) {
        String ret = "";

        try {
            if (pushConfig != null) {
                // This branch writes the static appId itself and returns it, while the metadata
                // branch leaves storing to getAppId.
                appId = pushConfig.getString("nio_push_app_id");
                if (!TextUtils.isEmpty(appId)) {
                    if (appId.startsWith("appid=")) {
                        // replace removes every "appid=" occurrence, e.g. "appid=12345" becomes
                        // "12345".
                        appId = appId.replace("appid=", "");
                    }
                    Logger.d(TAG, "use config data, appid: " + appId);
                    return appId;
                }
            }

            ret = getMetaData(context, "nio_push_app_id");
            if (!TextUtils.isEmpty(ret)) {
                if (ret.startsWith("appid=")) {
                    ret = ret.replace("appid=", "");
                }
            }

        } catch (Throwable t) {
            Logger.ww(TAG, "get nio appId from meta error:" + t);
        }
        Logger.kd(TAG, "get nio appId from meta - nio_push_app_id value:" + ret);
        return ret;
    }


    /**
     * Compares a hash of the app key and the JCore and JPush SDK version numbers with the hash
     * saved in Sp. The first run stores the hash and returns false, and a changed hash is stored
     * and returns true. An empty new hash returns true without storing, and an empty app key
     * returns false with nothing stored.
     */
    public static boolean isNeedClearToken(Context context) {

        // 清除三方平台的token
        //每次初始化后，判断appkey或jcore引入的sdk的版本号是否有变化，若有变化，返回true
        String appkey = JCoreHelper.getAppKey(context);
        if (TextUtils.isEmpty(appkey)) {
            Logger.ii(TAG, "jpush appkey is empty,need not clear plugin rid");
            return false;
        }
        String oldFlag = (String) Sp.get(context, Key.ThirdPush_ClearFlag());

        // The key and both versions are joined without separators before hashing.
        String sdkVer = JCoreHelper.getJCoreSDKVersionInt() + "";
        String jpushSdkVer = JCoreHelper.getJPushSDKVersionInt() + "";

        String newFlag = JThirdPlatFormInterface.toHash(appkey + sdkVer + jpushSdkVer);

        if (TextUtils.isEmpty(oldFlag)) {
            Sp.set(context, Key.ThirdPush_ClearFlag().set(newFlag));
            return false;
        } else if (TextUtils.isEmpty(newFlag)) {
            return true;
        } else if (!TextUtils.equals(oldFlag, newFlag)) {
            Sp.set(context, Key.ThirdPush_ClearFlag().set(newFlag));
            return true;
        }
        return false;
    }


    /**
     * The registration id is forwarded under action_register_token; any failure is only logged.
     */
    public static void sendToken(String token) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("token", token);
            bundle.putByte("platform", (byte) 16);
            JThirdPlatFormInterface.doAction(appContext, "action_register_token", bundle);
        } catch (Throwable t) {
            Logger.w(TAG, "sendToken error:" + t.getMessage());
        }
    }
}
