package cn.jpush.android.service;

import android.os.Bundle;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.thridpush.oppo.OPushManager;
import cn.jpush.android.thridpush.oppo.OPushHelper;

import com.coloros.mcssdk.callback.PushAdapter;
import com.coloros.mcssdk.mode.SubscribeResult;

import java.util.List;

/**
 * Registration callback handed to the OPPO push client by OPushHelper.register2. Only onRegister
 * acts on its result; every other callback just logs.
 */
public class OPushCallback extends PushAdapter {

    private static final String TAG = "OPushCallback";

    @Override
    public void onRegister(int code, String registerID) {
        // A non-zero code means registration failed. Nothing is forwarded, so no token reaches
        // OPushManager.
        if (code != 0) {
            Logger.dd(TAG, "OPush register failed:" + registerID);
            return;
        }
        Logger.dd(TAG, "OPush registerID is " + registerID);
        Bundle data = new Bundle();
        data.putString("token", registerID);
        // Platform byte 4 must match OPushHelper.getPlatform so the token is attributed to this
        // channel.
        data.putByte("platform", (byte) 4);
        // appContext is set by OPushHelper.init, which register2 runs before registering this
        // callback.
        OPushManager.doAction(OPushHelper.appContext, "action_register_token", data);
    }

    @Override
    public void onUnRegister(int i) {
        Logger.dd(TAG, "onUnRegister is called");
    }

    @Override
    public void onGetAliases(int i, List<SubscribeResult> list) {
        Logger.dd(TAG, "onGetAliases is called");
    }

    @Override
    public void onSetAliases(int i, List<SubscribeResult> list) {
        Logger.dd(TAG, "onSetAliases is called");
    }

    @Override
    public void onUnsetAliases(int i, List<SubscribeResult> list) {
        Logger.dd(TAG, "onUnsetAliases is called");
    }

    @Override
    public void onSetUserAccounts(int i, List<SubscribeResult> list) {
        Logger.dd(TAG, "onSetUserAccounts is called");
    }

    @Override
    public void onUnsetUserAccounts(int i, List<SubscribeResult> list) {
        Logger.dd(TAG, "onUnsetUserAccounts is called");
    }

    @Override
    public void onGetUserAccounts(int i, List<SubscribeResult> list) {
        Logger.dd(TAG, "onGetUserAccounts is called");
    }

    @Override
    public void onSetTags(int i, List<SubscribeResult> list) {
        Logger.dd(TAG, "onSetTags is called");
    }

    @Override
    public void onUnsetTags(int i, List<SubscribeResult> list) {
        Logger.dd(TAG, "onUnsetTags is called");
    }

    @Override
    public void onGetTags(int i, List<SubscribeResult> list) {
        Logger.dd(TAG, "onGetTags is called");
    }

    @Override
    public void onGetPushStatus(final int i, int i1) {
        Logger.dd(TAG, "onGetPushStatus is called");
    }

    @Override
    public void onSetPushTime(int i, String s) {
        Logger.dd(TAG, "onSetPushTime is called");
    }

    @Override
    public void onGetNotificationStatus(int i, int i1) {
        Logger.dd(TAG, "onGetNotificationStatus is called");
    }
}
