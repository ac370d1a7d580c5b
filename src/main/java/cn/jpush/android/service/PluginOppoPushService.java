package cn.jpush.android.service;

import android.content.Context;

import cn.jpush.android.helper.Logger;

import com.coloros.mcssdk.PushService;
import com.coloros.mcssdk.mode.AppMessage;
import com.coloros.mcssdk.mode.CommandMessage;
import com.coloros.mcssdk.mode.SptDataMessage;

/**
 * Registered in the manifest under this class name. OPushHelper accepts it as an enabled service
 * extending CompatibleDataMessageCallbackService; without one, OPPO push is reported as unsupported.
 */
public class PluginOppoPushService extends PushService{
	
	private static final String TAG = "PluginOppoPushService";
	
    @Override
    public void processMessage(Context context, CommandMessage commandMessage) {
    	Logger.dd(TAG, "processMessage " + commandMessage);
    	  // Each override only logs; the super call must stay so the SDK still handles the
    	  // message.
    	  super.processMessage(context, commandMessage);
    }

    @Override
    public void processMessage(Context context, AppMessage message) {
    	Logger.dd(TAG, "processMessage " + message);
    	super.processMessage(context, message);
    }

    @Override
    public void processMessage(Context context, SptDataMessage message) {
    	Logger.dd(TAG, "processMessage " +message);
    	super.processMessage(context, message);
    }
}
