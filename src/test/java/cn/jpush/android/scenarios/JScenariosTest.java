/*
 * Drives the scenarios API end to end inside Robolectric: init, geofence intents arriving through
 * SmartFenceService, how ScenariosImp.handleIntent picks the event code and type, and the merging
 * of tag results. Each test starts with ScenariosTestSupport.setUp. It then reads what the SDK did
 * through three channels: PROVIDER_CALLS for the bundles sent to the fake content provider, EVENTS
 * for calls into the app callback, and report for records kept in RecordStore. Any asynchronous
 * entry point must be followed by drain before asserting.
 */
package cn.jpush.android.scenarios;

import static cn.jpush.android.scenarios.ScenariosTestSupport.EVENTS;
import static cn.jpush.android.scenarios.ScenariosTestSupport.PROVIDER_CALLS;
import static cn.jpush.android.scenarios.ScenariosTestSupport.drain;
import static cn.jpush.android.scenarios.ScenariosTestSupport.report;
import static cn.jpush.android.scenarios.ScenariosTestSupport.setUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.data.JPushConfig;
import cn.jpush.android.scenarios.api.JScenarios;
import cn.jpush.android.scenarios.api.JScenarios.JCallBack.Scenarios;
import cn.jpush.android.scenarios.helper.JScenariosHelper;
import cn.jpush.android.scenarios.service.SmartFenceService;
import cn.jpush.android.store.FenceStore;
import cn.jpush.android.store.TagStore;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class JScenariosTest {

    @Test
    public void initStartsAndSendsTheFenceSwitch() throws Exception {
        // The uid here is 0, yet the state report is still expected to show init 0, hw_state 2 and
        // hw_code 0.
        Context context = setUp("123", true, 0);
        JScenarios.init(context, new JPushConfig());

        // Exactly one provider call is expected, a bundle with the app id, setting_type 4 and
        // fence_switch 2.
        assertEquals(1, PROVIDER_CALLS.size());
        Bundle call = PROVIDER_CALLS.get(0);
        assertEquals("123", call.getString("app_id"));
        assertEquals(4, call.getInt("setting_type"));
        assertEquals(2, call.getInt("fence_switch"));
        JSONObject state = report(context, "scenarios_state");
        assertEquals(2, state.getInt("hw_state"));
        assertEquals(0, state.getInt("hw_code"));
        assertEquals(0, state.getInt("init"));
    }

    @Test
    public void initWithoutAppIdOrReceiverStartsNothing() throws Exception {
        // Without the receiver, init logs the manifest hint, makes no provider call and writes no
        // state report. Without an app id in the metadata, it logs the configuration message
        // instead.
        Context context = setUp("123", false, 7);
        JScenarios.init(context);
        assertTrue(PROVIDER_CALLS.isEmpty());
        assertTrue(logged("please JCallBack to AndroidManifest.xml"));
        assertNull(report(context, "scenarios_state"));

        context = setUp(null, true, 7);
        JScenarios.init(context);
        assertTrue(PROVIDER_CALLS.isEmpty());
        assertTrue(logged("Configuration is not configured, please configure"));
    }

    @Test
    public void geofenceEventReachesTheAppCallback() throws Exception {
        Context context = setUp("123", true, 42);
        // Stores the fence info in advance so the event's FenceIdInfo can be filled without any
        // network request.
        FenceStore.saveFenceInfo(context, "f1", "{\"fenceId\":\"f1\",\"fenceName\":\"Park\",\"cityName\":\"Town\",\"typesName\":\"green\"}");
        Intent intent = new Intent("com.huawei.hms.location.action.jg.geofence")
                .putExtra("fenceId", "f1").putExtra("geoId", "g1").putExtra("groupId", "gr")
                .putExtra("policyType", 1).putExtra("policyResult", "[{\"tagId\":\"t1\"},{\"tagId\":\"t2\"}]")
                .putExtra("title", "Hi").putExtra("url", "http://u");
        // setupService creates the service. onBind both returns a binder and hands the intent on,
        // and that work is finished only after drain.
        SmartFenceService service = Robolectric.setupService(SmartFenceService.class);
        assertNotNull(service.onBind(intent));
        drain();

        assertEquals(1, EVENTS.size());
        Scenarios scenarios = (Scenarios) EVENTS.get(0)[1];
        assertEquals(0, EVENTS.get(0)[2]);
        assertEquals(Scenarios.TYPE.LABEL, scenarios.getType());
        assertEquals("f1", scenarios.getFenceId());
        assertEquals("g1", scenarios.getGeoId());
        // The policyResult array of objects is flattened to their tagId values. The same values
        // appear as the tags array of the scenarios_msg report, next to uid 42 from setUp and the
        // intent's action.
        assertEquals(Arrays.asList("t1", "t2"), scenarios.getPolicyResult());
        assertEquals("Hi", scenarios.getMessage().getTitle());
        assertEquals("Park", scenarios.getFenceIdInfo().getFenceName());
        JSONObject msg = report(context, "scenarios_msg");
        assertEquals("[\"t1\",\"t2\"]", msg.getJSONArray("tags").toString());
        assertEquals(42, msg.getLong("uid"));
        assertEquals("com.huawei.hms.location.action.jg.geofence", msg.getString("action"));

        EVENTS.clear();
        // An intent with an unrelated action still gets a binder but produces no event.
        IBinder binder = service.onBind(new Intent("other"));
        drain();
        assertNotNull(binder);
        assertTrue(EVENTS.isEmpty());
    }

    @Test
    public void eventCodeAndTypeRules() throws Exception {
        // This intent uses the common action, policyType 2 and a mixed array of a string and a
        // number.
        Intent wifi = new Intent("com.huawei.hms.location.action.common.geofence")
                .putExtra("fenceId", "f1").putExtra("geoId", "g1").putExtra("policyType", 2)
                .putExtra("policyResult", "[\"home\",5]");
        Context context = setUp("123", true, 0);
        // EVENTS is read here without drain, so this test relies on handleIntent delivering on the
        // calling thread.
        JScenariosHelper.ScenariosImp.handleIntent(context, wifi);
        Scenarios scenarios = (Scenarios) EVENTS.get(0)[1];
        // With an app id but uid 0, the expected code is INIT_NOT_SUCC_STATE. Type 2 gives WIFI,
        // each element is turned into a string ("home", "5"), and fenceId and fenceIdInfo stay
        // null.
        assertEquals(Scenarios.CODE.INIT_NOT_SUCC_STATE, EVENTS.get(0)[2]);
        assertEquals(Scenarios.TYPE.WIFI, scenarios.getType());
        assertEquals(Arrays.asList("home", "5"), scenarios.getPolicyResult());
        assertNull(scenarios.getFenceId());
        assertNull(scenarios.getFenceIdInfo());

        context = setUp(null, true, 0);
        // putExtra overwrites policyType on the same intent. Type 9 gives FENCE, which keeps
        // fenceId, while the same mixed array is expected to give an empty policy list. The
        // missing app id gives CONFIG_ERROR_STATE.
        JScenariosHelper.ScenariosImp.handleIntent(context, wifi.putExtra("policyType", 9));
        scenarios = (Scenarios) EVENTS.get(0)[1];
        assertEquals(Scenarios.CODE.CONFIG_ERROR_STATE, EVENTS.get(0)[2]);
        assertEquals(Scenarios.TYPE.FENCE, scenarios.getType());
        assertEquals("f1", scenarios.getFenceId());
        assertTrue(scenarios.getPolicyResult().isEmpty());
    }

    @Test
    public void tagResultsSendTheMergedLabels() throws Exception {
        // Traced through the calls: action 0 with a, b sends {a,b}; action 1 with c sends {a,b,c};
        // action 3 with a sends {b,c}; action 4 sends an empty set. Each time the merged set is
        // read from the latest provider call with setting_type 2.
        Context context = setUp("123", true, 42);
        tagResult(context, 0, 0, "a", "b");
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), sentLabels());
        tagResult(context, 0, 1, "c");
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), sentLabels());
        tagResult(context, 0, 3, "a");
        assertEquals(new HashSet<>(Arrays.asList("b", "c")), sentLabels());
        // After action 3, the merged set is also what TagStore holds and what the scenarios_tags
        // report lists, with tcode 0.
        assertEquals(new HashSet<>(Arrays.asList("b", "c")), TagStore.getTags(context));
        JSONObject tags = report(context, "scenarios_tags");
        assertEquals(0, tags.getInt("tcode"));
        assertEquals(2, tags.getJSONArray("tags").length());
        tagResult(context, 0, 4);
        assertEquals(Collections.emptySet(), sentLabels());

        // With error code 6002, no tag call is expected, so every provider call that does happen
        // must have setting_type 4.
        PROVIDER_CALLS.clear();
        tagResult(context, 6002, 0, "x");
        for (Bundle call : PROVIDER_CALLS) {
            assertEquals(4, call.getInt("setting_type"));
        }
        // When the provider answers with status 907, the labels are not stored and the tag report
        // carries tcode 907.
        ScenariosTestSupport.providerStatus = 907;
        tagResult(context, 0, 1, "x");
        assertEquals(Collections.emptySet(), TagStore.getTags(context));
        assertEquals(907, report(context, "scenarios_tags").getInt("tcode"));
    }

    /**
     * Builds a tag result message, passes it to onTagOperatorResult and drains, so the provider
     * call and the report have finished before the caller asserts.
     */
    private static void tagResult(Context context, int errorCode, int action, String... tags) {
        JPushMessage message = new JPushMessage();
        message.setErrorCode(errorCode);
        message.setAction(action);
        message.setTags(new HashSet<>(Arrays.asList(tags)));
        JScenarios.onTagOperatorResult(context, message);
        drain();
    }

    /** The labels of the last tag call made to the provider. */
    private static HashSet<String> sentLabels() throws Exception {
        // Walks PROVIDER_CALLS from the end and returns the tagIds of the latest setting_type 2
        // bundle, whose mt_labels field is a JSON array of objects. It throws AssertionError when
        // there is no such bundle.
        HashSet<String> labels = new HashSet<>();
        for (int i = PROVIDER_CALLS.size() - 1; i >= 0; i--) {
            if (2 == PROVIDER_CALLS.get(i).getInt("setting_type")) {
                JSONArray array = new JSONArray(PROVIDER_CALLS.get(i).getString("mt_labels"));
                for (int j = 0; j < array.length(); j++) {
                    labels.add(array.getJSONObject(j).getString("tagId"));
                }
                return labels;
            }
        }
        throw new AssertionError("no labels sent");
    }

    /**
     * Searches every Robolectric log line for the fragment and skips lines whose message is null.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
