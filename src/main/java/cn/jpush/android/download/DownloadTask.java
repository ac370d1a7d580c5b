package cn.jpush.android.download;

import android.text.TextUtils;

import cn.jpush.android.helper.Logger;

import org.json.JSONObject;

/**
 * One in-app APK download: the ad's data, where the file goes, and its state. Its JSON form is the
 * ad data, the notification's payload and the record kept in pkg.cfg.cache.
 * Status: 1 waiting, 3 downloading, 4 downloaded, 5 failed, 7 canceled, 8 paused, 9 installed.
 */
public class DownloadTask {

    public String key;
    public String messageId;
    public String packageName;
    public String appName;
    public String url;
    public String filePath;
    public int status = 1;
    public int progress;
    public long installTime;
    public int installMode;

    public String getFilePath() {
        return filePath == null ? "" : filePath;
    }

    /** The name shown when the ad gives no app name: the package name, else the url's file name. */
    public String getFallbackName() {
        if (!TextUtils.isEmpty(packageName)) {
            return packageName;
        }
        return url == null ? "" : url.substring(url.lastIndexOf('/') + 1);
    }

    public String toJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("key", key);
            o.put("msg_id", messageId);
            o.put("pkg_name", packageName);
            o.put("app_name", appName);
            o.put("url", url);
            o.put("file_path", filePath);
            o.put("status", status);
            o.put("progress", progress);
            o.put("install_time", installTime);
            o.put("install_mode", installMode);
            return o.toString();
        } catch (Throwable e) {
            Logger.error("DownloadTask", "toJson failed, " + e.getMessage());
            return "{}";
        }
    }

    /** Null when the text is no JSON object. A task without a key is keyed by its url. */
    public static DownloadTask fromJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            DownloadTask task = new DownloadTask();
            task.url = o.optString("url", "");
            task.key = o.optString("key", task.url);
            task.messageId = o.optString("msg_id", "");
            task.packageName = o.optString("pkg_name", "");
            task.appName = o.optString("app_name", "");
            task.filePath = o.optString("file_path", "");
            task.status = o.optInt("status", 1);
            task.progress = o.optInt("progress", 0);
            task.installTime = o.optLong("install_time", 0L);
            task.installMode = o.optInt("install_mode", 0);
            return task;
        } catch (Throwable e) {
            Logger.error("DownloadTask", "fromJson failed, " + e.getMessage());
            return null;
        }
    }
}
