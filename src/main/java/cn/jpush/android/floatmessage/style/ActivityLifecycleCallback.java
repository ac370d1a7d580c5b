/*
 * Defines the hooks an Activity host forwards to a floating message's behavior object;
 * FloatMessageActivity calls each of them except onEvent, passing itself as the activity argument.
 * Boolean hooks report whether the event was consumed. shouldPassThroughTouch is the only hook
 * with a default body.
 */
package cn.jpush.android.floatmessage.style;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;

/**
 * 浮窗Activity生命周期回调抽象类
 */
public abstract class ActivityLifecycleCallback {

    public abstract void onCreate(Activity activity, Bundle savedInstanceState);

    public abstract void onStart(Activity activity, Intent intent);

    public abstract void onNewIntent(Activity activity, Intent intent);

    public abstract void onRestart(Activity activity);

    public abstract void onResume(Activity activity);

    public abstract void onPause(Activity activity);

    public abstract void onStop(Activity activity);

    public abstract void onSaveInstanceState(Activity activity, Bundle outState);

    public abstract void onDestroy(Activity activity);

    /**
     * Invoked from the host's finish() override, which is separate from onDestroy and can run
     * before it.
     */
    public abstract void onFinish(Activity activity);

    public abstract boolean onCreateOptionsMenu(Activity activity, Menu menu);

    public abstract void onConfigurationChanged(Activity activity, Configuration newConfig);

    public abstract boolean onKeyDown(Activity activity, int keyCode, KeyEvent event);

    public abstract void onBackPressed(Activity activity);

    /**
     * 浮窗透传事件
     */
    public abstract void onEvent(Activity activity, String event, Bundle bundle);

    /**
     * 浮窗触摸透传：返回 true 时事件不再分发给本 Activity 的视图
     */
    public boolean shouldPassThroughTouch(Activity activity, MotionEvent ev) {
        // Returning false keeps normal touch delivery, so subclasses that do not use pass-through
        // need not override this.
        return false;
    }
}
