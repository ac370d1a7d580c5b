/*
 * Turns a float-message style JSON into a card in two forms: an in-app View built in onCreateView,
 * and RemoteViews built in createRemoteViews and filled by bindRemoteFields. setData stores the
 * JSON and reads swipe_close; both forms then take title, text, colors and icons from it, keeping
 * the layout's defaults for what is missing. Images use a resource id first, else a path or URI
 * resolved through resolveUri or resolveLocalPath. The card surface gets a tint layer and a
 * pattern only when hasJgFloatSurfaceCustomConfig holds; the remote pattern is drawn into a
 * rounded bitmap under a byte limit. onCardTouch, the auto-dismiss timer, onPause and onDestroy
 * share the gesture fields, the handler and the two kept views.
 */
package cn.jpush.android.floatmessage.card;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import cn.jpush.android.floatmessage.style.IFloatMessageStyle;
import cn.jpush.android.floatmessage.style.MessageEventListener;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.floatcontent.FloatStyleHelper;
import cn.jpush.android.floatcontent.FloatWindowHelper;
import cn.jpush.android.scenarios.service.R;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 浮动消息卡片风格基类：应用内在 {@link #onCreateView} 拼装 TextView/ImageView 并绑定触摸；远程在 {@link #createRemoteViews} 绑定 RemoteViews。
 * 图片可来自资源 id、content:// / file:// 或应用私有 files、cache 下的文件。
 */
public abstract class AbstractJgFloatMessageStyle extends IFloatMessageStyle {

    /** 服务端下发的整包 JSON（含 swipe_close 顶层）。 */
    private JSONObject styleData;

    /** setData 写入的唯一 id。 */
    private String uniqueId;

    // ----- 生命周期 -----
    private View rootView;
    /**
     * A new main-looper handler is made by each scheduleAutoDismiss; cancelAutoDismiss removes the
     * pending task through the last one.
     */
    private Handler handler;
    private Runnable dismissTask;

    // ----- 手势状态 -----
    private float touchStartX, touchStartY;
    /**
     * True from the move that locks an axis until the finger lifts or the gesture is canceled.
     */
    private boolean swiping;
    /**
     * 0 before an axis is locked, 1 for a horizontal swipe, 2 for an upward one.
     */
    private int swipeAxis;
    /**
     * Keeps enterSwipeLayer from setting the hardware layer again on every move.
     */
    private boolean layerSet;
    /** 上滑时 true=关闭，false=不关闭。 */
    private boolean swipeClose = true;
    /** 上滑且不关闭后为 true，onPause 不再复位视图。 */
    private boolean dismissed = false;

    /**
     * The same layout serves both the in-app view and the RemoteViews, and getCardHeight also
     * picks the pattern height from it.
     */
    protected abstract int getLayoutRes();

    /** 风格 id，见 {@link #getStyleId}。 */
    protected abstract String getStyleKey();

    /**
     * Null until setData has run.
     */
    protected JSONObject getData() {
        return styleData;
    }

    private String getLogTag() {
        return getClass().getSimpleName();
    }

    /**
     * Only written to the logs; no color or resource is chosen from it.
     */
    private static boolean isNightMode(Context context) {
        if (context == null) {
            return false;
        }
        int m = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return m == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Null data becomes an empty object, so later reads find missing keys rather than null, and
     * swipe_close defaults to true.
     */
    @Override
    public void setData(JSONObject data, String uniqueId) {
        styleData = data != null ? data : new JSONObject();
        this.uniqueId = uniqueId;
        swipeClose = styleData.optBoolean("swipe_close", true);
    }

    /**
     * Inflates without a parent, so the layout's own size rules until the window adds the view.
     * Margins, surface and outline clipping are applied before the texts and images are bound.
     */
    @Override
    protected View onCreateView(Context context, MessageEventListener listener) {
        if (context == null) {
            return null;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(getLayoutRes(), null, false);
        // Every layout must hold this surface and the four ids below: the touch listener and the
        // text calls use them without null checks.
        View surface = root.findViewById(R.id.float_message_horizontal_card_surface);
        applyCardMargins(context, surface);
        applyCardSurface(context, surface);
        enableClipToOutline(surface);

        TextView title = root.findViewById(R.id.tv_float_message_title);
        TextView desc = root.findViewById(R.id.tv_float_message_desc);
        ImageView titleIcon = root.findViewById(R.id.img_float_message_icon);
        ImageView brandIcon = root.findViewById(R.id.img_float_message_brand);

        // 标题为空则保留布局默认文案；正文为空则隐藏。
        String titleText = optTitle(styleData);
        // A null title keeps the layout's text, and any non-null content, even an empty string,
        // makes the description visible.
        if (titleText != null) {
            title.setText(titleText);
        }
        String contentText = optContent(styleData);
        if (contentText != null) {
            desc.setText(contentText);
            desc.setVisibility(View.VISIBLE);
        } else {
            desc.setVisibility(View.GONE);
        }
        // 字色：有配置时覆盖布局默认。
        Integer titleArgb = styleData != null ? optJgFloatTitleTextColorArgb(styleData) : null;
        if (titleArgb != null) {
            title.setTextColor(titleArgb);
        }
        Integer descArgb = (styleData != null) ? optJgFloatDescTextColorArgb(styleData) : null;
        if (descArgb != null && desc.getVisibility() == View.VISIBLE) {
            desc.setTextColor(descArgb);
        }

        // 图标与小标：资源 id 或本地图片路径/URI。
        bindCardImageView(titleIcon, context, IFloatMessageStyle.optIconResId(styleData), IFloatMessageStyle.optIconImageSrc(styleData));
        bindCardImageView(brandIcon, context, IFloatMessageStyle.optBrandResId(styleData), IFloatMessageStyle.optBrandImageSrc(styleData));

        // 小标圆角裁剪。
        if (shouldShowBrand()) {
            applySmallCornerOutline(brandIcon);
        }

        // 绑定触摸与自动消失。
        if (listener != null) {
            // Without a listener the card has no touch handling and no timer, but surfaceView is
            // still kept so that onPause and onDestroy can reset it.
            this.surfaceView = surface;
            surface.setOnTouchListener((v, event) -> onCardTouch(event, listener, surface));
            scheduleAutoDismiss(listener);
        } else {
            this.surfaceView = surface;
        }

        // Kept so the upward swipe can hide the whole card and onPause can restore it.
        this.rootView = root;
        return root;
    }

    // ==================== RemoteViews 远程渲染 ====================

    @Override
    public RemoteViews createRemoteViews(Context context, MessageEventListener listener) {
        if (context == null) {
            return null;
        }
        // The listener is not used on this path; only the fields are bound.
        Logger.info(getLogTag(), "createRemoteViews: styleId=" + getStyleKey() + ", night=" + isNightMode(context)
                + ", layoutRes=" + getLayoutRes());
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutRes());
        bindRemoteFields(context, remoteViews);
        return remoteViews;
    }

    /**
     * 按 {@link #styleData} 绑定远程文案、字色、图标与卡片表面；仅当含 {@code sc}、{@code sp} 或 {@code ss} 时改表面：
     * 优先本地花纹文件，否则用 {@code sc} 着色层与资源花纹。
     *
     * @param context      用于解析资源与本地文件
     * @param remoteViews  由 {@link #createRemoteViews} 构造的 {@link RemoteViews}
     */
    private void bindRemoteFields(Context context, RemoteViews remoteViews) {
        // Null styleData, before any setData, keeps every layout default.
        if (remoteViews == null || styleData == null) {
            return;
        }
        // 标题为空写空串；正文为空则隐藏
        String titleText = optTitle(styleData);
        // Unlike the in-app view, a missing title writes an empty string over the layout text, and
        // empty content hides the description.
        if (titleText == null) {
            titleText = "";
        }
        remoteViews.setTextViewText(R.id.tv_float_message_title, titleText);
        String contentText = optContent(styleData);
        if (contentText != null && !contentText.isEmpty()) {
            remoteViews.setTextViewText(R.id.tv_float_message_desc, contentText);
            remoteViews.setViewVisibility(R.id.tv_float_message_desc, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.tv_float_message_desc, View.GONE);
        }
        Integer rtColor = optJgFloatTitleTextColorArgb(styleData);
        if (rtColor != null) {
            try {
                // Each remote call sits in its own try, so a failed color only loses that color.
                remoteViews.setInt(R.id.tv_float_message_title, "setTextColor", rtColor);
            } catch (Throwable ew) {
                Logger.error(getLogTag(), "bindJgFloatRemoteFields: setTextColor title", ew);
            }
        }
        Integer rdColor = optJgFloatDescTextColorArgb(styleData);
        if (rdColor != null && contentText != null && !contentText.isEmpty()) {
            try {
                remoteViews.setInt(R.id.tv_float_message_desc, "setTextColor", rdColor);
            } catch (Throwable ew) {
                Logger.error(getLogTag(), "bindJgFloatRemoteFields: setTextColor desc", ew);
            }
        }

        // Same resource-first rule as in the app; the image source is carried as a bitmap or a
        // URI.
        bindRemoteCardImage(remoteViews, context, R.id.img_float_message_icon,
                IFloatMessageStyle.optIconResId(styleData), IFloatMessageStyle.optIconImageSrc(styleData));
        bindRemoteBrandImage(remoteViews, context,
                IFloatMessageStyle.optBrandResId(styleData), IFloatMessageStyle.optBrandImageSrc(styleData));

        // Without a custom surface both overlay views are hidden, and the layout's own background
        // stays.
        if (!IFloatMessageStyle.hasJgFloatSurfaceCustomConfig(styleData)) {
            try {
                remoteViews.setViewVisibility(R.id.img_float_message_surface_pattern_color, View.GONE);
                remoteViews.setViewVisibility(R.id.img_float_message_surface_pattern, View.GONE);
            } catch (Throwable ignored) {
            }
            Logger.info(getLogTag(), "bindJgFloatRemoteFields: no sc/sp/ss, keep layout default surface");
            return;
        }

        // A readable local pattern file takes over the surface fully; the resource pattern below
        // runs only when that fails.
        String ssPath = IFloatMessageStyle.optJgFloatSurfacePatternImageSrc(styleData);
        boolean subLocal = false;
        if (ssPath != null) {
            subLocal = bindRemoteSurfacePattern(context, remoteViews, ssPath);
        }

        Logger.info(getLogTag(), "bindJgFloatRemoteFields: night=" + isNightMode(context)
                + ", hasSsPath=" + (ssPath != null)
                + ", appliedLocalPattern=" + subLocal);
        if (subLocal) {
            return;
        }

        // Missing sc gives white, the same as getSurfaceColor.
        int scArgb = styleData.has("sc")
                ? optJgFloatSurfaceColorArgb(styleData, Color.WHITE)
                : getSurfaceColor();
        try {
            // The background is cleared to transparent so the tint image view behind the pattern
            // shows the color.
            remoteViews.setInt(R.id.float_message_horizontal_card_surface, "setBackgroundResource", 0);
        } catch (Throwable ignored) {
        }
        try {
            remoteViews.setInt(R.id.float_message_horizontal_card_surface, "setBackgroundColor", Color.TRANSPARENT);
        } catch (Throwable e) {
            Logger.error(getLogTag(), "bindJgFloatRemoteFields: surface transparent bg", e);
        }
        try {
            remoteViews.setViewVisibility(R.id.img_float_message_surface_pattern_color, View.VISIBLE);
            remoteViews.setImageViewResource(R.id.img_float_message_surface_pattern_color,
                    R.drawable.jg_bg_float_surface_card_tint);
            // RemoteViews calls the int form, ImageView.setColorFilter(int), which tints with
            // SRC_ATOP.
            remoteViews.setInt(R.id.img_float_message_surface_pattern_color, "setColorFilter", scArgb);
        } catch (Throwable e) {
            Logger.error(getLogTag(), "bindJgFloatRemoteFields: surface color layer", e);
        }

        // The resource pattern is decoded and drawn into a rounded bitmap sized to the card; if
        // that yields nothing the plain resource is shown.
        int patternResId = optJgFloatSurfacePatternResId(styleData);
        if (patternResId != 0) {
            Bitmap decoded = null;
            try {
                decoded = BitmapFactory.decodeResource(context.getResources(), patternResId);
            } catch (Throwable e) {
                Logger.error(getLogTag(), "bindJgFloatRemoteFields: decodeResource surface pattern", e);
            }
            Bitmap fitted = decoded != null ? buildRoundedPatternBitmap(context, decoded) : null;
            if (fitted != null) {
                try {
                    remoteViews.setViewVisibility(R.id.img_float_message_surface_pattern, View.VISIBLE);
                    remoteViews.setImageViewBitmap(R.id.img_float_message_surface_pattern, fitted);
                    // fitted is a new bitmap drawn from decoded, so the source can be freed while
                    // the RemoteViews keep fitted.
                    if (fitted != decoded) {
                        decoded.recycle();
                    }
                    Logger.info(getLogTag(),
                            "bindJgFloatRemoteFields: surface pattern rounded bitmap");
                } catch (Throwable e) {
                    Logger.error(getLogTag(), "bindJgFloatRemoteFields: setImageViewBitmap pattern", e);
                    // Both bitmaps are freed when the bitmap can't be set; decoded is never null
                    // here, since fitted came from it.
                    if (fitted != decoded) {
                        fitted.recycle();
                    }
                    if (decoded != null) {
                        decoded.recycle();
                    }
                    try {
                        remoteViews.setViewVisibility(R.id.img_float_message_surface_pattern, View.GONE);
                    } catch (Throwable ignored) {
                    }
                }
            } else {
                try {
                    remoteViews.setViewVisibility(R.id.img_float_message_surface_pattern, View.VISIBLE);
                    remoteViews.setImageViewResource(R.id.img_float_message_surface_pattern, patternResId);
                    Logger.info(getLogTag(),
                            "bindJgFloatRemoteFields: surface pattern resId=" + patternResId);
                } catch (Throwable e) {
                    Logger.error(getLogTag(),
                            "bindJgFloatRemoteFields: setImageViewResource surface pattern", e);
                    try {
                        remoteViews.setViewVisibility(R.id.img_float_message_surface_pattern, View.GONE);
                    } catch (Throwable ignored) {
                    }
                }
                // Reached when decoding or rounding failed; any decoded bitmap is no longer needed
                // because the resource id is used.
                if (decoded != null) {
                    decoded.recycle();
                }
            }
        } else {
            // No resource pattern: only the tint layer shows.
            try {
                remoteViews.setViewVisibility(R.id.img_float_message_surface_pattern, View.GONE);
            } catch (Throwable ignored) {
            }
        }
    }

    private boolean bindRemoteSurfacePattern(Context context, RemoteViews remoteViews, String ssPath) {
        if (remoteViews == null || context == null || ssPath == null) {
            return false;
        }
        final String tag = getLogTag();
        String existPath = resolveLocalPath(context, ssPath);
        if (existPath == null) {
            Logger.warn(tag, "bindRemoteSurfaceLocalPattern: no filesystem path, src=" + ssPath);
            return false;
        }

        Bitmap decoded = BitmapFactory.decodeFile(existPath);
        if (decoded == null) {
            Logger.warn(tag, "bindRemoteSurfaceLocalPattern: decodeFile failed, path=" + existPath);
            return false;
        }

        int scArgb = getSurfaceColor();
        try {
            remoteViews.setInt(R.id.float_message_horizontal_card_surface, "setBackgroundResource", 0);
        } catch (Throwable ignored) {
        }
        try {
            remoteViews.setInt(R.id.float_message_horizontal_card_surface, "setBackgroundColor", Color.TRANSPARENT);
        } catch (Throwable e) {
            Logger.error(tag, "bindRemoteSurfaceLocalPattern: surface transparent bg", e);
        }
        try {
            remoteViews.setViewVisibility(R.id.img_float_message_surface_pattern_color, View.VISIBLE);
            remoteViews.setImageViewResource(R.id.img_float_message_surface_pattern_color,
                    R.drawable.jg_bg_float_surface_card_tint);
            remoteViews.setInt(R.id.img_float_message_surface_pattern_color, "setColorFilter", scArgb);
        } catch (Throwable e) {
            Logger.error(tag, "bindRemoteSurfaceLocalPattern: color layer", e);
        }

        Bitmap rounded = buildRoundedPatternBitmap(context, decoded);
        // When rounding fails the unrounded file is shown as decoded, and is then kept alive, not
        // recycled.
        Bitmap toShow = rounded != null ? rounded : decoded;
        try {
            remoteViews.setViewVisibility(R.id.img_float_message_surface_pattern, View.VISIBLE);
            remoteViews.setImageViewBitmap(R.id.img_float_message_surface_pattern, toShow);
            Logger.info(tag, "bindRemoteSurfaceLocalPattern: ok rounded=" + (rounded != null));
            // decoded is freed only when a separate rounded copy is what the RemoteViews hold.
            if (rounded != null && rounded != decoded) {
                decoded.recycle();
            }
            return true;
        } catch (Throwable e) {
            Logger.error(tag, "bindRemoteSurfaceLocalPattern: setImageViewBitmap", e);
            try {
                remoteViews.setViewVisibility(R.id.img_float_message_surface_pattern, View.GONE);
            } catch (Throwable ignored) {
            }
            if (rounded != null && rounded != decoded) {
                rounded.recycle();
            }
            return false;
        }
    }

    /**
     * The color from sc when present, else white; also white before setData.
     */
    private int getSurfaceColor() {
        if (styleData == null) {
            return Color.WHITE;
        }
        if (styleData.has("sc")) {
            return optJgFloatSurfaceColorArgb(styleData, Color.WHITE);
        }
        return Color.WHITE;
    }

    private static String resolveLocalPath(Context context, String source) {
        if (context == null || source == null) {
            return null;
        }
        String s = source.trim();
        if (s.isEmpty() || s.startsWith("content://")) {
            return null;
        }
        if (s.startsWith("file://")) {
            try {
                Uri u = Uri.parse(s);
                String p = u.getPath();
                if (p == null) {
                    return null;
                }
                File f = new File(p);
                return f.isFile() && f.canRead() ? f.getAbsolutePath() : null;
            } catch (Throwable ignored) {
                return null;
            }
        }
        File f = new File(s);
        if (f.isFile() && f.canRead()) {
            return f.getAbsolutePath();
        }
        File filesDir = context.getFilesDir();
        if (filesDir != null) {
            f = new File(filesDir, s);
            if (f.isFile() && f.canRead()) {
                return f.getAbsolutePath();
            }
        }
        File cacheDir = context.getCacheDir();
        if (cacheDir != null) {
            f = new File(cacheDir, s);
            if (f.isFile() && f.canRead()) {
                return f.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * The clip follows the view's outline, which by default comes from its background; the outline
     * API starts at API 21.
     */
    private static void enableClipToOutline(View view) {
        if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        view.setClipToOutline(true);
    }

    /**
     * Sets a 12dp round-rect outline whenever the surface gets a new non-zero size; last holds the
     * size already handled, so relayouts at the same size skip it.
     */
    private static void applyCardCornerOutline(View view) {
        if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        final int[] last = new int[2];
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                int w = v.getWidth();
                int h = v.getHeight();
                if (w <= 0 || h <= 0 || (w == last[0] && h == last[1])) {
                    return;
                }
                last[0] = w;
                last[1] = h;
                final float radiusPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, v.getResources().getDisplayMetrics());
                v.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View tv, Outline outline) {
                        outline.setRoundRect(0, 0, tv.getWidth(), tv.getHeight(), radiusPx);
                    }
                });
                v.setClipToOutline(true);
            }
        });
    }

    /** 根据当前布局取卡片表面高度（px），用于花纹位图的目标尺寸。 */
    private int getCardHeight(Context context) {
        if (context == null) {
            return 0;
        }
        int layout = getLayoutRes();
        int dimenId;
        if (layout == R.layout.jg_float_copywriting_tags) {
            dimenId = R.dimen.jg_float_card_surface_height_copywriting_tags;
        } else if (layout == R.layout.jg_float_copywriting_tall) {
            dimenId = R.dimen.jg_float_card_surface_height_copywriting_tall;
        } else if (layout == R.layout.jg_float_fengmen || layout == R.layout.jg_float_fengmen_one) {
            dimenId = R.dimen.jg_float_card_surface_height_fengmen;
        } else {
            dimenId = R.dimen.jg_float_card_surface_height_copywriting;
        }
        return context.getResources().getDimensionPixelSize(dimenId);
    }

    /**
     * Upper bound, in bytes, of a remote pattern bitmap; at 4 bytes a pixel and 384px wide that
     * allows about 585 rows before scaling.
     */
    private static final long SURFACE_PATTERN_ASHMEM_MAX = 900_000;

    /** 远程花纹层：按卡片尺寸（宽最多 384px）居中裁剪绘制带 12dp 圆角的 ARGB_8888 位图；失败返回 null。 */
    private Bitmap buildRoundedPatternBitmap(Context context, Bitmap src) {
        // Returns a new bitmap and never recycles src; the caller decides what to free.
        if (context == null || src == null || src.isRecycled()) {
            return null;
        }
        Bitmap mutableCopy = null;
        try {
            Bitmap srcForDraw = src;
            // A hardware bitmap can't be drawn on a software Canvas, so it is copied to ARGB_8888
            // first; the copy is freed in finally, since dst holds its own pixels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && src.getConfig() == Bitmap.Config.HARDWARE) {
                mutableCopy = src.copy(Bitmap.Config.ARGB_8888, false);
                if (mutableCopy == null) {
                    return null;
                }
                srcForDraw = mutableCopy;
            }
            Configuration config = context.getResources().getConfiguration();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Width is the screen width in pixels: screenWidthDp times density, else widthPixels,
            // else 360dp.
            int tw = Math.round(config.screenWidthDp * metrics.density);
            if (tw <= 0) {
                tw = metrics.widthPixels;
            }
            if (tw <= 0) {
                tw = (int) (360f * metrics.density);
            }

            // A zero height from the layout's dimen falls back to the copywriting height, and to
            // at least 1px.
            int th = getCardHeight(context);
            if (th < 1) {
                th = Math.max(1, context.getResources().getDimensionPixelSize(R.dimen.jg_float_card_surface_height_copywriting));
            }

            float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, metrics);

            // Wide screens are scaled down to 384px with height and radius in step: 1080px wide,
            // 240px high with a 36px radius becomes 384 by 85 with a 12.8px radius.
            int cap = 384;
            if (tw > cap) {
                float scale = (float) cap / (float) tw;
                tw = cap;
                th = Math.max(1, Math.round(th * scale));
                radius = Math.max(1f, radius * scale);
            }

            Bitmap dst = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
            if (dst == null) {
                return null;
            }
            Canvas c = new Canvas(dst);
            RectF rect = new RectF(0, 0, tw, th);
            // Center-crop: the larger ratio covers the whole target. A 1000 by 200 source into 384
            // by 85 takes 0.425, giving 425 by 85, shifted 20.5px left.
            float cropScale = Math.max((float) tw / (float) srcForDraw.getWidth(), (float) th / (float) srcForDraw.getHeight());
            float sw = srcForDraw.getWidth() * cropScale;
            float sh = srcForDraw.getHeight() * cropScale;
            float dx = (tw - sw) * 0.5f;
            float dy = (th - sh) * 0.5f;
            Matrix matrix = new Matrix();
            matrix.postScale(cropScale, cropScale);
            matrix.postTranslate(dx, dy);
            // CLAMP only matters at the edges; drawRoundRect with the shader leaves the four
            // corners transparent.
            BitmapShader shader = new BitmapShader(srcForDraw, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(matrix);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setShader(shader);
            c.drawRoundRect(rect, radius, radius, paint);
            // Can replace dst with a smaller bitmap, recycling dst in doing so.
            return scaleBitmapToLimit(dst);
        } catch (Throwable t) {
            Logger.error(getLogTag(), "buildRemoteRoundedPatternLayerBitmap", t);
            return null;
        } finally {
            if (mutableCopy != null) {
                mutableCopy.recycle();
            }
        }
    }

    /** 逐步缩小位图，直到占用字节不超过上限（最多 8 次）。 */
    private static Bitmap scaleBitmapToLimit(Bitmap bmp) {
        // Each pass shrinks both sides by the square root of limit over size, times 0.98:
        // 1,800,000 bytes gives a factor of about 0.693 and about 864,000 bytes. The bitmap passed
        // in is recycled once replaced, and after 8 passes the last result is returned whatever
        // its size.
        if (bmp == null || bmp.isRecycled()) {
            return bmp;
        }
        Bitmap work = bmp;
        for (int iter = 0; iter < 8; iter++) {
            int bytes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    ? work.getAllocationByteCount() : work.getByteCount();
            if (bytes <= SURFACE_PATTERN_ASHMEM_MAX) {
                return work;
            }
            double ratio = Math.sqrt(SURFACE_PATTERN_ASHMEM_MAX / (double) bytes) * 0.98;
            int nw = Math.max(1, (int) (work.getWidth() * ratio));
            int nh = Math.max(1, (int) (work.getHeight() * ratio));
            Bitmap next = Bitmap.createScaledBitmap(work, nw, nh, true);
            if (next != work) {
                work.recycle();
            }
            work = next;
        }
        return work;
    }

    // ==================== 卡片外观 ====================

    /**
     * 应用内卡片表面：无 {@code sc}/{@code sp}/{@code ss} 配置时不改背景；无可用花纹时用默认背景；否则着色底 + 花纹。
     */
    private void applyCardSurface(Context context, View surface) {
        // Tries a pattern from a local source, then a resource pattern; with neither, the surface
        // takes the default jg_bg_float_copywriting background and no tint.
        if (context == null || surface == null || styleData == null) {
            return;
        }
        if (!IFloatMessageStyle.hasJgFloatSurfaceCustomConfig(styleData)) {
            return;
        }

        String spPath = IFloatMessageStyle.optJgFloatSurfacePatternImageSrc(styleData);
        int patternRes = optJgFloatSurfacePatternResId(styleData);
        Drawable patternDrawable = null;
        if (spPath != null) {
            patternDrawable = decodePatternDrawable(context, spPath);
            if (patternDrawable == null) {
                Logger.warn(getLogTag(), "applyCardSurfaceBackground: decode failed sp(path)=" + spPath);
            }
        }
        if (patternDrawable == null && patternRes != 0) {
            try {
                patternDrawable = context.getDrawable(patternRes);
            } catch (Throwable t) {
                Logger.error(getLogTag(), "applyCardSurfaceBackground: patternRes=" + patternRes, t);
                patternDrawable = null;
            }
        }
        if (patternDrawable == null) {
            surface.setBackgroundResource(R.drawable.jg_bg_float_copywriting);
            return;
        }

        // Missing sc gives a white base under the pattern.
        int tint;
        if (styleData.has("sc")) {
            tint = optJgFloatSurfaceColorArgb(styleData, Color.WHITE);
        } else {
            // 无 sc 时用白色底
            tint = Color.WHITE;
        }

        // With both overlay views the background goes transparent; SRC_IN keeps the tint
        // drawable's shape and paints it in the tint, the pattern lies on top, and a 12dp outline
        // clips the stack.
        ImageView colorOverlay = surface.findViewById(R.id.img_float_message_surface_pattern_color);
        ImageView patternOverlay = surface.findViewById(R.id.img_float_message_surface_pattern);
        if (colorOverlay != null && patternOverlay != null) {
            // 背景透明，底色由着色层绘制，花纹叠加其上。
            surface.setBackgroundColor(Color.TRANSPARENT);
            colorOverlay.setVisibility(View.VISIBLE);
            colorOverlay.setImageResource(R.drawable.jg_bg_float_surface_card_tint);
            colorOverlay.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
            patternOverlay.setVisibility(View.VISIBLE);
            patternOverlay.setImageDrawable(patternDrawable);
            patternOverlay.clearColorFilter();
            applyCardCornerOutline(surface);
            return;
        }

        // Layouts without the overlay views get a two-layer background instead: a 12dp rounded
        // color rectangle under the pattern.
        float cornerPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 12f, context.getResources().getDisplayMetrics());
        GradientDrawable bgColor = new GradientDrawable();
        bgColor.setShape(GradientDrawable.RECTANGLE);
        bgColor.setCornerRadius(cornerPx);
        bgColor.setColor(tint);
        surface.setBackground(new LayerDrawable(new Drawable[]{bgColor, patternDrawable}));
    }

    // ==================== 图片加载 ====================

    /**
     * 应用内：ImageView 绑定，勿混用远程 {@link #bindRemoteCardImage}。
     * <p>{@code resId != 0} 时先尝试 {@code setImageResource}，异常仅打日志；否则按 {@code cp} 解析 URI（{@code content://}、{@code file://}、路径或应用私有 {@code files|cache} 下文件名）。
     *
     * @param resId 资源 id，0 表示不用资源。
     * @param cp    上述形态的路径或 URI；空或不可解析则不处理。
     */
    protected void bindCardImageView(ImageView view, Context context,
                                         int resId, String cp) {
        // A null image source, or one that resolves to nothing, leaves the layout's image in
        // place.
        if (view == null || context == null) {
            return;
        }
        if (resId != 0) {
            try {
                view.setImageResource(resId);
                return;
            } catch (Throwable e) {
                Logger.error(getLogTag(), "bindCardImageView: resId=" + resId, e);
            }
        }
        if (cp != null) {
            Uri uri = resolveUri(context, cp);
            if (uri != null) {
                try {
                    view.setImageURI(uri);
                } catch (Throwable e) {
                    Logger.error(getLogTag(), "bindCardImageView: setImageURI view=" + view.getId(), e);
                }
            }
        }
    }

    /**
     * 远程样式：RemoteViews 绑定，勿混用应用内 {@link #bindCardImageView}。
     * <p>{@code resId != 0} 时先走 {@code setImageViewResource}；否则把 {@code cp} 解码为位图，失败再退回 {@code setImageViewUri}。
     *
     * @param viewId 目标 ImageView 的 id。
     * @param resId  资源 id，0 表示不用资源。
     * @param cp     (见 {@link #bindCardImageView})。
     */
    protected void bindRemoteCardImage(RemoteViews remoteViews, Context context, int viewId,
                                           int resId, String cp) {
        // A bitmap travels inside the RemoteViews, while a URI is opened by whichever process
        // applies them, so the URI is only the fallback.
        if (remoteViews == null || context == null) {
            return;
        }
        if (resId != 0) {
            try {
                remoteViews.setImageViewResource(viewId, resId);
                return;
            } catch (Throwable e) {
                Logger.error(getLogTag(), "bindRemoteCardImage: resId=" + resId + " viewId=" + viewId, e);
            }
        }
        if (cp != null) {
            // 优先解码为位图，失败再退回 URI。
            Bitmap bm = loadBitmap(context, cp);
            if (bm != null) {
                try {
                    remoteViews.setImageViewBitmap(viewId, bm);
                    Logger.info(getLogTag(), "bindRemoteCardImage: setImageViewBitmap viewId=" + viewId);
                    return;
                } catch (Throwable e) {
                    Logger.error(getLogTag(), "bindRemoteCardImage: setImageViewBitmap viewId=" + viewId, e);
                }
            }
            Uri uri = resolveUri(context, cp);
            if (uri != null) {
                try {
                    remoteViews.setImageViewUri(viewId, uri);
                } catch (Throwable e) {
                    Logger.error(getLogTag(), "bindRemoteCardImage: setImageViewUri viewId=" + viewId, e);
                }
            }
        }
    }

    /** 远程品牌角标；委托 {@link #bindRemoteCardImage} 并传 {@code R.id.img_float_message_brand}。 */
    protected void bindRemoteBrandImage(RemoteViews remoteViews, Context context, int brandIconResId,
                                           String imageSrc) {
        // The brand image uses the same resource, bitmap and URI order as the icon.
        bindRemoteCardImage(remoteViews, context, R.id.img_float_message_brand, brandIconResId, imageSrc);
    }

    public static Bitmap loadBitmap(Context context, String src) {
        if (context == null || src == null) {
            return null;
        }
        String abs = resolveLocalPath(context, src.trim());
        if (abs != null) {
            Bitmap bm = BitmapFactory.decodeFile(abs);
            if (bm != null) {
                return bm;
            }
        }
        String str = src.trim();
        if (str.startsWith("content://")) {
            InputStream is = null;
            try {
                is = context.getContentResolver().openInputStream(Uri.parse(str));
                if (is != null) {
                    return BitmapFactory.decodeStream(is);
                }
            } catch (Throwable ignored) {
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        return null;
    }

    /** 小标默认显示；如需隐藏可覆写为 {@code false}。 */
    protected boolean shouldShowBrand() {
        // Only decides the 4dp rounding of the brand image; it is bound either way.
        return true;
    }

    /**
     * Same size-change caching as applyCardCornerOutline, with a 4dp radius for the small brand
     * image.
     */
    private static void applySmallCornerOutline(ImageView view) {
        if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f,
                view.getResources().getDisplayMetrics());

        final int[] last = new int[2];
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                int w = v.getWidth();
                int h = v.getHeight();
                if (w <= 0 || h <= 0 || w == last[0] && h == last[1]) {
                    return;
                }
                last[0] = w;
                last[1] = h;
                v.setClipToOutline(true);
                v.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View tv, Outline outline) {
                        outline.setRoundRect(0, 0, tv.getWidth(), tv.getHeight(), radius);
                    }
                });
            }
        });
    }

    // ==================== 工具方法 ====================

    /**
     * 把本地花纹路径/URI 解码为 {@link Drawable}：API 28 起用 {@link ImageDecoder}，否则用流解码 + {@code createFromStream}。
     */
    private static Drawable decodePatternDrawable(Context context, String src) {
        if (context == null || src == null) {
            return null;
        }
        Uri uri = resolveUri(context, src);
        if (uri == null) {
            return null;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ImageDecoder.Source source = ImageDecoder.createSource(context.getContentResolver(), uri);
                return ImageDecoder.decodeDrawable(source);
            }
            InputStream is = context.getContentResolver().openInputStream(uri);
            if (is == null) {
                return null;
            }
            try {
                return Drawable.createFromStream(is, uri.toString());
            } finally {
                try {
                    is.close();
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable t) {
            Logger.error(AbstractJgFloatMessageStyle.class.getSimpleName(), "decodePatternDrawableFromLocalSrc: " + src, t);
            return null;
        }
    }

    /**
     * 解析顺序：{@code content://} / {@code file://} 直接解析 → 可读的路径 → 应用私有 {@link Context#getFilesDir()} 下相对路径
     * → {@link Context#getCacheDir()} 下相对路径；都不命中时返回 null。
     */
    public static Uri resolveUri(Context context, String source) {
        if (context == null || source == null) {
            return null;
        }
        String s = source.trim();
        if (s.isEmpty()) {
            return null;
        }
        if (s.startsWith("content://") || s.startsWith("file://")) {
            return Uri.parse(s);
        }
        File f = new File(s);
        if (f.isFile() && f.canRead()) {
            return Uri.fromFile(f);
        }
        File filesDir = context.getFilesDir();
        if (filesDir != null) {
            f = new File(filesDir, s);
            if (f.isFile() && f.canRead()) {
                return Uri.fromFile(f);
            }
        }
        File cacheDir = context.getCacheDir();
        if (cacheDir != null) {
            f = new File(cacheDir, s);
            if (f.isFile() && f.canRead()) {
                return Uri.fromFile(f);
            }
        }
        return null;
    }

    /** 左右与上方各 8dp 边距，底边距为 0。 */
    private static void applyCardMargins(Context context, View cardSurface) {
        // Start and end margins follow the layout direction; at density 3 each margin is 24px.
        // Params that hold no margins are left unchanged.
        if (context == null || cardSurface == null) {
            return;
        }
        ViewGroup.LayoutParams lp = cardSurface.getLayoutParams();
        if (!(lp instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
        int leftRightPx = Math.round(8f * context.getResources().getDisplayMetrics().density);
        mlp.setMarginStart(leftRightPx);
        mlp.setMarginEnd(leftRightPx);
        mlp.topMargin = leftRightPx;
        mlp.bottomMargin = 0;
        cardSurface.setLayoutParams(mlp);
    }

    // ==================== 手势交互 ====================

    /**
     * 卡片触摸分发。
     * <p>swipeAxis=1 水平滑动；swipeAxis=2 垂直上滑；未滑动时松手视为点击。
     * 逻辑：判定轴向（锁定后不再切换）→ 跟手 → 松手 commit/rollback。
     */
    private boolean onCardTouch(MotionEvent event, MessageEventListener listener, View surface) {
        // The timer stops on DOWN and restarts on a rollback or on a cancel without a swipe; a
        // click or a committed swipe leaves it stopped.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getRawX();
                touchStartY = event.getRawY();
                swiping = false;
                swipeAxis = 0;
                cancelAutoDismiss();
                // 阻止父容器拦截手势。
                ViewParent p = surface.getParent();
                if (p instanceof ViewGroup) {
                    ((ViewGroup) p).requestDisallowInterceptTouchEvent(true);
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    if (swipeAxis == 1) {
                        // A horizontal swipe past 100px flies off by the card's width in its own
                        // direction and fades, then reports an in-place dismiss.
                        if (Math.abs(surface.getTranslationX()) > 100) {
                            final float tx = surface.getTranslationX() > 0 ? surface.getWidth() : -surface.getWidth();
                            surface.animate().cancel();
                            surface.animate().translationX(tx).alpha(0f).setDuration(200)
                                    .withEndAction(() -> listener.onEvent(MessageEventListener.EVENT_TYPE_MESSAGE_DISMISS_IN_PLACE_DONE));
                        } else {
                            // A shorter swipe springs back, leaves the hardware layer and restarts
                            // the timer.
                            surface.animate().cancel();
                            surface.animate().translationX(0).alpha(1f).setDuration(200)
                                    .withEndAction(() -> {
                                        exitSwipeLayer(surface);
                                        scheduleAutoDismiss(listener);
                                    }).start();
                        }
                    } else if (swipeAxis == 2) {
                        // An upward swipe past 60px slides the card up by its height, or by 120px
                        // before it is measured, and fades it out.
                        if (Math.abs(surface.getTranslationY()) > 60) {
                            int h = surface.getHeight();
                            float toY = -(h > 0 ? h : 120);
                            surface.animate().cancel();
                            surface.animate().translationY(toY).alpha(0f).setDuration(200)
                                    .withEndAction(() -> {
                                        // With swipe_close false the swipe reports a click
                                        // instead, and dismissed keeps the root hidden through
                                        // onPause.
                                        if (!swipeClose) {
                                            // 不关闭：保持根视图透明终态，onPause 不再复位。
                                            dismissed = true;
                                            if (rootView != null) rootView.setAlpha(0f);
                                        }
                                        listener.onEvent(swipeClose ? MessageEventListener.EVENT_TYPE_MESSAGE_DISMISS_IN_PLACE_DONE : MessageEventListener.EVENT_TYPE_MESSAGE_CLICK);
                                    });
                        } else {
                            // With swipe_close false even a short upward swipe that springs back
                            // reports a click, once the card has settled.
                            final boolean needKeepAlive = !swipeClose;
                            surface.animate().cancel();
                            surface.animate().translationY(0).alpha(1f).setDuration(200)
                                    .withEndAction(() -> {
                                        exitSwipeLayer(surface);
                                        scheduleAutoDismiss(listener);
                                        if (needKeepAlive) listener.onEvent(MessageEventListener.EVENT_TYPE_MESSAGE_CLICK);
                                    }).start();
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    listener.onEvent(MessageEventListener.EVENT_TYPE_MESSAGE_CLICK);
                } else {
                    // A cancel without a swipe is no click: the countdown stopped at DOWN runs again.
                    scheduleAutoDismiss(listener);
                }
                // Cleared here so the next DOWN starts with no locked axis.
                swiping = false;
                swipeAxis = 0;
                return true;

            // dx and dy are measured from DOWN, so the card tracks the whole drag and not each
            // step.
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - touchStartX;
                float dy = event.getRawY() - touchStartY;
                float absDy = Math.abs(dy);

                // 锁定轴向
                if (swipeAxis == 0) {
                    // dx 30 and dy 10 locks horizontal; dx 10 and dy -25 locks upward; dx 30 and
                    // dy 60 locks nothing yet. A downward drag never locks, and a locked axis
                    // stays until release.
                    if (Math.abs(dx) > 20 && absDy < 50) {
                        swipeAxis = 1;
                        swiping = true;
                        enterSwipeLayer(surface);
                    } else if (dy < -20 && Math.abs(dx) < 50) {
                        swipeAxis = 2;
                        swiping = true;
                        enterSwipeLayer(surface);
                    }
                }

                // 按轴向跟手
                if (swiping) {
                    if (swipeAxis == 1) {
                        surface.setTranslationX(dx);
                        int w = surface.getWidth();
                        if (w <= 0) {
                            w = 1;
                        }
                        // Alpha falls with distance: dx 250 on a 1000px card gives 0.75; width 0
                        // counts as 1 so there is no division by zero.
                        float alphaH = Math.max(0f, Math.min(1f, 1f - Math.abs(dx) / w));
                        surface.setAlpha(alphaH);
                    } else if (swipeAxis == 2) {
                        // 垂直只允许上拉，下拉按 0 处理。
                        float clamped = Math.min(0f, dy);
                        surface.setTranslationY(clamped);
                        int h = surface.getHeight();
                        if (h <= 0) {
                            h = 1;
                        }
                        float alphaV = Math.max(0f, Math.min(1f, 1f - Math.abs(clamped) / h));
                        surface.setAlpha(alphaV);
                    }
                }
                return true;
        }
        return false;
    }

    /**
     * 手势过程中对卡片使用硬件层，松手后再恢复。
     */
    private void enterSwipeLayer(View surface) {
        // A hardware layer lets the moves and alpha changes reuse one cached image of the card.
        if (!layerSet && surface != null) {
            layerSet = true;
            surface.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    /**
     * Runs on a rollback and in onPause and onDestroy; a committed swipe keeps the layer.
     */
    private void exitSwipeLayer(View surface) {
        layerSet = false;
        if (surface != null) {
            surface.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    // ==================== 自动消失 ====================

    private View surfaceView;

    /**
     * 在配置的展示时长（秒）后发出事件 2。
     */
    private void scheduleAutoDismiss(MessageEventListener dismissCallback) {
        // Any pending dismiss is cancelled first, so one timer runs at a time; 5 seconds from
        // getShowTime posts it after 5000ms.
        cancelAutoDismiss();
        int seconds = FloatStyleHelper.getShowTime(styleData);
        handler = new Handler(Looper.getMainLooper());
        dismissTask = () -> dismissCallback.onEvent(MessageEventListener.EVENT_TYPE_MESSAGE_DISMISS);
        handler.postDelayed(dismissTask, seconds * 1000L);
    }

    /**
     * Clearing dismissTask makes a second call a no-op; the handler stays for the next schedule.
     */
    protected void cancelAutoDismiss() {
        if (handler != null && dismissTask != null) {
            handler.removeCallbacks(dismissTask);
        }
        dismissTask = null;
    }

    // ==================== 窗口参数 ====================

    /**
     * 窗口宽度铺满、顶部居中，高度随布局；{@code y} 取自 {@link FloatWindowHelper}。
     */
    @Override
    public WindowManager.LayoutParams getLayoutParams(Context context) {
        // The overlay window type is needed from API 26, with TYPE_PHONE before it. NOT_FOCUSABLE
        // leaves key input to the app underneath, NOT_TOUCH_MODAL passes touches outside the card
        // through, and TRANSLUCENT keeps the rounded corners see-through.
        WindowManager.LayoutParams wp = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wp.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        wp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        wp.format = PixelFormat.TRANSLUCENT;
        int titleYTopPx = FloatWindowHelper.getTopOffset(context);
        wp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        wp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        wp.x = 0;
        wp.y = titleYTopPx;
        return wp;
    }

    /** {@link #setData} 写入的唯一 id；未设置时为空串。 */
    @Override
    public String getUniqueId() {
        // Never returns null, so callers can compare it directly.
        return uniqueId != null ? uniqueId : "";
    }

    /** 返回 {@link #getStyleKey()}。 */
    @Override
    public String getStyleId() {
        return getStyleKey();
    }

    @Override
    public boolean onCreateOptionsMenu(Activity activity, Menu menu) {
        return false;
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {

    }

    @Override
    public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onStart(Activity activity, Intent intent) {

    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {

    }

    @Override
    public void onRestart(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {
        // Passing 0 for both animations turns off the activity transition.
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public void onPause(Activity activity) {
        // Puts the card back to its resting place and opacity unless an upward swipe with
        // swipe_close false has hidden it.
        activity.overridePendingTransition(0, 0);
        // 上滑不关闭后 dismissed=true，rootView 保持 alpha=0 终态，不再复位。
        if (dismissed) return;
        if (rootView != null) {
            rootView.animate().cancel();
            rootView.setTranslationY(0);
            rootView.setAlpha(1f);
        }
        if (surfaceView != null) {
            surfaceView.animate().cancel();
            surfaceView.setTranslationX(0);
            surfaceView.setTranslationY(0);
            surfaceView.setAlpha(1f);
            exitSwipeLayer(surfaceView);
        }
    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onDestroy(Activity activity) {
        // Stops the timer so it can't fire for a destroyed activity, then drops both views.
        cancelAutoDismiss();
        if (surfaceView != null) {
            exitSwipeLayer(surfaceView);
        }
        surfaceView = null;
        rootView = null;
    }

    @Override
    public void onFinish(Activity activity) {
        Logger.info("AbstractJgFloatMessageStyle", "onFinish");
        // Also turns off the closing transition.
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed(Activity activity) {

    }

    @Override
    public void onEvent(Activity activity, String eventName, Bundle eventBody) {

    }
}
