package cn.jpush.android.data;

import java.io.Serializable;

/**
 * A pushed message that the SDK shows or downloads; the subclasses say what is downloaded.
 */
public class DownloadTask implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;
    public String messageId;
    /** An id that replaces messageId for the notification, so a new message replaces an older one. */
    public String overrideId;
    public String url;
    public String title;
    public String content;
    public String extra;
    public String imagePath;
    public String appPackage;
    public String displayType;
    public int type;
    public int builderId;
    /** 0 ongoing, 1 auto cancel, 2 no clear. */
    public int flagType = 1;
    public boolean alertEnabled = true;
    public boolean showAllowed = true;
    public boolean silent;
    public boolean shortcut;
    public boolean downloadDisabled;
    public boolean reportDownload;
    public boolean readyToDispatch = true;
    public int downloadState;
    public int retryTimes = 3;

    public String getUrl() {
        return url;
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isShortcut() {
        return shortcut;
    }

    public boolean isRichPush() {
        return this instanceof RichPushTask;
    }

    public boolean isResource() {
        return this instanceof RichPushTask;
    }

    public boolean isPackage() {
        return this instanceof PackageDownloadTask;
    }

    public boolean isPackageTask() {
        return isPackage();
    }

    public boolean isFileTask() {
        return this instanceof FileDownloadTask;
    }

    public boolean isPushMessage() {
        return this instanceof PushMessage;
    }
}
