/*
 * Receives the NIO push service's callbacks and turns them into host SDK actions through
 * NioPushHelper. A successful registration reports code "0" and forwards the registration id as
 * the token, while a registration error reports its numeric type as the code. Pass-through
 * messages are reshaped into a bundle sent via JCore. Notification arrival and click events are
 * forwarded with their msgId, and unregistration and cancel events are only logged. Every outgoing
 * action uses NioPushHelper.appContext, which only init sets.
 */
package cn.jpush.android.thirdpush.nio.helper;

import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JThirdPlatFormInterface;
import cn.jpush.android.helper.Logger;

import com.skyui.push.sdk.IPushCallback;

import org.json.JSONObject;

public class NioPushCallback implements IPushCallback {
    private static final String TAG = "NioPushHelper";

    @Override
    public void onRegister(String rId) {
        Logger.ke(TAG,"onRegister rid="+rId);
        // The success code is sent before the token, and both go through the helper's appContext.
        NioPushHelper.reportError("0");
        NioPushHelper.sendToken(rId);
    }

    @Override
    public void onRegisterError(int errorType, String error) {
        Logger.ke(TAG,"onRegister code="+errorType+" message="+error);
        NioPushHelper.reportError(errorType+"");

    }

    @Override
    public void onUnRegister(String rId) {
        Logger.ke(TAG,"onUnRegister rid="+rId);

    }

    @Override
    public void onUnRegisterError(int errorType, String error) {
        Logger.ke(TAG,"onUnRegisterError code="+errorType+" message="+error);

    }

    @Override
    public void onReceivePassThroughMessage(String msgId, String attribute) {
        Logger.ke(TAG,"onReceivePassThroughMessage msgId="+msgId+" appData="+attribute);

        if(!TextUtils.isEmpty(attribute)){
            try {
                JSONObject json=new JSONObject(attribute);
                Bundle dataBundle=new Bundle();
                // getString throws when appId or senderId is missing, so such a payload ends in
                // the catch below and nothing is sent.
                dataBundle.putString("appId",json.getString("appId"));
                dataBundle.putString("senderId",json.getString("senderId"));
                // Both ids are removed so JMessageExtra carries only the remaining fields, e.g.
                // {"appId":"a","senderId":"s","k":1} yields JMessageExtra {"k":1}.
                json.remove("appId");
                json.remove("senderId");
                dataBundle.putString("JMessageExtra",json.toString());
                // The same platform byte that NioPushHelper.getRomType returns.
                dataBundle.putByte("platform", (byte) 16);
                JThirdPlatFormInterface.sendActionByJCore(NioPushHelper.appContext,dataBundle,"intent.plugin.platform.ON_MESSAGING");
            }catch (Throwable e){
                Logger.ke(TAG,"onNotificationMessageArrived Throwable="+e);
            }
        }
    }

    @Override
    public void onNotificationMessageArrived(String msgId, String appData) {
        Logger.ke(TAG,"onNotificationMessageArrived msgId="+msgId+" appData="+appData);
        NioPushHelper.sendMessageAction(msgId,appData, "action_notification_arrived");

    }

    @Override
    public void onNotificationMessageClicked(int type, String msgId, String appData) {
        // The click type is only logged; arrival and click build the same bundle and differ only
        // in the action name.
        Logger.ke(TAG,"onNotificationMessageClicked msgId="+msgId+" appData="+appData+" clickType="+type);
        NioPushHelper.sendMessageAction(msgId,appData, "action_notification_clicked");
    }

    @Override
    public void onNotificationMessageCancel(String pushId, String notificationId) {
        Logger.ke(TAG,"onNotificationMessageCancel msgId="+pushId+" appData="+notificationId);

    }
}
