package cn.jpush.android.ui;

/** The page listener of a URL message shown full screen. */
final class FullScreenUrlListener extends RichPageListener {

    FullScreenUrlListener(PushActivity activity) {
        super(activity);
    }
}
