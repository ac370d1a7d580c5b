/*
 * Decides once per process whether the device can use the vendor push SDK, reads the vendor app
 * key, app id and secret from the manifest meta-data, and starts SDK registration. init caches its
 * verdict in sSupported and the application context in appContext, and isSupport and register both
 * call init first. The three credentials are cached in static fields by loadMetaData, which each
 * getter runs only while its cached value is empty. OPushCallback receives the registration result
 * and forwards the register ID through OPushManager.doAction, while isNeedClearToken compares a
 * stored digest of the credentials to tell when an old ID should be dropped.
 */
package cn.jpush.android.thridpush.oppo;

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

import com.coloros.mcssdk.PushManager;
import com.coloros.mcssdk.callback.PushAdapter;
import com.coloros.mcssdk.mode.SubscribeResult;

import java.util.List;

public class OPushHelper {

    private static String TAG = "OPushHelper";

    /**
     * Set only after a non-null context has been processed, so a call with a null context leaves
     * detection to be retried later.
     */
    private static boolean initialized;
    private static String appKey, appId, appSecret;
    private static String APPKEY_META_KEY = "OPPO_APPKEY";
    private static String APPID_META_KEY = "OPPO_APPID";
    private static String APPSECRET_META_KEY = "OPPO_APPSECRET";
    private static boolean sSupported = false;
    private static Context appContext;

    public static void init(final Context context) {
        if (initialized) return;
        if (context == null) {
            ThirdLogger.d(TAG, "context is null");
            return;
        }
        // Kept for OPushCallback, which has no context of its own when the SDK reports the
        // register ID.
        appContext = context.getApplicationContext();
        String mf = "";
        try {
            mf = Build.MANUFACTURER;
        } catch (Throwable e) {
            ThirdLogger.ww(TAG, "get MANUFACTURER failed - error:" + e);
        }

        // Only an exact, case-sensitive match of the manufacturer string leads on to the service
        // and SDK checks; otherwise sSupported stays false.
        if (!TextUtils.isEmpty(mf) && TextUtils.equals("OPPO", mf)) {
            if (isOppoPushAvailable(context)) {
                sSupported = true;
            }
        }

        ThirdLogger.d(TAG, (sSupported ? "support " : "not support ") + "OPPO");
        // Marked done even when the device is unsupported, so the check runs once and later calls
        // return at once with the cached verdict.
        initialized = true;
        return;
    }

    /**
     * Needs both the plugin service declared in this app's manifest and PushManager.isSupportPush
     * to agree; a missing service only logs and returns false.
     */
    private static boolean isOppoPushAvailable(Context context) {
        boolean available = false;
        if (hasService(context, "cn.jpush.android.service.PluginOppoPushService")) {
            try {
                if (PushManager.isSupportPush(context)) {
                    available = true;
                } else {
                    ThirdLogger.dd(TAG, "should not Use OPush");
                }
            } catch (Throwable e) {
                ThirdLogger.ee(TAG, "Please check *.jar files your project depends on, can't load class - com.coloros.mcssdk.PushManager \nerror:" + e);
                // A failure to load or run the SDK class is rethrown, so it escapes init with
                // initialized still false, and also escapes isSupport and register, since both
                // call init outside any catch.
                throw new RuntimeException("Please check *.jar files your project depends on.", e);
            }
        } else {
            ThirdLogger.d(TAG, "AndroidManifest.xml missing service: cn.jpush.android.service.PluginOppoPushService");
        }

        return available;
    }

    /**
     * getServiceInfo throws when the component is not declared for this package, and any throwable
     * here becomes false.
     */
    public static boolean hasService(Context context, String className) {
        try {
            PackageManager pm = context.getPackageManager();
            ComponentName component = new ComponentName(context.getPackageName(), className);
            pm.getServiceInfo(component, PackageManager.GET_META_DATA);
            return true;
        } catch (Throwable e) {
            ThirdLogger.ww(TAG, "hasService error:" + e.getMessage());
            return false;
        }
    }

    public static boolean isSupport(Context context) {
        init(context);
        return sSupported;
    }

    public static void register(Context context) {
        // Called before the try, so a RuntimeException from the support check reaches the caller
        // instead of the catch below.
        init(context);
        try {
            String appkey = getAppKey(context);
            String appid = getAppId(context);
            String appSecret = getAppSecret(context);
            // The secret is printed as *** unless it is empty or null.
            ThirdLogger.d(TAG, "oppoAppkey:" + appkey + ",oppoAppid:" + appid + ",appSecret:" + (TextUtils.isEmpty(appSecret) ? appSecret : "***"));
            // All three values must be present, though only the key and secret are passed to the
            // SDK below.
            if (TextUtils.isEmpty(appkey) || TextUtils.isEmpty(appid) || TextUtils.isEmpty(appSecret)) {
                ThirdLogger.ee(TAG, "oppo sdk appkey 、appid appSecret or was empty,please check your manifest config");
                return;
            }
            // The register ID is not returned here; it arrives later through
            // OPushCallback.onRegister.
            PushManager.getInstance().register(context, appkey, appSecret, new OPushCallback());
        } catch (Throwable e) {
            ThirdLogger.e(TAG, "#unexpected - register error:", e);
        }
    }

    private static String getAppSecret(Context context) {
        // loadMetaData stores a missing value as null, so each call made while a value is absent
        // reads the manifest again.
        if (TextUtils.isEmpty(appSecret)) loadMetaData(context);
        return appSecret;
    }

    public static String getAppKey(Context context) {
        if (TextUtils.isEmpty(appKey)) loadMetaData(context);
        return appKey;
    }

    public static String getAppId(Context context) {
        if (TextUtils.isEmpty(appId)) loadMetaData(context);
        return appId;
    }

    /**
     * Reads all three values in one pass and overwrites every cached field, including ones that
     * were already set.
     */
    private static void loadMetaData(Context appContext) {
        if (appContext == null) {
            ThirdLogger.w(TAG, "context was null");
            return;
        }
        try {
            PackageManager packageManager = appContext.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            if (null == appInfo) {
                ThirdLogger.w(TAG, "metadata: Can not get metaData from ApplicationInfo");
                return;
            }

            Bundle metaData = appInfo.metaData;
            if (null == metaData) {
                ThirdLogger.d(TAG, "NO meta data defined in manifest.");
                return;
            }

            appKey = metaData.getString(APPKEY_META_KEY);
            appId = metaData.getString(APPID_META_KEY);
            appSecret = metaData.getString(APPSECRET_META_KEY);

            // manifest values carry a 3-character prefix that is stripped here
            if (!TextUtils.isEmpty(appKey) && appKey.length() > 3) {
                // Example: a 9-character value keeps its last 6 characters, while a value of 3
                // characters or fewer is treated as undefined and cached as null.
                appKey = appKey.substring(3, appKey.length());
            } else {
                ThirdLogger.w(TAG, "metadata: " + APPKEY_META_KEY + " - not defined in manifest");
                appKey = null;
            }
            if (!TextUtils.isEmpty(appId) && appId.length() > 3) {
                appId = appId.substring(3, appId.length());
            } else {
                ThirdLogger.w(TAG, "metadata: " + APPID_META_KEY + " - not defined in manifest");
                appId = null;
            }
            if (!TextUtils.isEmpty(appSecret) && appSecret.length() > 3) {
                appSecret = appSecret.substring(3, appSecret.length());
            } else {
                ThirdLogger.w(TAG, "metadata: " + APPSECRET_META_KEY + " - not defined in manifest");
                appSecret = null;
            }

        } catch (Throwable e) {
            // On failure the fields keep whatever was assigned before the exception.
            ThirdLogger.w(TAG, "load plugin sdk config info error:" + e);
        }
        ThirdLogger.d(TAG, APPKEY_META_KEY + " value:" + appKey);
        ThirdLogger.d(TAG, APPID_META_KEY + " value:" + appId);
        ThirdLogger.d(TAG, APPSECRET_META_KEY + " value:" + (TextUtils.isEmpty(appSecret) ? appSecret : "***"));
    }

    public static String getToken(Context context) {
        // Returns whatever register ID the SDK currently holds; the context argument is unused.
        return PushManager.getInstance().getRegisterID();
    }

    public static byte getRomType(Context context) {
        return 4;
    }

    /**
     * Only onRegister does any work; every other SDK callback just logs.
     */
    static class OPushCallback extends PushAdapter {
        @Override
        public void onRegister(int code, String id) {
            ThirdLogger.dd(TAG, "OPush registerID is " + id);
            Bundle bundle = new Bundle();
            bundle.putString("token", id);
            // This is the same platform value that getRomType returns.
            bundle.putByte("platform", (byte) 4);
            // The token is forwarded whatever the result code is, using the application context
            // saved by init.
            OPushManager.doAction(appContext, "action_register_token", bundle);
        }

        @Override
        public void onUnRegister(int i) {
            ThirdLogger.dd(TAG, "onUnRegister is called");
        }

        @Override
        public void onGetAliases(int i, List<SubscribeResult> list) {
            ThirdLogger.dd(TAG, "onGetAliases is called");
        }

        @Override
        public void onSetAliases(int i, List<SubscribeResult> list) {
            ThirdLogger.dd(TAG, "onSetAliases is called");
        }

        @Override
        public void onUnsetAliases(int i, List<SubscribeResult> list) {
            ThirdLogger.dd(TAG, "onUnsetAliases is called");
        }

        @Override
        public void onSetUserAccounts(int i, List<SubscribeResult> list) {
            ThirdLogger.dd(TAG, "onSetUserAccounts is called");
        }

        @Override
        public void onUnsetUserAccounts(int i, List<SubscribeResult> list) {
            ThirdLogger.dd(TAG, "onUnsetUserAccounts is called");
        }

        @Override
        public void onGetUserAccounts(int i, List<SubscribeResult> list) {
            ThirdLogger.dd(TAG, "onGetUserAccounts is called");
        }

        @Override
        public void onSetTags(int i, List<SubscribeResult> list) {
            ThirdLogger.dd(TAG, "onSetTags is called");
        }

        @Override
        public void onUnsetTags(int i, List<SubscribeResult> list) {
            ThirdLogger.dd(TAG, "onUnsetTags is called");
        }

        @Override
        public void onGetTags(int i, List<SubscribeResult> list) {
            ThirdLogger.dd(TAG, "onGetTags is called");
        }

        @Override
        public void onGetPushStatus(int i, int i1) {
            ThirdLogger.dd(TAG, "onGetPushStatus is called");
        }

        @Override
        public void onSetPushTime(int i, String s) {
            ThirdLogger.dd(TAG, "onSetPushTime is called");
        }

        @Override
        public void onGetNotificationStatus(int i, int i1) {
            ThirdLogger.dd(TAG, "onGetNotificationStatus is called");
        }
    }

    /**
     * Returns true only when a digest of the three credentials, the JCore app key and the JCore
     * SDK version differs from the one stored through MultiSpHelper, and then stores the new
     * digest.
     */
    public static boolean isNeedClearToken(Context context) {
        String appkey = OPushHelper.getAppKey(context);
        String appid = OPushHelper.getAppId(context);
        String appSecret = OPushHelper.getAppSecret(context);

        if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(appkey) || TextUtils.isEmpty(appSecret)) {
            ThirdLogger.ii(TAG, "OPPOappkey 、 appid  or appSecret is empty,need not clear plugin rid");
            return false;
        }

        String jPushAppkey = JCoreInterface.getAppKey();
        if (TextUtils.isEmpty(jPushAppkey)) {
            ThirdLogger.ii(TAG, "jpush appkey is empty,need not clear plugin rid");
            return false;
        }

        String oppoAppInfoFlag = MultiSpHelper.getString(context, "flag_clear_plugin_oppo_rid", null);
        String curAppInfoFlag = OPushManager.toMD5(appkey + appid + appSecret + jPushAppkey + JCoreInterface.getJCoreSDKVersionInt());
        // First run: nothing is stored yet, so the current digest is saved and no clearing is
        // asked for.
        if (TextUtils.isEmpty(oppoAppInfoFlag)) {
            MultiSpHelper.commitString(context, "flag_clear_plugin_oppo_rid", curAppInfoFlag);
            return false;
        }
        // An empty digest cannot be compared, so it is treated as a change.
        if (TextUtils.isEmpty(curAppInfoFlag)) {
            return true;
        }
        // Example: changing only the manifest secret changes the digest, so the next call returns
        // true once and later calls return false.
        if (!TextUtils.equals(oppoAppInfoFlag, curAppInfoFlag)) {
            MultiSpHelper.commitString(context, "flag_clear_plugin_oppo_rid", curAppInfoFlag);
            return true;
        } else {
            return false;
        }
    }
}
