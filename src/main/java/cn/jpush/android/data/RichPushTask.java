package cn.jpush.android.data;

import java.util.ArrayList;

/** A rich message: a page (targetUrl) and the resources it loads. */
public class RichPushTask extends DownloadTask {

    private static final long serialVersionUID = 1L;

    /** How the page is shown: 0 and 4 in the app, 2 a rich page, 3 an activity. */
    public int displayType;
    public String targetUrl;
    public ArrayList<String> resourceUrls = new ArrayList<>();
}
