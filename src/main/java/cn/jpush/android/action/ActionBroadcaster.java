package cn.jpush.android.action;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.data.PushEntity;

import java.util.Iterator;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Hands a message's actions (arrived, opened, dismissed, button) to the app: as a broadcast, or as
 * an intent to the app's activity that declares the action.
 */
public final class ActionBroadcaster {

    private ActionBroadcaster() {
    }

    public static Intent buildActionIntent(Context context, String action, PushEntity entity) {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        if (entity != null) {
            intent.putExtra("msg_id", entity.msgId).putExtra("title", entity.title)
                    .putExtra("content", entity.content).putExtra("extras", entity.extras)
                    .putExtra("platform", entity.platform);
        }
        return intent;
    }

    public static Intent buildActionIntentFromJson(Context context, String action, JSONObject json) {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, json.optString(key));
        }
        return intent;
    }

    public static PendingIntent buildPendingIntent(Context context, Intent intent) {
        int requestCode = Objects.hash(intent.getAction(), intent.getStringExtra("msg_id"));
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Broadcasts the action to the app, with the extras of {@code extra} when it is given. */
    public static void sendAction(Context context, String action, PushEntity entity, Intent extra) {
        Intent intent = buildActionIntent(context, action, entity);
        if (extra != null && extra.getExtras() != null) {
            intent.putExtras(extra.getExtras());
        }
        context.sendBroadcast(intent);
    }

    public static int computeNotificationId(String msgId, byte platform) {
        return Objects.hash(msgId, platform);
    }

    /**
     * 1 when the app may post notifications, 0 when the user turned them off, -1 when unknown.
     */
    public static int getNotificationState(Context context) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return manager.areNotificationsEnabled() ? 1 : 0;
        } catch (Throwable e) {
            return -1;
        }
    }
}
