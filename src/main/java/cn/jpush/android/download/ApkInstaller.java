/*
 * Copies an APK file into a new full-install PackageInstaller session and commits it. The commit
 * returns before the install ends; the result arrives later as a broadcast with
 * ACTION_INSTALL_STATUS. Any failure while creating, writing or committing is thrown to the
 * caller, and msgId is only logged.
 */
package cn.jpush.android.download;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import cn.jpush.android.helper.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs an APK through a PackageInstaller session; the system's answer (such as the user's
 * confirmation) comes back to DownloadNotifier.ClickReceiver.
 */
public class ApkInstaller {

    /**
     * ClickReceiver compares each incoming action with this value to tell installer results from
     * notification taps.
     */
    public static final String ACTION_INSTALL_STATUS = "download_internal_install_status";

    /** True when the session is committed. */
    public static boolean install(Context context, String path, String msgId) throws Exception {
        File apk = new File(path);
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // Each call opens a new session; its id also serves as the PendingIntent request code, so
        // the result intents of concurrent installs stay apart.
        int sessionId = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            // The size given to openWrite is the file's length, so the installer knows how many
            // bytes to expect under the name "base.apk".
            try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // fsync forces the written bytes to storage before commit reads them.
                session.fsync(out);
            }
            Intent status = new Intent(context, DownloadNotifier.ClickReceiver.class).setAction(ACTION_INSTALL_STATUS);
            // The intent must be mutable because the installer fills in EXTRA_STATUS and, when the
            // user has to confirm, EXTRA_INTENT.
            PendingIntent receiver = PendingIntent.getBroadcast(context, sessionId, status, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // The session is closed by try-with-resources only after commit.
            session.commit(receiver.getIntentSender());
        }
        Logger.debug("ApkInstaller", "install session " + sessionId + " committed, msgId: " + msgId);
        return true;
    }
}
