/*
 * Declares the callbacks an implementer receives for in-app message events: arrival, dismissal,
 * click, display errors and key presses, each reporting its cause as an int.
 */
package cn.jpush.android.api;

public interface InAppMessagingDisplayCallbacks {

    interface InAppMessingType {
    }

    /**
     * 收到应用内消息时调用
     */
    boolean onReceiveInAppMessage(int type);

    /**
     * 应用内消息展示消失触发
     */
    interface InAppMessagingDismissType {
    }
    void messageDismissed(int dismissType);

    /**
     * 应用内消息点击事件触发
     */
    void messageClicked();

    /**
     * 应用内消息展示异常原因
     */
    interface InAppMessagingErrorReason {
    }
    /**
     * The failure comes as an int reason code, not as an exception object.
     */
    void displayErrorEncountered(int errorReason);

    /**
     * 应用内消息按键事件触发
     *
     * eg: 点击返回键或菜单键
     */
    void onMessageKeyEvent(int keyCode);
}
