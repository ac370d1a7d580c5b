/*
 * Checks the control calls of the OPPO and vivo push managers under Robolectric, using the shared
 * Channels helpers to set the device maker and key/value metadata, drain the main looper with
 * idle, and read what reached the core through coreGot and regId. Each test arranges a maker
 * first, then acts on a manager, then calls idle before asserting, because callbacks and token
 * queries land asynchronously. The OPPO tests cover when a token must be cleared, how the OP-
 * prefix is stripped from credentials, stop and resume, notification clearing and unregistering.
 * The vivo test covers the token query, the subscription dialog action and unregister.
 */
package cn.jpush.android.thirdpush;

import static cn.jpush.android.thirdpush.Channels.app;
import static cn.jpush.android.thirdpush.Channels.coreGot;
import static cn.jpush.android.thirdpush.Channels.device;
import static cn.jpush.android.thirdpush.Channels.idle;
import static cn.jpush.android.thirdpush.Channels.regId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.heytap.msp.push.HeytapPushManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.thirdpush.honor.HonorPushManager;
import cn.jpush.android.thirdpush.oppo.helper.OPushHelper;
import cn.jpush.android.thirdpush.vivo.VivoPushManager;
import cn.jpush.android.thridpush.oppo.OPushManager;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * Key/value pairs in order, so even indexes are keys and odd indexes their values; index 7 is
     * the OPPO_APPSECRET value, which the first test swaps to simulate a credential change.
     */
    private static final String[] OPPO = {"PUSH_APPKEY", "jkey", "OPPO_APPKEY", "OP-key1", "OPPO_APPID", "id01", "OPPO_APPSECRET", "secret1"};

    @Test
    public void clearTokenOnlyOnceAfterTheCredentialsChange() throws Exception {
        device("OPPO", OPPO);
        OPushManager oppo = new OPushManager();
        // The first check on unchanged credentials is false, and repeating it stays false, so the
        // check itself does not flip state on its own.
        assertFalse(oppo.isNeedClearToken(app()));
        assertFalse(oppo.isNeedClearToken(app()));
        // Cloning keeps the shared constant untouched for other tests; only the secret differs,
        // secret1 becoming secret2.
        String[] changed = OPPO.clone();
        changed[7] = "secret2";
        device("OPPO", changed);
        // The change is reported exactly once: true right after the new secret, false on the next
        // call with the same secret.
        assertTrue(oppo.isNeedClearToken(app()));
        assertFalse(oppo.isNeedClearToken(app()));
        // Only OPPO_APPKEY is given here and the maker is HONOR, so the Honor manager has no key
        // of its own to compare and must answer false.
        device("HONOR", "OPPO_APPKEY", "OP-key1");
        assertFalse("no app key, nothing to clear", new HonorPushManager().isNeedClearToken(app()));
    }

    @Test
    public void oppoCredentialRulesAndHash() throws Exception {
        device("OPPO", "OPPO_APPKEY", "OP-key1", "OPPO_APPID", "OP-", "OPPO_APPSECRET", "abcd");
        // OP-key1 comes back as key1, showing the OP- prefix is stripped from the stored value.
        assertEquals("key1", OPushHelper.getAppKey(app()));
        // A value that is only the prefix, OP-, leaves nothing after stripping and is treated as
        // missing, so getAppId gives null.
        assertNull("a bare prefix counts as undefined", OPushHelper.getAppId(app()));
        // Pins toHash to a fixed 32-hex-digit lowercase digest of abc, so any change of algorithm
        // or formatting fails here.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", JThirdPlatFormInterface.toHash("abc"));
    }

    @Test
    public void oppoStopResumeClearAndUnregister() throws Exception {
        device("OPPO", OPPO);
        JPushInterface.init(app());
        idle();
        OPushManager oppo = new OPushManager();
        // The manager's own stopPush pauses push without the app having asked for it.
        oppo.stopPush(app());
        // Querying the push status after the manager-side stop makes the plugin send code j10002
        // to the core and resume, which idle then lets arrive.
        HeytapPushManager.getPushStatus();
        idle();
        assertTrue("paused by the vendor while the app runs: reported and resumed", coreGot("code=j10002"));
        // After the app itself stops push, the same status query must not report or resume, so
        // ShadowLog is cleared first to keep the earlier j10002 from matching.
        JPushInterface.stopPush(app());
        ShadowLog.clear();
        HeytapPushManager.getPushStatus();
        idle();
        assertFalse("stopped by the app: left paused", coreGot("code=j10002"));
        // The helper's stopped flag tracks the app-level stop and resume calls.
        assertTrue(OPushHelper.isPushStopped(app()));
        JPushInterface.resumePush(app());
        assertFalse(OPushHelper.isPushStopped(app()));

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted through the shadowed manager so clearAllNotification has
        // something to remove; size 0 afterwards proves it cancelled it.
        nm.notify(3, new Notification());
        oppo.clearAllNotification(app());
        assertEquals(0, shadowOf(nm).size());

        assertTrue(oppo.unregister(app()));
        idle();
        // After unregister the manager no longer hands out a token, yet the stored registration id
        // for slot 4 stays non-empty.
        assertNull(oppo.getToken(app()));
        assertFalse(regId(4).isEmpty());
    }

    @Test
    public void vivoTokenQueryUnregisterAndSubscriptionDialog() throws Exception {
        device("vivo", "com.vivo.push.api_key", "vkey", "com.vivo.push.app_id", "vid");
        JPushInterface.init(app());
        idle();
        VivoPushManager vivo = new VivoPushManager();
        // The first query returns null because the token arrives asynchronously; after idle the
        // same call returns the id stored in slot 5.
        assertNull(vivo.getToken(app()));
        idle();
        assertEquals(regId(5), vivo.getToken(app()));

        Bundle extras = new Bundle();
        // The dialog action reads its channel list from the channel_ids extra; the core result
        // asserted below carries code 0 and the chat channel.
        extras.putStringArrayList("channel_ids", new ArrayList<>(Arrays.asList("news", "chat")));
        assertEquals(Boolean.TRUE, vivo.handleThirdAction(2, extras, app()));
        idle();
        assertTrue(coreGot("action_subscribe_dialog_result", "code=0", "\"channel_id\":\"chat\""));

        assertTrue(vivo.unregister(app()));
        idle();
        // Unregistering is confirmed through the VivoPushHelper log line with state 0.
        assertTrue(ShadowLog.getLogsForTag("VivoPushHelper").stream().anyMatch(l -> l.msg.equals("unregister state:0")));

        device("OPPO");
        // On an OPPO device the vivo manager ignores the action and returns null instead of TRUE.
        assertNull("not on another maker", vivo.handleThirdAction(2, extras, app()));
    }
}
