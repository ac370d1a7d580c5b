/*
 * Reports an event for a push message through ReportHelper, sending an empty message id when the
 * entity or its id is missing.
 */
package cn.jpush.android.floatcontent;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.data.PushEntity;
import cn.jpush.android.helper.ReportHelper;

/**
 * 悬浮窗统计上报。
 */
public final class FloatStatReporter {

    public static void reportFloatEvent(Context context, PushEntity entity, long eventType) {
        if (context == null) {
            return;
        }
        String msgId = "";
        if (entity != null && !TextUtils.isEmpty(entity.msgId)) {
            msgId = entity.msgId;
        }
        try {
            // Any exception from reporting is swallowed, so callers never see a failure.
            ReportHelper.report(msgId, eventType, context.getApplicationContext());
        } catch (Throwable ignored) {
        }
    }
}
