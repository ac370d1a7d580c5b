/*
 * Connects a DownloadWorker's callbacks to DownloadService for one task, read from the service at
 * construction. Progress goes to a notification unless quiet. A finished download stores the file
 * path on the task, leaves the pending set, clears its progress notification and tells the
 * service. A failed one leaves the set and passes its code on.
 */
package cn.jpush.android.service;

import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.data.FileDownloadTask;
import cn.jpush.android.data.PackageDownloadTask;

/** DownloadService's side of a download: progress, the finished file and failures. */
final class DownloadCallback implements DownloadCallback2 {

    private final DownloadService service;
    private final DownloadTask task;
    /** When false the progress is shown in a notification. */
    private final boolean quiet;
    private final int notificationId;

    DownloadCallback(DownloadService service, boolean quiet, int notificationId) {
        this.service = service;
        // The task is read once here, so a later change of service.task does not affect this
        // callback.
        this.task = service.task;
        this.quiet = quiet;
        this.notificationId = notificationId;
    }

    @Override
    public void onProgress(long downloaded, long total) {
        if (!quiet) {
            service.showProgressNotification(task, notificationId, downloaded, total);
        }
    }

    @Override
    public void onDownloaded(String filePath, boolean existed) {
        if (task instanceof PackageDownloadTask) {
            ((PackageDownloadTask) task).filePath = filePath;
        } else if (task instanceof FileDownloadTask) {
            ((FileDownloadTask) task).filePath = filePath;
        }
        DownloadService.pendingTasks.remove(task);
        if (!quiet && service.notificationManager != null) {
            service.notificationManager.cancel(notificationId);
        }
        service.onDownloadCompleted(task);
    }

    @Override
    public void onFinish(int code) {
        DownloadService.pendingTasks.remove(task);
        service.onDownloadFailed(notificationId, task, code);
    }
}
