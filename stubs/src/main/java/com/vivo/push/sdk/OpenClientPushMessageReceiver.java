// Stand-in for the vivo push SDK's receiver that an app extends. The stand-in PushClient calls its
// members directly; it reads no broadcast of its own.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UnvarnishedMessage;
import com.vivo.push.subscribedialog.ChannelOperation;

import java.util.List;

public class OpenClientPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void onReceiveRegId(Context context, String regId) {
    }

    public void onTransmissionMessage(Context context, UnvarnishedMessage message) {
    }

    public void onCallMessage(CallMessage message) {
    }

    public void onSubscribeDialogResult(int result, List<ChannelOperation> operations) {
    }
}
