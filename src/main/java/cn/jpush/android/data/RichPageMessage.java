package cn.jpush.android.data;

import cn.jpush.android.core.NotificationInfo;

/**
 * A rich page: a web page (contentType 1) or a page built from its header, body, image and buttons (contentType 0).
 */
public class RichPageMessage extends RichPushMessage {

    public int contentType;
    public Page page;

    public static class Page extends NotificationInfo {
        public String url;
        public String localPath;
        public String title;
        public String content;
        public String imageUrl;
        public String positiveText;
        public String negativeText;
        public int backgroundStyle;
    }
}
