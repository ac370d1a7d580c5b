// Stand-in for the vivo push SDK: only the members this project calls. It answers later, as the
// vendor's service does: through the listener the caller gives, and to the app's receiver that
// extends OpenClientPushMessageReceiver. The registration id is made from the app's package and the
// credentials the app saved (com.vivo.push_preferences.appconfig_v1) or declared in its manifest.
package com.vivo.push;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.vivo.push.listener.IPushQueryActionListener;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;
import com.vivo.push.subscribedialog.ChannelOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

public class PushClient {
    private static PushClient instance;
    private Context context;
    private String regId;

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /** The vendor's push service is on vivo devices only. */
    public boolean isSupport() {
        return "VIVO".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public void initialize(PushConfig config) {
    }

    /** State 0 and then the registration id to the receiver; state 101 without an app id. */
    public void turnOnPush(final IPushActionListener listener) {
        String appId = credential("app_id", "com.vivo.push.app_id");
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(credential("api_key", "com.vivo.push.api_key"))) {
            post(() -> listener.onStateChanged(101));
            return;
        }
        final String id = UUID.nameUUIDFromBytes((context.getPackageName() + ":" + appId).getBytes()).toString();
        regId = id;
        post(() -> listener.onStateChanged(0));
        deliver(receiver -> receiver.onReceiveRegId(context, id));
    }

    public void turnOffPush(final IPushActionListener listener) {
        regId = null;
        post(() -> listener.onStateChanged(0));
    }

    public void getRegId(final IPushQueryActionListener listener) {
        final String id = regId;
        post(() -> {
            if (TextUtils.isEmpty(id)) {
                listener.onFail(1);
            } else {
                listener.onSuccess(id);
            }
        });
    }

    /** No one answers the dialog here: each channel shown comes back subscribed (operation 1). */
    public void showSubscribeDialog(List<String> channelIds) {
        final List<ChannelOperation> operations = new ArrayList<>();
        if (channelIds != null) {
            for (String channelId : channelIds) {
                operations.add(new ChannelOperation(channelId, 1));
            }
        }
        deliver(receiver -> receiver.onSubscribeDialogResult(0, operations));
    }

    private String credential(String savedKey, String metaKey) {
        String saved = context.getSharedPreferences("com.vivo.push_preferences.appconfig_v1", Context.MODE_PRIVATE).getString(savedKey, null);
        if (!TextUtils.isEmpty(saved)) {
            return saved;
        }
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return meta == null || meta.get(metaKey) == null ? null : String.valueOf(meta.get(metaKey));
        } catch (Throwable t) {
            return null;
        }
    }

    private void deliver(final Consumer<OpenClientPushMessageReceiver> call) {
        post(() -> {
            try {
                ActivityInfo[] receivers = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
                for (ActivityInfo info : receivers == null ? new ActivityInfo[0] : receivers) {
                    Class<?> cls;
                    try {
                        cls = Class.forName(info.name);
                    } catch (Throwable t) {
                        continue;
                    }
                    if (OpenClientPushMessageReceiver.class.isAssignableFrom(cls)) {
                        call.accept((OpenClientPushMessageReceiver) cls.getDeclaredConstructor().newInstance());
                        return;
                    }
                }
            } catch (Throwable t) {
                Log.w("PushClient", "deliver error:" + t);
            }
        });
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
