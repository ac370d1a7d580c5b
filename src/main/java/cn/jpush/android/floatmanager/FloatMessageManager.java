package cn.jpush.android.floatmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.action.ActionBroadcaster;
import cn.jpush.android.data.PushEntity;
import cn.jpush.android.floatcontent.FloatContentResolver;
import cn.jpush.android.floatcontent.FloatContentStore;
import cn.jpush.android.floatcontent.FloatStatReporter;
import cn.jpush.android.floatmessage.activity.FloatMessageActivity;
import cn.jpush.android.floatmessage.style.ActivityLifecycleCallback;
import cn.jpush.android.floatmessage.style.StyleManager;
import cn.jpush.android.floatmessage.style.StyleRegistry;
import cn.jpush.android.helper.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 弹窗通知管家（单例）。
 * <p>
 * 提供以下入口：
 * <ul>
 *   <li>{@link #verifyPopupNotification(Context, PushEntity)}：校验推送是否为 JG 弹窗通知。</li>
 *   <li>{@link #showMessage(Context, PushEntity)}：按 sty_id 创建样式管理者并展示弹窗。</li>
 *   <li>{@link #getStyleManager(Activity, Bundle)}：从 Activity 的 Intent 取 styleId，创建样式管理者。</li>
 * </ul>
 */
public class FloatMessageManager {

    private static final String TAG = "FloatMessageManager";

    /** 弹窗 Activity 的类 */
    private Class<? extends Activity> activityClass;

    private static volatile FloatMessageManager instance;

    private final StyleRegistry styleRegistry = new StyleRegistry();

    /**
     * Creates the shared instance on the first call. Later calls return that same instance.
     */
    public static FloatMessageManager getInstance() {
        if (instance == null) {
            synchronized (FloatMessageManager.class) {
                if(instance == null) {
                    instance = new FloatMessageManager();
                }
            }
        }
        return instance;
    }

    /**
     * The field is assigned only here, so getActivityClass always returns FloatMessageActivity.
     */
    private FloatMessageManager() {
        activityClass = FloatMessageActivity.class;
    }

    public Class<? extends Activity> getActivityClass() {
        return activityClass;
    }

    /**
     * 校验推送是否为有效的 JG 弹窗通知（SHA-256 校验）。
     *
     * @param context    上下文
     * @param pushEntity 推送实体
     * @return true 表示是 JG 弹窗通知
     */
    public boolean verifyPopupNotification(Context context, PushEntity pushEntity) {
        // The label is built before the null check, so the enter, warn and exit logs still
        // identify the message when pushEntity is null.
        String entityId = pushEntity == null ? "entity=null" : "msgId=" + (TextUtils.isEmpty(pushEntity.msgId) ? "-" : pushEntity.msgId);
        Logger.debug(TAG, "verifyJgPopupNotificationSha256: enter, " + entityId);
        // Null inputs return false without asking the store.
        if (context == null || pushEntity == null) {
            Logger.warn(TAG, "verifyJgPopupNotificationSha256: 无效参数 contextNull=" + (context == null)
                    + ", pushEntityNull=" + (pushEntity == null) + ", " + entityId);
            return false;
        }
        // The application context is passed so the check does not depend on the caller's context.
        boolean result = FloatContentStore.verifyPopupSha256(context.getApplicationContext(), pushEntity);
        Logger.debug(TAG, "verifyJgPopupNotificationSha256: exit result=" + result + ", " + entityId);
        return result;
    }

    /**
     * 展示一条弹窗消息：解析 _jg_po_noti 取 sty_id，创建样式管理者并 initialize。
     *
     * @param context    上下文
     * @param pushEntity 推送实体
     */
    public void showMessage(Context context, PushEntity pushEntity) {
        try {
            // A missing entity is still reported as 3000 when a context exists. A missing context
            // reports nothing, because reporting needs a context.
            if (context == null || pushEntity == null) {
                if (context != null) {
                    FloatStatReporter.reportFloatEvent(context.getApplicationContext(), pushEntity, 3000L);
                }
                return;
            }
            Context appContext = context.getApplicationContext();
            // prepare runs before _jg_po_noti is read, so the lookup sees the prepared entity.
            pushEntity.prepare(context);
            JSONObject jgPoNoti = FloatContentStore.getJgPoNoti(pushEntity);
            // Each early exit reports its own code: 3001 when there is no parsable _jg_po_noti,
            // 3002 for a blank sty_id, and 3005 when no style manager is created.
            if (jgPoNoti == null) {
                Logger.debug(TAG, "showMessage(PushEntity): 无 _jg_po_noti 或无法解析为 JSON 对象");
                FloatStatReporter.reportFloatEvent(appContext, pushEntity, 3001L);
                return;
            }
            String styleId = getStyleId(jgPoNoti);
            if (TextUtils.isEmpty(styleId)) {
                Logger.warn(TAG, "showMessage(PushEntity): 未配置 sty_id，不展示");
                FloatStatReporter.reportFloatEvent(appContext, pushEntity, 3002L);
                return;
            }
            // The copy is taken before stripExtras and the broadcast, so initialize receives
            // _jg_po_noti as it was parsed here. This copy is the only statement that can throw
            // JSONException (3007).
            JSONObject poNotiSnapshot = new JSONObject(jgPoNoti.toString());
            FloatContentResolver.stripExtras(context, pushEntity);
            // Arrival is broadcast before the style manager is created, so it is sent even when
            // creation then fails with 3005.
            ActionBroadcaster.sendAction(context, "cn.jpush.android.intent.NOTIFICATION_ARRIVED", pushEntity, (Intent) null);

            StyleManager styleManager = styleRegistry.createStyleManager(styleId, appContext);
            if (styleManager == null) {
                Logger.error(TAG, "showMessage(PushEntity): createStyleManager 返回 null, styleId=" + styleId);
                FloatStatReporter.reportFloatEvent(appContext, pushEntity, 3005L);
                return;
            }
            // 3006 is reported before initialize runs. If initialize throws, 3008 is reported as
            // well.
            FloatStatReporter.reportFloatEvent(appContext, pushEntity, 3006L);
            styleManager.initialize(appContext, pushEntity, poNotiSnapshot);
        } catch (JSONException e) {
            Logger.errorWithCause(TAG, "showMessage(PushEntity): 复制 jgPoNoti 失败", e);
            if (context != null) {
                FloatStatReporter.reportFloatEvent(context.getApplicationContext(), pushEntity, 3007L);
            }
        } catch (Throwable t) {
            Logger.errorWithCause(TAG, "showMessage(PushEntity)", t);
            if (context != null && pushEntity != null) {
                FloatStatReporter.reportFloatEvent(context.getApplicationContext(), pushEntity, 3008L);
            }
        }
    }

    /**
     * A blank or whitespace-only sty_id returns null. For example, "  " is treated as unset.
     */
    private static String getStyleId(JSONObject jgPoNoti) {
        if (jgPoNoti == null) {
            return null;
        }
        String styId = jgPoNoti.optString("sty_id", "").trim();
        return styId.isEmpty() ? null : styId;
    }

    /**
     * 从 Activity 的 Intent（extra_content_json 中的 msg_id）构造轻量 PushEntity，用于上报。
     * 无 Intent、解析失败或无 msg_id 时返回 null。
     */
    private static PushEntity getPushEntityFromActivity(Activity activity) {
        // Returns null for no activity, no Intent, empty extra_content_json, unparsable JSON or a
        // blank msg_id. Reporting then proceeds with a null entity.
        if (activity == null) {
            return null;
        }
        Intent intent = activity.getIntent();
        if (intent == null) {
            return null;
        }
        String contentJson = intent.getStringExtra("extra_content_json");
        if (TextUtils.isEmpty(contentJson)) {
            return null;
        }
        try {
            JSONObject contentObj = new JSONObject(contentJson);
            String msgId = contentObj.optString("msg_id", "").trim();
            if (msgId.isEmpty()) {
                return null;
            }
            // Only msgId is filled in, which is enough for the stat reports in getStyleManager.
            PushEntity entity = new PushEntity();
            entity.msgId = msgId;
            return entity;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * 为弹窗 Activity 取样式管理者：styleId 取自 Intent，或从 savedInstanceState 恢复。
     * styleId 无效或未知时关闭 Activity 并返回 null。
     *
     * @param activity           弹窗承载的 Activity
     * @param savedInstanceState 重建时的 Bundle（可选）
     * @return 样式管理者，或 null
     */
    public ActivityLifecycleCallback getStyleManager(Activity activity, Bundle savedInstanceState) {
        try {
            if (activity == null) {
                Logger.error(TAG, "getStyleManager(activity): activity 为 null");
                return null;
            }
            PushEntity pushEntity = getPushEntityFromActivity(activity);
            Context appContext = activity.getApplicationContext();
            // The styleId from the Intent takes priority. Saved state is read only when the Intent
            // value is missing or blank, as happens after recreation without it.
            String styleId = null;
            Intent intent = activity.getIntent();
            if (intent != null) {
                styleId = intent.getStringExtra("extra_style_id");
            }
            if ((styleId == null || styleId.trim().isEmpty()) && savedInstanceState != null) {
                styleId = savedInstanceState.getString("floatmessage_saved_style_id");
            }
            // With no usable styleId the Activity is finished, so it never stays open with no
            // content.
            if (styleId == null || styleId.trim().isEmpty()) {
                Logger.warn(TAG, "getStyleManager(activity): 无有效 Intent（无 styleId），关闭 Activity");
                FloatStatReporter.reportFloatEvent(activity.getApplicationContext(), pushEntity, 3083L);
                activity.finish();
                return null;
            }
            // Trimmed before lookup, so " jg_float_news " matches the registered key.
            styleId = styleId.trim();
            StyleManager styleManager = styleRegistry.createStyleManager(styleId, appContext);
            if (styleManager != null) {
                return styleManager;
            } else {
                Logger.warn(TAG, "getStyleManager(activity): 未知 styleId=" + styleId);
                FloatStatReporter.reportFloatEvent(activity.getApplicationContext(), pushEntity, 3084L);
                activity.finish();
                return null;
            }
        } catch (Throwable t) {
            // Any failure reports 3032 and closes the Activity. finish is guarded separately so
            // error handling cannot throw.
            Logger.errorWithCause(TAG, "getStyleManager(activity)", t);
            if (activity != null) {
                PushEntity pushEntity = getPushEntityFromActivity(activity);
                FloatStatReporter.reportFloatEvent(activity.getApplicationContext(), pushEntity, 3032L);
                try {
                    activity.finish();
                } catch (Throwable ignored) {
                    // finish may throw; ignore to avoid crash
                }
            }
            return null;
        }
    }


}
