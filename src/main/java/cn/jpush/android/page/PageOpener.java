package cn.jpush.android.page;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.jpush.android.download.ApkInstaller;
import cn.jpush.android.download.DownloadTask;
import cn.jpush.android.helper.Logger;

import java.io.File;

/**
 * Opens the page of a download whose app is not installed: the installer when its APK is on
 * disk, else its url in a browser.
 */
public class PageOpener {

    public static void open(Context context, String taskJson) {
        DownloadTask task = DownloadTask.fromJson(taskJson);
        if (task == null) {
            return;
        }
        try {
            if (new File(task.getFilePath()).exists()) {
                ApkInstaller.install(context, task.getFilePath(), task.messageId);
            } else if (!TextUtils.isEmpty(task.url)) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(task.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (Throwable e) {
            Logger.error("PageOpener", "open failed, " + e.getMessage());
        }
    }
}
