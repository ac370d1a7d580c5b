package cn.jpush.android.ui;

import android.content.DialogInterface;

import cn.jpush.android.service.ServiceInterface;

/**
 * Declines the dialog that a message from a notification raises: reported as cancelled, the screen closes.
 */
final class NegativeClickListener implements DialogInterface.OnClickListener {

    final PushActivity activity;

    NegativeClickListener(PushActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ServiceInterface.reportAction(activity.msgId, 1006, activity);
        activity.finish();
    }
}
