/*
 * Plays the host app and device around the scenarios code: a fake content provider that records
 * each call bundle, an app callback that records each event, and setUp, which clears the SDK's
 * static state and sets the metadata, receiver and uid. PROVIDER_CALLS, EVENTS and providerStatus
 * are static state shared between the fakes and the tests. setUp clears them, so every test calls
 * it first. drain lets a test wait for the scenarios executor, and report reads the records kept
 * by RecordStore.
 */
package cn.jpush.android.scenarios;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import cn.jpush.android.common.CoreHelper;
import cn.jpush.android.common.TaskExecutor;
import cn.jpush.android.scenarios.api.JScenarios;
import cn.jpush.android.scenarios.helper.JCallBackHelper;
import cn.jpush.android.scenarios.helper.LabelHelper;
import cn.jpush.android.store.FenceStore;
import cn.jpush.android.store.RecordStore;
import cn.jpush.android.store.TagStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The app around the scenarios code: its location provider, its callback receiver, its manifest. */
public class ScenariosTestSupport {

    public static final List<Bundle> PROVIDER_CALLS = new CopyOnWriteArrayList<>();
    /**
     * Returned as statusCode from every provider call, and put back to 0 by setUp.
     */
    public static volatile int providerStatus;
    public static final List<Object[]> EVENTS = new CopyOnWriteArrayList<>();

    /** Fake of the location content provider: keeps each call and answers providerStatus. */
    public static class FakeLocationProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            // The extras bundle is kept as passed, so tests inspect the very bundle the SDK built.
            PROVIDER_CALLS.add(extras);
            Bundle result = new Bundle();
            result.putInt("statusCode", providerStatus);
            return result;
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The app's callback; each call is kept as {name, args...}. */
    public static class AppCallBack extends JScenarios.JCallBack {
        @Override public void onFenceIdInfo(Context c, int code, String fenceId, String desc, FenceIdInfo info) {
            EVENTS.add(new Object[]{"fence", code, fenceId, desc, info});
        }
        @Override public void onScenarios(Context c, Scenarios scenarios, int code, String desc) {
            EVENTS.add(new Object[]{"scenarios", scenarios, code, desc});
        }
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears what the SDK keeps in statics, registers the provider and, as asked, the app id and receiver. */
    public static Context setUp(String appId, boolean receiver, long uid) {
        Context context = app();
        // Draining before the reset keeps a task left over from the previous test from running
        // afterwards and writing into the fresh state.
        drain();
        TaskExecutor.cancel(1);
        TaskExecutor.cancel(2);
        // Clears the cached user callback class and instance, and the helper's reference to it, so
        // the receiver registered below is looked up again.
        ReflectionHelpers.setStaticField(JCallBackHelper.UserCallBackLoader.class, "callBackInstance", null);
        ReflectionHelpers.setStaticField(JCallBackHelper.UserCallBackLoader.class, "userCallBackClass", null);
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(JCallBackHelper.class, "instance"), "userCallBack", null);
        LabelHelper.fallbackUrl = null;
        LabelHelper.fenceSwitch = 0;
        // Nulls the static prefs field of each store and RecordStore's records, so no value held
        // in these statics carries over into the next test.
        for (Class<?> store : new Class<?>[]{FenceStore.class, TagStore.class, RecordStore.class}) {
            ReflectionHelpers.setStaticField(store, "prefs", null);
        }
        ReflectionHelpers.setStaticField(RecordStore.class, "records", null);
        ReflectionHelpers.setStaticField(CoreHelper.class, "appContext", null);
        PROVIDER_CALLS.clear();
        EVENTS.clear();
        providerStatus = 0;
        // Registers the fake under the authority the SDK sends its location calls to.
        Robolectric.setupContentProvider(FakeLocationProvider.class, "com.huawei.hms.contentprovider");
        Bundle metaData = new Bundle();
        if (null != appId) {
            // The app id is stored as "appid=" followed by the id. With a null appId the key is
            // absent, which the tests use to reach the configuration-error paths.
            metaData.putString("com.huawei.hms.client.appid", "appid=" + appId);
        }
        // Replaces the whole metadata bundle, so a key set by an earlier test cannot remain.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
        if (receiver) {
            ActivityInfo info = new ActivityInfo();
            info.packageName = context.getPackageName();
            // The receiver is named after AppCallBack. When receiver is false, the tests expect
            // init to log the manifest hint and do nothing.
            info.name = AppCallBack.class.getName();
            shadowOf(context.getPackageManager()).addOrUpdateReceiver(info);
        }
        // commit writes synchronously, so the uid is visible before setUp returns.
        context.getSharedPreferences("cn.jpush.android.core", 0).edit().putLong("uid", uid).commit();
        return context;
    }

    /** Waits until every task given to the scenarios executor so far has run. */
    public static void drain() {
        // Queues a countdown behind the tasks given earlier, which covers all of them when the
        // executor runs tasks in the order given. The await returns after at most 20 seconds,
        // whether or not the countdown ran.
        CountDownLatch latch = new CountDownLatch(1);
        TaskExecutor.execute(latch::countDown);
        try {
            latch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The last report of that type that the core was handed, or null. */
    public static JSONObject report(Context context, String type) throws Exception {
        // Scans from the end, so the latest record of the requested type is the one returned.
        JSONArray records = RecordStore.getRecords(context);
        for (int i = records.length() - 1; i >= 0; i--) {
            if (type.equals(records.getJSONObject(i).optString("type"))) {
                return records.getJSONObject(i);
            }
        }
        return null;
    }
}
