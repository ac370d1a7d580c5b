package cn.jpush.android.ui;

import cn.jpush.android.data.NetworkUtil;
import cn.jpush.android.data.RichPageMessage;
import cn.jpush.android.service.ServiceInterface;

/**
 * The buttons of a rich page: the negative one cancels, the positive one opens the page's link,
 * or closes the page when it has none.
 */
final class RichPageActionListener implements PushCallback {

    final PushActivity activity;
    final RichPageMessage message;

    RichPageActionListener(PushActivity activity, RichPageMessage message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void onCancel() {
        ServiceInterface.reportAction(activity.msgId, 1006, activity);
        activity.listener.onCancel();
    }

    @Override
    public void onFinish() {
        activity.listener.onFinish();
    }

    @Override
    public void onAcknowledge() {
        if (NetworkUtil.isValidUrl(message.linkUrl)) {
            activity.listener.onOpenLink();
        } else {
            activity.listener.onAcknowledge();
        }
    }

    @Override
    public void onOpenLink() {
        activity.listener.onOpenLink();
    }
}
