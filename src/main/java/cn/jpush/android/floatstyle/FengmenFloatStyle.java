/*
 * Builds a button-style floating message on its own layout and adds two card images, a top image
 * and an overlay image, to both the in-process View and the RemoteViews form. Both forms read
 * getStyleData, choose the top image through pickTopImageSource and the overlay by img_float_2,
 * then cover_img, then the top image, and pass them to bindCardImageView or bindRemoteCardImage.
 * For RemoteViews the brand image is decoded here, cropped into a 72dp square with 2dp rounded
 * corners and set as a bitmap, falling back to the parent binding when a step fails. In the View
 * form the brand image's container clips to its outline instead.
 */
package cn.jpush.android.floatstyle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import cn.jpush.android.floatmessage.style.IFloatMessageStyle;
import cn.jpush.android.floatmessage.style.MessageEventListener;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.scenarios.service.R;

import org.json.JSONObject;

/**
 * 悬浮窗 Style（{@code jg_float_fengmen}）。
 */
public class FengmenFloatStyle extends ButtonFloatStyle {

    /**
     * This style turns off rounding of the brand image, overriding whatever the parent class decides.
     */
    @Override
    protected boolean roundBrandImage() {
        return false;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.jg_float_fengmen;
    }

    @Override
    protected String getStyleKey() {
        return "jg_float_fengmen";
    }

    @Override
    protected View onCreateView(Context context, MessageEventListener listener) {
        // The parent builds and binds the base view first; the steps below look up ids inside it,
        // so they must run after this call.
        View view = super.onCreateView(context, listener);
        enableClipToOutline(view);
        bindImageView(view, context);
        bindOverlayImage2(view, context);
        return view;
    }

    private static void enableClipToOutline(View view) {
        if (view == null) {
            return;
        }
        // setClipToOutline exists only from API 21, so older devices skip clipping.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        final ImageView brandImage = view.findViewById(R.id.img_float_message_brand);
        if (brandImage == null) {
            return;
        }
        final View parent = (View) brandImage.getParent();
        if (parent == null) {
            return;
        }
        // Clipping is set on the brand image's container, so its outline, not the image, shapes
        // what is drawn.
        parent.setClipToOutline(true);
    }

    @Override
    public RemoteViews createRemoteViews(Context context, MessageEventListener listener) {
        RemoteViews remoteViews = super.createRemoteViews(context, listener);
        // Extra images are bound only when the parent produced RemoteViews; a null result is
        // passed back unchanged.
        if (remoteViews != null) {
            bindImageRemote(remoteViews, context);
            bindOverlayImage2Remote(remoteViews, context);
        }
        return remoteViews;
    }

    /**
     * 远程视图中的 brand 图：对网络/资源图做缩放后整图圆角；失败时交给父类处理。
     */
    @Override
    protected void bindRemoteBrandImage(RemoteViews remoteViews, Context context, int brandResId,
            String brandImageSrc) {
        if (remoteViews == null || context == null) {
            return;
        }
        // With neither a resource id nor a non-blank src, nothing is set, not even by the parent
        // binding.
        if (brandResId == 0 && (brandImageSrc == null || brandImageSrc.trim().isEmpty())) {
            return;
        }
        final Bitmap source = decodeBrandBitmap(context, brandResId, brandImageSrc);
        // An image that cannot be decoded is left to the parent binding with the same arguments.
        if (source == null) {
            super.bindRemoteBrandImage(remoteViews, context, brandResId, brandImageSrc);
            return;
        }
        final Bitmap rounded = buildRoundedPatternBitmap(context, source);
        if (rounded == null) {
            if (!source.isRecycled()) {
                source.recycle();
            }
            super.bindRemoteBrandImage(remoteViews, context, brandResId, brandImageSrc);
            return;
        }
        // The rounded bitmap is a separate 72dp copy, so the decoded source is no longer needed
        // and is recycled on both the success and fallback paths.
        if (!source.isRecycled()) {
            source.recycle();
        }
        try {
            remoteViews.setImageViewBitmap(R.id.img_float_message_brand, rounded);
        } catch (Throwable throwable) {
            Logger.error(getClass().getSimpleName(), "bindRemoteBrandImage: setImageViewBitmap", throwable);
            if (!rounded.isRecycled()) {
                rounded.recycle();
            }
            super.bindRemoteBrandImage(remoteViews, context, brandResId, brandImageSrc);
        }
    }

    private static Bitmap decodeBrandBitmap(Context context, int brandResId, String brandImageSrc) {
        if (context == null) {
            return null;
        }
        // A non-zero resource id wins; if it fails to decode, the src string is not tried and null
        // goes back to the caller.
        if (brandResId != 0) {
            try {
                return BitmapFactory.decodeResource(context.getResources(), brandResId);
            } catch (Throwable throwable) {
                Logger.error(FengmenFloatStyle.class.getSimpleName(),
                        "decodeFengmenBrandBitmapForRemote: resId=" + brandResId, throwable);
                return null;
            }
        }
        if (brandImageSrc != null && !brandImageSrc.trim().isEmpty()) {
            return loadBitmap(context, brandImageSrc.trim());
        }
        return null;
    }

    /**
     * Center-crops the source into a square: at density 2.0 the square is 144px with a 4px radius;
     * a 300x200 source gets scale max(0.48, 0.72) = 0.72, becomes 216x144 and shifts by dx = -36,
     * dy = 0, so 36px are cut from each side.
     */
    private static Bitmap buildRoundedPatternBitmap(Context context, Bitmap source) {
        if (context == null || source == null || source.isRecycled()) {
            return null;
        }
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Math.max keeps the size at least 1px, since Bitmap.createBitmap rejects a zero width or
        // height.
        final int sizePx = Math.max(1, Math.round(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72f, dm)));
        final float radiusPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, dm);

        Bitmap sourceCopy = null;
        Bitmap input = source;
        // A software Canvas cannot read a HARDWARE bitmap, so it is copied to ARGB_8888 first;
        // only that copy, not the caller's source, is recycled in finally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && source.getConfig() == Bitmap.Config.HARDWARE) {
            sourceCopy = source.copy(Bitmap.Config.ARGB_8888, false);
            if (sourceCopy == null) {
                return null;
            }
            input = sourceCopy;
        }
        try {
            final Bitmap output = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
            if (output == null) {
                return null;
            }
            final Canvas canvas = new Canvas(output);
            final RectF rect = new RectF(0, 0, sizePx, sizePx);

            // The larger ratio makes the image fill the square on both axes, cropping the overflow
            // rather than leaving empty bands.
            final float scale = Math.max(
                    (float) sizePx / input.getWidth(),
                    (float) sizePx / input.getHeight());
            final float scaledW = input.getWidth() * scale;
            final float scaledH = input.getHeight() * scale;
            final float dx = (sizePx - scaledW) * 0.5f;
            final float dy = (sizePx - scaledH) * 0.5f;
            final Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postTranslate(dx, dy);

            final BitmapShader shader = new BitmapShader(input, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(matrix);
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setShader(shader);
            // Only the rounded rectangle is painted; the new ARGB_8888 bitmap starts transparent,
            // so the corners outside the arc stay transparent.
            canvas.drawRoundRect(rect, radiusPx, radiusPx, paint);
            return output;
        } catch (Throwable throwable) {
            Logger.error(FengmenFloatStyle.class.getSimpleName(), "buildFengmenRemoteRoundedBrandBitmap", throwable);
            return null;
        } finally {
            if (sourceCopy != null && !sourceCopy.isRecycled()) {
                sourceCopy.recycle();
            }
        }
    }

    /**
     * 优先使用 {@code img_float_1}；若其未配置（无 resId 且无 src）则回退到 {@code cover_img}。
     * 返回的 Pair：{@code first}=主图资源 id，{@code second}=图片 src。
     */
    private static Pair<Integer, String> pickTopImageSource(JSONObject data) {
        final int img1ResId = IFloatMessageStyle.optJgFloatImg1ResId(data);
        final String img1Src = IFloatMessageStyle.optJgFloatImg1ImageSrc(data);
        final int coverResId = IFloatMessageStyle.optJgFloatCoverResId(data);
        final String coverSrc = IFloatMessageStyle.optJgFloatCoverImageSrc(data);
        if (img1ResId == 0 && img1Src == null) {
            return Pair.create(coverResId, coverSrc);
        }
        return Pair.create(img1ResId, img1Src);
    }

    private void bindImageView(View view, Context context) {
        if (view == null || context == null) {
            return;
        }
        final ImageView imageView1 = view.findViewById(R.id.img_float_message_1);
        if (imageView1 == null) {
            return;
        }
        final Pair<Integer, String> source = pickTopImageSource(getStyleData());
        final int mainResId = source.first;
        final String mainSrc = source.second;
        if (mainResId == 0 && (mainSrc == null || mainSrc.isEmpty())) {
            return;
        }
        bindCardImageView(imageView1, context, mainResId, mainSrc);
    }

    private void bindImageRemote(RemoteViews remoteViews, Context context) {
        if (remoteViews == null || context == null) {
            return;
        }
        final Pair<Integer, String> source = pickTopImageSource(getStyleData());
        final int mainResId = source.first;
        final String mainSrc = source.second;
        if (mainResId == 0 && (mainSrc == null || mainSrc.isEmpty())) {
            return;
        }
        // Failures are logged and swallowed so the overlay image is still bound and the
        // RemoteViews still returned.
        try {
            bindRemoteCardImage(remoteViews, context, R.id.img_float_message_1, mainResId, mainSrc);
        } catch (Throwable throwable) {
            Logger.error(getClass().getSimpleName(), "bindFengmenTopBarImage1Remote", throwable);
        }
    }

    /**
     * 本地 View 覆盖层（img_float_2）绑定：优先 img_float_2，其次 cover_img，
     * 再回退到 img_float_1 / cover_img。
     */
    private void bindOverlayImage2(View view, Context context) {
        if (view == null || context == null) {
            return;
        }
        final ImageView imageView2 = view.findViewById(R.id.img_float_message_2);
        if (imageView2 == null) {
            return;
        }
        final JSONObject data = getStyleData();
        final Pair<Integer, String> top = pickTopImageSource(data);
        final int topResId = top.first;
        final String topSrc = top.second;

        final int img2ResId = IFloatMessageStyle.optJgFloatImg2ResId(data);
        final String img2Src = IFloatMessageStyle.optJgFloatImg2ImageSrc(data);

        final int coverResId = IFloatMessageStyle.optJgFloatCoverResId(data);
        final String coverSrc = IFloatMessageStyle.optJgFloatCoverImageSrc(data);

        // For example, with no img_float_2 and no cover_img the overlay reuses the top image, so
        // both card views show img_float_1, or nothing if that is also unset.
        int overlayResId = coverResId;
        String overlaySrc = coverSrc;
        if (img2ResId != 0 || img2Src != null) {
            overlayResId = img2ResId;
            overlaySrc = img2Src;
        }

        // This fallback tests src only for null, so an img_float_2 or cover_img with id 0 and src
        // "" blocks it and the method returns without binding.
        if (overlayResId == 0 && overlaySrc == null) {
            overlayResId = topResId;
            overlaySrc = topSrc;
        }

        if (overlayResId == 0 && (overlaySrc == null || overlaySrc.isEmpty())) {
            return;
        }
        bindCardImageView(imageView2, context, overlayResId, overlaySrc);
    }

    /**
     * 远程视图的覆盖层（img_float_2）绑定：优先 img_float_2，其次 cover_img，
     * 再回退到 img_float_1 / cover_img。
     */
    private void bindOverlayImage2Remote(RemoteViews remoteViews, Context context) {
        if (remoteViews == null || context == null) {
            return;
        }
        // Selection repeats bindOverlayImage2 step for step so both forms show the same overlay; a
        // change to one order needs the same change in the other.
        final JSONObject data = getStyleData();
        final Pair<Integer, String> top = pickTopImageSource(data);
        final int topResId = top.first;
        final String topSrc = top.second;

        final int img2ResId = IFloatMessageStyle.optJgFloatImg2ResId(data);
        final String img2Src = IFloatMessageStyle.optJgFloatImg2ImageSrc(data);

        final int coverResId = IFloatMessageStyle.optJgFloatCoverResId(data);
        final String coverSrc = IFloatMessageStyle.optJgFloatCoverImageSrc(data);

        int overlayResId = coverResId;
        String overlaySrc = coverSrc;
        if (img2ResId != 0 || img2Src != null) {
            overlayResId = img2ResId;
            overlaySrc = img2Src;
        }

        if (overlayResId == 0 && overlaySrc == null) {
            overlayResId = topResId;
            overlaySrc = topSrc;
        }

        if (overlayResId == 0 && (overlaySrc == null || overlaySrc.isEmpty())) {
            return;
        }
        // Errors are logged, not thrown, so createRemoteViews still returns the views.
        try {
            bindRemoteCardImage(remoteViews, context, R.id.img_float_message_2, overlayResId, overlaySrc);
        } catch (Throwable throwable) {
            Logger.error(getClass().getSimpleName(), "bindFengmenOverlayImage2Remote", throwable);
        }
    }
}
