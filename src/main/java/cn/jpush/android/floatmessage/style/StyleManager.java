/*
 * Lifecycle callback that also needs initialization with a context, a push entity and content
 * JSON.
 */
package cn.jpush.android.floatmessage.style;

import android.content.Context;

import cn.jpush.android.data.PushEntity;

import org.json.JSONObject;

/**
 * 样式管理类
 */
public abstract class StyleManager extends ActivityLifecycleCallback {
    public abstract void initialize(Context context, PushEntity pushEntity, JSONObject jsonObject);
}
