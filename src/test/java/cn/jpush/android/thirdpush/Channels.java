/*
 * Puts the app and device into a known state for the push channel tests. device clears the static
 * fields of each channel helper and client class by reflection, sets Build.MANUFACTURER and
 * replaces the app metadata. The other helpers read the stored registration id from Sp and search
 * log lines under the JThirdPlatFormInterface tag. device must run at the start of each test,
 * because that state is shared by the whole process.
 */
package cn.jpush.android.thirdpush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import cn.jpush.android.cache.Key;
import cn.jpush.android.cache.Sp;

/** Plays the app and the device for the channel tests; the helpers' process-wide state is reset. */
final class Channels {
    private Channels() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * metaData is read as key and value pairs, so an odd count throws on the missing value.
     */
    static void device(String maker, String... metaData) throws Exception {
        // Each call names a class and the static fields to clear. A missing class or field makes
        // Class.forName or getDeclaredField throw, which fails the test.
        reset("cn.jpush.android.thirdpush.oppo.helper.OPushHelper", "supported", "initialized", "appContext", "apiConfig", "appKey", "appId", "appSecret");
        reset("cn.jpush.android.thirdpush.vivo.helper.VivoPushHelper", "supported", "initialized", "appKey", "appId", "configBundle", "tokenSent", "regId");
        reset("cn.jpush.android.thirdpush.honor.helper.HonorPushHelper", "supported", "initialized", "configBundle", "appId", "sdkVersion", "metaData");
        reset("cn.jpush.android.thirdpush.fcm.FCMPushHelper", "fcmSupported", "initialized");
        reset("cn.jpush.android.service.JHonorService", "gContext");
        reset("com.heytap.msp.push.HeytapPushManager", "callback", "registerId", "paused");
        reset("com.vivo.push.PushClient", "instance");
        reset("com.google.firebase.FirebaseApp", "instance");
        reset("cn.jpush.android.thirdpush.huawei.HuaweiPushHelper", "initialized", "supported");
        reset("cn.jpush.android.thirdpush.nio.helper.NioPushHelper", "pushConfig", "initialized", "appId", "supported", "metaData", "appContext");
        reset("com.skyui.push.sdk.SkyPushAgent", "service");
        // Clearing the log lets coreLog and coreGot see only messages from the current test.
        ShadowLog.clear();
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        Bundle meta = new Bundle();
        for (int i = 0; i < metaData.length; i += 2) {
            meta.putString(metaData[i], metaData[i + 1]);
        }
        // Replaces the whole metadata bundle, so a key from an earlier call cannot remain.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).applicationInfo.metaData = meta;
    }

    private static void reset(String className, String... fields) throws Exception {
        for (String name : fields) {
            Field field = Class.forName(className).getDeclaredField(name);
            field.setAccessible(true);
            // boolean fields become false and all others become null. A field of any other
            // primitive type would make set throw.
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
    }

    /**
     * Runs the work queued on the main looper, so callbacks posted there have run before the
     * caller asserts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String regId(int platform) {
        // The platform number is narrowed to a byte to build the key.
        return Sp.get(app(), Key.ThirdPush_RegID((byte) platform));
    }

    /** What the channels handed to the core, as the core logged it. */
    static List<String> coreLog() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JThirdPlatFormInterface")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * Returns true only when a single message contains every part, so parts spread over several
     * messages do not match. With no parts, any logged message matches.
     */
    static boolean coreGot(String... parts) {
        for (String message : coreLog()) {
            boolean all = true;
            for (String part : parts) {
                all &= message.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }
}
