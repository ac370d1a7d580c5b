package cn.jpush.android.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Puts an image that LoadImageThread fetched into its view: 0 the icon, 1 the banner.
 */
final class RichPushHandler extends Handler {

    private final RichPushView view;

    RichPushHandler(RichPushView view) {
        super(Looper.getMainLooper());
        this.view = view;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            view.iconView.setImageBitmap(view.iconBitmap);
        } else if (msg.what == 1) {
            view.bannerView.setImageBitmap(view.bannerBitmap);
        }
    }
}
