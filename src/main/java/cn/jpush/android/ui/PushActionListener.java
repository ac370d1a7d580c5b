package cn.jpush.android.ui;

import android.content.Intent;
import android.net.Uri;

import cn.jpush.android.data.NetworkUtil;
import cn.jpush.android.data.RichPushMessage;
import cn.jpush.android.service.ServiceInterface;

final class PushActionListener implements PushCallback {
    final PushActivity activity;

    PushActionListener(PushActivity pushActivity) {
        activity = pushActivity;
    }

    @Override
    public final void onCancel() {
        activity.finish();
    }

    @Override
    public final void onFinish() {
        activity.finish();
    }

    @Override
    public final void onAcknowledge() {
        ServiceInterface.reportAction(activity.msgId, 1008, activity);
        activity.finish();
    }

    @Override
    public final void onOpenLink() {
        if (activity.message.isRichPush())
            if (NetworkUtil.isValidUrl(((RichPushMessage) activity.message).linkUrl)) {
                ServiceInterface.reportAction(activity.msgId, 1005, activity);

                Uri localUri = Uri.parse(((RichPushMessage) activity.message).linkUrl);
                Intent localIntent = new Intent("android.intent.action.VIEW",
                        localUri);

                localIntent.setFlags(335544320);
                activity.startActivity(localIntent);
                activity.finish();
            }
    }
}
