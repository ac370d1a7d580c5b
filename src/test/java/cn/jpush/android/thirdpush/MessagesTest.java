/*
 * Checks how vendor message entry points hand data to the core: the OPPO callkit service, the vivo
 * receiver, the Honor service and the FCM service. Each test sets the maker, builds the entry
 * point through Robolectric where it is a service, feeds it a vendor message object and asserts
 * what the core log received through coreGot. VoIP messages also record a per-platform VoIP status
 * and, when that status changes, re-send the stored registration token, so the order of storing a
 * token before a VoIP message matters.
 */
package cn.jpush.android.thirdpush;

import static cn.jpush.android.thirdpush.Channels.app;
import static cn.jpush.android.thirdpush.Channels.coreGot;
import static cn.jpush.android.thirdpush.Channels.coreLog;
import static cn.jpush.android.thirdpush.Channels.device;
import static cn.jpush.android.thirdpush.Channels.regId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.messaging.RemoteMessage;
import com.heytap.msp.push.mode.CallkitDataMessage;
import com.hihonor.push.sdk.HonorPushDataMsg;
import com.vivo.push.model.UnvarnishedMessage;
import com.vivo.push.sdk.CallMessage;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.jpush.android.cache.Key;
import cn.jpush.android.cache.Sp;
import cn.jpush.android.local.JPushConstants;
import cn.jpush.android.service.JHonorService;
import cn.jpush.android.service.OPCallkitPushMessageService;
import cn.jpush.android.service.PluginFCMMessagingService;
import cn.jpush.android.service.PluginVivoMessageReceiver;
import cn.jpush.android.thirdpush.honor.HonorPushManager;
import cn.jpush.android.thirdpush.vivo.VivoPushManager;
import cn.jpush.android.thridpush.oppo.OPushManager;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Writes a registration id straight into Sp under the per-platform key, so a test can check
     * that it is re-sent without running a real registration.
     */
    private static void storeRegId(int platform, String id) {
        Sp.set(app(), Key.ThirdPush_RegID((byte) platform).set(id));
    }

    @Test
    public void oppoCallkitMessageGoesToTheCoreAndResendsTheToken() throws Exception {
        device("OPPO");
        storeRegId(4, "rid4");
        OPCallkitPushMessageService service = Robolectric.setupService(OPCallkitPushMessageService.class);
        // The msg_id inside the JSON payload, m2, replaces the vendor id m1, and extraData is
        // passed on as its JSON text.
        service.onCallkitMessageReceived(new CallkitDataMessage("m1", "{\"msg_id\":\"m2\",\"extraData\":{\"k\":1}}"));
        assertTrue(coreGot("ON_VOIP_MESSAGING", "msg_id=m2", "extraData={\"k\":1}", "voip_status=2"));
        // Because the VoIP status became 2, the token stored in slot 4 is re-sent with that
        // status.
        assertTrue(coreGot("action_register_token", "token=rid4", "voip_status=2"));
        assertEquals(2, new OPushManager().getVoipSupportStatus(app()));

        device("OPPO");
        // A payload that is not JSON cannot be parsed, so the whole string is forwarded as
        // extraData under the vendor id m3.
        service.onCallkitMessageReceived(new CallkitDataMessage("m3", "not json"));
        assertTrue("a non-JSON payload passes on whole", coreGot("ON_VOIP_MESSAGING", "msg_id=m3", "extraData=not json"));
        assertFalse("status unchanged: no token re-sent", coreGot("action_register_token"));
    }

    @Test
    public void vivoReceiverHandsRegIdCallsAndTransmissionsToTheCore() throws Exception {
        device("vivo");
        // The app context is registered with JPushConstants first, since the receiver's later
        // calls do not take a context argument.
        JPushConstants.getAppContext(app());
        PluginVivoMessageReceiver receiver = new PluginVivoMessageReceiver();
        receiver.onReceiveRegId(app(), "rid5");
        assertEquals("rid5", regId(5));

        // The JSON msg_id is empty, so the vendor id c1 is kept; _j_data_ is passed on as a field
        // of its own.
        receiver.onCallMessage(new CallMessage("c1", "{\"msg_id\":\"\",\"_j_data_\":\"jd\"}"));
        assertTrue("an empty msg_id keeps the vendor's", coreGot("ON_VOIP_MESSAGING", "msg_id=c1", "_j_data_=jd", "voip_status=2"));
        assertTrue(coreGot("action_register_token", "token=rid5", "voip_status=2"));
        assertEquals(2, new VivoPushManager().getVoipSupportStatus(app()));

        // A transmission message is sent with VoIP status 1 and the stored status drops from 2 to
        // 1, so the status follows the latest message type.
        receiver.onTransmissionMessage(app(), new UnvarnishedMessage(7L, "plain"));
        assertTrue(coreGot("ON_VOIP_MESSAGING", "msg_id=7", "extraData=plain", "voip_status=1"));
        assertEquals(1, new VivoPushManager().getVoipSupportStatus(app()));

        // An empty channel list still reports the dialog result code, 3 here.
        receiver.onSubscribeDialogResult(3, Collections.emptyList());
        assertTrue(coreGot("action_subscribe_dialog_result", "code=3"));
    }

    @Test
    public void honorServiceHandsDataVoipAndTokenToTheCore() throws Exception {
        device("HONOR");
        JHonorService service = Robolectric.setupService(JHonorService.class);
        // Type 0 is a data message; appId and senderId are both required, and JMessageExtra is
        // passed on.
        service.onMessageReceived(new HonorPushDataMsg(0, "{\"appId\":\"a\",\"senderId\":\"s\",\"JMessageExtra\":\"{}\"}"));
        assertTrue(coreGot("pushed message", "appId=a", "senderId=s", "JMessageExtra={}"));
        int before = coreLog().size();
        // With senderId missing the message is dropped, so the core log size does not change.
        service.onMessageReceived(new HonorPushDataMsg(0, "{\"appId\":\"a\"}"));
        assertEquals("a message without its ids is dropped", before, coreLog().size());

        service.onNewToken("rid7");
        assertEquals("rid7", regId(7));
        // Type 2 is handled as a VoIP message; a null extraData is sent as an empty value, tagged
        // with platform 7.
        service.onMessageReceived(new HonorPushDataMsg(2, "{\"msg_id\":\"v1\",\"extraData\":null}"));
        assertTrue(coreGot("ON_VOIP_MESSAGING", "msg_id=v1", "extraData=,", "platform=7"));
        assertTrue(coreGot("action_register_token", "token=rid7", "voip_status=2"));
        // The VoIP status is stored in Sp under the byte key 7 as the Integer 2, and the manager
        // reads the same value back.
        assertEquals(Integer.valueOf(2), Sp.get(app(), Key.VoipStatus((byte) 7)));
        assertEquals(2, new HonorPushManager().getVoipSupportStatus(app()));
    }

    @Test
    public void fcmServiceHandsMessagesToTheCore() throws Exception {
        device("Google");
        PluginFCMMessagingService service = Robolectric.setupService(PluginFCMMessagingService.class);
        // The FCM data map is serialised as a JSON object string and sent as a
        // notification-arrived event for platform 8.
        service.onMessageReceived(new RemoteMessage("f1", Collections.singletonMap("k", "v")));
        assertTrue(coreGot("action_notification_arrived", "msg_id=f1", "data={\"k\":\"v\"}", "platform=8"));
    }
}
