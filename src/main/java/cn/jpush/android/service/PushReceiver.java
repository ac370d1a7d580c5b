/*
 * Handles a tapped download notification by reading the task extra under the key DownloadService
 * uses. A package task with a file path is installed, and anything else opens the activity built
 * for the task.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.data.PackageDownloadTask;
import cn.jpush.android.util.CryptoUtils;

/** The target of a tapped notification: a downloaded package is installed, else the app opens. */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Object task = intent.getSerializableExtra(DownloadService.strings[1]);
        if (task instanceof PackageDownloadTask && ((PackageDownloadTask) task).filePath != null) {
            CryptoUtils.installPackage(context, ((PackageDownloadTask) task).filePath);
        } else {
            // A missing extra, or one that is not a DownloadTask, still opens an activity, built
            // with a null task.
            context.startActivity(CryptoUtils.createActivityIntent(context,
                    task instanceof DownloadTask ? (DownloadTask) task : null, true));
        }
    }
}
