package cn.jpush.android.floatstyle;

import android.content.Context;
import android.view.View;

import cn.jpush.android.floatmessage.style.BaseFloatMessageStyleManager;
import cn.jpush.android.floatmessage.style.ViewEnterListener;
import cn.jpush.android.scenarios.service.R;

/**
 * 浮窗样式 Manager 的抽象基类：入场 / 退场动画、关闭悬浮窗与 finish 清理。
 */
abstract class AbstractFloatStyle extends BaseFloatMessageStyleManager {

    AbstractFloatStyle(String styleKey, Context context) {
        super(styleKey, context);
    }

    @Override
    protected ViewEnterListener getViewEnterListener() {
        // The enter animation is supplied as a method reference and applied to the float view by
        // the base class.
        return FloatAnimator::showEnterAnimation;
    }

    /**
     * finishFloat and dismiss both play the exit animation before tearing down.
     */
    @Override
    protected void finishFloat(String styleId) {
        hideThenTearDown();
    }

    @Override
    protected void dismiss(String styleId) {
        hideThenTearDown();
    }

    /**
     * Tears down immediately, with no exit animation.
     */
    @Override
    protected void dismissInPlace(String styleId) {
        tearDown();
    }

    private void hideThenTearDown() {
        View view = floatView;
        // With no view there is nothing to animate, so teardown runs at once.
        if (view == null) {
            tearDown();
            return;
        }
        // Stops card animations and resets the card's translation and alpha, so the exit animation
        // starts from a resting card.
        resetViewState(view);
        // Teardown is posted from the end action, so the window is removed after the animator
        // callback returns rather than inside it.
        FloatAnimator.hideAnimation(view, () -> view.post(this::tearDown));
    }

    private void tearDown() {
        // The view is hidden and its layers cleared before the window is removed. finish and
        // cleanup still run when there is no window or view.
        if (windowManagerHelper != null && floatView != null) {
            View v = floatView;
            v.setVisibility(View.GONE);
            clearLayerType(v);
            windowManagerHelper.removeView();
        }
        if (activity != null) {
            activity.finish();
        }
        cleanup();
    }

    private static void resetViewState(View view) {
        if (view == null) {
            return;
        }
        View card = view.findViewById(R.id.float_message_horizontal_card_surface);
        if (card != null) {
            card.animate().cancel();
            card.setTranslationX(0f);
            card.setAlpha(1f);
            card.setLayerType(View.LAYER_TYPE_NONE, null);
        }
        view.animate().cancel();
    }

    /**
     * Drops the layer types of the card and root before the view leaves the window.
     */
    private static void clearLayerType(View view) {
        if (view == null) {
            return;
        }
        View card = view.findViewById(R.id.float_message_horizontal_card_surface);
        if (card != null) {
            card.setLayerType(View.LAYER_TYPE_NONE, null);
        }
        view.setLayerType(View.LAYER_TYPE_NONE, null);
    }
}
