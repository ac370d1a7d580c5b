/*
 * Hosts a floating message as an Activity whose behavior comes from a callback object that
 * FloatMessageManager picks in onCreate, using this activity and its saved state. Each lifecycle,
 * menu, key, touch, back and finish event is logged where shown and then forwarded to that
 * callback. When the manager returns null, every override falls through to plain Activity
 * behavior. Setup-side hooks run after super, while onPause, onStop and onDestroy call the
 * callback before super, so the callback still sees a live activity. The callback is dropped in
 * onDestroy, so any later event skips it.
 */
package cn.jpush.android.floatmessage.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;

import cn.jpush.android.floatmessage.style.ActivityLifecycleCallback;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.floatmanager.FloatMessageManager;

/**
 * 浮窗Activity
 */
public class FloatMessageActivity extends Activity {


    /**
     * Set in onCreate and cleared in onDestroy; every override checks it for null because the
     * manager may supply no callback.
     */
    private ActivityLifecycleCallback lifecycleCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("FloatMessageActivity", "onCreate: this=" + this);
        super.onCreate(savedInstanceState);
        // Looked up again whenever the activity is created, including re-creation, with the
        // restored state bundle when there is one.
        lifecycleCallback = FloatMessageManager.getInstance().getStyleManager(this, savedInstanceState);
        if (lifecycleCallback != null) {
            // 交给浮窗自行处理
            lifecycleCallback.onCreate(this, savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (lifecycleCallback != null) {
            // Called after super, so the callback writes into a bundle that already holds the
            // framework's saved view state.
            lifecycleCallback.onSaveInstanceState(this, outState);
        }
    }

    @Override
    protected void onStart() {
        Logger.debug("FloatMessageActivity", "onStart: this=" + this);
        super.onStart();
        if (lifecycleCallback != null) {
            // Passes getIntent(), which after onNewIntent still returns the launch intent unless
            // setIntent is called; a newer intent reaches the callback only through onNewIntent.
            lifecycleCallback.onStart(this, getIntent());
        }
    }

    @Override
    protected void onRestart() {
        Logger.debug("FloatMessageActivity", "onRestart: this=" + this);
        super.onRestart();
        if (lifecycleCallback != null) {
            lifecycleCallback.onRestart(this);
        }
    }

    @Override
    protected void onResume() {
        Logger.debug("FloatMessageActivity", "onResume: this=" + this);
        super.onResume();
        if (lifecycleCallback != null) {
            lifecycleCallback.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        Logger.debug("FloatMessageActivity", "onPause: this=" + this);
        if (lifecycleCallback != null) {
            lifecycleCallback.onPause(this);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        Logger.debug("FloatMessageActivity", "onStop: this=" + this);
        if (lifecycleCallback != null) {
            lifecycleCallback.onStop(this);
        }
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.debug("FloatMessageActivity", "onWindowFocusChanged: hasFocus=" + hasFocus + ", this=" + this);
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug("FloatMessageActivity", "onNewIntent: this=" + this);
        if (lifecycleCallback != null) {
            lifecycleCallback.onNewIntent(this, intent);
        }
    }

    @Override
    protected void onDestroy() {
        Logger.debug("FloatMessageActivity", "onDestroy: this=" + this);
        if (lifecycleCallback != null) {
            lifecycleCallback.onDestroy(this);
            // Nulling the field after onDestroy stops later calls such as finish() or
            // dispatchTouchEvent from reaching a callback that has already torn down.
            lifecycleCallback = null;
        }
        super.onDestroy();
        Logger.debug("FloatMessageActivity", "onDestroy: done, this=" + this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (lifecycleCallback != null) {
            // A true result means the callback handled the menu and super.onCreateOptionsMenu is
            // skipped.
            if (lifecycleCallback.onCreateOptionsMenu(this, menu)) {
                return true;
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (lifecycleCallback != null) {
            lifecycleCallback.onConfigurationChanged(this, newConfig);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (lifecycleCallback != null) {
            // Returning true consumes the key, so super.onKeyDown never sees it.
            if (lifecycleCallback.onKeyDown(this, keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (lifecycleCallback != null) {
            if (lifecycleCallback.shouldPassThroughTouch(this, ev)) {
                // Returning false without calling super means no view of this activity receives
                // the event, and the window treats it as unhandled.
                return false;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        Logger.debug("FloatMessageActivity", "onBackPressed: this=" + this);
        if (lifecycleCallback != null) {
            lifecycleCallback.onBackPressed(this);
        }
        super.onBackPressed();
    }

    @Override
    public void finish() {
        Logger.debug("FloatMessageActivity", "finish: this=" + this);
        if (lifecycleCallback != null) {
            // Runs on every finish() call, whether it comes from back handling or from code,
            // before super starts finishing; after onDestroy the callback is null, so a late
            // finish() only logs.
            lifecycleCallback.onFinish(this);
        }
        super.finish();
    }
}
