// Stand-in for the NIO push SDK's push service: only the members this project calls. It answers
// later, as the vendor's service does, through the callback the app set: a registration id made
// from the app's package, or an error while push is paused.
package com.skyui.push.sdk;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class SkyPushService {
    private IPushCallback callback;
    private boolean paused;
    private String rid;

    /** The vendor's push service is on NIO devices only. */
    public boolean isSupportPush(Context context) {
        return "NIO".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public boolean isPushResume(Context context) {
        return !paused;
    }

    public void pausePush(Context context) {
        paused = true;
    }

    public void resumePush(Context context) {
        paused = false;
    }

    public void setPushCallback(IPushCallback callback) {
        this.callback = callback;
    }

    public void register(Context context) {
        final boolean refused = paused;
        final String id = UUID.nameUUIDFromBytes((context.getPackageName() + ":nio").getBytes()).toString();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback == null) {
                return;
            }
            if (refused) {
                callback.onRegisterError(1, "push paused");
            } else {
                rid = id;
                callback.onRegister(id);
            }
        });
    }

    public String getRid(Context context) {
        return rid;
    }
}
