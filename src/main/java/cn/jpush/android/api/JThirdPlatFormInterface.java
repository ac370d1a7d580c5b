package cn.jpush.android.api;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.math.BigInteger;
import java.security.MessageDigest;

import cn.jpush.android.cache.Key;
import cn.jpush.android.cache.Sp;
import cn.jpush.android.data.PushEntity;
import cn.jpush.android.data.PushEntityProcessor;
import cn.jpush.android.floatcontent.FloatContentStore;
import cn.jpush.android.floatmanager.FloatMessageManager;
import cn.jpush.android.helper.Logger;

/**
 * A vendor push channel, and the core's side that the channels hand their results to.
 */
public abstract class JThirdPlatFormInterface {
    private static final String TAG = "JThirdPlatFormInterface";

    public abstract void init(Context context);

    public abstract String getToken(Context context);

    public abstract boolean isSupport(Context context);

    public abstract byte getRomType(Context context);

    public abstract String getRomName();

    public abstract String getAppkey(Context context);

    public abstract String getAppId(Context context);

    public abstract boolean isNeedClearToken(Context context);

    public void register(Context context) {
    }

    public void register(Context context, Bundle bundle) {
        register(context);
    }

    public boolean unregister(Context context) throws Throwable {
        return false;
    }

    public int getVoipSupportStatus(Context context) {
        return 1;
    }

    public Object handleThirdAction(int action, Bundle extras, Context context) {
        return null;
    }

    public void stopPush(Context context) {
    }

    public void resumePush(Context context) {
    }

    public void clearNotification(Context context, int notificationId) {
    }

    public void clearAllNotification(Context context) {
    }

    public boolean needSendToMainProcess() {
        return false;
    }

    /**
     * A channel's result: a token is stored under its platform, every other action is logged.
     */
    public static void doAction(Context context, String action, Bundle bundle) {
        Logger.d(TAG, "doAction " + action + " " + bundle);
        if ("action_register_token".equals(action) && context != null && bundle != null) {
            Sp.set(context, Key.ThirdPush_RegID(bundle.getByte("platform")).set(bundle.getString("token")));
        }
    }

    /**
     * A message that a channel's component received: a pushed message goes to the float message
     * when it carries one, else to a plain notification; other actions are handled as doAction.
     */
    public static void sendActionByJCore(Context context, Bundle bundle, String action) {
        if ("intent.plugin.platform.ON_MESSAGING".equals(action) && bundle != null) {
            Logger.d(TAG, "pushed message " + bundle);
            PushEntity entity = new PushEntity(bundle.getString("JMessageExtra"), bundle.getByte("platform"));
            if (FloatContentStore.getJgPoNoti(entity) != null) {
                FloatMessageManager.getInstance().showMessage(context, entity);
            } else {
                PushEntityProcessor.processPushEntity(context, entity);
            }
            return;
        }
        doAction(context, action, bundle);
    }

    /** The MD5 of the text as 32 hex digits; "" when it can't be made. */
    public static String toHash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Throwable e) {
            return "";
        }
    }

    /** The notification id of a message: made from its id, or the given one when it has none. */
    public static int getNofiticationID(String msgId, int defaultId) {
        return TextUtils.isEmpty(msgId) ? defaultId : msgId.hashCode() & Integer.MAX_VALUE;
    }
}
