package cn.jpush.android;

/** A download that cannot go on (a bad length, a cancel). */
public class DownloadException extends Exception {

    public DownloadException(String message) {
        super(message);
    }
}
