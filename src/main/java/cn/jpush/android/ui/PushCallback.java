package cn.jpush.android.ui;

/**
 * What the user does on a push screen.
 */
interface PushCallback {

    void onCancel();

    void onFinish();

    void onAcknowledge();

    void onOpenLink();
}
