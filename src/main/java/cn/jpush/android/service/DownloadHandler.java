/*
 * Reports a DownloadWorker's progress through the given looper. Each message 0 reads the worker's
 * byte counts, passes them on and reschedules itself two seconds later.
 */
package cn.jpush.android.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Reports a running download's progress every two seconds. */
final class DownloadHandler extends Handler {

    private final DownloadWorker worker;
    private final DownloadCallback2 callback;

    DownloadHandler(DownloadWorker worker, Looper looper, DownloadCallback2 callback) {
        super(looper);
        this.worker = worker;
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        // Once the worker is cancelled, the next message does not reschedule, which ends the
        // cycle.
        if (msg.what == 0 && !worker.cancelled) {
            if (callback != null) {
                callback.onProgress(worker.downloadedBytes, worker.totalBytes);
            }
            sendEmptyMessageDelayed(0, 2000L);
        }
    }
}
