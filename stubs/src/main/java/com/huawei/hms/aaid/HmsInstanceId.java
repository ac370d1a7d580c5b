// Stand-in for Huawei HMS: only the members this project calls. The AAID is made from the app's
// package and answers later through the task; getToken blocks, as HMS's does, and makes the token
// from the package, the id and the scope it is given.
package com.huawei.hms.aaid;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.aaid.entity.AAIDResult;
import com.huawei.hms.common.ApiException;

import java.util.UUID;

public class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context.getApplicationContext();
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    public Task<AAIDResult> getAAID() {
        return new Task<>(new AAIDResult(UUID.nameUUIDFromBytes(context.getPackageName().getBytes()).toString()), null);
    }

    public String getToken(String appId, String scope) throws ApiException {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(scope)) {
            throw new ApiException("907135000: arguments invalid");
        }
        return UUID.nameUUIDFromBytes((context.getPackageName() + ":" + appId + ":" + scope).getBytes()).toString();
    }
}
