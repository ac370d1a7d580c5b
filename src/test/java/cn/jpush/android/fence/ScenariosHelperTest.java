/*
 * Drives ScenariosHelper's intent path and fence query, recording what reaches the app callback in
 * the shared EVENTS list. A scenario intent handled while the core preferences hold uid 0 yields
 * an immediate event with code 1000 and no payload. Writing a uid later releases each waiting
 * scenario in the order it arrived.
 */
package cn.jpush.android.fence;

import static cn.jpush.android.scenarios.ScenariosTestSupport.EVENTS;
import static cn.jpush.android.scenarios.ScenariosTestSupport.drain;
import static cn.jpush.android.scenarios.ScenariosTestSupport.setUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.scenarios.ScenariosTestSupport;
import cn.jpush.android.scenarios.api.JScenarios.JCallBack.FenceIdInfo;
import cn.jpush.android.scenarios.api.JScenarios.JCallBack.Scenarios;
import cn.jpush.android.store.FenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 007's older scenarios path, through the common helpers it now shares with 010. */
@RunWith(RobolectricTestRunner.class)
public class ScenariosHelperTest {

    /**
     * Shared by every test; the second scenario is built as a copy with a new fenceId, so this
     * intent keeps f1.
     */
    private static final Intent FENCE = new Intent("com.huawei.hms.location.action.common.geofence")
            .putExtra("fenceId", "f1").putExtra("policyType", 0).putExtra("title", "Hi");

    /**
     * Calls setUp with the given app id and uid, then registers the recording callback, which must
     * happen before any intent is handled.
     */
    private static Context start(String appId, long uid) {
        Context context = setUp(appId, false, uid);
        ScenariosHelper.setCallBack(context, new ScenariosTestSupport.AppCallBack());
        return context;
    }

    @Test
    public void scenarioWaitsForTheCoreThenIsDelivered() throws Exception {
        Context context = start("123", 0);
        ScenariosHelper.ScenarioIntentHelper.handleIntent(context, FENCE);
        assertEquals(1000, EVENTS.get(0)[2]);
        assertNull(EVENTS.get(0)[1]);

        // Committing a non-zero uid is what lets the waiting scenario go; the loop polls up to 100
        // times at 100 ms, about ten seconds, for the second event.
        context.getSharedPreferences("cn.jpush.android.core", 0).edit().putLong("uid", 42).commit();
        for (int i = 0; i < 100 && EVENTS.size() < 2; i++) {
            Thread.sleep(100);
        }
        Scenarios scenarios = (Scenarios) EVENTS.get(1)[1];
        assertEquals(0, EVENTS.get(1)[2]);
        assertEquals("f1", scenarios.getFenceId());
        assertEquals("Hi", scenarios.getMessage().getTitle());
    }

    @Test
    public void eachWaitingScenarioIsDelivered() throws Exception {
        Context context = start("123", 0);
        ScenariosHelper.ScenarioIntentHelper.handleIntent(context, FENCE);
        ScenariosHelper.ScenarioIntentHelper.handleIntent(context, new Intent(FENCE).putExtra("fenceId", "f2"));

        context.getSharedPreferences("cn.jpush.android.core", 0).edit().putLong("uid", 42).commit();
        // Four events are expected: the two code-1000 events from the handled intents, then both
        // deliveries, f1 before f2.
        for (int i = 0; i < 100 && EVENTS.size() < 4; i++) {
            Thread.sleep(100);
        }
        assertEquals(4, EVENTS.size());
        assertEquals("f1", ((Scenarios) EVENTS.get(2)[1]).getFenceId());
        assertEquals("f2", ((Scenarios) EVENTS.get(3)[1]).getFenceId());
    }

    @Test
    public void missingAppIdIsReportedTwiceOnly() {
        // With no app id and uid 42, four handled intents produce just two events, and the second
        // carries code 2000.
        Context context = start(null, 42);
        for (int i = 0; i < 4; i++) {
            ScenariosHelper.ScenarioIntentHelper.handleIntent(context, FENCE);
        }
        assertEquals(2, EVENTS.size());
        assertEquals(2000, EVENTS.get(1)[2]);
    }

    @Test
    public void cachedFenceInfoReachesTheCallbackInDeclaredOrder() {
        Context context = start("123", 42);
        FenceStore.saveFenceInfo(context, "f1", "{\"fenceId\":\"f1\",\"fenceName\":\"Park\",\"cityName\":\"Town\",\"typesName\":\"green\"}");
        ScenariosHelper.handleFenceQuery(context, "f1");
        drain();
        // In the event checked here, index 1 holds status 0, index 2 the fence id, index 3 an
        // empty string and index 4 the parsed FenceIdInfo; drain must run first so the callback
        // has fired.
        assertEquals(0, EVENTS.get(0)[1]);
        assertEquals("f1", EVENTS.get(0)[2]);
        assertEquals("", EVENTS.get(0)[3]);
        assertEquals("Park", ((FenceIdInfo) EVENTS.get(0)[4]).getFenceName());
    }
}
