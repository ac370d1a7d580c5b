// Stand-in for the NIO push SDK's callback.
package com.skyui.push.sdk;

public interface IPushCallback {
    void onRegister(String rId);

    void onRegisterError(int errorType, String error);

    void onUnRegister(String rId);

    void onUnRegisterError(int errorType, String error);

    void onReceivePassThroughMessage(String msgId, String attribute);

    void onNotificationMessageArrived(String msgId, String appData);

    void onNotificationMessageClicked(int type, String msgId, String appData);

    void onNotificationMessageCancel(String pushId, String notificationId);
}
