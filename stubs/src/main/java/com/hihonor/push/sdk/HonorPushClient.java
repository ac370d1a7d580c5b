// Stand-in for the Honor push SDK: only the members this project calls. After init it gives the
// app's HonorMessageService a token made from the app's package and app id (saved by the app in
// com.honor.push_preferences.appconfig_v1, or its manifest's com.hihonor.push.app_id), later, as
// the vendor's service does; getPushToken answers through the caller's callback.
package com.hihonor.push.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.UUID;

import standin.AppServices;

public class HonorPushClient {
    private static final HonorPushClient INSTANCE = new HonorPushClient();
    private Context context;
    private String token;

    public static HonorPushClient getInstance() {
        return INSTANCE;
    }

    /** The vendor's push service is on Honor devices only. */
    public boolean checkSupportHonorPush(Context context) {
        return "HONOR".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public void init(Context context, boolean debug) {
        this.context = context.getApplicationContext();
        token = null;
        final String newToken = makeToken();
        if (newToken != null) {
            AppServices.deliver(this.context, HonorMessageService.class, service -> service.onNewToken(newToken));
        }
    }

    public void getPushToken(final HonorPushCallback<String> callback) {
        final String current = makeToken();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (current == null) {
                callback.onFailure(8001002, "no app id");
            } else {
                callback.onSuccess(current);
            }
        });
    }

    public void deletePushToken(final HonorPushCallback<Void> callback) {
        token = null;
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(null));
    }

    private String makeToken() {
        if (token == null && context != null) {
            String appId = context.getSharedPreferences("com.honor.push_preferences.appconfig_v1", Context.MODE_PRIVATE).getString("hihonor_app_id", null);
            try {
                Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                if (TextUtils.isEmpty(appId) && meta != null && meta.get("com.hihonor.push.app_id") != null) {
                    appId = String.valueOf(meta.get("com.hihonor.push.app_id"));
                }
            } catch (Throwable ignored) {
            }
            if (!TextUtils.isEmpty(appId)) {
                token = UUID.nameUUIDFromBytes((context.getPackageName() + ":" + appId).getBytes()).toString();
            }
        }
        return token;
    }
}
