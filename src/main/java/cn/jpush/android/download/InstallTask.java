/*
 * Runs one download on its own thread. The file path is chosen first when the task has none; then
 * bytes stream into the ".tmp" file while progress is reported. pauseDownload, resumeDownload and
 * cancelDownload are called from other threads and meet the loop through the object's monitor.
 * DownloadManager gets the thread from the constructor and has it back in finally, before the
 * final status goes out.
 */
package cn.jpush.android.download;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.manager.DownloadManager;
import cn.jpush.android.utils.AppUtils;
import cn.jpush.android.utils.FileUtils;
import cn.jpush.android.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a task's APK from its url into a ".tmp" file beside its path (a resume asks for the
 * rest by Range), renames it when complete and hands each status change to the handler
 * (what = status, obj = task). It can be paused, resumed and canceled while it runs.
 */
public class InstallTask extends Thread {

    private final Context context;
    private final DownloadTask task;
    private final Handler handler;
    /**
     * Read and written only under the monitor, in waitWhilePaused and in pauseDownload and
     * resumeDownload.
     */
    private boolean paused;
    /**
     * Volatile because the loop reads it outside the monitor.
     */
    private volatile boolean canceled;

    /**
     * Registration happens at construction, before start, so the download manager can reach the
     * thread as soon as it exists.
     */
    public InstallTask(Context context, DownloadTask task, Handler handler) {
        super("download");
        this.context = context;
        this.task = task;
        this.handler = handler;
        DownloadManager.getInstance().onStart(task.key, this);
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        // Stays 5, failed, when anything throws or the finished file can't be renamed.
        int result = 5;
        try {
            if (TextUtils.isEmpty(task.filePath)) {
                // The file name comes from the md5 of the key, so one key always maps to the same
                // file and the same partial ".tmp" file.
                task.filePath = FileUtils.getFile(context, "download_" + AppUtils.md5(task.key) + ".apk").getAbsolutePath();
            }
            File tmp = new File(task.filePath + ".tmp");
            // The length of a partial file from an earlier run is where the download resumes; a
            // missing file gives 0.
            long done = tmp.length();
            conn = (HttpURLConnection) new URL(task.url).openConnection();
            if (done > 0) {
                conn.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("http " + code);
            }
            // A server that ignores Range answers 200 with the whole file, so the count restarts
            // and the stream below overwrites the partial file instead of appending to it.
            if (code == HttpURLConnection.HTTP_OK) {
                done = 0;
            }
            // Total is the whole file's size: 4000 bytes already on disk plus a 206 reply of 6000
            // gives 10000. An unknown length gives -1, and progress then stays at 0.
            long total = conn.getContentLength() < 0 ? -1 : done + conn.getContentLength();
            in = conn.getInputStream();
            out = new FileOutputStream(tmp, done > 0);
            send(3);
            byte[] buffer = new byte[8192];
            int n;
            // Cancel is checked before each read, so it takes effect at the next buffer.
            while (!canceled && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                // With total 10000 and done 4500, progress is 45; a message goes out only when
                // that whole percentage changes.
                int progress = total > 0 ? (int) (done * 100 / total) : 0;
                if (progress != task.progress) {
                    task.progress = progress;
                    send(3);
                }
                waitWhilePaused();
            }
            out.close();
            // A canceled download deletes its partial file, so the next run starts from byte 0.
            if (canceled) {
                tmp.delete();
                result = 7;
            } else if (tmp.renameTo(new File(task.filePath))) {
                result = 4;
            }
        } catch (Throwable e) {
            Logger.error("InstallTask", "download failed, url: " + task.url + ", " + e.getMessage());
        } finally {
            IoUtils.close(out);
            IoUtils.close(in);
            if (conn != null) {
                conn.disconnect();
            }
            // The task is handed back before the final status is sent.
            DownloadManager.getInstance().onEnd(task.key, this);
        }
        send(result);
    }

    /**
     * Sends 8 once when it starts to wait and 3 when resumed; a cancel during the pause ends the
     * wait without sending 3, and the loop then stops.
     */
    private synchronized void waitWhilePaused() throws InterruptedException {
        if (!paused || canceled) {
            return;
        }
        send(8);
        while (paused && !canceled) {
            wait();
        }
        if (!canceled) {
            send(3);
        }
    }

    public synchronized void pauseDownload() {
        paused = true;
    }

    public synchronized void resumeDownload() {
        paused = false;
        notifyAll();
    }

    /**
     * notifyAll wakes a paused thread so that it can see the cancel and stop.
     */
    public synchronized void cancelDownload() {
        canceled = true;
        notifyAll();
    }

    /**
     * The status is written into the live task first, so later snapshots and the final toJson
     * carry it.
     */
    private void send(int status) {
        task.status = status;
        //a snapshot, so that each message keeps the state it was sent with
        handler.sendMessage(handler.obtainMessage(status, DownloadTask.fromJson(task.toJson())));
    }
}
