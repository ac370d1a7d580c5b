package cn.jpush.android.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Shows the message of a PushActivity: 0 and 2 a rich page, 4 a URL message.
 */
final class PushHandler extends Handler {

    private final PushActivity activity;

    PushHandler(PushActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0 || msg.what == 2) {
            PushActivity.showRichPage(activity);
        } else if (msg.what == 4) {
            PushActivity.showUrlPage(activity);
        }
    }
}
