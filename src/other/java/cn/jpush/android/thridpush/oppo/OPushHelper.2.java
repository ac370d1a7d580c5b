/*
 * Detects whether the device can use OPPO push, reads the OPPO credentials from the app manifest,
 * and starts registration with the OPPO client. init takes effect once per process: it keeps the
 * application context, checks that Build.MANUFACTURER is "OPPO" and asks
 * PushManager.isSupportPush. isSupported and register both call init first, so callers need no
 * separate setup step. Each credential getter calls loadConfig whenever its static field is empty.
 * shouldClearRegisterId compares an MD5 of the credentials, the JPush appkey and the JCore SDK
 * version against a flag in shared preferences.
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
import cn.jpush.android.service.OPushCallback;

import com.coloros.mcssdk.PushManager;

public class OPushHelper {

    private static String TAG = "OPushHelper";

    /**
     * Stays false unless init saw an OPPO manufacturer and isSupportPush returned true; nothing
     * resets it afterwards.
     */
    private static boolean isSupported = false;
    /**
     * Set only at the end of init, so a null context or a thrown exception leaves it false and a
     * later call retries.
     */
    private static boolean initialized;

    private static String OPPO_APP_KEY;
    private static String OPPO_APP_ID;
    private static String OPPO_APP_SECRET;

    private static String APP_KEY_META_NAME = "OPPO_APPKEY";
    private static String APP_ID_META_NAME = "OPPO_APPID";
    private static String APP_SECRET_META_NAME = "OPPO_APPSECRET";

    public static Context appContext;

    public static void init(Context context) {
        //defeat repeat
        if (initialized) {
            return;
        }
        if (context == null) {
            Logger.d(TAG, "context is null");
            return;
        }
        // The application context rather than the caller's, so the static reference does not hold
        // an activity; OPushCallback reads it later.
        appContext = context.getApplicationContext();

        // The empty default keeps the check below false if reading the field throws.
        String manufacturer = "";
        try {
            manufacturer = Build.MANUFACTURER;
        } catch (Throwable e) {
            Logger.ww(TAG, "get MANUFACTURER failed - error:" + e);
        }
        // TextUtils.equals is case-sensitive, so a manufacturer reported as "oppo" is treated as
        // unsupported.
        if (!TextUtils.isEmpty(manufacturer) && TextUtils.equals("OPPO", manufacturer)) {
            boolean support = checkPushSupport(context);
            if (support) {
                isSupported = true;
            }
        }
        Logger.d(TAG, (isSupported ? "support " : "not support ") + "OPPO");
        // Set even when unsupported, so the manufacturer and SDK checks are not repeated.
        initialized = true;
    }

    private static boolean checkPushSupport(Context context) {
        boolean support = false;
        try {
            support = PushManager.isSupportPush(context);
            // A missing service only logs a warning; support is still reported as true.
            if (support) {
                //检查 manifest 中是否声明了 service
                if (!hasService(context, "cn.jpush.android.service.PluginOppoPushService")) {
                    Logger.w(TAG, "AndroidManifest.xml missing service: cn.jpush.android.service.PluginOppoPushService, add it, or you should create you own service extends com.coloros.mcssdk.PushService");
                }
            } else {
                Logger.dd(TAG, "should not Use OPush");
            }
        } catch (Throwable e) {
            Logger.ee(TAG, "Please check *.jar files your project depends on, can't load class - com.coloros.mcssdk.PushManager \nerror:" + e);
            // Rethrowing makes a missing OPPO SDK class fail loudly instead of reading as
            // unsupported; init then never sets initialized.
            throw new RuntimeException("Please check *.jar files your project depends on.", e);
        }
        return support;
    }

    /**
     * Looks the class up as a service in the app's own package; getServiceInfo throws when it is
     * not declared, which lands in the catch and yields false.
     */
    public static boolean hasService(Context context, String className) {
        try {
            PackageManager pm = context.getPackageManager();
            ComponentName componentName = new ComponentName(context.getPackageName(), className);
            pm.getServiceInfo(componentName, PackageManager.GET_META_DATA);
            return true;
        } catch (Throwable e) {
            Logger.ww(TAG, "hasService error:" + e.getMessage());
        }
        return false;
    }

    public static boolean isSupported(Context applicationContext) {
        init(applicationContext);
        return isSupported;
    }

    public static void register(Context context) {

        // Called outside the try, so the RuntimeException from checkPushSupport reaches the caller
        // instead of being logged below.
        init(context);

        try {
            String oppoAppkey = getAppKey(context);
            String oppoAppid = getAppId(context);
            String appSecret = getAppSecret(context);
            // The secret is masked in the log; only whether it is empty shows.
            Logger.d(TAG, "oppoAppkey:"+oppoAppkey+",oppoAppid:"+oppoAppid+",appSecret:"+(TextUtils.isEmpty(appSecret) ? "empty" : "***"));

            // The appid must be present even though the register call below passes only the appkey
            // and the secret.
            if (TextUtils.isEmpty(oppoAppkey)
                    || TextUtils.isEmpty(oppoAppid) || TextUtils.isEmpty(appSecret)) {
                Logger.ee(TAG, "oppo sdk appkey \u3001appid appSecret or was empty,please check your manifest config");
                return;
            }

            // The result arrives later in OPushCallback.onRegister, not as a return value here.
            PushManager.getInstance().register(context, oppoAppkey, appSecret, new OPushCallback());
        } catch (Throwable e) {
            Logger.e(TAG, "#unexpected - register error:", e);
        }
    }

    private static String getAppSecret(Context context) {
        // An empty field triggers a reload of all three fields, so while a value is missing every
        // call rereads the manifest.
        if (TextUtils.isEmpty(OPPO_APP_SECRET)) {
            loadConfig(context);
        }
        return OPPO_APP_SECRET;
    }

    public static String getAppKey(Context context) {
        if (TextUtils.isEmpty(OPPO_APP_KEY)) {
            loadConfig(context);
        }
        return OPPO_APP_KEY;
    }

    public static String getAppId(Context context) {
        if (TextUtils.isEmpty(OPPO_APP_ID)) {
            loadConfig(context);
        }
        return OPPO_APP_ID;
    }

    // Reads the OPPO config from the manifest meta-data; each value carries a 3-char prefix that is stripped
    private static void loadConfig(Context context) {
        if (context == null) {
            Logger.w(TAG, "context was null");
            return;
        }
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (null == appInfo) {
                Logger.w(TAG, "metadata: Can not get metaData from ApplicationInfo");
                return;
            }

            Bundle dataBundle = appInfo.metaData;
            if (dataBundle == null) {
                Logger.d(TAG, "NO meta data defined in manifest.");
                return;
            }

            // Bundle.getString yields null when the meta-data value is not a string, which then
            // falls into the not-defined branches below.
            OPPO_APP_KEY = dataBundle.getString(APP_KEY_META_NAME);
            OPPO_APP_ID = dataBundle.getString(APP_ID_META_NAME);
            OPPO_APP_SECRET = dataBundle.getString(APP_SECRET_META_NAME);

            // Example: a stored value "xyzABC" becomes "ABC"; a value of three characters or
            // fewer, such as "xyz", is treated as undefined and reset to null.
            if (!TextUtils.isEmpty(OPPO_APP_KEY) && OPPO_APP_KEY.length() > 3) {
                OPPO_APP_KEY = OPPO_APP_KEY.substring(3, OPPO_APP_KEY.length());
            } else {
                Logger.w(TAG, "metadata: " + APP_KEY_META_NAME + " - not defined in manifest");
                OPPO_APP_KEY = null;
            }

            if (!TextUtils.isEmpty(OPPO_APP_ID) && OPPO_APP_ID.length() > 3) {
                OPPO_APP_ID = OPPO_APP_ID.substring(3, OPPO_APP_ID.length());
            } else {
                Logger.w(TAG, "metadata: " + APP_ID_META_NAME + " - not defined in manifest");
                OPPO_APP_ID = null;
            }

            if (!TextUtils.isEmpty(OPPO_APP_SECRET) && OPPO_APP_SECRET.length() > 3) {
                OPPO_APP_SECRET = OPPO_APP_SECRET.substring(3, OPPO_APP_SECRET.length());
            } else {
                Logger.w(TAG, "metadata: " + APP_SECRET_META_NAME + " - not defined in manifest");
                OPPO_APP_SECRET = null;
            }

        } catch (Throwable e) {
            // On failure the fields keep whatever was already assigned above; the logging below
            // still runs.
            Logger.w(TAG, "load plugin sdk config info error:" + e);
        }
        Logger.d(TAG, APP_KEY_META_NAME + " value:" + OPPO_APP_KEY);
        Logger.d(TAG, APP_ID_META_NAME + " value:" + OPPO_APP_ID);
        Logger.d(TAG, APP_SECRET_META_NAME + " value:" + (OPPO_APP_SECRET == null ? null : "***"));
    }


    /**
     * Reads the ID from the OPPO client singleton rather than from anything OPushCallback passed
     * on.
     */
    public static String getRegisterId(Context context) {
        return PushManager.getInstance().getRegisterID();
    }

    /**
     * Constant matching the platform byte that OPushCallback puts in its registration bundle.
     */
    public static byte getPlatform(Context context) {
        return 4;
    }

    /**
     * Returns true only when a stored flag exists and differs from the freshly computed one,
     * meaning a credential, the JPush appkey or the JCore SDK version changed since it was stored.
     */
    public static boolean shouldClearRegisterId(Context context) {
        String oppoAppkey = getAppKey(context);
        String oppoAppid = getAppId(context);
        String appSecret = getAppSecret(context);
        // Missing credentials skip the comparison and leave the stored flag untouched.
        if (TextUtils.isEmpty(oppoAppid) || TextUtils.isEmpty(oppoAppkey)
                || TextUtils.isEmpty(appSecret)) {
            Logger.ii(TAG, "OPPOappkey \u3001 appid  or appSecret is empty,need not clear plugin rid");
        } else {
            String jpushAppkey = JCoreHelper.getAppKey(context);
            if (TextUtils.isEmpty(jpushAppkey)) {
                Logger.ii(TAG, "jpush appkey is empty,need not clear plugin rid");
            } else {
                String oldClearFlag = Sp.get(context, Key.ThirdPush_ClearFlag());
                int sdkVersionInt = JCoreHelper.getJCoreSDKVersionInt();
                // The five values are joined without separators; for example, key "k", id "i",
                // secret "s", appkey "a" and version 300 hash the string "kisa300".
                String clearFlag = OPushManager.toMD5(oppoAppkey + oppoAppid + appSecret
                        + jpushAppkey + sdkVersionInt);
                // First run: the flag is stored and nothing is cleared, because there is no
                // earlier flag to compare against.
                if (TextUtils.isEmpty(oldClearFlag)) {
                    Sp.set(context, Key.ThirdPush_ClearFlag().set(clearFlag));
                    return false;
                } else if (TextUtils.isEmpty(clearFlag)) {
                    return true;
                } else {
                    // Equal flags fall through to return false; a changed flag is saved first, so
                    // the next call with the same configuration returns false.
                    if (!TextUtils.equals(oldClearFlag, clearFlag)) {
                        Sp.set(context, Key.ThirdPush_ClearFlag().set(clearFlag));
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
