package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;

import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.data.NotificationCallback;
import cn.jpush.android.helper.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps a shown message and removes its notification.
 */
public final class PushHelper {

    private static final String TAG = "PushHelper";

    private PushHelper() {
    }

    /** Writes the message to the app's files, one file a message id. */
    public static void saveMessage(Context context, NotificationCallback message) {
        File file = new File(context.getFilesDir(), "push_msg_" + message.messageId);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(message);
        } catch (Exception e) {
            Logger.w(TAG, "saveMessage failed: " + e);
        }
    }

    /** Cancels the notification of the message; type 0 is the message's own, 1 its download. */
    public static void clearNotification(Context context, String messageId, int type) {
        DownloadTask task = new DownloadTask();
        task.messageId = messageId;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NotificationHelper.getNotificationId(task, type));
    }
}
