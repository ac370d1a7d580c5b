package cn.jpush.android.service;

/** Told how a DownloadWorker's download goes. */
public interface DownloadCallback2 {

    /** Every two seconds while downloading. */
    void onProgress(long downloaded, long total);

    /** The file is complete; existed when it was already there. */
    void onDownloaded(String filePath, boolean existed);

    /** The download ended without a file: 1 cancelled, 2 failed, 3 not found. */
    void onFinish(int code);
}
