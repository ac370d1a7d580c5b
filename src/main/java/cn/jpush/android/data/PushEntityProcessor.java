/*
 * Posts one system notification for a PushEntity, built from its title, content and small icon
 * name, and wired to open and dismiss broadcasts through ActionBroadcaster. The notification id is
 * computed from the message id and platform, so a later message with the same pair replaces the
 * earlier one.
 */
package cn.jpush.android.data;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import cn.jpush.android.action.ActionBroadcaster;
import cn.jpush.android.resource.ResourceIdResolver;

/**
 * Shows a pushed message as a plain notification.
 */
public final class PushEntityProcessor {

    private PushEntityProcessor() {
    }

    public static void processPushEntity(Context context, PushEntity entity) {
        Context app = context.getApplicationContext();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 a notification needs a channel; creating one whose id already exists
            // does not add a second, so doing it on every call is harmless.
            nm.createNotificationChannel(new NotificationChannel("push_default", "Push", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(app, "push_default");
        } else {
            builder = new Notification.Builder(app);
        }
        int smallIcon = ResourceIdResolver.resolveResourceId(app, entity.smallIcon);
        // A name that resolves to 0 means no resource was found, and Android will not post a
        // notification without a valid small icon, so the default icon is used then.
        builder.setSmallIcon(smallIcon != 0 ? smallIcon : ResourceIdResolver.getDefaultSmallIcon(app))
                .setContentTitle(entity.title)
                .setContentText(entity.content)
                .setAutoCancel(true)
                .setContentIntent(ActionBroadcaster.buildPendingIntent(app,
                        ActionBroadcaster.buildActionIntent(app, "cn.jpush.android.intent.NOTIFICATION_OPENED", entity)))
                .setDeleteIntent(ActionBroadcaster.buildPendingIntent(app,
                        ActionBroadcaster.buildActionIntent(app, "cn.jpush.android.intent.NOTIFICATION_DISMISS", entity)));
        nm.notify(ActionBroadcaster.computeNotificationId(entity.msgId, entity.platform), builder.build());
    }
}
