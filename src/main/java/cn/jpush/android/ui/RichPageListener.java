package cn.jpush.android.ui;

import cn.jpush.android.api.PushHelper;

/**
 * Listens to the page of a PushActivity: a page that fails to load closes the screen and its notification.
 */
class RichPageListener {

    final PushActivity activity;

    RichPageListener(PushActivity activity) {
        this.activity = activity;
    }

    void onPageError(String url) {
        PushHelper.clearNotification(activity, activity.msgId, 0);
        activity.finish();
    }
}
