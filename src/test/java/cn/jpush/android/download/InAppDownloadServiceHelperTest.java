/*
 * Robolectric tests of the ad-driven APK download flow in InAppDownloadServiceHelper, run against
 * a local HTTP server. Each test resets the helper singleton and the RecordStore statics, then
 * drives the helper through handleAdData, onNotificationClick and onChangeToForeground. The checks
 * cover notifications, the downloaded file, installer sessions, the pkg.cfg.cache records and the
 * reported result codes. The server can hold a download halfway on a latch, so pause, resume and
 * cancel meet a running transfer.
 */
package cn.jpush.android.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import cn.jpush.android.api.LifecycleHelper;
import cn.jpush.android.store.RecordStore;
import cn.jpush.android.utils.AppUtils;
import cn.jpush.android.utils.FileUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InAppDownloadServiceHelperTest {

    private static final String PKG = "com.example.game";
    /**
     * The APK is 20,000 zero bytes, served in two halves of 10,000 so a download can be stopped
     * midway.
     */
    private static final byte[] APK = new byte[20000];

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * This field is volatile because the server thread awaits the latch while the test thread
     * counts it down and later replaces it.
     */
    private volatile CountDownLatch gate = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The cached singleton is cleared through reflection, so getInstance builds a new helper
        // for each test.
        Field instance = InAppDownloadServiceHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", ex -> {
            ex.sendResponseHeaders(200, APK.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(APK, 0, APK.length / 2);
                out.flush();
                // Only URLs with a query string, such as ?slow, stop after the first half and wait
                // up to 10 seconds for gate to be counted down.
                if (ex.getRequestURI().getQuery() != null) {
                    gate.await(10, TimeUnit.SECONDS);
                }
                out.write(APK, APK.length / 2, APK.length / 2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // RecordStore keeps its preferences and records in static fields, and nulling them keeps
        // one test's reports out of the next test.
        ReflectionHelpers.setStaticField(RecordStore.class, "prefs", null);
        ReflectionHelpers.setStaticField(RecordStore.class, "records", null);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The result codes of the reports handed to the core, in order. */
    private List<Long> reports() {
        List<Long> codes = new ArrayList<>();
        JSONArray records = RecordStore.getRecords(app);
        for (int i = 0; i < records.length(); i++) {
            // optLong gives 0 when a record has no result field, so such a record shows up as code
            // 0.
            codes.add(records.optJSONObject(i).optLong("result"));
        }
        return codes;
    }

    private InAppDownloadServiceHelper helper() {
        return InAppDownloadServiceHelper.getInstance(app);
    }

    private String adData(String query) {
        // The URL serves as the task key: notifications are looked up by its hashCode and the APK
        // file is named from its md5. A different query therefore makes an independent download.
        return "{\"url\":\"" + base + "/app.apk" + query + "\",\"pkg_name\":\"" + PKG + "\",\"msg_id\":\"m1\",\"app_name\":\"Game\"}";
    }

    private void startDownload(String json) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_data", json);
        helper().handleAdData(app, bundle);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // This polls up to 200 times every 50 ms, about 10 seconds, then asserts, so a timeout
        // fails the test instead of returning quietly.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private Notification notification(String key) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the hashCode of the download URL, which is how the test expects
        // the helper to post it.
        return shadowOf(nm).getNotification(key.hashCode());
    }

    private String text(String key) {
        Notification n = notification(key);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private File apkFile(String key) {
        return FileUtils.getFile(app, "download_" + AppUtils.md5(key) + ".apk");
    }

    private JSONObject records() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(FileUtils.getFile(app, "pkg.cfg.cache").toPath()), StandardCharsets.UTF_8));
    }

    private void writeRecord(String pkg, long installTime, String filePath) throws Exception {
        // The record reuses the ad task but overrides the package, install time and file path. It
        // is stored under the md5 of the package name, the same key the assertions read back.
        DownloadTask task = DownloadTask.fromJson(adData(""));
        task.packageName = pkg;
        task.installTime = installTime;
        task.filePath = filePath;
        JSONObject records = new JSONObject().put(AppUtils.md5(pkg), new JSONObject(task.toJson()));
        FileUtils.writeString(FileUtils.getFile(app, "pkg.cfg.cache").getAbsolutePath(), records.toString());
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void adDataDownloadsInstallsAndKeepsTheRecord() throws Exception {
        String key = base + "/app.apk";
        startDownload(adData(""));

        // Completion shows up as the notification text. The saved file must hold all 20,000 bytes,
        // and one installer session must exist.
        await(() -> "Downloaded, tap to install".equals(text(key)));
        assertTrue(Files.readAllBytes(apkFile(key).toPath()).length == APK.length);
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        JSONObject record = records().getJSONObject(AppUtils.md5(PKG));
        assertEquals(PKG, record.getString("pkg_name"));
        assertTrue(record.getLong("install_time") > 0);
        // Report 1255 may arrive after the notification changes, so it is awaited; 1460 and 1463
        // are checked only afterwards.
        await(() -> reports().contains(1255L));
        assertTrue(reports().contains(1460L) && reports().contains(1463L));
    }

    @Test
    public void pauseResumeAndCancelActOnTheRunningDownload() throws Exception {
        String key = base + "/app.apk?slow";
        startDownload(adData("?slow"));
        await(() -> notification(key) != null);
        // The first action on a running download's notification pauses it. The looper is idled so
        // the pending intent is handled before the gate releases the second half.
        notification(key).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        gate.countDown();
        await(() -> String.valueOf(text(key)).startsWith("Paused"));
        assertFalse(apkFile(key).exists());

        // On a paused notification the first action resumes the download, and the transfer
        // finishes because the gate is already open.
        notification(key).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> "Downloaded, tap to install".equals(text(key)));
        assertTrue(apkFile(key).exists());

        // A fresh latch makes the ?slow2 download stop again at its midpoint, so cancel meets it
        // while it is still running.
        gate = new CountDownLatch(1);
        String other = base + "/app.apk?slow2";
        startDownload(adData("?slow2"));
        await(() -> notification(other) != null);
        helper().onNotificationClick(app, "download_internal_cancel", adData("?slow2"));
        await(() -> notification(other) == null);
        assertFalse(apkFile(other).exists());
        // Cancel must remove both the final APK and its .tmp partial file.
        assertFalse(new File(apkFile(other) + ".tmp").exists());
    }

    @Test
    public void foregroundWithThePackageInstalledReportsAndDropsTheRecord() throws Exception {
        File apk = FileUtils.getFile(app, "old.apk");
        FileUtils.writeString(apk.getAbsolutePath(), "apk");
        // The record is one minute old and points at a real file, so the file's deletion can be
        // observed.
        writeRecord(PKG, System.currentTimeMillis() - 60_000, apk.getAbsolutePath());
        install(PKG);

        LifecycleHelper.registerCallbacks(app);
        // Starting an activity after registerCallbacks runs the foreground check before the next
        // line, so the record and the old APK are already gone.
        Robolectric.buildActivity(Activity.class).setup();

        assertEquals(0, records().length());
        assertFalse(apk.exists());
        String key = base + "/app.apk";
        // The notification is keyed by the plain ad URL stored in the record, with no query
        // string.
        assertEquals("Installed, tap to open", text(key));
        await(() -> reports().contains(1467L) && reports().contains(1247L));

        ComponentName main = new ComponentName(PKG, PKG + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        // Open must resolve a launcher activity for the package, so the test registers one for PKG
        // first; the notification is removed afterwards.
        helper().onNotificationClick(app, "download_internal_open", adData(""));
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        await(() -> notification(key) == null);
    }

    @Test
    public void recordsExpireAfterADayAndForegroundChecksWaitTenMinutes() throws Exception {
        // The record is 25 hours old. It must be dropped and reported with 1469 and 1246, but not
        // with 1247.
        writeRecord("com.example.old", System.currentTimeMillis() - 25 * 60 * 60 * 1000L, "");
        helper().onChangeToForeground(app);
        assertEquals(0, records().length());
        await(() -> reports().contains(1469L) && reports().contains(1246L));
        assertFalse(reports().contains(1247L));

        RecordStore.clearRecords(app);
        writeRecord(PKG, System.currentTimeMillis(), "");
        install(PKG);
        // A fresh record for an installed package yields no report on this second foreground call.
        // Since the test asserts that nothing happens, it waits a fixed 300 ms instead of polling.
        helper().onChangeToForeground(app);
        Thread.sleep(300);
        assertTrue(reports().isEmpty());
    }

    @Test
    public void clickActionsFollowTheTaskStatus() throws Exception {
        DownloadTask task = DownloadTask.fromJson(adData(""));
        // Status 3 with a .tmp file present makes the click open a dialog, and confirming the
        // dialog deletes the partial file.
        task.status = 3;
        task.filePath = FileUtils.getFile(app, "part.apk").getAbsolutePath();
        File tmp = new File(task.filePath + ".tmp");
        FileUtils.writeString(tmp.getAbsolutePath(), "part");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper().onNotificationClick(app, "download_internal_click", task.toJson());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tmp.exists());

        // not installed: the downloaded APK goes to the installer, else the url opens in a browser
        task.status = 9;
        // Status 9 with an existing APK file hands the file to the package installer, which gives
        // one session.
        FileUtils.writeString(task.filePath, "apk");
        helper().onNotificationClick(app, "download_internal_click", task.toJson());
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        task.filePath = "";
        // With an empty file path, the install action starts ACTION_VIEW on the task URL, and no
        // second activity follows.
        helper().onNotificationClick(app, "download_internal_install", task.toJson());
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(task.url, browser.getDataString());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNotNull(activity);
    }
}
