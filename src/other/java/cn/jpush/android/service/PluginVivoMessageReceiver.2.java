/*
 * Forwards each registration id the vivo SDK delivers to the core through
 * VivoPushHelper.sendToken, and the helper's support check requires a manifest entry for such a
 * subclass.
 */
package cn.jpush.android.service;

import android.content.Context;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.thirdpush.vivo.helper.VivoPushHelper;

import com.vivo.push.sdk.OpenClientPushMessageReceiver;

public class PluginVivoMessageReceiver extends OpenClientPushMessageReceiver {
    @Override
public void onReceiveRegId(Context context, String regId) {
    	Logger.kd("PushMessageReceiver", "Vivo regId:" + regId);
    	// Errors are logged rather than thrown, so the SDK callback finishes normally.
    	try {
    		VivoPushHelper.sendToken(regId, context);
    	}catch (Throwable th) {
    		Logger.kw("PushMessageReceiver", "onReceiveRegId error#", th);
    	}
    }


}
