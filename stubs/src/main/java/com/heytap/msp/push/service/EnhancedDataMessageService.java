// Stand-in for the OPPO (Heytap) push SDK: the service that receives enhanced and callkit messages.
// The vendor calls its members; here a test does.
package com.heytap.msp.push.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.heytap.msp.push.mode.CallkitDataMessage;
import com.heytap.msp.push.mode.EnhanceDataMessage;

public class EnhancedDataMessageService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected void onMessageReceived(EnhanceDataMessage message) {
    }

    public void onCallkitMessageReceived(CallkitDataMessage message) {
    }

    protected void onMessageHandleError(Exception e) {
    }
}
