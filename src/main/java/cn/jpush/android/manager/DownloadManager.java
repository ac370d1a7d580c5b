/*
 * Routes pause, resume and cancel requests for in-app downloads to the running InstallTask
 * registered under the task's key. Tasks register with onStart and leave with onEnd, and both
 * share one concurrent map in the singleton. With no registered task, resume restarts the download
 * by handing the task's JSON to the download service helper. In the same case, cancel deletes the
 * partial file and its notification.
 */
package cn.jpush.android.manager;

import android.content.Context;
import android.os.Bundle;

import cn.jpush.android.download.DownloadNotifier;
import cn.jpush.android.download.DownloadTask;
import cn.jpush.android.download.InAppDownloadServiceHelper;
import cn.jpush.android.download.InstallTask;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pause, resume and cancel of the in-app downloads, by the task's key. A task that no longer runs
 * is resumed by starting it again through the download helper; canceling it drops its partial file.
 */
public class DownloadManager {

    private static final DownloadManager INSTANCE = new DownloadManager();
    private final Map<String, InstallTask> running = new ConcurrentHashMap<>();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public void onStart(String key, InstallTask task) {
        running.put(key, task);
    }

    public void onEnd(String key, InstallTask task) {
        // The two-argument remove drops the entry only while it still maps to this task, so an
        // older task that ends cannot unregister a newer one under the same key.
        running.remove(key, task);
    }

    public void pause(Context context, DownloadTask task) {
        InstallTask running = this.running.get(task.key);
        if (running != null) {
            running.pauseDownload();
        }
    }

    public void resume(Context context, DownloadTask task) {
        InstallTask running = this.running.get(task.key);
        if (running != null) {
            running.resumeDownload();
            return;
        }
        Bundle adData = new Bundle();
        adData.putString("ad_data", task.toJson());
        InAppDownloadServiceHelper.getInstance(context).handleAdData(context, adData);
    }

    public void cancel(Context context, DownloadTask task) {
        InstallTask running = this.running.get(task.key);
        if (running != null) {
            running.cancelDownload();
            return;
        }
        new File(task.getFilePath() + ".tmp").delete();
        DownloadNotifier.getInstance().cancelNotification(context, task);
    }
}
