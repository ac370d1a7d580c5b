/*
 * Feeds pushed messages to the core the way a channel does and checks where each one lands: an
 * overlay window, a custom or standard notification, a shell activity, or only an error code.
 * Outcomes are read from three places. These are the views added to the shadow window manager, the
 * notifications posted to the shadow NotificationManager, and exact report lines logged under the
 * ReportHelper tag. Some work is posted to the main looper and some is not, so checks either poll
 * with await or advance the looper clock with idleFor. A local HTTP server serves a drawable PNG
 * so image URLs load without the network.
 */
package cn.jpush.android.floatmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.data.PushEntity;
import cn.jpush.android.floatmanager.FloatMessageManager;
import cn.jpush.android.floatmessage.activity.FloatMessageActivity;
import cn.jpush.android.scenarios.service.R;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** A pushed message handed to the core, through float messages, their fallbacks and errors. */
@RunWith(RobolectricTestRunner.class)
public class FloatMessageTest {

    private Application app;
    /**
     * Started in setUp on a free port and stopped in tearDown; imageUrl points at it.
     */
    private HttpServer server;
    private String imageUrl;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test starts with overlay drawing and notification posting allowed; the permission
        // test turns overlays off itself.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The path is relative to the working directory, so the tests must run from the module
        // root.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/jg_float_copywriting_tag_play.png"));
        // Port 0 asks the system for a free port, which is read back when imageUrl is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same PNG, with status 200 and its exact length.
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        server.start();
        imageUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Hands a message to the core as a channel does; poNoti is the float message or null. */
    private void push(String msgId, String poNoti) {
        Bundle b = new Bundle();
        // Without a float message the extras are a plain map; with one it is spliced in raw under
        // _jg_po_noti, so poNoti must itself be valid JSON, and the single quotes used throughout
        // are accepted by org.json parsing.
        String extras = poNoti == null ? "{'k':'v'}" : "{'_jg_po_noti':" + poNoti + "}";
        b.putString("JMessageExtra", "{'msg_id':'" + msgId + "','m_content':{'n_title':'Title " + msgId
                + "','n_content':'Content " + msgId + "','n_extras':" + extras + "}}");
        b.putByte("platform", (byte) 7);
        JThirdPlatFormInterface.sendActionByJCore(app, b, "intent.plugin.platform.ON_MESSAGING");
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 passes of idling the main looper and sleeping 10 ms, about ten seconds, then
        // fails with timed out if the condition still does not hold.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void idleFor(long ms) {
        // Moves the looper's clock forward and runs whatever falls due, so timed dismissals happen
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static boolean reported(String msgId, long code) {
        // The whole log message must match, so a code is only found for the exact msg_id it was
        // reported with.
        return ShadowLog.getLogsForTag("ReportHelper").stream()
                .anyMatch(l -> l.msg.equals("report msg_id=" + msgId + " code=" + code));
    }

    private List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private View showOverlay(String msgId, String poNoti) throws InterruptedException {
        // Windows are counted first so a new overlay is noticed even if earlier ones are still
        // open; the last view added is returned.
        int before = windows().size();
        push(msgId, poNoti);
        await(() -> windows().size() > before);
        return windows().get(windows().size() - 1);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Intent nextStarted() {
        // Pops the next started activity intent, so each call consumes one, and a later call sees
        // the one after it or null.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void touch(View v, int action, float x) {
        // Down time and event time are 0 and y is fixed at 10; only the action and x vary.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    @Test
    public void eachStyleShowsAsOverlayWithTitleContentTagsButtonAndImages() throws Exception {
        // Each of the four styles, given display mode o, must show its title and content and
        // report code 3046.
        for (String style : new String[] {"jg_float_copywriting", "jg_float_news", "jg_float_fengmen", "jg_float_event"}) {
            View v = showOverlay(style, "{'sty_id':'" + style + "','options':{'dmp':['o']}}");
            assertEquals("Title " + style, text(v, R.id.tv_float_message_title));
            assertEquals("Content " + style, text(v, R.id.tv_float_message_desc));
            assertTrue(reported(style, 3046));
        }
        // One tag fills slot 0 and leaves slot 1 hidden.
        View tags = showOverlay("t", "{'sty_id':'jg_float_copywriting','options':{'tg':[{'tx':'Hot'}]}}");
        assertEquals("Hot", text(tags, R.id.tv_float_message_tag_slot_0));
        assertEquals(View.GONE, tags.findViewById(R.id.fl_float_message_tag_slot_1).getVisibility());
        // The image and small icon are given as drawable names here, not URLs, and both must end
        // up set on their views.
        View news = showOverlay("n", "{'sty_id':'jg_float_news','options':{'bnt':[{'tx':'Go','ta':'https://t'}],"
                + "'img':['jg_float_copywriting_tag_play'],'smallIcon':'jg_bg_img_copywriting'}}");
        assertEquals("Go", text(news, R.id.btn_tv_float_message_1));
        assertNotNull(((ImageView) news.findViewById(R.id.img_float_message_1)).getDrawable());
        assertNotNull(((ImageView) news.findViewById(R.id.img_float_message_icon)).getDrawable());
    }

    @Test
    public void autoDismissesAfterItsShowTime() throws Exception {
        showOverlay("a", "{'sty_id':'jg_float_event','show_time':2}");
        // With show_time 2 the overlay is still up at 1.5 s and gone by 2.5 s, and the dismissal
        // starts the NOTIFICATION_DISMISS intent.
        idleFor(1500);
        assertEquals(1, windows().size());
        idleFor(1000);
        assertTrue(windows().isEmpty());
        assertEquals("cn.jpush.android.intent.NOTIFICATION_DISMISS", nextStarted().getAction());
    }

    @Test
    public void tapOpensTheMessage() throws Exception {
        View card = showOverlay("tap", "{'sty_id':'jg_float_copywriting'}").findViewById(R.id.float_message_horizontal_card_surface);
        // A down and an up at the same x count as a tap: the opened intent carries the msg_id, and
        // the overlay is removed within 500 ms.
        touch(card, MotionEvent.ACTION_DOWN, 10);
        touch(card, MotionEvent.ACTION_UP, 10);
        Intent opened = nextStarted();
        assertEquals("cn.jpush.android.intent.NOTIFICATION_OPENED", opened.getAction());
        assertEquals("tap", opened.getStringExtra("msg_id"));
        idleFor(500);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void cancelledTouchIsNoTap() throws Exception {
        View card = showOverlay("cancel", "{'sty_id':'jg_float_copywriting','show_time':2}").findViewById(R.id.float_message_horizontal_card_surface);
        touch(card, MotionEvent.ACTION_DOWN, 10);
        // A cancel after a down neither opens nor removes the overlay, and its two-second show
        // time still closes it later.
        touch(card, MotionEvent.ACTION_CANCEL, 10);
        assertNull(nextStarted());
        assertEquals(1, windows().size());
        idleFor(2500);
        assertTrue("the show time runs again", windows().isEmpty());
        assertEquals("cn.jpush.android.intent.NOTIFICATION_DISMISS", nextStarted().getAction());
    }

    @Test
    public void buttonOpensItsTarget() throws Exception {
        View v = showOverlay("btn", "{'sty_id':'jg_float_event','options':{'bnt':[{'tx':'Go','ta':'intent:#Intent;end'}]}}");
        // The button's ta string is passed on unchanged as the target extra, with action_type 1.
        v.findViewById(R.id.btn_float_message_1).performClick();
        Intent cta = nextStarted();
        assertEquals("cn.jpush.android.intent.NOTIFICATION_OPENED_CUSTOM_BUTTON", cta.getAction());
        assertEquals("intent:#Intent;end", cta.getStringExtra("target"));
        assertEquals("1", cta.getStringExtra("action_type"));
        idleFor(500);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void swipeDismisses() throws Exception {
        View card = showOverlay("sw", "{'sty_id':'jg_float_news'}").findViewById(R.id.float_message_horizontal_card_surface);
        touch(card, MotionEvent.ACTION_DOWN, 10);
        // Moving 190 px sideways before release counts as a swipe, which removes the overlay and
        // sends the dismiss intent instead of an open.
        touch(card, MotionEvent.ACTION_MOVE, 200);
        touch(card, MotionEvent.ACTION_UP, 200);
        idleFor(500);
        assertTrue(windows().isEmpty());
        assertEquals("cn.jpush.android.intent.NOTIFICATION_DISMISS", nextStarted().getAction());
    }

    @Test
    public void customNotificationWhenDisplayModeIsCn() throws Exception {
        // Both img and iu point at the local server; with cn listed first the message becomes a
        // custom notification with codes 3056, 3096 and 3092, and no overlay is shown even though
        // o is also listed.
        push("cn", "{'sty_id':'jg_float_news','options':{'dmp':['cn','o'],'img':['" + imageUrl + "'],'iu':'" + imageUrl + "'}}");
        await(() -> reported("cn", 3056));
        assertTrue(reported("cn", 3096) && reported("cn", 3092));
        // The expanded RemoteViews are inflated into a throwaway parent to read the title they
        // render.
        View card = notifications().get(0).bigContentView.apply(app, new FrameLayout(app));
        assertEquals("Title cn", text(card, R.id.tv_float_message_title));
        assertTrue(windows().isEmpty());
    }

    @Test
    public void shellActivityWhenAnVIsAboveTheSdkLevel() throws Exception {
        // An an_v of 99 sends the message to FloatMessageActivity with code 3082; the activity is
        // then built from the started intent to check what it shows and that it reports 3088.
        push("act", "{'sty_id':'jg_float_news','an_v':99,'options':{'dmp':['a']}}");
        await(() -> reported("act", 3082));
        Intent intent = nextStarted();
        assertEquals(FloatMessageActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<FloatMessageActivity> shell = Robolectric.buildActivity(FloatMessageActivity.class, intent).setup();
        FloatMessageActivity activity = shell.get();
        assertEquals("Title act", text(activity.getWindow().getDecorView(), R.id.tv_float_message_title));
        assertTrue(reported("act", 3088));
        View card = activity.findViewById(R.id.float_message_horizontal_card_surface);
        touch(card, MotionEvent.ACTION_DOWN, 10);
        touch(card, MotionEvent.ACTION_UP, 10);
        // A tap in the shell activity starts an open intent for the message; pausing afterwards
        // must start nothing, so the tap is not also counted as a dismissal.
        assertEquals("the shell's open intent carries the message", "act", nextStarted().getStringExtra("msg_id"));
        shell.pause();
        assertNull("a tap is no dismissal", nextStarted());
    }

    @Test
    public void shellActivityWithoutStyleIdFinishes() {
        // Started with no intent extras, the activity finishes at once and reports 3083 with an
        // empty msg_id.
        FloatMessageActivity activity = Robolectric.buildActivity(FloatMessageActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertTrue(reported("", 3083));
    }

    @Test
    public void shellActivityIsSkippedFromAnV() throws Exception {
        // Without an_v the activity mode is not used, and codes 3013 and 3014 are logged instead.
        push("anv", "{'sty_id':'jg_float_news','options':{'dmp':['a']}}");
        await(() -> reported("anv", 3014));
        assertTrue(reported("anv", 3013));
    }

    @Test
    public void standardNotificationWhenFallToNotifIsSet() throws Exception {
        // fall_to_notif with mode sn yields a standard notification titled with the message title,
        // reported as 3064.
        push("sn", "{'sty_id':'jg_float_news','fall_to_notif':true,'options':{'dmp':['sn']}}");
        await(() -> reported("sn", 3064));
        assertEquals("Title sn", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void landscapeGoesToTheNotification() throws Exception {
        // A landscape configuration keeps the overlay from showing; the message goes to a
        // notification with codes 3012 and 3064.
        RuntimeEnvironment.setQualifiers("+land");
        push("land", "{'sty_id':'jg_float_news','fall_to_notif':true}");
        await(() -> reported("land", 3064));
        assertTrue(reported("land", 3012));
        assertTrue(windows().isEmpty());
    }

    @Test
    public void messageWithoutFloatMessageIsAPlainNotification() {
        push("plain", null);
        // This is read without any waiting or idling, so a message without a float message is
        // posted as a notification within the push call itself.
        Notification n = notifications().get(0);
        assertEquals("Title plain", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Content plain", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void errorsReportTheirCodesAndShowNothing() throws Exception {
        // Calls the manager directly with an empty m_content, which reports 3001.
        FloatMessageManager.getInstance().showMessage(app, new PushEntity("{'msg_id':'none','m_content':{}}", (byte) 0));
        assertTrue(reported("none", 3001));
        // A blank sty_id reports 3002 at once, and an unknown style id gets 3004, 3034 and finally
        // 3062; none of these cases shows a window or a notification.
        push("blank", "{'sty_id':'  '}");
        assertTrue(reported("blank", 3002));
        push("unknown", "{'sty_id':'nope','options':{'dmp':['o']}}");
        await(() -> reported("unknown", 3062));
        assertTrue(reported("unknown", 3004) && reported("unknown", 3034));
        assertTrue(windows().isEmpty());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void overlayWithoutPermissionFallsThrough() throws Exception {
        // With overlay drawing refused, mode o reports 3040, and the next listed mode, cn, still
        // posts a notification with code 3056.
        ShadowSettings.setCanDrawOverlays(false);
        push("np", "{'sty_id':'jg_float_event','options':{'dmp':['o','cn']}}");
        await(() -> reported("np", 3056));
        assertTrue(reported("np", 3040));
        assertFalse(notifications().isEmpty());
    }
}
