/*
 * On confirm, copies the activity's current intent and adds the message and a false flag under two
 * keys from PushActivity.strings. The copy goes straight to onNewIntent, so the same activity
 * handles the message again.
 */
package cn.jpush.android.ui;

import android.content.DialogInterface;
import android.content.Intent;

import cn.jpush.android.data.NotificationCallback;

/**
 * Confirms the dialog that a message from a notification raises: the message is then shown.
 */
final class PositiveClickListener implements DialogInterface.OnClickListener {

    final PushActivity activity;
    final NotificationCallback message;

    PositiveClickListener(PushActivity activity, NotificationCallback message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Copying keeps every extra of the original intent.
        Intent intent = new Intent(activity.getIntent());
        intent.putExtra(PushActivity.strings[0], message);
        intent.putExtra(PushActivity.strings[14], false);
        activity.onNewIntent(intent);
    }
}
