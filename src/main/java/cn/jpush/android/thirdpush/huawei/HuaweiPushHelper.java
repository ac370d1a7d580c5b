/*
 * Decides whether Huawei push can be used on this device and obtains its push token. init runs the
 * support check once and caches the result in static flags, and isSupport and register both call
 * it first. Token retrieval is asynchronous: fetchToken requests the AAID, and the success
 * callback starts a TokenTask thread. That thread requests the token with the AAID as app id and
 * hands a non-empty token to sendToken, which forwards it in a Bundle. needClearToken compares a
 * stored flag with the current app key.
 */
package cn.jpush.android.thirdpush.huawei;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.cache.Key;
import cn.jpush.android.cache.Sp;
import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.helper.Logger;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.aaid.entity.AAIDResult;
import com.huawei.hms.common.ApiException;

import java.lang.reflect.Method;
import java.util.Arrays;

public class HuaweiPushHelper {

    /**
     * Started on its own thread from fetchToken's success callback; appId holds the AAID from that
     * callback, not a configured application id.
     */
    static class TokenTask implements Runnable {
        Context context;
        String appId;

        TokenTask(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public void run() {
            try {
                String token = HmsInstanceId.getInstance(context).getToken(appId, AUTH);
                Logger.ii(JTAG, "token:" + token);
                // A null or empty token is dropped, so nothing is sent.
                if (!TextUtils.isEmpty(token)) {
                    HuaweiPushHelper.sendToken(context, token);
                }
            } catch (ApiException e) {
                Logger.ww(JTAG, "get token error:" + e.getMessage());
            }
        }
    }

    private static final String JTAG = "HWPushHelper";
    private static final String TOKEN = "token";
    /**
     * Both flags are written only inside synchronized init; supported is meaningful only once
     * initialized is true.
     */
    private static boolean initialized;
    private static boolean supported;

    /**
     * 判断是否支持华为推送
     *
     * @param context
     * @return true:支持 ；false：不支持
     */
    public static boolean isSupport(final Context context) {
        init(context);
        return supported;
    }

    public static synchronized void init(final Context context) {
        if (initialized) {
            return;
        }
        // A null context leaves initialized false, so the next call retries the check instead of
        // caching a result.
        if (context == null) {
            Logger.d(JTAG, "context is null");
            return;
        }
        supported = checkSupport(context);
        Logger.d(JTAG, (supported ? "support " : "not support ") + "huawei");
        initialized = true;
    }

    private static boolean checkSupport(Context context) {
        // Support needs the plugin service declared in this app's manifest, a manufacturer equal
        // to huawei ignoring case, API level 14 or above, EMUI 4.1 or newer, and the
        // com.huawei.hwid package installed.
        if (!HuaweiPushHelper.isServiceDeclared(context, "cn.jpush.android.service.PluginHuaweiPlatformsService")) {
            Logger.d(JTAG, "AndroidManifest.xml missing service: cn.jpush.android.service.PluginHuaweiPlatformsService");
            return false;
        }

        String manufacturer = "";
        try {
            // If reading fails, manufacturer stays empty and the next check reports no support.
            manufacturer = Build.MANUFACTURER;
        } catch (Throwable e) {
            Logger.ww(JTAG, "get MANUFACTURER error:" + e);
        }
        //判断是否为华为设备
        if (TextUtils.isEmpty(manufacturer) || !TextUtils.equals("huawei", manufacturer.toLowerCase())) {
            return false;
        }

        //判断系统版本及是否为EMUI 4.1及以上
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return false;
        }
        return isEmui() && isAppInstalled(context, "com.huawei.hwid");
    }

    public static void register(Context context) {
        init(context);
        fetchToken(context);
    }


    /**
     * Returns null every time; the token only comes later through TokenTask and sendToken. Any
     * exception while starting the request is logged and swallowed.
     */
    public static String fetchToken(final Context context) {
        try {
            HmsInstanceId.getInstance(context).getAAID().addOnSuccessListener(new OnSuccessListener<AAIDResult>() {
                @Override
                public void onSuccess(AAIDResult result) {
                    String id = result.getId();
                    Logger.ii(JTAG, "aaid:" + id);
                    new Thread(new TokenTask(context, id)).start();
                }

            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Logger.ww(JTAG, "get aaid failed:" + e.getMessage());
                }
            });
        } catch (Throwable e) {
            Logger.w(JTAG, "get token error:" + e.getMessage());
        }
        return null;
    }

    public static byte getRomType(Context context) {
        return 2;
    }

    /**
     * Returns true when the app key differs from the stored flag and stores the new key, so a
     * repeat call with the same key returns false.
     */
    public static boolean needClearToken(Context context) {
        String oldFlag = Sp.get(context, Key.ThirdPush_ClearFlag());
        String newFlag = JCoreHelper.getAppKey(context);
        if (!TextUtils.equals(newFlag, oldFlag)) {
            Sp.set(context, Key.ThirdPush_ClearFlag().set(newFlag));
            return true;
        }
        return false;
    }

    public static void sendToken(Context context, String token) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString(TOKEN, token);
            bundle.putByte("platform", (byte) 2);
            HWPushManager.doAction(context, "action_register_token", bundle);
        } catch (Throwable e) {
            Logger.w(JTAG, "sendToken error:" + e.getMessage());
        }
    }

    private static final String AUTH = "HCM";

    private static boolean isEmui() {
        final String emuiVersionKey = "ro.build.version.emui";
        final String version41 = "4.1";

        try {
            Class<?>[] paramTypes = new Class[]{String.class};
            Object[] args = new Object[]{emuiVersionKey};
            // SystemProperties is not public API, so get(String) is reached by reflection; the
            // Class passed as receiver is ignored for a static method.
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method getMethod = systemPropertiesClass.getDeclaredMethod("get", paramTypes);
            String version = (String) getMethod.invoke(systemPropertiesClass, args);
            Logger.i(JTAG, "get EMUI version is:" + version);
            if (TextUtils.isEmpty(version)) {
                return false;
            }

            // 判断是否大于（含）4.1版本
            version = version.toLowerCase().replace("emotionui_", "");
            return compareVersion(version, version41) >= 0;
        } catch (Throwable e) {
            Logger.e(JTAG, " getEMUIVersion error:" + e);
        }
        return false;
    }

    private static boolean isAppInstalled(final Context context, final String packageName) {
        PackageInfo packageInfo = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            packageInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.w(JTAG, "checkAppInstalled error:" + e.getMessage());
        } catch (Throwable e) {
            Logger.w(JTAG, "checkAppInstalled error:" + e.getMessage());
        }
        return packageInfo != null;
    }


    /**
     * Splits on dots and underscores, pads the shorter array with nulls counted as 0, then
     * compares numerically part by part. For example 4.1 against 4.1.0 gives 0, and 10.0 against
     * 4.1 gives 1. A non-numeric part makes parseLong throw, and the result falls back to plain
     * string order.
     */
    private static int compareVersion(String v1, String v2) {
        if (v1.equals(v2)) {
            return 0;
        }

        try {
            String[] version1 = v1.split("[._]");
            String[] version2 = v2.split("[._]");

            if (version1.length > version2.length) {
                version2 = Arrays.copyOf(version2, version1.length);
            } else if (version1.length < version2.length) {
                version1 = Arrays.copyOf(version1, version2.length);
            }

            for (int i = 0; i < version1.length; i++) {
                long x = TextUtils.isEmpty(version1[i]) ? 0 : Long.parseLong(version1[i]);
                long y = TextUtils.isEmpty(version2[i]) ? 0 : Long.parseLong(version2[i]);

                long diff = x - y;
                if (diff > 0) {
                    return 1;
                } else if (diff < 0) {
                    return -1;
                }
            }
            return 0;
        } catch (Throwable e) {
            return v1.compareTo(v2);
        }
    }

    /**
     * True only if the service is registered for this package; any exception, such as the service
     * not being found, gives false.
     */
    public static boolean isServiceDeclared(Context context, String name) {
        try {
            ComponentName componentName = new ComponentName(context.getPackageName(), name);
            PackageManager packageManager = context.getPackageManager();
            packageManager.getServiceInfo(componentName, PackageManager.GET_META_DATA);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
