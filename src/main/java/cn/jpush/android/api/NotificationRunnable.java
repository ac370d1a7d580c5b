/*
 * Carries a context and a DownloadTask and, when run, passes both to
 * NotificationHelper.showNotification; it builds nothing itself and checks neither value.
 */
package cn.jpush.android.api;

import android.content.Context;

import cn.jpush.android.data.DownloadTask;

/** Shows a notification off the service's thread. */
final class NotificationRunnable implements Runnable {

    private final Context context;
    private final DownloadTask task;

    NotificationRunnable(Context context, DownloadTask task) {
        this.context = context;
        this.task = task;
    }

    @Override
    public void run() {
        NotificationHelper.showNotification(context, task);
    }
}
