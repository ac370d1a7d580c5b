/*
 * Turns PushCallback events from a PushActivity's views into closing that activity and, for some
 * events, reporting an action. Cancel and finish only close it. Acknowledge reports code 1008
 * first. Open-link reports 1005 and launches a VIEW intent for the rich message's link.
 */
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
        // Only a rich push message with a valid link URL is handled; in every other case the call
        // does nothing and the activity stays open.
        if (activity.message.isRichPush())
            if (NetworkUtil.isValidUrl(((RichPushMessage) activity.message).linkUrl)) {
                ServiceInterface.reportAction(activity.msgId, 1005, activity);

                Uri uri = Uri.parse(((RichPushMessage) activity.message).linkUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        uri);

                // These flags start the viewer in a new task and clear any activities above it if
                // it is already running there.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                activity.finish();
            }
    }
}
