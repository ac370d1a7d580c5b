package cn.jpush.android.core;

import java.io.Serializable;

/**
 * The icon and banner of a rich page, each a local file or a URL.
 */
public class NotificationInfo implements Serializable {

    public String iconPath;
    public String iconUrl;
    public String bannerPath;
    public String bannerUrl;
}
