// Stand-in for the old OPPO (coloros) push SDK's service, which the newer SDK still accepts: the
// vendor calls processMessage; nothing is left for the base class to do here.
package com.coloros.mcssdk;

import android.content.Context;

import com.coloros.mcssdk.mode.AppMessage;
import com.coloros.mcssdk.mode.CommandMessage;
import com.coloros.mcssdk.mode.SptDataMessage;
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService;

public class PushService extends CompatibleDataMessageCallbackService {
    public void processMessage(Context context, CommandMessage message) {
    }

    public void processMessage(Context context, AppMessage message) {
    }

    public void processMessage(Context context, SptDataMessage message) {
    }
}
