/*
 * Checks that JPushInterface.init registers only the channel matching the simulated maker and
 * stores its token in that channel's slot. Credentials come from manifest metadata or from the
 * JPushConfig third-party bundle; FCM additionally needs the Google Play services package
 * installed. After each init, idle drains the main looper before the slots are read, and the
 * concatenation of the other slots is compared with the empty string to prove nothing else
 * registered.
 */
package cn.jpush.android.thirdpush;

import static cn.jpush.android.thirdpush.Channels.app;
import static cn.jpush.android.thirdpush.Channels.coreGot;
import static cn.jpush.android.thirdpush.Channels.device;
import static cn.jpush.android.thirdpush.Channels.idle;
import static cn.jpush.android.thirdpush.Channels.regId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.heytap.msp.push.HeytapPushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.JPushConfig;
import cn.jpush.android.thirdpush.vivo.VivoPushManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void oppoRegistersWithManifestCredentialsAndStoresTheToken() throws Exception {
        device("OPPO", "OPPO_APPKEY", "OP-key1", "OPPO_APPID", "OP-id1", "OPPO_APPSECRET", "secret1");
        JPushInterface.init(app());
        idle();
        // The stored slot-4 id must equal the id the OPPO SDK itself reports, and code 0 signals a
        // successful registration.
        assertEquals(HeytapPushManager.getRegisterID(), regId(4));
        assertFalse(regId(4).isEmpty());
        assertTrue(coreGot("action_send_exception", "code=0"));
        assertEquals("", regId(5) + regId(7) + regId(8));
    }

    @Test
    public void vivoRegistersWithTheConfigBundle() throws Exception {
        device("vivo");
        JPushConfig config = new JPushConfig();
        // vivo keys can come from the config bundle instead of the manifest.
        config.getThirdPushConfig().putString("VIVO_APPKEY", "vkey");
        config.getThirdPushConfig().putString("VIVO_APPID", "vid");
        JPushInterface.init(app(), config);
        idle();
        assertFalse(regId(5).isEmpty());
        // The first query only starts the lookup; after idle a second call hands back the id
        // stored in slot 5.
        new VivoPushManager().getToken(app());
        idle();
        assertEquals("the queried id is handed back", regId(5), new VivoPushManager().getToken(app()));
        assertEquals("", regId(4) + regId(7) + regId(8));
    }

    @Test
    public void honorRegistersWithManifestAppId() throws Exception {
        // The appid= prefix is stripped from the Honor manifest value, as with NIO.
        device("HONOR", "com.hihonor.push.app_id", "appid=104");
        JPushInterface.init(app());
        idle();
        assertFalse(regId(7).isEmpty());
        assertEquals("", regId(4) + regId(5) + regId(8));
    }

    @Test
    public void fcmRegistersWhenPlayServicesAreInstalled() throws Exception {
        device("Google", "google_app_id", "1:42:android:abc");
        JPushInterface.init(app());
        idle();
        // Without com.google.android.gms installed no FCM token is stored, even with google_app_id
        // set.
        assertEquals("", regId(8));

        device("Google", "google_app_id", "1:42:android:abc");
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app().getPackageManager()).installPackage(gms);
        JPushInterface.init(app());
        idle();
        assertFalse(regId(8).isEmpty());
    }

    @Test
    public void missingCredentialsReportJ10000AndRegisterNothing() throws Exception {
        for (String maker : new String[] {"OPPO", "vivo", "HONOR"}) {
            // The OPPO app key is just the OP- prefix, which counts as missing; vivo and HONOR get
            // no keys of their own, so each maker reports j10000.
            device(maker, "OPPO_APPKEY", "OP-", "OPPO_APPID", "OP-id1", "OPPO_APPSECRET", "secret1");
            JPushInterface.init(app());
            idle();
            assertTrue(maker, coreGot("action_send_exception", "code=j10000"));
        }
        assertEquals("", regId(4) + regId(5) + regId(7) + regId(8));
    }
}
