// Stand-in for the OPPO (Heytap) push SDK: the service an app declares to receive the vendor's
// messages. It receives nothing here.
package com.heytap.msp.push.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CompatibleDataMessageCallbackService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
