/*
 * Callback through which a floating message style reports click, dismiss, in-place dismiss
 * completion and first-button click as int codes 1 to 4 via onEvent.
 * getEventPendingIntentRemoteViews supplies a PendingIntent per event code for RemoteViews
 * interaction and returns null unless overridden.
 */
package cn.jpush.android.floatmessage.style;

import android.app.PendingIntent;

/**
 * 浮窗事件监听器
 */
public abstract class MessageEventListener {

    /** 点击浮窗 */
    public static final int EVENT_TYPE_MESSAGE_CLICK = 1;
    /**
     * 取消浮窗
     */
    public static final int EVENT_TYPE_MESSAGE_DISMISS = 2;
    /**
     * 就地消失已完成
     */
    public static final int EVENT_TYPE_MESSAGE_DISMISS_IN_PLACE_DONE = 3;
    /** 按钮1 点击 */
    public static final int EVENT_TYPE_MESSAGE_BTN1_CLICK = 4;

    public abstract void onEvent(int eventType);

    /**
     * RemoteViews 内交互用的 PendingIntent；默认返回 null。
     */
    public PendingIntent getEventPendingIntentRemoteViews(int eventType){
        return null;
    }
}
