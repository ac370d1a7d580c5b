package cn.jpush.android.floatstyle;

import android.view.View;

import cn.jpush.android.display.DimensionUtil;

/**
 * 浮窗动画工具类：入场 / 退场动画。
 */
public final class FloatAnimator {

    private static final long ANIM_DURATION_MS = 200L;

    public static void showEnterAnimation(View rootView) {
        if (rootView == null) {
            return;
        }
        // Made transparent now so the view does not flash at rest before the posted animation
        // runs.
        rootView.setAlpha(0f);
        // Posted so the view has been laid out and its height can be read.
        rootView.post(() -> {
            rootView.animate().cancel();
            float h = measureHeight(rootView);
            // Starts one full height above its resting place and slides down while fading in.
            rootView.setTranslationY(-h);
            rootView.setAlpha(0f);
            rootView.animate()
                    .translationY(0f)
                    .alpha(1f)
                    .setDuration(ANIM_DURATION_MS)
                    .start();
        });
    }

    public static void hideAnimation(View rootView, Runnable onEnd) {
        if (rootView == null) {
            // With no view, onEnd runs at once so teardown still happens.
            if (onEnd != null) {
                onEnd.run();
            }
            return;
        }
        rootView.animate().cancel();
        float h = -measureHeight(rootView);
        rootView.animate()
                .translationY(h)
                .alpha(0f)
                .setDuration(ANIM_DURATION_MS)
                .withEndAction(() -> {
                    if (onEnd != null) {
                        onEnd.run();
                    }
                })
                .start();
    }

    private static float measureHeight(View rootView) {
        int height = rootView.getHeight();
        // Before layout the height is 0, so the view is measured unconstrained.
        if (height <= 0) {
            rootView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height = rootView.getMeasuredHeight();
        }
        if (height > 0) {
            return height;
        }
        // Falls back to 120dp when measuring also gives 0. For example, that is 360px at density
        // 3.
        return DimensionUtil.dpToPx(rootView.getContext(), 120f);
    }
}
