/*
 * Downloads APK files announced in ad payloads, installs them, and tracks each install until the
 * target package shows up or a day passes. handleAdData starts a download or queues it so only one
 * runs at a time, and NotifyHandler messages route a finished task into installApk and
 * removeAndStartNext. Installed-but-unconfirmed tasks live in installedPkgMap, persisted as JSON
 * in "pkg.cfg.cache" and reloaded at construction. checkTimeoutInstallTasks sweeps that map on
 * install and on foreground changes at most every ten minutes. Notification clicks pause, resume,
 * cancel or open apps through DownloadManager, PageOpener and jumpToApp, and every outcome is
 * reported to StatisticsReporter.
 */
package cn.jpush.android.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.jpush.android.utils.AppUtils;
import cn.jpush.android.utils.FileUtils;
import cn.jpush.android.utils.IoUtils;
import cn.jpush.android.manager.DownloadManager;
import cn.jpush.android.report.StatisticsReporter;
import cn.jpush.android.page.PageOpener;
import cn.jpush.android.ui.ActivityUtils;
import cn.jpush.android.helper.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class InAppDownloadServiceHelper {

    private Context context;
    /**
     * Running downloads keyed by DownloadTask.key; a non-empty map means a download is active, so
     * new tasks go to taskQueue instead.
     */
    private HashMap<String, InstallTask> downloaderMap;
    /**
     * Tasks waiting for the current download to finish, started in FIFO order by
     * removeAndStartNext.
     */
    private LinkedBlockingQueue<DownloadTask> taskQueue;
    /**
     * Tasks already handed to the installer, keyed by the MD5 of their package name rather than by
     * task key, so a second install of the same package replaces the earlier entry.
     */
    private LinkedHashMap<String, DownloadTask> installedPkgMap;
    /**
     * Time of the last foreground sweep; 0 makes the next onChangeToForeground sweep immediately,
     * because the elapsed time is then huge.
     */
    private long foregroundCheckTime = 0L;

    private Handler handler;
    private volatile static InAppDownloadServiceHelper instance;

    private InAppDownloadServiceHelper(Context context) {
        this.context = context;
        downloaderMap = new HashMap<>();
        taskQueue = new LinkedBlockingQueue<>();
        // Restores pending installs from disk so timeouts and completions from a previous process
        // are still checked and reported.
        installedPkgMap = loadInstallPkgInfo(context);
        try {
            HandlerThread handlerThread = new HandlerThread("jg_thread_data_watcher");
            handlerThread.start();
            // NotifyHandler runs on its own background looper, so install and notification work
            // stays off the caller's thread; the main looper is the fallback if the thread has no
            // looper or creation throws.
            handler = new NotifyHandler(handlerThread.getLooper() == null ? Looper.getMainLooper() : handlerThread.getLooper());
        } catch (Throwable e) {
            Logger.error("InAppDownloadServiceHelper", "create handler failed,error: " + e.getMessage());
            handler = new NotifyHandler(Looper.getMainLooper());
        }
    }

    public static InAppDownloadServiceHelper getInstance(Context context) {
        // Double-checked locking on a volatile field; only the context of the first call is kept,
        // and later callers' contexts are ignored.
        if (instance == null) {
            synchronized (InAppDownloadServiceHelper.class) {
                if (instance == null) {
                    instance = new InAppDownloadServiceHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * 除去当前下载任务，启动下一个任务
     */
    private boolean removeAndStartNext(DownloadTask entry) {
        // Called from NotifyHandler when a task ends; returns true only when a queued task was
        // actually started.
        downloaderMap.remove(entry.key);
        boolean startNext = false;
        DownloadTask next = taskQueue.poll();
        //启动下个任务
        if (next != null) {
            startNext = true;
            startTask(next);
        }
        return startNext;
    }

    /**
     * 开始下载
     */
    private void startTask(DownloadTask downloadTask) {
        // The task is handed the shared handler and registered before it starts, so handleAdData
        // sees the slot as busy.
        InstallTask task = new InstallTask(context, downloadTask, handler);
        downloaderMap.put(downloadTask.key, task);
        task.start();
    }

    /**
     * 安装下载完成的 apk
     */
    private void installApk(Context context, DownloadTask downloadTask) {
        boolean result = false;
        int statCode;
        // When the task is null, a fixed default message id is used so the failure can still be
        // reported.
        String msgId = downloadTask != null ? downloadTask.messageId : "msgI|chB|67190696282187262|c2d84b29e10ad922|cn.cloud.push|0b0f0486-f602-42d3-918e-eaeb75825531-222";
        JSONObject extra = new JSONObject();
        try {
            if (null == context || null == downloadTask) {
                Logger.error("InAppDownloadServiceHelper", "installAPK param is null, context: " + context);
                extra.put("install_errMsg", "context is null, state: " + (context == null));
                // Early returns here and below skip the final 1255/1246 result report at the end
                // of the method.
                StatisticsReporter.reportWithExtra(context, msgId, 1448, "", 0, "", extra);
                return;
            }
            File file = new File(downloadTask.getFilePath());
            if (!file.exists()) {
                Logger.error("InAppDownloadServiceHelper", "installAPK file not exists, path: " + downloadTask.getFilePath());
                extra.put("install_errMsg", downloadTask.getFilePath());
                StatisticsReporter.reportWithExtra(context, msgId, 1449, "", 0, "", extra);
                return;
            }
            /**
             * check state of before install task
             */
            checkTimeoutInstallTasks(context);

            Logger.debug("InAppDownloadServiceHelper", "start install apk, path: " + file.getAbsolutePath());
            result = ApkInstaller.install(context, file.getAbsolutePath(), msgId);
            if (result) {
                boolean inForeground = AppUtils.isForeground(context);
                statCode = inForeground ? 1460 : 1461;
                StatisticsReporter.report(context, msgId, statCode, 0);
                Logger.info("InAppDownloadServiceHelper", "start install success, isForeground: " + inForeground);

                //重置检查时间，记录安装时间
                setForegroundCheckTime(0L);
                //cache install package info
                downloadTask.installTime = System.currentTimeMillis();
                String md5Package = AppUtils.md5(downloadTask.packageName);
                if (TextUtils.isEmpty(md5Package)) {
                    Logger.error("InAppDownloadServiceHelper", "start install md5 package name failed, pkgName: " + downloadTask.packageName + ", md5: " + md5Package);
                    extra.put("pkgName", downloadTask.packageName);
                    StatisticsReporter.reportWithExtra(context, msgId, 1466, "", 0, "", extra);
                } else {
                    installedPkgMap.put(md5Package, downloadTask);
                    // The save result code (1463, 1464, 1465 or 1473) is reported as-is.
                    statCode = saveInstallPkgInfo(context, installedPkgMap);
                    StatisticsReporter.report(context, msgId, statCode, 0);
                    Logger.debug("InAppDownloadServiceHelper", "start install cache package info completed, code: " + statCode + ", packName: " + md5Package);
                }
            } else {
                Logger.error("InAppDownloadServiceHelper", "start install failed");
            }
        } catch (Throwable e) {
            // Any throw, including from ApkInstaller or JSON, counts as a failed install in the
            // final report.
            result = false;
            Logger.error("InAppDownloadServiceHelper", "install apk error, " + e.getMessage());
            try {
                extra.put("install_errMsg", e.getMessage());
            } catch (Throwable e1) {

            }
            StatisticsReporter.reportWithExtra(context, msgId, 1462, "", 0, "", extra);
        }
        /**
         * will take install apk result report
         */
        StatisticsReporter.report(context, msgId, result ? 1255 : 1246, 0);
    }

    /**
     * 检查超时任务及已安装的任务
     */
    private void checkTimeoutInstallTasks(Context context) {
        try {
            boolean installed;
            // An explicit iterator lets finished entries be removed during the loop without a
            // ConcurrentModificationException.
            Iterator<Map.Entry<String, DownloadTask>> entryIterator = installedPkgMap.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<String, DownloadTask> entry = entryIterator.next();
                DownloadTask entity = entry.getValue();
                String pkgKey = entry.getKey();
                if (null == entity || TextUtils.isEmpty(pkgKey) || null == context) {
                    continue;
                }
                /**
                 * check install status
                 */
                String msgId = entity.messageId;
                installed = AppUtils.isAppInstalled(context, entity.packageName);
                boolean deleteCache = false;
                // 24*60*60*1000 = 86,400,000 ms; once a day has passed, the entry is dropped
                // whether or not the app is installed. Only the installed flag chooses 1468 or
                // 1469, and 1246 is reported as well.
                if ((System.currentTimeMillis() - entity.installTime) > (24 * 60 * 60 * 1000)) {
                    //超过一天安装失败，安装超时上报
                    deleteCache = true;
                    StatisticsReporter.report(context, msgId, installed ? 1468 : 1469, 0);
                    if (entity.installMode == 1) {
                        StatisticsReporter.report(context, msgId, 1483, 0);
                    }
                    //安装状态.失败
                    StatisticsReporter.report(context, msgId, 1246, 0);
                } else if (installed) {
                    deleteCache = true;
                    // 10*60*1000 = 600,000 ms. For example, an entry stamped 30 minutes ago whose
                    // app is now installed is removed and reports 1467 but not 1247.
                    if ((System.currentTimeMillis() - entity.installTime) <= (10 * 60 * 1000)) {
                        StatisticsReporter.report(context, msgId, 1247, 0);
                    }
                    if (entity.installMode == 1) {
                        StatisticsReporter.report(context, msgId, 1482, 0);
                    }
                    StatisticsReporter.report(context, msgId, 1467, 0);
                    Logger.debug("InAppDownloadServiceHelper", "check package[" + entity.packageName + "] installed by change to foreground");

                    //update task status and notification
                    entity.status = 9;
                    // Uses the context stored at construction, not the parameter.
                    DownloadNotifier.getInstance().showNotification(this.context, entity, false);
                }

                if (deleteCache) {
                    entryIterator.remove();
                    // The file is rewritten after each removal, so a throw later in the loop still
                    // leaves earlier removals persisted.
                    saveInstallPkgInfo(context, installedPkgMap);

                    //delete pkg apk cache file
                    String path = entity.getFilePath();
                    // The downloaded APK is deleted only together with its map entry, so a
                    // retained entry still has its file.
                    if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                        new File(path).delete();
                        Logger.debug("InAppDownloadServiceHelper", "p: " + entity.packageName + ", d cache, path: " + path);
                    }
                }
            }
        } catch (Throwable e) {
            Logger.error("InAppDownloadServiceHelper", "check timeout install task failed, " + e.getMessage());
        }
    }

    //检查安装
    public void onChangeToForeground(Context context) {
        // Example: the last sweep was 4 minutes ago, so diff = 240,000 ms < 600,000 and nothing
        // runs; after 10 minutes the sweep runs and the timestamp is refreshed.
        long check = System.currentTimeMillis() - foregroundCheckTime;
        Logger.debug("InAppDownloadServiceHelper", "onChangeToForeground to check install status, diffTime: " + check / 1000 + ", internal:600s");
        if (check >= (10 * 60 * 1000)) {
            checkTimeoutInstallTasks(context);
            //刷新检查时间
            setForegroundCheckTime(System.currentTimeMillis());
        }
    }

    private void setForegroundCheckTime(long time) {
        Logger.debug("InAppDownloadServiceHelper", "setForegroundCheckTime time: " + time);
        foregroundCheckTime = time;
    }

    /**
     * 保存当前任务数据信息
     */
    private static int saveInstallPkgInfo(Context context, LinkedHashMap<String, DownloadTask> downloadMaps) {
        try {
            // Returns distinct codes: 1465 with no file, 1463 on write success, 1473 on write
            // failure, and 1464 when an exception is thrown.
            File configFile = FileUtils.getFile(context, "pkg.cfg.cache");
            if (null == configFile) {
                Logger.error("InAppDownloadServiceHelper", "saveInstallPkgInfo failed, file create failed");
                return 1465;
            }

            /**
             * save install package info
             */
            JSONObject object;
            DownloadTask task;
            object = new JSONObject();
            for (Map.Entry<String, DownloadTask> entry : downloadMaps.entrySet()) {
                task = entry.getValue();
                // Each task is stored as a nested JSON object under its map key, so the file has
                // the same shape loadInstallPkgInfo reads back.
                object.put(entry.getKey(), new JSONObject(task.toJson()));
            }

            //log pkg info
            Logger.debug("InAppDownloadServiceHelper", "[saveInstallPkgInfo] install-pkg config info: " + object.toString());
            //write file content
            if (FileUtils.writeString(configFile.getAbsolutePath(), object.toString())) {
                return 1463;
            } else {
                return 1473;
            }
        } catch (Throwable e) {
            Logger.error("InAppDownloadServiceHelper", "save install-pkg config to file failed. error: " + e.getMessage());
        }
        return 1464;
    }

    /**
     * 加载数据
     */
    private static LinkedHashMap<String, DownloadTask> loadInstallPkgInfo(Context context) {
        LinkedHashMap<String, DownloadTask> installedMaps = new LinkedHashMap<>();
        if (context == null) {
            Logger.error("InAppDownloadServiceHelper", "unexcepted , context is null");
            return installedMaps;
        }
        FileInputStream fileInputStream = null;
        String pkgLoadLog = "";
        try {
            File file = FileUtils.getFile(context, "pkg.cfg.cache");
            // A missing file is not an error; the empty map is returned.
            if (null != file && file.exists()) {
                fileInputStream = new FileInputStream(file);
                byte[] configContentBytes = IoUtils.readBytes(fileInputStream);
                // Decoded with the platform default charset.
                String configContentStr = new String(configContentBytes);
                JSONObject pkgObj = new JSONObject(configContentStr);
                Iterator<String> pkgNameIterator = pkgObj.keys();
                while (pkgNameIterator.hasNext()) {
                    // Entries are re-keyed by the MD5 of the stored package name, not the saved
                    // key. Tasks that fail to parse or whose hash is empty are dropped, and a
                    // throw mid-file keeps the entries already read.
                    DownloadTask downloadTask = DownloadTask.fromJson(pkgObj.getJSONObject(pkgNameIterator.next()).toString());
                    if (downloadTask != null) {
                        String md5Package = AppUtils.md5(downloadTask.packageName);
                        if (!TextUtils.isEmpty(md5Package)) {
                            installedMaps.put(md5Package, downloadTask);
                            pkgLoadLog += downloadTask.toJson();
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Logger.error("InAppDownloadServiceHelper", "load install package info error:" + e.getMessage());
        } finally {
            IoUtils.close(fileInputStream);
        }
        Logger.debug("InAppDownloadServiceHelper", "read pkg-info config: " + pkgLoadLog);
        return installedMaps;
    }

    /**
     * update notification click action
     */
    public void onNotificationClick(Context context, String operation, String taskJson) {
        DownloadTask task = DownloadTask.fromJson(taskJson);
        if (null == task) {
            Logger.error("InAppDownloadServiceHelper", "onNotificationClick parse entity failed");
            return;
        }
        Logger.debug("InAppDownloadServiceHelper", "onNotifyClickOnMainProcess action: " + operation);
        // operation must not be null, because a switch on a null String throws
        // NullPointerException; unknown operations do nothing.
        switch (operation) {
            case "download_internal_click":
                handleDownloadAction(context, task);
                break;
            case "download_internal_pause":
                DownloadManager.getInstance().pause(context, task);
                break;
            case "download_internal_resume":
                DownloadManager.getInstance().resume(context, task);
                break;
            case "download_internal_cancel":
                DownloadManager.getInstance().cancel(context, task);
                break;
            case "download_internal_install":
            case "download_internal_open":
                // Install and open share one path: launch the app if it is already present,
                // otherwise hand the task JSON to PageOpener.
                if (AppUtils.isAppInstalled(context, task.packageName)) {
                    jumpToApp(context, task.packageName, true);
                    // Message 10 makes NotifyHandler cancel the notification instead of refreshing
                    // it.
                    sendNotifyMessage(context, 10, task);
                } else {
                    PageOpener.open(context, task.toJson());
                }
                break;
        }
    }

    /**
     * 拉起目标app
     *
     * @param context    context
     * @param targetApp  target app package name
     * @param useLaunchC launch with default launcher activity
     */
    public void jumpToApp(Context context, String targetApp, boolean useLaunchC) {
        try {
            PackageInfo targetAppInfo;
            try {
                // A missing package throws, which is turned into null so the method returns
                // quietly.
                targetAppInfo = context.getPackageManager().getPackageInfo(targetApp, 0);
            } catch (Throwable e) {
                targetAppInfo = null;
            }
            if (targetAppInfo == null) {
                Logger.error("InAppDownloadServiceHelper", "Jump2App target app[" + targetApp + "] not install already");
                return;
            }
            boolean start2App = true;
            // With useLaunchC false, the launcher activity is resolved explicitly and started in a
            // new task. If none resolves, start2App stays true and the launch intent is used
            // instead.
            if (!useLaunchC) {
                start2App = true;
                Intent appIntent = new Intent(Intent.ACTION_MAIN, null);
                appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                appIntent.setPackage(targetAppInfo.packageName);
                ResolveInfo ri = context.getPackageManager().resolveActivity(appIntent, 0);
                if (ri != null) {
                    String packageName = ri.activityInfo.packageName;
                    String className = ri.activityInfo.name;
                    Intent toLaunch = new Intent(Intent.ACTION_MAIN);
                    toLaunch.addCategory(Intent.CATEGORY_LAUNCHER);
                    toLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ComponentName cn = new ComponentName(packageName, className);
                    toLaunch.setComponent(cn);
                    context.startActivity(toLaunch);
                    start2App = false;
                    Logger.debug("InAppDownloadServiceHelper", "start activity, className " + className);
                }
            }
            // With useLaunchC true, only getLaunchIntentForPackage is used; a throw from a null
            // intent or startActivity is caught by the outer catch.
            if (start2App) {
                //start app by launch intent
                Intent toLaunch = context.getPackageManager().getLaunchIntentForPackage(targetApp);
                context.startActivity(toLaunch);
                Logger.debug("InAppDownloadServiceHelper", "start app by launch intent, " + toLaunch.getAction());
            }
        } catch (Throwable e) {
            Logger.error("InAppDownloadServiceHelper", "Jump2App failed, " + e.getMessage());
        }
    }

    /**
     * Posts to NotifyHandler so notification and task-queue changes run on the handler's looper.
     */
    private void sendNotifyMessage(Context context, final int msgType, final DownloadTask entry) {
        if (null != handler) {
            Message m = handler.obtainMessage();
            m.what = msgType;
            m.obj = entry;
            handler.sendMessage(m);
        }
    }

    /**
     * handle click on download notification
     */
    private void handleDownloadAction(Context context, DownloadTask downEntity) {
        // Statuses 1, 3, 4 and 5 bring this app forward and ask about deletion; 7 and 9 open or
        // re-offer the target app; other statuses are ignored.
        switch (downEntity.status) {
            case 1:
            case 3:
            case 4:
            case 5:
                //bring own app to front and ask whether to delete the task
                jumpToApp(context, context.getPackageName(), false);

                confirmDeleteDialog(context, downEntity);

                // Message 2 refreshes the notification with its third argument set to true.
                sendNotifyMessage(context, 2, downEntity);
                break;
            case 7:
            case 9:
                if (AppUtils.isAppInstalled(context, downEntity.packageName)) {
                    jumpToApp(context, downEntity.packageName, true);
                    sendNotifyMessage(context, 10, downEntity);
                } else {
                    PageOpener.open(context, downEntity.toJson());
                }
                break;
        }
    }

    public void handleAdData(Context context, Bundle jsonExtra) {
        // jsonExtra must not be null; a missing or empty "ad_data" does nothing.
        String adData = jsonExtra.getString("ad_data");
        if (!TextUtils.isEmpty(adData)) {
            DownloadTask entity = DownloadTask.fromJson(adData);
            if (entity != null) {
                if (!new File(entity.getFilePath()).exists()) {
                    //apk not downloaded yet: download it first, one task at a time
                    if (downloaderMap.isEmpty()) startTask(entity); else taskQueue.offer(entity);
                    return;
                }
                // An already-downloaded APK is installed directly, without going through the queue
                // or NotifyHandler.
                installApk(context, entity);
                DownloadNotifier.getInstance().cancelNotification(context, entity);
            }
        }
    }

    private void confirmDeleteDialog(final Context context, final DownloadTask task) {
        final Activity activity = ActivityUtils.getCurrentActivity(context);
        // Without a live Activity the dialog is skipped silently, and the task is neither
        // cancelled nor kept pending.
        if (null == activity || activity.isFinishing()) {
            Logger.error("InAppDownloadServiceHelper", "shouldDeleteDownloadTask get current activity is null");
            return;
        }
        // Any language code containing "zh" selects the Chinese strings; all others get English.
        boolean chinese = Locale.getDefault().getLanguage().contains("zh");
        final String tips = chinese ? "提示" : "prompt";
        final String cancelStr = chinese ? "取消" : "cancel";
        final String okStr = chinese ? "确定" : "confirm";
        String appName;
        if (!TextUtils.isEmpty(task.appName)) {
            appName = task.appName;
        } else {
            appName = task.getFallbackName();
        }
        final String msg = chinese ? "确定要删除" + appName + "的下载任务吗？" : "Are you sure you want to delete the download task for " + appName + "?";
        // The dialog must be built and shown on the UI thread, while this method may run on the
        // handler thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(tips);
                builder.setMessage(msg);
                builder.setNegativeButton(cancelStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(okStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the confirm button cancels the download; cancel just closes the
                        // dialog.
                        DownloadManager.getInstance().cancel(context, task);
                        dialog.dismiss();
                    }
                });
                // Not cancelable, so back or outside taps cannot dismiss it without a choice.
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Inner class, so it reads the outer context, maps and queue; all its state changes run on the
     * handler's looper.
     */
    class NotifyHandler extends Handler {
        public NotifyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // A wrong obj type throws ClassCastException, which the catch below logs.
                DownloadTask task = (DownloadTask) msg.obj;
                if (null == task) {
                    Logger.error("InAppDownloadServiceHelper", "update notify status failed, entry is null");
                    return;
                }
                boolean notify = true;
                switch (msg.what) {
                    case 4:
                    case 9: {//install
                        // 4 and 9 install the task and free the download slot; the notification is
                        // then refreshed because notify stays true.
                        installApk(context, task);
                        //移除当前任务并启动下一个
                        removeAndStartNext(task);
                        break;
                    }
                    case 5:
                    case 7: {
                        //移除当前任务并启动下一个
                        notify = removeAndStartNext(task);
                        break;
                    }
                    case 2:
                    case 3:
                    case 8:
                        break;
                    case 10:
                        // Values not listed, like 2, 3 and 8, keep notify true and refresh the
                        // notification.
                        notify = false;
                        break;
                }
                if (notify) {
                    // The third argument is true only for message 2, the one sent after a
                    // download-notification click.
                    DownloadNotifier.getInstance().showNotification(context, task, msg.what == 2);
                } else {
                    DownloadNotifier.getInstance().cancelNotification(context, task);
                }
            } catch (Throwable e) {
                Logger.error("InAppDownloadServiceHelper", "handle notify action failed, " + e.getMessage());
            }
        }
    }
}
