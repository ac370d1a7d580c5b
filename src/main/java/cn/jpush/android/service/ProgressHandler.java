/*
 * Takes main-looper messages saying a download could not start. Only what 0 is acted on, by
 * logging the missing external storage; other codes are ignored.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jpush.android.helper.Logger;

/** Told on the main thread that a download cannot start (0: no external storage). */
final class ProgressHandler extends Handler {

    final DownloadService service;
    final Context context;

    ProgressHandler(DownloadService service, Context context) {
        super(Looper.getMainLooper());
        this.service = service;
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            Logger.w("DownloadService", "no external storage, download not started");
        }
    }
}
