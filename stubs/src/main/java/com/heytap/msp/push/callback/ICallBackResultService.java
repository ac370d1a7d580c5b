// Stand-in for the OPPO (Heytap) push SDK's result callback: only the members this project calls.
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    void onRegister(int code, String registerId, String packageName, String extra);

    void onUnRegister(int code, String message, String extra);

    void onGetPushStatus(int code, int status);

    void onSetPushTime(int code, String result);

    void onGetNotificationStatus(int code, int status);

    void onError(int code, String message, String info, String extra);
}
