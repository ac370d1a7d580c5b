/*
 * Shows one push message as a floating card, trying several display channels in priority order.
 * initialize queues the work on a shared background thread, which loads a hot-updated style,
 * builds the content JSON and checks orientation, image and hot-update state. It then posts to the
 * main thread, which either falls back to a standard notification or walks the channel list from
 * the content's dmp array: overlay window, custom RemoteViews notification, shell Activity, or
 * standard notification. The first channel that returns true ends the walk. The fields pushEntity,
 * uniqueId, contentJson and jgPoNotiJson are the shared state from which eventListener builds
 * open, button and dismiss intents. In the shell Activity path, onCreate rebuilds that state from
 * intent extras and the lifecycle callbacks forward to currentStyle.
 */
package cn.jpush.android.floatmessage.style;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import cn.jpush.android.data.PushEntity;
import cn.jpush.android.data.PushEntityProcessor;
import cn.jpush.android.floatcontent.FloatContentResolver;
import cn.jpush.android.floatcontent.FloatPermissionHelper;
import cn.jpush.android.floatcontent.FloatStatReporter;
import cn.jpush.android.floatcontent.FloatStyleHelper;
import cn.jpush.android.floatcontent.StatusBarHelper;
import cn.jpush.android.floatmanager.FloatMessageManager;
import cn.jpush.android.floatstyle.AbstractJgFloatMessageStyle;
import cn.jpush.android.floatstyle.FloatStyleFactory;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.action.ActionBroadcaster;
import cn.jpush.android.resource.ResourceIdResolver;
import cn.jpush.android.window.WindowManagerHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基础悬浮消息样式管理基类。
 */
public abstract class BaseFloatMessageStyleManager extends StyleManager {

    private static final String TAG = "BaseFloatMessageStyleManager";

    /**
     * One static daemon thread serves every manager instance, so background show jobs run one at a
     * time in the order initialize was called, and the thread never keeps the process alive on its
     * own.
     */
    private static final Executor displayExecutor = Executors.newSingleThreadExecutor(
            (Runnable r) -> {
                Thread t = new Thread(r, "JgFloatChooseDisplay");
                t.setDaemon(true);
                return t;
            });
    /**
     * Main-looper handler that carries results from the background thread to the UI thread and
     * defers the shell relaunch in onNewIntent.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Non-null only while a configuration callback is registered on appContext, which happens only
     * after an overlay window was shown; unregisterConfigurationCallbacks resets it to null.
     */
    private ComponentCallbacks componentCallbacks;
    /** Set once an open, button or dismiss intent is sent, so the shell's pause sends no second one. */
    private boolean intentSent;
    /**
     * Passed to createStyle in every channel and to the shell Activity as extra_style_id.
     */
    protected final String styleId;
    /**
     * Null when the constructor got a null context; showByWindowManager then fails with event
     * 3044.
     */
    protected WindowManagerHelper windowManagerHelper;
    /**
     * Style backing the overlay window or the shell Activity; every lifecycle callback forwards to
     * it only when it is non-null, and onDestroy clears it.
     */
    protected IFloatMessageStyle currentStyle;
    /**
     * Set once a style produced a view; finishFloat and dismiss call removeView only while it is
     * non-null.
     */
    protected View floatView;
    /**
     * The message id of the current push; every event and close path substitutes "" when it is
     * null.
     */
    protected String uniqueId;

    /** 当前展示的内容 JSON */
    protected JSONObject contentJson;
    /** 当前消息的 _jg_po_noti */
    protected JSONObject jgPoNotiJson;
    /**
     * Null when the constructor got a null context, in which case no open, button or dismiss
     * intent is ever started.
     */
    protected Context appContext;
    /**
     * The shell Activity, set in onCreate only after its view was built and cleared in onDestroy;
     * finishFloat and dismiss finish it.
     */
    protected Activity activity;
    /** 当前推送实体，供点击 / 关闭等广播使用 */
    protected PushEntity pushEntity;

    public BaseFloatMessageStyleManager(String styleId, Context context) {
        this.styleId = styleId;
        // Only the application context is kept, so a manager created from an Activity does not
        // hold that Activity.
        this.appContext = context != null ? context.getApplicationContext() : null;
        this.windowManagerHelper = appContext != null ? new WindowManagerHelper(appContext) : null;
    }

    /**
     * 以 Application Context 拉起 Intent，并设置 {@link Intent#FLAG_ACTIVITY_NEW_TASK}。
     */
    private void startNotifyActivity(Intent intent) {
        if (intent == null || appContext == null) {
            return;
        }
        // A new-task flag is required because the intent is started from the application context,
        // not from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The flag is set before the start is attempted, so a start that throws still counts as
        // sent and onPause will not send a second dismiss.
        intentSent = true;
        try {
            appContext.startActivity(intent);
        } catch (Throwable th) {
            Logger.warn(TAG, "startNotifyActivityFromAppContext: " + th.getMessage());
        }
    }

    @Override
    public void initialize(Context context, PushEntity pushEntity, JSONObject jgPoNotiJson) {
        // Returns at once; all loading and parsing happen on displayExecutor, and display happens
        // later on the main thread.
        displayExecutor.execute(() -> showInBackground(context, pushEntity, jgPoNotiJson));
    }

    /**
     * 子线程：热更、解析 content、读取 {@code dmp}；主线程：设置字段后按 {@code dmp} 逐项展示，或降级标准通知。
     */
    private void showInBackground(Context context, PushEntity pushEntity, JSONObject jgPoNotiJson) {
        // Every throwable from the background steps ends here and is reported as event 3031, so a
        // failure never escapes the executor thread.
        try {
            if (pushEntity == null) {
                Logger.error(TAG,
                        "show(PushEntity): pushEntity 为 null");
                // With no entity there is nothing to show; event 3009 is reported only when an
                // application context exists.
                if (appContext != null) {
                    FloatStatReporter.reportFloatEvent(appContext, null, 3009L);
                }
                return;
            }
            Context c = context.getApplicationContext();
            // Stored from the background thread before any main-thread post, because
            // showStandardNotification later reads this field to rebuild content.
            BaseFloatMessageStyleManager.this.jgPoNotiJson = jgPoNotiJson;
            pushEntity.attachContext(context);

            Logger.info(TAG, "chooseDisplayAndShow(bg): pushEntity = " + pushEntity);

            // A return of 0 means the hot style loaded; any other value is itself the event code
            // to report, and it forces the notification fallback below.
            long hotIssue = FloatStyleFactory.loadHotStyle(c, jgPoNotiJson, pushEntity);
            boolean hotUpdateFailed = hotIssue != 0L;
            if (hotUpdateFailed) {
                FloatStatReporter.reportFloatEvent(c, pushEntity, hotIssue);
                Logger.warn(TAG,
                        "chooseDisplayAndShow(bg): 热更失败 code=" + hotIssue
                        + "，将走与横屏/配图未完成相同的普通通知降级");
            }

            JSONObject content;
            // When the content cannot be built, event 3011 is reported and nothing at all is
            // shown, not even the standard notification.
            try {
                content = FloatContentResolver.buildFloatMessageContent(pushEntity, c, jgPoNotiJson);
                FloatStatReporter.reportFloatEvent(c, pushEntity, 3010L);
            } catch (Throwable th) {
                Logger.infoWithThrowable(TAG,
                        "chooseDisplayAndShow(bg): toContentJson 失败", th);
                FloatStatReporter.reportFloatEvent(c, pushEntity, 3011L);
                return;
            }

            final String uid = pushEntity.msgId;

            // The orientation at processing time decides the path; isPortrait treats a null
            // configuration and any non-landscape value as portrait.
            boolean landscape = !isPortrait(c.getResources().getConfiguration());
            boolean imageDownloadFailed =
                    FloatContentResolver.hasImageFlag(content);
            // Any one of the three conditions skips every float channel, and each true condition
            // is reported on its own; for example, landscape plus a failed hot update reports 3012
            // and 3034 and then tries only the standard notification.
            if (landscape || imageDownloadFailed || hotUpdateFailed) {
                if (landscape) {
                    Logger.info(TAG,
                            "runShow: 当前为横屏，仅竖屏展示浮层，已跳过");
                    FloatStatReporter.reportFloatEvent(c, pushEntity, 3012L);
                }
                if (imageDownloadFailed) {
                    Logger.info(TAG,
                            "runShow: content 配图 HTTP 未成功，降级标准通知");
                    FloatStatReporter.reportFloatEvent(c, pushEntity, 3033L);
                }
                if (hotUpdateFailed) {
                    Logger.info(TAG, "runShow: 热更失败，降级标准通知");
                    FloatStatReporter.reportFloatEvent(c, pushEntity, 3034L);
                }
                // The fields are assigned on the main thread, the same thread the event listener
                // runs on, before the notification is attempted.
                mainHandler.post(() -> {
                    BaseFloatMessageStyleManager.this.pushEntity = pushEntity;
                    BaseFloatMessageStyleManager.this.uniqueId = uid;
                    BaseFloatMessageStyleManager.this.contentJson = content;
                    showStandardNotification(c, pushEntity);
                });
                return;
            }

            Logger.info(TAG,
                    "show(bg): styleId=" + styleId + ", uniqueId=" + uid
                    + ", 各通道权限/能力在 showByWindowManager / showJgFloatCustomNotification / showByActivity / showStandardNotification 内判断");
            Logger.debug(TAG,
                    "show(bg): content=" + (content != null ? content.toString() : "null"));

            Logger.info(TAG, "chooseDisplayAndShow(bg): uniqueId = " + uid);

            // Read here on the background thread so that the main-thread step only walks a ready
            // list.
            List<String> displayOrder = getDisplayModes(content);
            for (int i = 0; i < displayOrder.size(); i++) {
                Logger.debug(TAG,
                        "chooseDisplayAndShow(bg): 展示通道优先级[" + i + "] = " + displayOrder.get(i));
            }

            // The fields are set inside tryDisplayModes, not here, so the event listener never
            // sees values from a job that has not reached the main thread.
            mainHandler.post(() -> tryDisplayModes(c, pushEntity, content, uid, displayOrder));
        } catch (Throwable th) {
            Logger.infoWithThrowable(TAG,
                    "chooseDisplayAndShow(bg): 未捕获异常", th);
            // Falls back to the stored application context when the given context is null, so the
            // failure can still be reported.
            Context fallback = context != null ? context.getApplicationContext() : appContext;
            if (fallback != null) {
                FloatStatReporter.reportFloatEvent(fallback, pushEntity, 3031L);
            }
        }
    }

    /**
     * 在主线程上按 {@code displayOrder} 逐通道尝试展示；各通道均未成功则记 3014。
     */
    private void tryDisplayModes(
            Context context,
            PushEntity pushEntity,
            JSONObject content,
            String uid,
            List<String> displayOrder) {
        // A throwable from any channel stops the walk and is reported as 3008 instead of 3014.
        try {
        // Set before any channel runs, because the custom notification asks eventListener for
        // PendingIntents built from these fields.
        this.pushEntity = pushEntity;
        this.uniqueId = uid;
        this.contentJson = content;

        // Each entry is matched against four names; an unknown entry is skipped and a repeated one
        // is tried again. For example, dmp ["activity","standard_notification"] tries only the
        // shell and then the standard notification.
        for (String resolved : displayOrder) {
            if ("overlay".equals(resolved)) {
                Logger.info(TAG, "尝试展示模式: OVERLAY, uniqueId = " + uid);
                if (showByWindowManager(context, content, uid, pushEntity)) return;
            }
            if ("custom_notification".equals(resolved)) {
                Logger.info(TAG, "尝试展示模式: CUSTOM_NOTIFICATION, uniqueId = " + uid);
                if (showCustomNotification(context, content, uid, pushEntity)) return;
            }
            if ("activity".equals(resolved)) {
                Logger.info(TAG, "尝试展示模式: ACTIVITY, uniqueId = " + uid);
                if (showByActivity(context, content, uid, pushEntity)) return;
            }
            if ("standard_notification".equals(resolved)) {
                Logger.info(TAG, "尝试展示模式: STANDARD_NOTIFICATION, uniqueId = " + uid);
                if (showStandardNotification(context, pushEntity)) return;
            }
        }
        // Reached only when no entry returned true, including a list made only of unknown names.
        FloatStatReporter.reportFloatEvent(context, pushEntity, 3014L);
        } catch (Throwable ex) {
            Logger.infoWithThrowable(TAG, "finishDisplayModeAttemptsOnMainThread", ex);
            FloatStatReporter.reportFloatEvent(context, pushEntity, 3008L);
        }
    }

    /**
     * 读取 {@code _jg_po_noti.an_v}，缺省为 29。
     * 当 {@link android.os.Build.VERSION#SDK_INT} 大于等于该值时不拉壳 Activity。
     */
    private static int getMinSdkVersion(JSONObject content) {
        // An an_v of 29 means the shell path is used only below SDK 29; on SDK 28 the check 28 >=
        // 29 fails and the shell is tried, while on SDK 30 it is skipped.
        if (content == null) {
            return 29;
        }
        // Reads the copy nested in content, not the jgPoNotiJson field.
        JSONObject jgPoNoti = content.optJSONObject("_jg_po_noti");
        if (jgPoNoti == null) {
            return 29;
        }
        return jgPoNoti.optInt("an_v", 29);
    }

    /**
     * 从 content 的 {@code dmp} 读取展示模式列表，逐项规范化，空值跳过。
     * {@code dmp} 缺失或解析后无有效模式时使用默认顺序。
     */
    private static List<String> getDisplayModes(JSONObject content) {
        // Each entry goes through normalizeStyleType and only non-empty results are kept, so order
        // and duplicates from dmp are preserved.
        List<String> list = new ArrayList<>();
        if (content != null) {
            JSONArray arr = content.optJSONArray("dmp");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    String v = FloatStyleHelper.normalizeStyleType(arr.optString(i, ""));
                    if (!v.isEmpty()) {
                        list.add(v);
                    }
                }
            }
        }
        // A missing dmp, an empty array, or entries that all normalize to "" give the fixed
        // default order: overlay, activity, custom notification, standard notification.
        if (list.isEmpty()) {
            return Arrays.asList(
                    "overlay",
                    "activity",
                    "custom_notification",
                    "standard_notification");
        }
        return list;
    }

    /**
     * 以样式生成的 RemoteViews 发送自定义通知。
     * 标题、正文取自 content；小图标优先使用 {@code bi}，否则尝试 {@code bs} 解析出的 URI，再否则使用默认推送小图标。
     */
    protected boolean showCustomNotification(Context context, JSONObject content, String uid, PushEntity pushEntity) {
        Logger.info(TAG, "showJgFloatCustomNotification: uniqueId = " + uid);
        Context app = context.getApplicationContext();
        // Without notification permission the channel fails with 3050 before any style is created.
        if (!FloatPermissionHelper.canPostNotification(app)) {
            Logger.info(TAG, "showJgFloatCustomNotification: 无法发通知，跳过");
            FloatStatReporter.reportFloatEvent(context, pushEntity, 3050L);
            return false;
        }
        // A new style instance is built for this notification and is not stored in currentStyle,
        // so lifecycle callbacks never reach it.
        IFloatMessageStyle style = createStyle(styleId);
        if (style == null) {
            Logger.error(TAG, "showJgFloatCustomNotification: createStyle null");
            FloatStatReporter.reportFloatEvent(context, pushEntity, 3051L);
            return false;
        }
        // Null content and null uid are replaced with an empty object and "" so the style always
        // gets non-null data.
        style.setData(content != null ? content : new JSONObject(), uid != null ? uid : "");
        RemoteViews rv = style.createRemoteViews(app, eventListener);
        if (rv == null) {
            Logger.warn(TAG,
                    "showJgFloatCustomNotification: createRemoteViews null, styleId=" + styleId);
            FloatStatReporter.reportFloatEvent(context, pushEntity, 3052L);
            return false;
        }
        // The same null-safe object is used for the title, text and brand icon lookups below; a
        // missing title or text becomes "".
        JSONObject data = content != null ? content : new JSONObject();
        String title = IFloatMessageStyle.optTitle(data);
        if (title == null) title = "";
        String text = IFloatMessageStyle.optContent(data);
        if (text == null) text = "";
        // The tap intent opens the message and the delete intent, fired on swipe-away, sends the
        // dismiss action; both come from the current pushEntity, and if either is null the channel
        // fails with 3053.
        PendingIntent contentPi = eventListener.getEventPendingIntentRemoteViews(MessageEventListener.EVENT_TYPE_MESSAGE_CLICK);
        PendingIntent deletePi = eventListener.getEventPendingIntentRemoteViews(MessageEventListener.EVENT_TYPE_MESSAGE_DISMISS);
        if (contentPi == null || deletePi == null) {
            Logger.warn(TAG,
                    "showJgFloatCustomNotification: missing PendingIntent from bridge");
            FloatStatReporter.reportFloatEvent(context, pushEntity, 3053L);
            return false;
        }
        // A brand resource id of 0 means none was given; only then is the bs source read and
        // resolved to a local URI.
        int bi = IFloatMessageStyle.optBrandResId(data);
        String bs = bi == 0 ? IFloatMessageStyle.optBrandImageSrc(data) : null;
        Uri bsUri = bs != null
                ? AbstractJgFloatMessageStyle.resolveLocalUri(app, bs) : null;
        // Final fallback icon, used when neither bi nor a usable bs URI is available or when
        // building the URI icon throws.
        int pushSmallDefault = ResourceIdResolver.getDefaultSmallIcon(app);
        Notification.Builder builder;
        // On Android O and later the channel is created before the builder refers to its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ensureNotificationChannel(app);
            builder = new Notification.Builder(app, "jg_float_message_horizontal_card");
        } else {
            builder = new Notification.Builder(app);
        }
        // 有效 bi 优先；无 bi 且 bs 可解析为 URI 时小图标使用 bs，否则使用默认推送小图标。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && bi == 0 && bsUri != null) {
            // Icon from a content URI needs API 23, which the condition above checks; if building
            // it throws, the default push icon is used instead.
            try {
                builder.setSmallIcon(
                        Icon.createWithContentUri(bsUri.toString()));
            } catch (Throwable iconEx) {
                Logger.debugWithThrowable(TAG,
                        "showJgFloatCustomNotification: smallIcon from brand bs failed", iconEx);
                builder.setSmallIcon(pushSmallDefault);
            }
        } else {
            // Reached when bi is set, when there is no usable bs URI, or below API 23; bi wins
            // whenever it is non-zero.
            builder.setSmallIcon(bi != 0 ? bi : pushSmallDefault);
        }
        // Priority, defaults and visibility drive heads-up display before Android O; from O on,
        // the high-importance channel governs that instead.
        builder.setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentPi)
                .setDeleteIntent(deletePi)
                .setShowWhen(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setDefaults(Notification.DEFAULT_ALL);
        // On Android 12 and later the system decorates the custom view with its own header and
        // frame.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setStyle(new Notification.DecoratedCustomViewStyle());
        }
        // From Android N the same RemoteViews serve as both the expanded and the heads-up layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setCustomBigContentView(rv);
            builder.setCustomHeadsUpContentView(rv);
        }
        // All such notifications share one group and none is a summary; GROUP_ALERT_ALL lets each
        // child alert on its own.
        builder.setGroup("jg_float_message_channel_group")
                .setGroupSummary(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
        }
        Notification n = builder.build();
        // Before Android N the custom view is put on the built notification directly as its
        // collapsed content.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            n.contentView = rv;
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            Logger.warn(TAG,
                    "showJgFloatCustomNotification: NotificationManager null");
            FloatStatReporter.reportFloatEvent(context, pushEntity, 3054L);
            return false;
        }
        // The id is derived from msgId and platform, so posting the same message again replaces
        // its earlier notification instead of adding one.
        int notifyId = getNotificationId(pushEntity);
        try {
            // A failure to post is reported as 3055 and the walk moves on to the next channel.
            nm.notify(notifyId, n);
        } catch (Throwable thNotify) {
            Logger.infoWithThrowable(TAG,
                    "showJgFloatCustomNotification: notify failed", thNotify);
            FloatStatReporter.reportFloatEvent(context, pushEntity, 3055L);
            return false;
        }
        Logger.info(TAG,
                "showJgFloatCustomNotification: notified id=" + notifyId + ", uniqueId=" + uid);
        FloatStatReporter.reportFloatEvent(context, pushEntity, 3056L);
        return true;
    }

    /**
     * Renders nothing itself: it hands the entity to the normal push processing only when the
     * content asks for that fallback, and otherwise returns false.
     */
    protected boolean showStandardNotification(Context context, PushEntity pushEntity) {
        String uid = pushEntity != null ? pushEntity.msgId : null;
        Logger.info(TAG, "showStandardNotification: uniqueId = " + uid);
        if (pushEntity == null) {
            FloatStatReporter.reportFloatEvent(context, null, 3060L);
            return false;
        }
        // Permission is checked before content is rebuilt; without it the fallback is reported as
        // 3061.
        if (!FloatPermissionHelper.canPostNotification(context.getApplicationContext())) {
            Logger.info(TAG, "showStandardNotification: 无法发通知，跳过");
            FloatStatReporter.reportFloatEvent(context, pushEntity, 3061L);
            return false;
        }
        // Content is rebuilt from the entity and the stored jgPoNotiJson, not taken from the
        // caller, so this works on the early-fallback path too.
        JSONObject content = FloatContentResolver.buildFloatMessageContent(pushEntity, context, jgPoNotiJson);
        // fall_to_notif must be explicitly true; a missing flag or null content ends with 3062.
        if (content != null && content.optBoolean("fall_to_notif", false)) {
            try {
                PushEntityProcessor.processPushEntity(context, pushEntity);
                FloatStatReporter.reportFloatEvent(context, pushEntity, 3064L);
                return true;
            } catch (Throwable th) {
                Logger.debugWithThrowable(TAG, "showStandardNotification: processPushEntity 失败", th);
                FloatStatReporter.reportFloatEvent(context, pushEntity, 3063L);
                return false;
            }
        }
        Logger.info(TAG, "showStandardNotification: fall_to_notif 未为 true，跳过");
        FloatStatReporter.reportFloatEvent(context, pushEntity, 3062L);
        return false;
    }

    private static int getNotificationId(PushEntity pushEntity) {
        // Callers pass a non-null entity; same msgId and platform always give the same id.
        return ActionBroadcaster.computeNotificationId(pushEntity.msgId, pushEntity.platform);
    }

    /** 确保浮层专用高重要度渠道存在 */
    private static void ensureNotificationChannel(Context context) {
        // Below Android O channels do not exist, so there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        // Called before every custom notification; re-creating an existing channel keeps the
        // importance the user may have changed.
        NotificationChannel ch = new NotificationChannel(
                "jg_float_message_horizontal_card",
                "浮层消息",
                NotificationManager.IMPORTANCE_HIGH);
        nm.createNotificationChannel(ch);
    }

    /**
     * WindowManager 悬浮窗模式。子类可通过覆盖 {@link #getViewEnterListener()} 注入入场监听。
     */
    protected boolean showByWindowManager(Context context, JSONObject content, String uid,
            PushEntity pushEntity) {
        Logger.info(TAG, "showByWindowManager: styleId=" + styleId);
        // Without overlay permission the channel fails with 3040 and nothing is created.
        if (!FloatPermissionHelper.canDrawOverlays(context.getApplicationContext())) {
            Logger.info(TAG, "showByWindowManager: 无悬浮窗权限，跳过");
            FloatStatReporter.reportFloatEvent(context, pushEntity, 3040L);
            return false;
        }
        IFloatMessageStyle style = createStyle(styleId);
        if (style == null) {
            Logger.error(TAG, "showByWindowManager: createStyle 返回 null");
            FloatStatReporter.reportFloatEvent(context, pushEntity, 3041L);
            return false;
        }

        style.setData(content, uid);
        // Stored before createView, so it stays set even when a later step of this channel fails.
        currentStyle = style;

        View view = style.createView(context, eventListener, getViewEnterListener());
        if (view == null) {
            Logger.error(TAG, "showByWindowManager: createView 返回 null");
            FloatStatReporter.reportFloatEvent(context, pushEntity, 3042L);
            return false;
        }
        // Set before the layout and helper checks, so it can be non-null even when the window was
        // never added.
        floatView = view;

        WindowManager.LayoutParams lp = style.getLayoutParams(context);
        if (lp == null) {
            Logger.error(TAG, "showByWindowManager: getLayoutParams 返回 null");
            FloatStatReporter.reportFloatEvent(context, pushEntity, 3043L);
            return false;
        }

        if (windowManagerHelper == null) {
            Logger.error(TAG, "showByWindowManager: windowManagerHelper 为 null");
            FloatStatReporter.reportFloatEvent(context, pushEntity, 3044L);
            return false;
        }

        // Success is judged by the helper's showing state after the add, not by the add call
        // itself.
        windowManagerHelper.addView(view, lp);
        boolean added = windowManagerHelper.isShowing();
        if (added) {
            // Registered only after the window is up, so a later switch to landscape closes the
            // overlay.
            registerConfigurationCallbacks();
            FloatStatReporter.reportFloatEvent(context, pushEntity, 3046L);
        } else {
            Logger.warn(TAG, "showByWindowManager: addView 后未处于展示状态");
            FloatStatReporter.reportFloatEvent(context, pushEntity, 3045L);
        }
        return added;
    }

    /**
     * 启动壳 Activity（{@link FloatMessageManager#getActivityClass()}）承载展示。
     * {@code an_v} 小于等于 {@link android.os.Build.VERSION#SDK_INT} 时跳过。成功拉起后返回 {@code true}；否则 {@code false} 并继续降级链。
     */
    protected boolean showByActivity(Context context, JSONObject content, String uid,
            PushEntity pushEntity) {
        Logger.info(TAG, "showByActivity: styleId=" + styleId);
        // Example: with an_v 26 and SDK 28 the shell is skipped (3013); with an_v 30 on the same
        // device it is attempted.
        int minAn = getMinSdkVersion(content);
        if (Build.VERSION.SDK_INT >= minAn) {
            Logger.info(TAG,
                    "showByActivity: SDK_INT>=" + minAn + "（an_v）" + "，按约定不走壳 Activity，跳过");
            FloatStatReporter.reportFloatEvent(context, pushEntity, 3013L);
            return false;
        }
        // The shell Activity class comes from the manager singleton; without one the channel fails
        // with 3080.
        Class<?> shellCls = FloatMessageManager.getInstance().getActivityClass();
        if (shellCls == null) {
            Logger.error(TAG,
                    "showByActivity: 未注册壳 Activity（getShellActivityClass 为 null），请检查 FloatMessageManager 壳类配置与 Manifest");
            FloatStatReporter.reportFloatEvent(context, pushEntity, 3080L);
            return false;
        }

        String contentStr = content != null ? content.toString() : "{}";
        // Everything the shell needs travels as string extras, because onCreate rebuilds the state
        // from the intent and not from this instance's fields.
        Intent intent = new Intent(context, shellCls);
        intent.putExtra("extra_style_id", styleId);
        intent.putExtra("extra_content_json", contentStr != null ? contentStr : "{}");
        intent.putExtra("extra_unique_id", uid != null ? uid : "");
        // Added only when present; restoreShowJgPoNoti otherwise copies the _jg_po_noti object
        // nested in content.
        if (jgPoNotiJson != null) {
            intent.putExtra("extra_jg_po_noti_json", jgPoNotiJson.toString());
        }
        // New task, because the context may be the application context; the shell is kept out of
        // recents and opens without animation.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        try {
            // A return of true only means startActivity did not throw; onCreate reports 3088 once
            // the shell has actually set its view.
            context.startActivity(intent);
            FloatStatReporter.reportFloatEvent(context, pushEntity, 3082L);
            return true;
        } catch (Throwable th) {
            Logger.infoWithThrowable(TAG,
                    "showByActivity: startActivity 失败", th);
            FloatStatReporter.reportFloatEvent(context, pushEntity, 3081L);
            return false;
        }
    }

    /**
     * 由 {@link FloatStyleFactory#create(String)} 创建对应浮层样式。
     */
    protected IFloatMessageStyle createStyle(String styleId) {
        // Every display path calls this for a new instance; subclasses can override it to supply
        // their own style.
        return FloatStyleFactory.create(styleId);
    }

    /**
     * 返回传给 {@link IFloatMessageStyle#createView} 的入场监听，默认 {@code null}，子类可覆盖。
     */
    protected ViewEnterListener getViewEnterListener() {
        // Used both for the overlay view and for the shell view.
        return null;
    }

    /**
     * 对承载浮层的 Activity 窗口执行外观初始化（无标题栏、透明背景、顶部全宽包裹内容、状态栏透明等）。
     */
    protected void setupActivityWindow(Activity activity) {
        if (activity == null) {
            return;
        }
        // requestWindowFeature must run before setContentView, which is why onCreate calls this
        // method first.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window w = activity.getWindow();
        if (w == null) {
            return;
        }
        // The window is made transparent, full width and wrapping its content at the top;
        // NOT_TOUCH_MODAL passes touches outside the card to the windows behind, and dimAmount 0
        // avoids dimming them.
        w.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        lp.alpha = 1.0f;
        lp.dimAmount = 0.f;
        w.setAttributes(lp);
        // From Lollipop the status bar is made transparent and the content is laid out under it;
        // onCreate pads the root by the status bar height to keep the card below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(android.graphics.Color.TRANSPARENT);
            w.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    /**
     * 优先解析 Intent 中的 {@code extra_jg_po_noti_json}；若无则从 content 内嵌的 {@code _jg_po_noti} 复制。
     */
    private void restoreShowJgPoNoti(Intent intent, JSONObject content) {
        // Cleared first so a value from an earlier message is never kept.
        jgPoNotiJson = null;
        if (intent != null) {
            String jgPo = intent.getStringExtra("extra_jg_po_noti_json");
            // A valid extra wins; an invalid one is logged and the code falls through to the copy
            // nested in content.
            if (!TextUtils.isEmpty(jgPo)) {
                try {
                    jgPoNotiJson = new JSONObject(jgPo);
                    return;
                } catch (JSONException e) {
                    Logger.debugWithThrowable(TAG,
                            "restoreShowJgPoNotiForShellActivity: invalid EXTRA_JG_PO_NOTI_JSON", e);
                }
            }
        }
        if (content != null) {
            JSONObject nested = content.optJSONObject("_jg_po_noti");
            if (nested != null) {
                try {
                    // Copied through its string form so later changes to content do not reach this
                    // field; if the copy fails, the nested object itself is shared.
                    jgPoNotiJson = new JSONObject(nested.toString());
                } catch (JSONException e) {
                    Logger.debugWithThrowable(TAG,
                            "restoreShowJgPoNotiForShellActivity: embedded jg_po_noti copy failed", e);
                    jgPoNotiJson = nested;
                }
            }
        }
    }

    /** 优先返回当前 pushEntity；否则用 content 中的 {@code msg_id} 构造仅含 ID 的实体，供统计上报使用 */
    private PushEntity resolvePushEntity(JSONObject content) {
        // When no entity is set, as at the start of the shell path, one is built with only msgId
        // taken from content, so stats can still name the message; platform keeps its default.
        if (pushEntity != null) {
            return pushEntity;
        }
        if (content == null) {
            return null;
        }
        String mid = content.optString("msg_id", "").trim();
        if (mid.isEmpty()) {
            return null;
        }
        PushEntity pe = new PushEntity();
        pe.msgId = mid;
        return pe;
    }

    // --- Activity 生命周期 ---

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        try {
            Logger.debug(TAG, "onCreate: styleId=" + styleId);

            // Window setup comes first, because the window feature request must come before
            // setContentView below.
            setupActivityWindow(activity);

            Intent intent = activity.getIntent();
            // Missing extras become "{}" and "", and unparseable content becomes an empty object,
            // so the style always gets data.
            String contentStr = intent.getStringExtra("extra_content_json");
            String uid = intent.getStringExtra("extra_unique_id");
            JSONObject content;
            try {
                content = new JSONObject(contentStr != null ? contentStr : "{}");
            } catch (JSONException e) {
                Logger.debugWithThrowable(TAG, "onCreate: invalid EXTRA_CONTENT_JSON, use empty object", e);
                content = new JSONObject();
            }

            this.uniqueId = uid != null ? uid : "";
            this.contentJson = content;
            // jgPoNotiJson must be restored before loadHotStyle below, which reads it.
            restoreShowJgPoNoti(intent, content);

            PushEntity pe = resolvePushEntity(content);
            // Stored so that the open, button and dismiss intents started from the shell carry
            // this entity.
            this.pushEntity = pe;
            // Any non-zero result is reported, but unlike the background path the shell still goes
            // on to build the style.
            long hotIssue = FloatStyleFactory.loadHotStyle(
                    activity.getApplicationContext(),
                    jgPoNotiJson,
                    pe);
            if (hotIssue != 0L) {
                FloatStatReporter.reportFloatEvent(activity.getApplicationContext(), pe, hotIssue);
            }

            // A failure to create the style, build the view or set the content each reports its
            // own code and finishes the shell at once.
            IFloatMessageStyle style = createStyle(styleId);
            if (style == null) {
                Logger.error(TAG, "onCreate: createStyle 返回 null");
                FloatStatReporter.reportFloatEvent(activity, pe, 3085L);
                activity.finish();
                return;
            }
            style.setData(content, uid != null ? uid : "");
            currentStyle = style;

            View view = style.createView(activity, eventListener, getViewEnterListener());
            if (view == null) {
                Logger.error(TAG, "onCreate: createView 返回 null");
                FloatStatReporter.reportFloatEvent(activity, pe, 3086L);
                activity.finish();
                return;
            }
            floatView = view;
            // The Activity is stored only after a view exists, so finishFloat and dismiss finish
            // it only once it is showing.
            BaseFloatMessageStyleManager.this.activity = activity;

            // The top padding equals the status bar height because the window draws under the
            // transparent status bar; the view is full width, top aligned and as tall as its
            // content.
            FrameLayout root = new FrameLayout(activity);
            int statusBarPadding = StatusBarHelper.getStatusBarHeight(activity);
            root.setPadding(0, statusBarPadding, 0, 0);
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP);
            root.addView(view, flp);
            try {
                activity.setContentView(root);
            } catch (Throwable setContentEx) {
                Logger.infoWithThrowable(TAG, "onCreate: setContentView 失败", setContentEx);
                FloatStatReporter.reportFloatEvent(activity, pe, 3087L);
                activity.finish();
                return;
            }

            FloatStatReporter.reportFloatEvent(activity, pe, 3088L);
        } catch (Throwable th) {
            Logger.infoWithThrowable(TAG, "onCreate: 未捕获异常", th);
            // Uses contentJson because content may not exist when the exception was thrown; the
            // shell is not finished here.
            PushEntity pe = resolvePushEntity(contentJson);
            FloatStatReporter.reportFloatEvent(activity.getApplicationContext(), pe, 3089L);
        }
    }

    @Override
    public void onStart(Activity activity, Intent intent) {
        Logger.debug(TAG, "onStart");
        if (currentStyle != null) {
            currentStyle.onStart(activity, intent);
        }
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        Logger.debug(TAG,
                "onNewIntent: finish then relaunch shell");
        // The shell is never reused for a new message: it finishes and a copy of the new intent,
        // with its extras, starts a new instance that rebuilds state in onCreate.
        if (activity == null || intent == null) {
            return;
        }
        Context app = activity.getApplicationContext();
        Intent relaunch = new Intent(intent);
        // The class is forced to the running shell's class; a new-task flag is needed because the
        // application context starts it.
        relaunch.setClass(app, activity.getClass());
        relaunch.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        relaunch.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.finish();
        // Posted to the main loop, so the start runs after this callback and the finish have
        // returned.
        mainHandler.post(() -> {
            try {
                app.startActivity(relaunch);
            } catch (Throwable ex) {
                Logger.infoWithThrowable(TAG,
                        "onNewIntent: relaunch shell Activity failed", ex);
            }
        });
    }

    @Override
    public void onRestart(Activity activity) {
        Logger.debug(TAG, "onRestart");
        if (currentStyle != null) {
            currentStyle.onRestart(activity);
        }
    }

    @Override
    public void onResume(Activity activity) {
        Logger.debug(TAG, "onResume");
        if (currentStyle != null) {
            currentStyle.onResume(activity);
        }
        // Passing 0, 0 cancels the window transition, which every lifecycle callback here repeats.
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Any pause dismisses and finishes the shell, so the shell never survives leaving the
     * foreground. The dismiss intent is sent unless a click or dismiss has already sent its intent.
     */
    @Override
    public void onPause(Activity activity) {
        Logger.debug(TAG, "onPause");
        if (currentStyle != null) {
            currentStyle.onPause(activity);
        }
        activity.overridePendingTransition(0, 0);
        if (!intentSent) {
            sendDismissIntent();
        }
        // Removes any overlay view, finishes the stored Activity and unregisters the callbacks.
        dismiss(uniqueId != null ? uniqueId : "");
        activity.finish();
    }

    @Override
    public void onStop(Activity activity) {
        Logger.debug(TAG, "onStop");
        if (currentStyle != null) {
            currentStyle.onStop(activity);
        }
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) {
        // The style id is saved only when it is not blank; the style can add its own state after
        // it.
        if (outState != null && styleId != null && !styleId.trim().isEmpty()) {
            outState.putString("floatmessage_saved_style_id", styleId);
        }
        if (currentStyle != null) {
            currentStyle.onSaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        Logger.debug(TAG, "onDestroy");
        // Callbacks are unregistered before the style is destroyed, then all per-message state is
        // cleared so this instance holds no Activity, view or entity.
        cleanup();
        if (currentStyle != null) {
            currentStyle.onDestroy(activity);
            currentStyle = null;
        }
        floatView = null;
        BaseFloatMessageStyleManager.this.activity = null;
        contentJson = null;
        pushEntity = null;
        jgPoNotiJson = null;
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public void onFinish(Activity activity) {
        Logger.debug(TAG, "onFinish");
        activity.overridePendingTransition(0, 0);
        if (currentStyle != null) {
            currentStyle.onFinish(activity);
        }
    }

    @Override
    public void onBackPressed(Activity activity) {
        Logger.debug(TAG, "onBackPressed");
        if (currentStyle != null) {
            currentStyle.onBackPressed(activity);
        }
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Activity activity, Menu menu) {
        // Returns false without a style, so no menu is shown.
        if (currentStyle != null) {
            return currentStyle.onCreateOptionsMenu(activity, menu);
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        // Leaving portrait closes the float through closeFloat, which also sends the dismiss
        // intent; the style gets no configuration call in that case.
        if (!isPortrait(newConfig)) {
            Logger.info(TAG, "onConfigurationChanged: 非竖屏，关闭浮层");
            closeFloat();
            return;
        }
        if (currentStyle != null) {
            currentStyle.onConfigurationChanged(activity, newConfig);
        }
    }

    @Override
    public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
        // Returns false without a style, so the key is not consumed.
        if (currentStyle != null) {
            return currentStyle.onKeyDown(activity, keyCode, event);
        }
        return false;
    }

    @Override
    public void onEvent(Activity activity, String eventName, Bundle args) {
        if (currentStyle != null) {
            currentStyle.onEvent(activity, eventName, args);
        }
    }

    // --- 生命周期辅助方法 ---

    private static boolean isPortrait(Configuration config) {
        // Only ORIENTATION_LANDSCAPE counts as landscape; undefined or square orientation counts
        // as portrait.
        if (config == null) return true;
        return config.orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    private void registerConfigurationCallbacks() {
        // Unregisters any earlier callback first, so at most one is ever registered.
        unregisterConfigurationCallbacks();
        if (appContext == null) return;
        // Serves only the overlay window, which has no Activity; the shell path uses
        // onConfigurationChanged instead.
        componentCallbacks = new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                if (!isPortrait(newConfig)) {
                    Logger.info(TAG, "悬浮窗：非竖屏，关闭浮层");
                    BaseFloatMessageStyleManager.this.closeFloat();
                }
            }
            @Override
            public void onLowMemory() { }
        };
        appContext.registerComponentCallbacks(componentCallbacks);
    }

    protected void unregisterConfigurationCallbacks() {
        // Errors while unregistering are ignored, and the field is cleared whenever a callback was
        // registered.
        if (appContext != null && componentCallbacks != null) {
            try {
                appContext.unregisterComponentCallbacks(componentCallbacks);
            } catch (Throwable ignored) { }
            componentCallbacks = null;
        }
    }

    /**
     * Called by finishFloat, dismiss and onDestroy; subclasses can override it to release more
     * resources.
     */
    protected void cleanup() {
        unregisterConfigurationCallbacks();
    }

    protected void closeFloat() {
        // Order: stop listening first, then send the dismiss intent, which sets intentSent so a
        // following onPause does not send it again, then remove the view or finish the shell.
        unregisterConfigurationCallbacks();
        sendDismissIntent();
        dismiss(uniqueId != null ? uniqueId : "");
    }

    /**
     * 处理消息点击：拉起 NOTIFICATION_OPENED 对应的 Intent，再交由 {@link #dispatchMessageClick(String)}。
     */
    private void handleMessageOpened(String uniqueId) {
        // The open intent is started first, which sets intentSent, and only then is the float
        // closed.
        startNotifyActivity(ActionBroadcaster.buildActionIntent(appContext, "cn.jpush.android.intent.NOTIFICATION_OPENED", pushEntity));
        dispatchMessageClick(uniqueId);
    }

    /**
     * 处理按钮 1（CTA）点击：有 CTA 载荷时拉起自定义按钮 Intent，否则拉起 NOTIFICATION_OPENED，
     * 再交由 {@link #dispatchCtaClick(String)}。
     */
    private void handleCtaClick(String uniqueId) {
        // Without an application context nothing is started and the float is not closed.
        if (appContext == null) {
            return;
        }
        Context appContext = this.appContext.getApplicationContext();
        // With a CTA target the custom-button intent carries the payload built below; without one
        // the button behaves like a tap on the message.
        JSONObject cta = buildCtaButtonJson();
        Intent intent;
        if (cta != null) {
            intent = ActionBroadcaster.buildActionIntentFromJson(
                    appContext,
                    "cn.jpush.android.intent.NOTIFICATION_OPENED_CUSTOM_BUTTON",
                    cta);
        } else {
            intent = ActionBroadcaster.buildActionIntent(
                    appContext,
                    "cn.jpush.android.intent.NOTIFICATION_OPENED",
                    pushEntity);
        }
        startNotifyActivity(intent);
        dispatchCtaClick(uniqueId);
    }

    /**
     * 从内容 JSON（优先 {@code cta_ta}，其次 {@code bnt[0].ta}）构造按钮 1 的点击载荷。
     * 若目标为空则返回 {@code null}。
     */
    private JSONObject buildCtaButtonJson() {
        // Returns null when no content is set or when no target can be found, so callers fall back
        // to the open intent.
        if (contentJson == null) {
            return null;
        }
        String target = getCtaTarget(contentJson);
        if (target.isEmpty()) {
            return null;
        }

        PushEntity.Builder builder = new PushEntity.Builder();
        // msgId and platform come from the entity when there is one; otherwise from content, where
        // the platform int is cast to a byte, so 300 becomes 44.
        if (pushEntity != null) {
            builder.msgId = pushEntity.msgId != null ? pushEntity.msgId : "";
            builder.platform = pushEntity.platform;
        } else {
            builder.msgId = contentJson.optString("msg_id", "").trim();
            builder.platform = (byte) contentJson.optInt("platform", 0);
        }

        builder.buttonText = getCtaLabel(contentJson);
        // 目标以 intent 开头为 1，否则为 2
        builder.actionType = target.startsWith("intent") ? 1 : 2;
        builder.target = target;
        builder.extra = "";
        return builder.toJson();
    }

    private static String getCtaTarget(JSONObject content) {
        if (content == null) {
            return "";
        }
        // A blank cta_ta after trimming falls back to bnt[0].ta; later buttons are never read.
        String top = content.optString("cta_ta", "").trim();
        if (!top.isEmpty()) {
            return top;
        }
        JSONArray bnt = content.optJSONArray("bnt");
        if (bnt != null && bnt.length() > 0) {
            JSONObject b0 = bnt.optJSONObject(0);
            if (b0 != null) {
                return b0.optString("ta", "").trim();
            }
        }
        return "";
    }

    /** 按钮 1 文案：优先样式解析结果，其次 {@code bnt[0].tx} */
    private static String getCtaLabel(JSONObject content) {
        if (content == null) {
            return "";
        }
        // The style's resolved label wins whenever it is non-null, even when empty; bnt[0].tx is
        // used only otherwise.
        String b1 = IFloatMessageStyle.resolveJgFloatMessageButton1LabelText(content);
        if (b1 != null) {
            return b1;
        }
        JSONArray bnt = content.optJSONArray("bnt");
        if (bnt != null && bnt.length() > 0) {
            JSONObject b0 = bnt.optJSONObject(0);
            if (b0 != null) {
                return b0.optString("tx", "").trim();
            }
        }
        return "";
    }

    /**
     * The bridge between style views and this manager: onEvent handles clicks made in live views,
     * and getEventPendingIntentRemoteViews supplies the intents for notification layouts.
     */
    private final MessageEventListener eventListener = new MessageEventListener() {

        @Override
        public void onEvent(int eventType) {
            Logger.debug(TAG, "onEvent: eventType=" + eventType);
            // uid is read when the event fires, so it matches the message currently set on this
            // manager.
            String uid = BaseFloatMessageStyleManager.this.uniqueId != null
                    ? BaseFloatMessageStyleManager.this.uniqueId : "";
            switch (eventType) {
                // A tap opens the message and then closes the float through finishFloat.
                case EVENT_TYPE_MESSAGE_CLICK:
                    handleMessageOpened(uid);
                    break;
                case EVENT_TYPE_MESSAGE_BTN1_CLICK:
                    handleCtaClick(uid);
                    break;
                // Both dismiss kinds send the same dismiss intent first; they differ only in the
                // close hook called next.
                case EVENT_TYPE_MESSAGE_DISMISS:
                    sendDismissIntent();
                    dispatchDismiss(uid);
                    break;
                case EVENT_TYPE_MESSAGE_DISMISS_IN_PLACE_DONE:
                    sendDismissIntent();
                    dispatchDismissInPlaceDone(uid);
                    break;
                default:
                    Logger.warn(TAG,
                            "messageEventBridge: unknown eventType=" + eventType);
                    break;
            }
        }

        @Override
        public PendingIntent getEventPendingIntentRemoteViews(int eventType) {
            // Intents are built when requested from the current pushEntity and contentJson, so
            // those fields must be set first, as tryDisplayModes does before the custom
            // notification.
            Context appContext = BaseFloatMessageStyleManager.this.appContext;
            if (appContext == null) {
                return null;
            }
            Context app = appContext.getApplicationContext();
            switch (eventType) {
                case EVENT_TYPE_MESSAGE_CLICK:
                    return ActionBroadcaster.buildPendingIntent(app,
                            ActionBroadcaster.buildActionIntent(app, "cn.jpush.android.intent.NOTIFICATION_OPENED", pushEntity));
                // Swipe-away and in-place dismiss share one dismiss PendingIntent.
                case EVENT_TYPE_MESSAGE_DISMISS:
                case EVENT_TYPE_MESSAGE_DISMISS_IN_PLACE_DONE:
                    return ActionBroadcaster.buildPendingIntent(app,
                            ActionBroadcaster.buildActionIntent(app, "cn.jpush.android.intent.NOTIFICATION_DISMISS", pushEntity));
                case EVENT_TYPE_MESSAGE_BTN1_CLICK: {
                    // 有 CTA 载荷时走自定义按钮 Intent，否则走 NOTIFICATION_OPENED
                    JSONObject cta = buildCtaButtonJson();
                    Intent in;
                    if (cta != null) {
                        in = ActionBroadcaster.buildActionIntentFromJson(app,
                                "cn.jpush.android.intent.NOTIFICATION_OPENED_CUSTOM_BUTTON", cta);
                    } else {
                        in = ActionBroadcaster.buildActionIntent(app,
                                "cn.jpush.android.intent.NOTIFICATION_OPENED", pushEntity);
                    }
                    return ActionBroadcaster.buildPendingIntent(app, in);
                }
                // Unknown event types get no PendingIntent; showCustomNotification treats a null
                // click or delete intent as failure.
                default:
                    return null;
            }
        }
    };

    private void sendDismissIntent() {
        // Goes through startNotifyActivity, so it also marks the intent as sent.
        if (appContext == null) {
            return;
        }
        startNotifyActivity(ActionBroadcaster.buildActionIntent(appContext, "cn.jpush.android.intent.NOTIFICATION_DISMISS", pushEntity));
    }

    private void dispatchMessageClick(String uniqueId) {
        Logger.info(TAG, "onMessageClick: uniqueId=" + uniqueId);
        // A message click ends in the same teardown as a CTA click, unless a subclass overrides
        // performCtaClick.
        finishFloat(uniqueId);
    }

    private void dispatchCtaClick(String uniqueId) {
        Logger.info(TAG, "onMessageCtaClick: uniqueId=" + uniqueId);
        // Goes through performCtaClick so subclasses can change what happens after a CTA click
        // without touching the intent logic.
        performCtaClick(uniqueId);
    }

    private void dispatchDismiss(String uniqueId) {
        Logger.info(TAG, "onMessageDismiss: uniqueId=" + uniqueId);
        // Removes the overlay view, finishes the shell and unregisters the callbacks through
        // dismiss.
        dismiss(uniqueId);
    }

    private void dispatchDismissInPlaceDone(String uniqueId) {
        Logger.info(TAG, "onMessageDismissInPlaceDone: uniqueId=" + uniqueId);
        // Goes through the dismissInPlace hook, which calls dismiss by default.
        dismissInPlace(uniqueId);
    }

    /**
     * 就地收起浮层，默认等同 {@link #dismiss}；子类可覆盖。
     */
    protected void dismissInPlace(String uniqueId) {
        dismiss(uniqueId);
    }

    protected void finishFloat(String uniqueId) {
        // Removes the overlay window only when a view was created, finishes the shell when one is
        // set, then runs cleanup; the body is the same as dismiss, but each can be overridden on
        // its own.
        if (windowManagerHelper != null && floatView != null) {
            windowManagerHelper.removeView();
        }
        if (activity != null) {
            activity.finish();
        }
        cleanup();
    }

    protected void performCtaClick(String uniqueId) {
        // Default after a CTA click: the same teardown as a message click.
        finishFloat(uniqueId);
    }

    protected void dismiss(String uniqueId) {
        // Used by onPause, closeFloat and the dismiss events; it sends no intent itself, so
        // callers send the dismiss intent first where they need one.
        if (windowManagerHelper != null && floatView != null) {
            windowManagerHelper.removeView();
        }
        if (activity != null) {
            activity.finish();
        }
        cleanup();
    }
}
