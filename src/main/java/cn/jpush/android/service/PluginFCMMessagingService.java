/*
 * Receives Firebase callbacks and forwards them to FCMPushHelper. A new token goes to
 * registration. Each message goes on as its data map in JSON, with its id, a notification id
 * derived from that id and the arrived action.
 */
package cn.jpush.android.service;

import org.json.JSONObject;

import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.thirdpush.fcm.FCMPushHelper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Hands what Firebase delivers to FCMPushHelper: a new token, and each message as arrived.
 */
public class PluginFCMMessagingService extends FirebaseMessagingService {

	@Override
	public void onNewToken(String token) {
		FCMPushHelper.registerToken(getApplicationContext(), token);
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		String msgId = message.getMessageId();
		FCMPushHelper.dispatchMessage(getApplicationContext(), new JSONObject(message.getData()).toString(), msgId,
				JThirdPlatFormInterface.getNofiticationID(msgId, 0), "action_notification_arrived");
	}
}
