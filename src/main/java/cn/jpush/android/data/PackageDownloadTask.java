package cn.jpush.android.data;

/** An app package (apk) to download and install. */
public class PackageDownloadTask extends DownloadTask {

    private static final long serialVersionUID = 1L;

    public String md5;
    public String filePath;
    public String packageName;
    /** The installed app that makes the download needless, and its least version code. */
    public String checkPackageName;
    public int checkVersion;
    public boolean showNotification = true;
    public boolean autoInstall;
    public boolean hasExtraInfo;
    public String extraInfo;
}
