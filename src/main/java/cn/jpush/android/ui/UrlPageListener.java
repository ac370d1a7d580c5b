package cn.jpush.android.ui;

/** The page listener of a URL message shown in a RichPushView. */
final class UrlPageListener extends RichPageListener {

    UrlPageListener(PushActivity activity) {
        super(activity);
    }
}
