/*
 * Receives the OPPO push client's asynchronous results and turns a successful registration into a
 * token-registration action for the JPush side. When onRegister gets code 0, it packs the register
 * ID as "token" and the platform byte 4 into a Bundle. It then passes that Bundle with
 * "action_register_token" to OPushManager.doAction, using the application context held in a static
 * field of OPushHelper. Any other code is logged and dropped, and no state is kept in this class
 * between callbacks.
 */
package cn.jpush.android.service;

import android.os.Bundle;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.thridpush.oppo.OPushManager;
import cn.jpush.android.thridpush.oppo.OPushHelper;

import com.coloros.mcssdk.callback.PushAdapter;
import com.coloros.mcssdk.mode.SubscribeResult;

import java.util.List;

/**
 * Registration callback handed to the OPPO push client by OPushHelper.register. Only onRegister
 * acts on its result; every other callback just logs.
 */
public class OPushCallback extends PushAdapter {

    private static final String TAG = "OPushCallback";

    @Override
    public void onRegister(int code, String registerID) {
        // Any nonzero code counts as failure; the registerID is then only logged, so no token
        // reaches OPushManager.
        if (code != 0) {
            Logger.dd(TAG, "OPush register failed:" + registerID);
            return;
        }
        Logger.dd(TAG, "OPush registerID is " + registerID);
        Bundle data = new Bundle();
        data.putString("token", registerID);
        // Same value that OPushHelper.getPlatform returns, so the token and the helper report one
        // platform.
        data.putByte("platform", (byte) 4);
        // appContext is set by OPushHelper.init, which register runs before registering this
        // callback.
        OPushManager.doAction(OPushHelper.appContext, "action_register_token", data);
    }

    @Override
    public void onUnRegister(int code) {
        Logger.dd(TAG, "onUnRegister is called");
    }

    @Override
    public void onGetAliases(int code, List<SubscribeResult> result) {
        Logger.dd(TAG, "onGetAliases is called");
    }

    @Override
    public void onSetAliases(int code, List<SubscribeResult> result) {
        Logger.dd(TAG, "onSetAliases is called");
    }

    @Override
    public void onUnsetAliases(int code, List<SubscribeResult> result) {
        Logger.dd(TAG, "onUnsetAliases is called");
    }

    @Override
    public void onSetUserAccounts(int code, List<SubscribeResult> result) {
        Logger.dd(TAG, "onSetUserAccounts is called");
    }

    @Override
    public void onUnsetUserAccounts(int code, List<SubscribeResult> result) {
        Logger.dd(TAG, "onUnsetUserAccounts is called");
    }

    @Override
    public void onGetUserAccounts(int code, List<SubscribeResult> result) {
        Logger.dd(TAG, "onGetUserAccounts is called");
    }

    @Override
    public void onSetTags(int code, List<SubscribeResult> result) {
        Logger.dd(TAG, "onSetTags is called");
    }

    @Override
    public void onUnsetTags(int code, List<SubscribeResult> result) {
        Logger.dd(TAG, "onUnsetTags is called");
    }

    @Override
    public void onGetTags(int code, List<SubscribeResult> result) {
        Logger.dd(TAG, "onGetTags is called");
    }

    @Override
    public void onGetPushStatus(final int code, int status) {
        Logger.dd(TAG, "onGetPushStatus is called");
    }

    @Override
    public void onSetPushTime(int code, String result) {
        Logger.dd(TAG, "onSetPushTime is called");
    }

    @Override
    public void onGetNotificationStatus(int code, int status) {
        Logger.dd(TAG, "onGetNotificationStatus is called");
    }
}
