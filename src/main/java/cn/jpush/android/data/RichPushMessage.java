package cn.jpush.android.data;

/**
 * A message with rich content: a resource fetched beforehand and a link it may open.
 */
public class RichPushMessage extends NotificationCallback {

    public String resourceUrl;
    /** 1 when the resource has been fetched. */
    public int resourceState;
    public String localPath;
    public String linkUrl;
}
