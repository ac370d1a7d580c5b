package cn.jpush.android.data;

/**
 * A message that opens a URL: in the app (openMode 0) or in the browser.
 */
public class UrlMessage extends RichPushMessage {

    public String url;
    public int openMode;
}
