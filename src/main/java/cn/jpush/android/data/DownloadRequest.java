package cn.jpush.android.data;

/** A request to download the package at url. */
public class DownloadRequest extends Request {

    public String url;

    public DownloadRequest(String id, String url) {
        super(id, 0);
        this.url = url;
    }
}
