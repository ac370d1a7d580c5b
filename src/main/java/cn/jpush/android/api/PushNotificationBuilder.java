package cn.jpush.android.api;

import android.app.Notification;
import android.content.Context;

import cn.jpush.android.Constants;

import java.util.Map;

/**
 * The default notification builder: the app's icon, its name as title and the message as text.
 */
public class PushNotificationBuilder {

    /** The argument handed on with the notification's broadcast; the default builder has none. */
    public String getBuilderArg() {
        return null;
    }

    public Notification buildNotification(String content, Map<String, String> extras) {
        Context context = Constants.appContext;
        if (context == null) {
            return null;
        }
        return new Notification.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .build();
    }
}
