package cn.jpush.android.action;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Notification-side helpers.
 */
public class ActionBroadcaster {

    /**
     * 1 when the app may post notifications, 0 when the user turned them off, -1 when unknown.
     */
    public static int getNotificationState(Context context) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return manager.areNotificationsEnabled() ? 1 : 0;
        } catch (Throwable e) {
            return -1;
        }
    }
}
