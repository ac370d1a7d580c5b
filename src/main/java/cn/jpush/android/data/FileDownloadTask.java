package cn.jpush.android.data;

/** A file to download. */
public class FileDownloadTask extends DownloadTask {

    private static final long serialVersionUID = 1L;

    public String filePath;
}
