/*
 * Checks the Huawei and NIO channels under Robolectric. For Huawei it sets the maker and an EMUI
 * version system property, optionally installs the HMS core package, then tests support detection,
 * background token fetching, token clearing on app key change and the service's new-token hook.
 * For NIO it tests that init resumes a paused push, reads the app id, registers and reports, that
 * missing credentials report j10000, and that callback messages and stop and resume reach the core
 * or the vendor agent.
 */
package cn.jpush.android.thirdpush;

import static cn.jpush.android.thirdpush.Channels.app;
import static cn.jpush.android.thirdpush.Channels.coreGot;
import static cn.jpush.android.thirdpush.Channels.coreLog;
import static cn.jpush.android.thirdpush.Channels.device;
import static cn.jpush.android.thirdpush.Channels.idle;
import static cn.jpush.android.thirdpush.Channels.regId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.skyui.push.sdk.SkyPushAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.service.PluginHuaweiPlatformsService;
import cn.jpush.android.thirdpush.huawei.HWPushManager;
import cn.jpush.android.thirdpush.nio.NioPushManager;
import cn.jpush.android.thirdpush.nio.helper.NioPushCallback;
import cn.jpush.android.thirdpush.nio.helper.NioPushHelper;

@RunWith(RobolectricTestRunner.class)
public class HuaweiNioTest {

    /**
     * Sets the maker with PUSH_APPKEY jkey and overrides ro.build.version.emui, the property the
     * support check reads for the EMUI version.
     */
    private static void huawei(String maker, String emui) throws Exception {
        device(maker, "PUSH_APPKEY", "jkey");
        ShadowSystemProperties.override("ro.build.version.emui", emui);
    }

    /**
     * Installs a package named com.huawei.hwid through the shadow package manager, which the
     * support check requires to be present.
     */
    private static void installHwid() {
        PackageInfo hwid = new PackageInfo();
        hwid.packageName = "com.huawei.hwid";
        shadowOf(app().getPackageManager()).installPackage(hwid);
    }

    @Test
    public void huaweiFetchesTheTokenOnABackgroundThreadAndStoresIt() throws Exception {
        huawei("HUAWEI", "EmotionUI_4.1");
        installHwid();
        JPushInterface.init(app());
        // The Huawei token is fetched on a background thread, so the loop polls up to 50 times,
        // 100 ms apart, about five seconds in all, draining the main looper each round until slot
        // 2 holds an id.
        for (int i = 0; i < 50 && regId(2).isEmpty(); i++) {
            idle();
            Thread.sleep(100);
        }
        assertFalse(regId(2).isEmpty());
        // Concatenating the other slots and comparing with the empty string checks in one
        // assertion that no other channel registered.
        assertEquals("", regId(4) + regId(5) + regId(7) + regId(8) + regId(16));
    }

    @Test
    public void huaweiSupportNeedsTheMakerEmui41AndHmsCore() throws Exception {
        HWPushManager manager = new HWPushManager();
        huawei("HUAWEI", "EmotionUI_4.1");
        // Maker and EMUI 4.1 qualify, but without the com.huawei.hwid package support is false.
        assertFalse("HMS core not installed", manager.isSupport(app()));
        installHwid();
        huawei("HUAWEI", "EmotionUI_10.0");
        // EMUI 10.0 is accepted even though the string 10.0 sorts before 4.1, so versions are
        // compared as numbers.
        assertTrue("versions compare by number", manager.isSupport(app()));
        huawei("HUAWEI", "EmotionUI_4.0.3");
        // 4.0.3 is below 4.1 and rejected; the HONOR maker is rejected even at 4.1.
        assertFalse(manager.isSupport(app()));
        huawei("HONOR", "EmotionUI_4.1");
        assertFalse(manager.isSupport(app()));
    }

    @Test
    public void huaweiClearsTheTokenWhenTheAppKeyChanges() throws Exception {
        HWPushManager manager = new HWPushManager();
        huawei("HUAWEI", "EmotionUI_4.1");
        // With no app key recorded before, the first check is true and records jkey; the second is
        // false; switching to other makes it true again.
        assertTrue(manager.isNeedClearToken(app()));
        assertFalse(manager.isNeedClearToken(app()));
        device("HUAWEI", "PUSH_APPKEY", "other");
        assertTrue(manager.isNeedClearToken(app()));
    }

    @Test
    public void huaweiServiceStoresANewToken() throws Exception {
        device("HUAWEI");
        // The service is built through Robolectric so onNewToken runs with a real context and
        // stores rid2 in slot 2.
        Robolectric.setupService(PluginHuaweiPlatformsService.class).onNewToken("rid2");
        assertEquals("rid2", regId(2));
    }

    @Test
    public void nioResumesAPausedPushRegistersAndStoresTheToken() throws Exception {
        // The manifest value appid=n1 reads back as n1, so the appid= prefix is stripped.
        device("NIO", "nio_push_app_id", "appid=n1");
        // Push is stopped before init so the assertion below can show init resumes it.
        new NioPushManager().stopPush(app());
        JPushInterface.init(app());
        idle();
        assertEquals("n1", NioPushHelper.getAppId(app()));
        assertTrue(SkyPushAgent.getPushService().isPushResume(app()));
        assertFalse(regId(16).isEmpty());
        assertTrue(coreGot("action_send_exception", "code=0"));

        device("OPPO", "nio_push_app_id", "n1");
        // The same app id on an OPPO device does not make the NIO manager report support.
        assertFalse(new NioPushManager().isSupport(app()));
    }

    @Test
    public void nioWithoutAppIdReportsJ10000() throws Exception {
        device("NIO");
        JPushInterface.init(app());
        idle();
        assertTrue(coreGot("action_send_exception", "code=j10000"));
        // Without an app id the core receives j10000 and slot 16 stays empty.
        assertEquals("", regId(16));
    }

    @Test
    public void nioMessagesNotificationsAndControlsReachTheCore() throws Exception {
        device("NIO");
        // The helper is initialised before callbacks are fired so they can reach the core.
        NioPushHelper.init(app());
        NioPushCallback callback = new NioPushCallback();
        // The pass-through payload's appId and senderId become separate fields, the remaining key
        // k goes into JMessageExtra, and platform 16 tags the channel.
        callback.onReceivePassThroughMessage("m1", "{\"appId\":\"a\",\"senderId\":\"s\",\"k\":\"v\"}");
        assertTrue(coreGot("pushed message", "appId=a", "senderId=s", "JMessageExtra={\"k\":\"v\"}", "platform=16"));
        callback.onNotificationMessageArrived("p1", "d1");
        assertTrue(coreGot("action_notification_arrived", "msg_id=p1", "noti_id=", "data=d1"));
        callback.onNotificationMessageClicked(0, "p2", "d2");
        assertTrue(coreGot("action_notification_clicked", "msg_id=p2"));
        int before = coreLog().size();
        // An empty message id is dropped, so comparing log sizes before and after shows nothing
        // was sent.
        callback.onNotificationMessageArrived("", "d3");
        assertEquals("an empty id sends nothing", before, coreLog().size());

        NioPushManager manager = new NioPushManager();
        // Stop and resume are passed through to the vendor agent, whose isPushResume flag flips
        // accordingly.
        manager.stopPush(app());
        assertFalse(SkyPushAgent.getPushService().isPushResume(app()));
        manager.resumePush(app());
        assertTrue(SkyPushAgent.getPushService().isPushResume(app()));
    }
}
