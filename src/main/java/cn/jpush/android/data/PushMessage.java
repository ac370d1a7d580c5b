package cn.jpush.android.data;

/** A message whose body is downloaded. */
public class PushMessage extends DownloadTask {

    private static final long serialVersionUID = 1L;

    public String md5;
}
