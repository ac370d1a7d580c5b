/*
 * Builds a download's notification from its status, and takes the broadcasts that come back from
 * it. showNotification chooses the text, the icon and the buttons for each status; every tap or
 * button is a broadcast PendingIntent that carries the task as JSON. The notification id is taken
 * from the task key, so each new status replaces the task's earlier notification. ClickReceiver
 * splits installer results, sent by ApkInstaller, from these taps.
 */
package cn.jpush.android.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.text.TextUtils;

import cn.jpush.android.helper.Logger;

/**
 * The notification of each in-app download, by its status, with the actions that act on it; a tap
 * goes through ClickReceiver to InAppDownloadServiceHelper.onNotificationClick.
 */
public class DownloadNotifier {

    private static final String CHANNEL = "download";
    /**
     * Created eagerly and shared; the class holds no per-download state.
     */
    private static final DownloadNotifier INSTANCE = new DownloadNotifier();

    public static DownloadNotifier getInstance() {
        return INSTANCE;
    }

    /** A silent notification (the one shown again after a tap) gives no ticker. */
    public void showNotification(Context context, DownloadTask task, boolean silent) {
        // A missing notification service makes the calls below throw.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26 a notification needs a channel; creating one that already exists only
        // updates it, so doing this on every call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Download", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        // An empty app name falls back to the package name or the file name at the end of the url.
        String name = TextUtils.isEmpty(task.appName) ? task.getFallbackName() : task.appName;
        // The completed-download icon and the plain tap action are defaults; the cases below may
        // replace them.
        builder.setContentTitle(name).setOnlyAlertOnce(true).setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentIntent(action(context, task, "download_internal_click"));
        if (!silent) {
            builder.setTicker(name);
        }
        // Status 3 is ongoing with Pause and Cancel; 8 and 5 share Resume and Cancel; 4 and 9
        // change only the tap action; 1, 7 and any other value only set a text.
        switch (task.status) {
            // Ongoing stops the user from swiping it away while bytes are still arriving; the bar
            // runs from 0 to 100.
            case 3:
                builder.setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true)
                        .setContentText("Downloading " + task.progress + "%").setProgress(100, task.progress, false)
                        .addAction(0, "Pause", action(context, task, "download_internal_pause"))
                        .addAction(0, "Cancel", action(context, task, "download_internal_cancel"));
                break;
            // Paused shows its percentage, for example "Paused 42%"; failed shows no number.
            case 8:
            case 5:
                builder.setContentText(task.status == 8 ? "Paused " + task.progress + "%" : "Download failed")
                        .addAction(0, "Resume", action(context, task, "download_internal_resume"))
                        .addAction(0, "Cancel", action(context, task, "download_internal_cancel"));
                break;
            // Tapping now sends the install action in place of the plain click.
            case 4:
                builder.setContentText("Downloaded, tap to install").setContentIntent(action(context, task, "download_internal_install"));
                break;
            case 9:
                // Auto-cancel drops the notification once it is tapped to open the app.
                builder.setContentText("Installed, tap to open").setAutoCancel(true).setContentIntent(action(context, task, "download_internal_open"));
                break;
            // Waiting covers status 1 and every status that has no case of its own.
            default:
                builder.setContentText(task.status == 7 ? "Canceled" : "Waiting");
                break;
        }
        // Two tasks whose keys hash alike share one notification slot.
        nm.notify(task.key.hashCode(), builder.build());
    }

    public void cancelNotification(Context context, DownloadTask task) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(task.key.hashCode());
    }

    /**
     * Actions of one operation differ only in their extras, which PendingIntent matching ignores,
     * so the request code joins key and operation; without it FLAG_UPDATE_CURRENT would put one
     * task's JSON into another task's buttons.
     */
    private static PendingIntent action(Context context, DownloadTask task, String operation) {
        Intent intent = new Intent(context, ClickReceiver.class).setAction(operation).putExtra("task", task.toJson());
        return PendingIntent.getBroadcast(context, (task.key + operation).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Takes the notifications' taps and the installer's answers. */
    public static class ClickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Installer results are handled here and never reach onNotificationClick.
            if (ApkInstaller.ACTION_INSTALL_STATUS.equals(intent.getAction())) {
                // A missing status reads as a failure.
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                Logger.debug("DownloadNotifier", "install status: " + status);
                // The system asks the user to confirm by handing back an activity intent; a
                // receiver has no activity task, so FLAG_ACTIVITY_NEW_TASK is required to start
                // it.
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION && confirm != null) {
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                return;
            }
            // The action names the operation, such as download_internal_pause, and the "task"
            // extra holds the task's JSON from toJson.
            InAppDownloadServiceHelper.getInstance(context).onNotificationClick(context, intent.getAction(), intent.getStringExtra("task"));
        }
    }
}
