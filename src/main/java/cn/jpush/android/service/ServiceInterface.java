package cn.jpush.android.service;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.helper.ReportHelper;

/**
 * The service side that the SDK's screens and jobs call.
 */
public final class ServiceInterface {

    private ServiceInterface() {
    }

    /** Reports what the user did with a message (e.g. 1000 shown, 1005 link opened, 1006 cancelled, 1008 closed). */
    public static void reportAction(String msgId, int action, Context context) {
        ReportHelper.reportAction(msgId, action, context);
    }

    /** Reports the state of a request (e.g. 996 handed to the service). */
    public static void reportStatus(String id, int status, Context context) {
        ReportHelper.reportAction(id, status, context);
    }

    /** The build has no call that stops the push service, so it is never stopped. */
    public static boolean isStopped(Context context) {
        return false;
    }

    /** Hands the task to DownloadService, under the extra name that the service reads. */
    public static void startDownload(Context context, DownloadTask task) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(DownloadService.strings[1], task);
        context.startService(intent);
    }
}
