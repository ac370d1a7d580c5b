/*
 * Decides whether Honor push can be used on this device and bridges the Honor SDK to the JPush
 * side. Support requires three things: the manufacturer is Honor, the Honor services check returns
 * 0, and this package has an enabled service extending HonorMessageService. register initialises
 * the Honor client with auto-init off. getToken requests the token asynchronously and, when asked,
 * forwards it through sendToken as an action_register_token Bundle. The Honor app ID is read from
 * manifest meta-data and cached, and isNeedClearToken compares a stored flag to decide when an
 * earlier token must be discarded.
 */
package cn.jpush.android.thirdpush.honor;

import android.app.Service;
import android.content.Context;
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
import com.hihonor.push.sdk.ipc.HonorApiAvailability;

public class HonorPushHelper {
    private static final String TAG = "HonorPushHelper";
    /**
     * Set only at the end of a completed init; a null context or an exception leaves it false, so
     * init runs again on the next call.
     */
    private static boolean initialized = false;
    /**
     * Stays false until both the manufacturer and service checks pass, and it is never reset.
     */
    private static boolean supported = false;

    /**
     * An empty value counts as not cached, so getAppId keeps rereading the manifest until a
     * non-empty ID is found.
     */
    private static String cachedAppId = "";

    /**
     * 检测是否支持荣耀推送
     */
    public static boolean isSupported(Context context) {
        // May throw the RuntimeException raised by isHonorServiceAvailable, since init does not
        // catch it.
        init(context);
        return supported;
    }

    /**
     * Synchronized on the class so concurrent callers cannot run the checks twice; after the first
     * full pass, later calls return immediately.
     */
    synchronized static public void init(Context context) {
        if (initialized) {
            return;
        }
        if (context == null) {
            Logger.d(TAG, "context is null");
            return;
        }
        String manufacturer = "";
        try {
            manufacturer = Build.MANUFACTURER;
        } catch (Throwable e) {
            Logger.ww(TAG, "get manufacturer error:" + e);
        }
        // Case-insensitive, so "HONOR" and "Honor" both match; on other makers the availability
        // check is skipped entirely.
        boolean honor = "honor".equalsIgnoreCase(manufacturer);
        if (honor && isHonorServiceAvailable(context)) {
            supported = true;
        }
        Logger.d(TAG, (supported ? "support " : "not support ") + "honor");
        initialized = true;
    }

    private static boolean isHonorServiceAvailable(Context context) {
        try {
            // Only a result of 0 counts as available; any other code means not supported.
            int available = HonorApiAvailability.isHonorMobileServicesAvailable(context);
            Logger.d(TAG, "available=" + available);
            if (available != 0) {
                return false;
            }
            //在AndroidManifest.xml中检查honor的push service
            return hasPushService(context);
        } catch (Throwable e) {
            Logger.ee(TAG, "Please check *.jar files your project depends on," +
                    " can't load class - com.hihonor.push.sdk.HonorInstanceId \nerror:" + e);
            // The exception propagates out of init and isSupported, leaving initialized false so
            // the next call retries. register catches it.
            throw new RuntimeException("Please check *.jar files your project depends on.", e);
        }
    }

    private static boolean hasPushService(Context context) {
        try {
            // Searches only the app's own package for a declared service; if none is found,
            // support is denied.
            ServiceInfo serviceInfo = findEnabledService(context, context.getPackageName(), HonorMessageService.class);
            if (serviceInfo != null) {
                Logger.dd(TAG, "found service:" + serviceInfo.name);
                return true;
            }
            Logger.ww(TAG, "AndroidManifest.xml missing service extends honor's PushService");
        } catch (Throwable e) {
            Logger.ww(TAG, "checkService error:" + e);
        }
        return false;
    }

    private static ServiceInfo findEnabledService(Context context, String packageName,
                                                  Class<? extends Service> cls) {
        if (context == null || TextUtils.isEmpty(packageName) || null == cls) {
            Logger.w(TAG, "Action - hasComponent, invalid param, context:" + context + ",packageName:" + packageName + ",cls:" + cls);
            return null;
        }

        try {
            PackageInfo packageInfo = JCoreHelper.getPackageInfo(context, packageName, PackageManager.GET_SERVICES);
            // No declared services means nothing can match.
            if (null == packageInfo || null == packageInfo.services || packageInfo.services.length == 0) {
                return null;
            }

            ServiceInfo[] serviceInfos = packageInfo.services;
            for (ServiceInfo serviceInfo : serviceInfos) {
                try {
                    // initialize=false loads the class without running its static initialisers,
                    // resolving it through the class loader of cls; names that fail to load are
                    // skipped by the inner catch.
                    Class<?> serviceClass = Class.forName(serviceInfo.name, false, cls.getClassLoader());
                    // Returns the first enabled subclass in manifest order; a disabled subclass is
                    // passed over and the search continues.
                    if (cls.isAssignableFrom(serviceClass) && serviceInfo.enabled) {
                        return serviceInfo;
                    }
                } catch (Throwable ignore) {
                }
            }
        } catch (Throwable e) {
            Logger.ww(TAG, "getReceiver error:" + e);
        }
        return null;
    }

    /**
     * init runs first so the support state is known; any failure, including the one raised when
     * the Honor classes cannot load, is logged here instead of reaching the caller.
     */
    public static void register(final Context context) {
        try {
            init(context);
            final HonorPushClient honorPushClient = HonorPushClient.getInstance();
            //是否开启应用内自动初始化：true为开启，false为关闭。
            honorPushClient.init(context, false);
        } catch (Throwable throwable) {
            Logger.e(TAG, "#unexpected - register error:", throwable);
        }
    }

    /**
     * Always returns null: the token arrives later in onSuccess, so it reaches the JPush side only
     * through sendToken, and only when needReport is true.
     */
    public static String getToken(final Context context, final boolean needReport) {
        try {
            if (context == null) {
                Logger.d(TAG, "context is null");
                return null;
            }

            HonorPushClient.getInstance().getPushToken(new HonorPushCallback<String>() {
                @Override
                public void onSuccess(String token) {
                    // The app ID is read here only for logging.
                    String appId = getAppId(context);
                    Logger.ii(TAG, "get honor appId:" + appId);
                    Logger.ii(TAG, "get honor token success:" + token);
                    Logger.ii(TAG, "isNeedReport:" + needReport);
                    if (needReport && !TextUtils.isEmpty(token)) {
                        sendToken(context, token);
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorString) {
                    // Failure is only logged; no retry is scheduled here.
                    Logger.ii(TAG, "get honor token onFailure code=" + errorCode + " msg=" + errorString);

                }
            });
        } catch (Throwable e) {
            Logger.w(TAG, "get token error:" + e.getMessage());
        }
        return null;
    }

    /**
     * 获取appid
     */
    public static String getAppId(Context context) {
        if (!TextUtils.isEmpty(cachedAppId)) {
            return cachedAppId;
        }
        if (context == null) {
            Logger.ww(TAG, "getAppID error context was null");
            return null;
        }
        // readAppIdFromMeta returns "" rather than null on every failure path, so the cache never
        // holds null.
        cachedAppId = readAppIdFromMeta(context);
        return cachedAppId;
    }

    private static String readAppIdFromMeta(Context context) {
        String appId = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null == appInfo) {
                Logger.w(TAG, "metadata: Can not get metaData from ApplicationInfo");
                return "";
            }
            Bundle metaData = appInfo.metaData;
            if (metaData == null) {
                Logger.d(TAG, "NO meta data defined in manifest.");
                return "";
            }

            // Concatenating with "" turns a numeric meta-data value into text, e.g. an Integer 104
            // becomes "104"; a string such as "appid=104" is reduced to "104" just below.
            appId = metaData.containsKey("com.hihonor.push.app_id") ? metaData.get("com.hihonor.push.app_id") + "" : "";
            if (!TextUtils.isEmpty(appId)) {
                if (appId.startsWith("appid=")) {
                    appId = appId.replace("appid=", "");
                }
            }
        } catch (Throwable e) {
            Logger.ww(TAG, "get honor appId from meta error:" + e);
        }
        Logger.dd(TAG, "get honor appId from meta - " + "com.hihonor.push.app_id" + " value:" + appId);
        return appId;
    }


    /**
     * The context is unused; 7 is the same platform code JHonorService puts into its Bundles.
     */
    public static byte getRomType(Context context) {
        return (byte) 7;
    }

    /**
     * 是否需要清除Token
     * 通过比较appkey与SDK版本生成的标记是否变化断定 是否清除Token
     */
    public static boolean isNeedClearToken(Context context) {
        // With no appkey there is nothing to compare, and no flag is written.
        String appkey = JCoreHelper.getAppKey(context);
        if (TextUtils.isEmpty(appkey)) {
            Logger.ii(TAG, "jpush appkey is empty,need not clear plugin rid");
            return false;
        }
        String oldFlag = Sp.get(context, Key.ThirdPush_ClearFlag());
        // The flag changes whenever the appkey, the JCore SDK version or the JPush SDK version
        // changes.
        String newFlag = HonorPushManager.toMD5(appkey + JCoreHelper.getJCoreSDKVersionInt() + JCoreHelper.getJPushSDKVersionInt());

        // First run: store the flag and report that nothing needs clearing, so a fresh install
        // keeps its token.
        if (TextUtils.isEmpty(oldFlag)) {
            Sp.set(context, Key.ThirdPush_ClearFlag().set(newFlag));
            return false;
        }
        if (TextUtils.isEmpty(newFlag)) {
            return true;
        }
        // Example: after an SDK upgrade the stored flag differs, so the new one is saved and true
        // is returned once; the next call sees equal flags and returns false.
        if (!TextUtils.equals(oldFlag, newFlag)) {
            Sp.set(context, Key.ThirdPush_ClearFlag().set(newFlag));
            return true;
        }
        return false;
    }

    /**
     * Errors are logged and swallowed, so callers such as onNewToken and the getToken callback
     * never see them.
     */
    public static void sendToken(Context context, String token) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("token", token);
            bundle.putByte("platform", getRomType(context));
            HonorPushManager.doAction(context, "action_register_token", bundle);
        } catch (Throwable e) {
            Logger.w(TAG, "sendToken error:" + e.getMessage());
        }
    }
}
