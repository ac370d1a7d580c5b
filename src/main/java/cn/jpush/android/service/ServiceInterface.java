package cn.jpush.android.service;

import android.content.Context;

import cn.jpush.android.helper.ReportHelper;

/**
 * The service side that the SDK's screens and jobs call.
 */
public final class ServiceInterface {

    private ServiceInterface() {
    }

    /** Reports what the user did with a message (e.g. 1000 shown, 1005 link opened, 1006 cancelled, 1008 closed). */
    public static void reportAction(String msgId, int action, Context context) {
        ReportHelper.reportAction(msgId, action, context);
    }
}
