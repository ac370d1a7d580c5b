package cn.jpush.android.api;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import cn.jpush.android.Constants;
import cn.jpush.android.cache.Key;
import cn.jpush.android.cache.Sp;
import cn.jpush.android.data.JPushConfig;
import cn.jpush.android.helper.JCoreHelper;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.local.JPushConstants;
import cn.jpush.android.thirdpush.fcm.FCMPushManager;
import cn.jpush.android.thirdpush.honor.HonorPushManager;
import cn.jpush.android.thirdpush.huawei.HWPushManager;
import cn.jpush.android.thirdpush.nio.NioPushManager;
import cn.jpush.android.thirdpush.vivo.VivoPushManager;
import cn.jpush.android.thridpush.oppo.OPushManager;

/**
 * The SDK's start.
 */
public class JPushInterface {
    private static final String TAG = "JPushInterface";
    private static JThirdPlatFormInterface[] channels = {};

    public static void init(Context context) {
        init(context, null);
    }

    /**
     * Keeps the app context and the app key (for the core's static settings), follows the app's activities
     * (LifecycleHelper) and sets each vendor channel going: init, then register where the
     * device supports it.
     */
    public static void init(Context context, JPushConfig config) {
        Context app = JPushConstants.getAppContext(context);
        if (app == null) {
            Logger.w(TAG, "init: context was null");
            return;
        }
        Constants.appContext = app;
        cn.jpush.android.JPushConfig.appKey = JCoreHelper.getAppKey(app);
        if (app instanceof Application) {
            LifecycleHelper.registerCallbacks((Application) app);
        }
        Bundle bundle = config == null ? null : config.getThirdPushConfig();
        channels = new JThirdPlatFormInterface[]{new OPushManager(), new VivoPushManager(),
                new HonorPushManager(), new FCMPushManager(), new HWPushManager(), new NioPushManager()};
        for (JThirdPlatFormInterface channel : channels) {
            try {
                channel.init(app);
                boolean supported = channel.isSupport(app);
                Logger.d(TAG, channel.getRomName() + (supported ? " supported, registering" : " not supported"));
                if (supported) {
                    channel.register(app, bundle);
                }
            } catch (Throwable e) {
                Logger.w(TAG, channel.getRomName() + " start error:" + e);
            }
        }
    }

    /** Stops each channel that init set going and keeps the stopped state. */
    public static void stopPush(Context context) {
        Sp.set(context, Key.PushStopped().set(1));
        for (JThirdPlatFormInterface channel : channels) {
            channel.stopPush(context);
        }
    }

    /** Resumes each channel that init set going and clears the stopped state. */
    public static void resumePush(Context context) {
        Sp.set(context, Key.PushStopped().set(0));
        for (JThirdPlatFormInterface channel : channels) {
            channel.resumePush(context);
        }
    }

    public static boolean isPushStopped(Context context) {
        return Sp.get(context, Key.PushStopped()) == 1;
    }

    private static final PushNotificationBuilder DEFAULT_BUILDER = new PushNotificationBuilder();

    /** The builder for a message's builder id; the build holds only the default builder. */
    public static PushNotificationBuilder getNotificationBuilder(int builderId) {
        return DEFAULT_BUILDER;
    }

    /** Whether the app set its own builder for the id; no call in the build sets one. */
    public static boolean isCustomBuilder(int builderId) {
        return getNotificationBuilder(builderId) != DEFAULT_BUILDER;
    }
}
