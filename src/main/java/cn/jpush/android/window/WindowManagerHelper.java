package cn.jpush.android.window;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import cn.jpush.android.helper.Logger;

/**
 * Holds the one view that a float message adds to the window manager.
 */
public class WindowManagerHelper {

    private final WindowManager windowManager;
    private View view;

    public WindowManagerHelper(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /** Adds the view; a failure is logged and leaves nothing showing. */
    public void addView(View view, WindowManager.LayoutParams params) {
        removeView();
        try {
            windowManager.addView(view, params);
            this.view = view;
        } catch (Throwable e) {
            Logger.w("WindowManagerHelper", "addView failed: " + e);
        }
    }

    public boolean isShowing() {
        return view != null;
    }

    public void removeView() {
        if (view == null) {
            return;
        }
        try {
            windowManager.removeViewImmediate(view);
        } catch (Throwable e) {
            Logger.w("WindowManagerHelper", "removeView failed: " + e);
        }
        view = null;
    }
}
