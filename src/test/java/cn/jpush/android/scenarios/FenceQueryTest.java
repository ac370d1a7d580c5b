/*
 * Runs fence-info queries against a local HTTP server that serves as the fallback endpoint. It
 * checks the code, fenceId, desc and info handed to the callback, and what FenceStore keeps
 * afterwards. Each test sets the response status and body before querying. The requests list
 * records every request body, so a test can count network hits and tell whether an answer came
 * from the cache.
 */
package cn.jpush.android.scenarios;

import static cn.jpush.android.scenarios.ScenariosTestSupport.EVENTS;
import static cn.jpush.android.scenarios.ScenariosTestSupport.drain;
import static cn.jpush.android.scenarios.ScenariosTestSupport.setUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import cn.jpush.android.scenarios.api.JScenarios;
import cn.jpush.android.scenarios.api.JScenarios.JCallBack.FenceIdInfo;
import cn.jpush.android.scenarios.helper.LabelHelper;
import cn.jpush.android.store.FenceStore;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FenceQueryTest {

    /**
     * All four fields are non-blank, and the cache test expects this body to be stored verbatim.
     */
    private static final String COMPLETE = "{\"fenceId\":\"f1\",\"fenceName\":\"Park\",\"cityName\":\"Town\",\"typesName\":\"green\"}";

    private HttpServer server;
    /**
     * These are copy-on-write lists because the server thread and the SDK's executor add entries
     * while the test thread reads them, and status and body are volatile for the same reason.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile int status = 200;
    private volatile String body = COMPLETE;
    private Context context;
    private final List<Object[]> answers = new CopyOnWriteArrayList<>();
    private final JScenarios.FenceIdInfoCallBack callBack = new JScenarios.FenceIdInfoCallBack() {
        @Override
        public void onFenceIdInfo(Context c, int code, String fenceId, String desc, FenceIdInfo info) {
            answers.add(new Object[]{code, fenceId, desc, info});
        }
    };

    @Before
    public void startServer() throws Exception {
        // setUp registers the app callback receiver with uid 42, which the cache test relies on to
        // see a "fence" entry in EVENTS.
        context = setUp("123", true, 42);
        // Port 0 lets the system choose a free port, which is read back below to build the
        // fallback URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // This must come after setUp, because setUp resets fallbackUrl to null.
        LabelHelper.fallbackUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/fence";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Clears earlier answers, runs the query, drains the executor and requires exactly one
     * callback, so a missing or duplicated answer fails here.
     */
    private Object[] query(String fenceId) {
        answers.clear();
        JScenarios.query(context, fenceId, callBack);
        drain();
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    @Test
    public void answerIsFetchedThenServedFromTheCache() throws Exception {
        Object[] answer = query("f1");
        assertEquals(0, answer[0]);
        assertEquals("f1", answer[1]);
        assertEquals("Park", ((FenceIdInfo) answer[3]).getFenceName());
        assertEquals("f1", new JSONObject(requests.get(0)).getString("fenceId"));
        assertEquals(COMPLETE, FenceStore.getFenceInfo(context, "f1"));

        // The overload without a callback delivers to the registered app callback instead.
        // requests staying at size 1 shows that this answer was served from FenceStore rather than
        // fetched.
        JScenarios.query(context, "f1");
        drain();
        assertEquals(1, requests.size());
        assertEquals("fence", EVENTS.get(0)[0]);
        assertEquals(0, EVENTS.get(0)[1]);
        assertEquals("f1", EVENTS.get(0)[2]);
        assertEquals("Town", ((FenceIdInfo) EVENTS.get(0)[4]).getFenceCityName());
    }

    @Test
    public void incompleteAnswerIsDeliveredButNotCached() {
        // A fenceName of a single space makes the answer incomplete. It is still delivered with
        // code 0, but it is not stored, so the store returns "{}" and the repeat query reaches the
        // server again, giving 2 requests.
        body = "{\"fenceId\":\"f2\",\"fenceName\":\" \",\"cityName\":\"Town\",\"typesName\":\"green\"}";
        assertEquals(0, query("f2")[0]);
        assertEquals("{}", FenceStore.getFenceInfo(context, "f2"));
        query("f2");
        assertEquals(2, requests.size());
    }

    @Test
    public void badBodyGivesMinusOneAndFailedRequestMinusTwo() throws Exception {
        // An unparsable body with status 200 yields code -1, with the raw body as desc and null
        // info.
        body = "not json";
        Object[] answer = query("f3");
        assertEquals(-1, answer[0]);
        assertEquals("f3", answer[1]);
        assertEquals("not json", answer[2]);
        assertNull(answer[3]);

        // With status 500 the code is -2, and desc is a JSON object carrying the HTTP status as
        // "code" and the body as "data".
        status = 500;
        body = "down";
        answer = query("f3");
        assertEquals(-2, answer[0]);
        JSONObject desc = new JSONObject((String) answer[2]);
        assertEquals(500, desc.getInt("code"));
        assertEquals("down", desc.getString("data"));
    }
}
