/*
 * Fakes a device of the maker named by the maker system property (OPPO when unset) and gives the
 * app its channel keys as manifest meta-data. It then starts the SDK through JPushInterface.init
 * and lets the main looper run for about a second. For each channel name it prints what Sp.get
 * returns for the key built from the byte paired with that name. Nothing is asserted.
 */
package cn.jpush.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.cache.Key;
import cn.jpush.android.cache.Sp;

/**
 * Starts the SDK the way an app does, on a device of the maker given by -Dmaker (OPPO, vivo, HONOR,
 * HUAWEI, NIO, or Google for FCM), and prints what each channel did and the token stored. A start,
 * not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartExample {

    @Test
    public void start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        String maker = System.getProperty("maker", "OPPO");
        // Build.MANUFACTURER is a static final field, so it is overwritten by reflection, and this
        // has to happen before init so the start sees the faked maker.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        Bundle meta = new Bundle();
        meta.putString("PUSH_APPKEY", "example-appkey");
        meta.putString("OPPO_APPKEY", "OP-example-key");
        meta.putString("OPPO_APPID", "OP-example-id");
        meta.putString("OPPO_APPSECRET", "OP-example-secret");
        meta.putString("com.vivo.push.api_key", "example-vivo-key");
        meta.putString("com.vivo.push.app_id", "example-vivo-id");
        meta.putString("com.hihonor.push.app_id", "appid=example-honor-id");
        meta.putString("google_app_id", "1:0:android:example");
        meta.putString("nio_push_app_id", "appid=example-nio-id");
        // The Bundle becomes the meta-data of the app's own package entry and is set before init,
        // so the start finds the keys.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        PackageInfo vendorApp = new PackageInfo();
        vendorApp.packageName = "HUAWEI".equalsIgnoreCase(maker) ? "com.huawei.hwid" : "com.google.android.gms";
        // Only the HUAWEI and Google makers get the extra package installed; for any other maker
        // vendorApp is built but never registered.
        if ("HUAWEI".equalsIgnoreCase(maker) || "Google".equalsIgnoreCase(maker)) {
            shadowOf(app.getPackageManager()).installPackage(vendorApp);
        }
        ShadowSystemProperties.override("ro.build.version.emui", "EmotionUI_4.1");
        ShadowLog.stream = System.out;

        // Ten passes of idling the main looper plus a 100 ms sleep give work posted by init about
        // one second to finish before the stored values are printed.
        JPushInterface.init(app);
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        String[] names = {"OPPO", "vivo", "Honor", "FCM", "Huawei", "NIO"};
        // These bytes are matched to names by index, so both arrays must keep the same length and
        // order.
        byte[] platforms = {4, 5, 7, 8, 2, 16};
        for (int i = 0; i < names.length; i++) {
            System.out.println(names[i] + " token stored: " + Sp.get(app, Key.ThirdPush_RegID(platforms[i])));
        }
    }
}
