/*
 * Gives DownloadService a handler on the main looper, so work posted through it runs on the UI
 * thread.
 */
package cn.jpush.android.service;

import android.os.Handler;
import android.os.Looper;

/** DownloadService's handler on the main thread. */
final class UiHandler extends Handler {

    final DownloadService service;

    UiHandler(DownloadService service) {
        super(Looper.getMainLooper());
        this.service = service;
    }
}
