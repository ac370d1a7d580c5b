package cn.jpush.android.api;

import android.content.Context;
import android.os.Bundle;

import cn.jpush.android.data.PushEntity;
import cn.jpush.android.data.PushEntityProcessor;
import cn.jpush.android.floatcontent.FloatContentStore;
import cn.jpush.android.floatmanager.FloatMessageManager;
import cn.jpush.android.helper.Logger;

/**
 * The core's side of the channels.
 */
public abstract class JThirdPlatFormInterface {

    /** A pushed message goes to the float message when it carries one, else to a plain notification. */
    public static void sendActionByJCore(Context context, Bundle bundle, String action) {
        if (!"intent.plugin.platform.ON_MESSAGING".equals(action) || bundle == null) {
            Logger.d("JThirdPlatFormInterface", "sendActionByJCore action=" + action);
            return;
        }
        PushEntity entity = new PushEntity(bundle.getString("JMessageExtra"), bundle.getByte("platform"));
        if (FloatContentStore.getJgPoNoti(entity) != null) {
            FloatMessageManager.getInstance().showMessage2(context, entity);
        } else {
            PushEntityProcessor.processPushEntity(context, entity);
        }
    }
}
