/*
 * Builds a floating message card in two forms from the JSON given to setData: an inflated View for
 * an in-app window, and a RemoteViews that records the same bindings for the same layout.
 * Subclasses supply only the layout resource and the style key. Shared helpers bind the title, the
 * description, text colours, icon and brand images, and an optional card surface made of a tinted
 * colour layer under a pattern image. On the live view, a horizontal drag moves and fades the card
 * and then dismisses it or springs it back, a tap reports a click, and a main-thread timer reports
 * auto-dismiss. setData must run before either creation call, and the lifecycle hooks reset
 * animation state and stop the timer.
 */
package cn.jpush.android.floatstyle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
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

import cn.jpush.android.floatcontent.FloatStyleHelper;
import cn.jpush.android.floatcontent.FloatWindowHelper;
import cn.jpush.android.floatmessage.style.IFloatMessageStyle;
import cn.jpush.android.floatmessage.style.MessageEventListener;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.scenarios.service.R;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 悬浮消息样式基类：子类提供布局资源与样式 id。
 */
public abstract class AbstractJgFloatMessageStyle extends IFloatMessageStyle {

    /**
     * Set by setData; getUniqueId turns a null here into an empty string.
     */
    private String uniqueId;
    /**
     * Null until setData runs, and never null after it, because setData replaces null input with
     * an empty object. The null checks below cover a creation call made before setData.
     */
    private JSONObject styleData;

    /**
     * Returned as-is by getStyleId and written into the createRemoteViews log line.
     */
    protected abstract String getStyleKey();

    protected JSONObject getStyleData() {
        return styleData;
    }

    /**
     * Log tag is the simple name of the runtime subclass, so log lines name the concrete style
     * rather than this base class.
     */
    private String getClassTag() {
        return getClass().getSimpleName();
    }

    /**
     * Masks uiMode with UI_MODE_NIGHT_MASK and compares the result with UI_MODE_NIGHT_YES; a null
     * context counts as day. In this class the result is only logged.
     */
    private static boolean isNightMode(Context context) {
        if (context == null) {
            return false;
        }
        return (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /** 子类返回对应的布局资源 ID。 */
    protected abstract int getLayoutRes();

    @Override
    public void setData(JSONObject data, String uniqueId) {
        // Swapping null for an empty object lets the opt helpers and has() checks below run
        // without null checks. The id is stored as given, null included.
        this.styleData = data != null ? data : new JSONObject();
        this.uniqueId = uniqueId;
    }

    @Override
    protected View onCreateView(Context context, MessageEventListener listener) {
        // With no context there is nothing to inflate, so the caller gets null and no listener or
        // timer is set up.
        if (context == null) {
            return null;
        }
        // The parent is null and attachToRoot is false, so the root stays detached for the caller
        // to add. The card child still gets layout params from its parent in the XML, which
        // applyCardMargins needs.
        View root = LayoutInflater.from(context).inflate(getLayoutRes(), null, false);

        // The card is used without a null check when a listener is given. Margins go on first,
        // then the surface layers, then clip-to-outline, so the background's rounded outline also
        // clips the children.
        View card = root.findViewById(R.id.float_message_horizontal_card_surface);
        applyCardMargins(context, card);
        applyCardSurfaceBackground(context, card);
        enableClipToOutline(card);

        TextView tvTitle = root.findViewById(R.id.tv_float_message_title);
        TextView tvDesc  = root.findViewById(R.id.tv_float_message_desc);
        ImageView imgIcon  = root.findViewById(R.id.img_float_message_icon);
        ImageView imgBrand = root.findViewById(R.id.img_float_message_brand);

        // A null title leaves the layout's own text in place. The RemoteViews path instead writes
        // an empty string.
        String title = IFloatMessageStyle.optTitle(styleData);
        if (title != null) {
            tvTitle.setText(title);
        }

        // Only null hides the description here. An empty string stays VISIBLE on the live view,
        // while bindRemoteViews hides it.
        String expandText = IFloatMessageStyle.optContent(styleData);
        if (expandText != null) {
            tvDesc.setText(expandText);
            tvDesc.setVisibility(View.VISIBLE);
        } else {
            tvDesc.setVisibility(View.GONE);
        }

        // 标题字色、正文字色（正文可见时才设置）
        if (styleData != null && IFloatMessageStyle.optJgFloatTitleTextColorArgb(styleData) != null) {
            // The helper returns null when no colour is configured, so the layout's colour stays
            // in that case.
            tvTitle.setTextColor(IFloatMessageStyle.optJgFloatTitleTextColorArgb(styleData));
        }
        // The description colour is applied only when the description is shown, which matches the
        // check in bindRemoteViews.
        if (styleData != null && IFloatMessageStyle.optJgFloatDescTextColorArgb(styleData) != null
                && tvDesc.getVisibility() == View.VISIBLE) {
            tvDesc.setTextColor(IFloatMessageStyle.optJgFloatDescTextColorArgb(styleData));
        }

        // Both images use the same rule: a non-zero resource id wins, otherwise the source string
        // is resolved to a local Uri.
        bindCardImageView(imgIcon, context, IFloatMessageStyle.optIconResId(styleData), IFloatMessageStyle.optIconImageSrc(styleData));
        bindCardImageView(imgBrand, context, IFloatMessageStyle.optBrandResId(styleData), IFloatMessageStyle.optBrandImageSrc(styleData));
        // A hook for subclasses. By default the brand image gets a 4dp rounded clip once it has
        // been laid out.
        if (roundBrandImage()) {
            applyImageRoundOutline(imgBrand);
        }

        // Without a listener the card has no touch handling and no countdown, so it never reports
        // a click or dismissal on its own.
        if (listener != null) {
            // The lambda captures this card view, and onCardTouch moves and fades that same view
            // during a swipe.
            card.setOnTouchListener((v, event) -> onCardTouch(event, listener, card));
            scheduleAutoDismiss(listener);
        }

        // Kept so onPause can reset translation and alpha and onDestroy can drop them. A later
        // onCreateView call replaces both references.
        rootView = root;
        surfaceView = card;
        return root;
    }

    // ── RemoteViews 创建 ─────────────────────────────────────────────────────────

    @Override
    public RemoteViews createRemoteViews(Context context, MessageEventListener listener) {
        // Without a context there is no package name to build a RemoteViews from, so null is
        // returned.
        if (context == null) {
            return null;
        }
        // Night mode only feeds the debug log. Neither layout nor colour choice depends on it
        // here.
        boolean night = isNightMode(context);
        Logger.debug(getClassTag(), "createRemoteViews: styleId=" + getStyleKey()
                + ", night=" + night + ", layoutRes=" + getLayoutRes());
        // The RemoteViews names the layout by package and resource id. Every bind below is a
        // recorded action that runs when the host inflates that layout.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutRes());
        bindRemoteViews(context, remoteViews);
        return remoteViews;
    }

    private void bindRemoteViews(Context context, RemoteViews remoteViews) {
        // Before setData the RemoteViews keeps the layout as authored, with no text or surface
        // changes.
        if (remoteViews == null || styleData == null) {
            return;
        }
        boolean night = isNightMode(context);
        String title = IFloatMessageStyle.optTitle(styleData);
        // A missing title becomes an empty string, which clears any placeholder text in the
        // layout.
        remoteViews.setTextViewText(R.id.tv_float_message_title,
                title != null ? title : "");

        String expandText = IFloatMessageStyle.optContent(styleData);
        // Both null and empty content hide the description view, so no blank line takes space in
        // the card.
        if (expandText != null && !expandText.isEmpty()) {
            remoteViews.setTextViewText(R.id.tv_float_message_desc, expandText);
            remoteViews.setViewVisibility(R.id.tv_float_message_desc, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.tv_float_message_desc, View.GONE);
        }

        Integer tvTitleColor = IFloatMessageStyle.optJgFloatTitleTextColorArgb(styleData);
        if (tvTitleColor != null) {
            // setInt calls setTextColor by name on the inflated TextView. Any error is logged and
            // binding goes on with the next field.
            try {
                remoteViews.setInt(R.id.tv_float_message_title, "setTextColor", tvTitleColor);
            } catch (Throwable t) {
                Logger.debug(getClassTag(), "bindJgFloatRemoteFields: setTextColor title", t);
            }
        }

        Integer tvDescColor = IFloatMessageStyle.optJgFloatDescTextColorArgb(styleData);
        // The description colour is recorded only when the description is shown, by the same test
        // that decided its visibility.
        if (tvDescColor != null && expandText != null && !expandText.isEmpty()) {
            try {
                remoteViews.setInt(R.id.tv_float_message_desc, "setTextColor", tvDescColor);
            } catch (Throwable t) {
                Logger.debug(getClassTag(), "bindJgFloatRemoteFields: setTextColor desc", t);
            }
        }

        // ── 插图：resId 优先，否则按本地路径加载
        bindRemoteCardImage(remoteViews, context, R.id.img_float_message_icon,
                IFloatMessageStyle.optIconResId(styleData),
                IFloatMessageStyle.optIconImageSrc(styleData));

        // ── 品牌图：resId 优先，否则按本地路径加载
        bindRemoteBrandImage(remoteViews, context, IFloatMessageStyle.optBrandResId(styleData),
                IFloatMessageStyle.optBrandImageSrc(styleData));

        // ── 卡片底：不设 sc / sp / ss 时保持布局默认底，不在 bind 里覆盖
        if (!IFloatMessageStyle.hasJgFloatSurfaceCustomConfig(styleData)) {
            // Without a custom surface config, both pattern layers are hidden and the method
            // returns. The card's layout background is never touched on this path.
            try {
                remoteViews.setViewVisibility(R.id.img_float_message_surface_pattern_color, View.GONE);
                remoteViews.setViewVisibility(R.id.img_float_message_surface_pattern, View.GONE);
            } catch (Throwable ignored) {
            }
            Logger.debug(getClassTag(), "bindJgFloatRemoteFields: no sc/sp/ss, keep layout default surface");
            return;
        }

        // A local pattern file is tried first. If it loads, the method returns, so neither the
        // pattern resource nor the default pattern is layered on top.
        String ssPath = IFloatMessageStyle.optJgFloatSurfacePatternImageSrc(styleData);
        boolean appliedSsLocal = false;
        if (ssPath != null) {
            appliedSsLocal = bindRemoteSurfaceLocalPattern(context, remoteViews, ssPath);
        }
        Logger.debug(getClassTag(), "bindJgFloatRemoteFields: night=" + night
                + ", hasSsPath=" + (ssPath != null) + ", appliedLocalPattern=" + appliedSsLocal);
        if (appliedSsLocal) {
            return;
        }

        // ── 底色层叠 sc（无 sc 时用默认色），再叠纹理层
        int scArgb = styleData.has("sc")
                ? optJgFloatSurfaceColorArgb(styleData, 0xFFFFFFFF)
                : getDefaultSurfaceColor();
        // scArgb was chosen above. If sc is present, the helper gives its colour with white as
        // fallback. Otherwise getDefaultSurfaceColor gives black or white. The background resource
        // is cleared first, then the colour is set to transparent, so only the two layer views
        // paint the surface.
        try {
            remoteViews.setInt(R.id.float_message_horizontal_card_surface, "setBackgroundResource", 0);
        } catch (Throwable ignored) {
        }
        try {
            remoteViews.setInt(R.id.float_message_horizontal_card_surface, "setBackgroundColor", 0);
        } catch (Throwable th) {
            Logger.debug(getClassTag(), "bindJgFloatRemoteFields: surface transparent bg", th);
        }
        try {
            // The colour layer shows the tint drawable through setColorFilter(int), which uses
            // SRC_ATOP. The shape of the drawable stays and its pixels take the sc colour.
            remoteViews.setViewVisibility(R.id.img_float_message_surface_pattern_color, View.VISIBLE);
            remoteViews.setImageViewResource(R.id.img_float_message_surface_pattern_color,
                    R.drawable.jg_bg_float_surface_card_tint);
            remoteViews.setInt(R.id.img_float_message_surface_pattern_color, "setColorFilter", scArgb);
        } catch (Throwable th) {
            Logger.debug(getClassTag(), "bindJgFloatRemoteFields: surface color layer", th);
        }

        // The default pattern is used only when there is no pattern resource and ss is absent or
        // blank. Example: ss is "/x.png" but the local load failed earlier. ssTrim is then
        // non-empty, patternRes stays 0, and the pattern layer is hidden, leaving only the colour
        // layer.
        int patternRes = optJgFloatSurfacePatternResId(styleData);
        boolean hasSs = styleData.has("ss");
        String ssTrim = hasSs ? styleData.optString("ss", "").trim() : "";
        if (patternRes == 0 && (!hasSs || ssTrim.isEmpty())) {
            patternRes = R.drawable.jg_bg_img_copywriting;
        }
        if (patternRes != 0) {
            // The resource is decoded to a bitmap so it can be redrawn at card size with rounded
            // corners. decodeResource gives null for non-bitmap drawables, and those go to the
            // plain setImageViewResource branch.
            Bitmap patternBm = null;
            try {
                patternBm = BitmapFactory.decodeResource(context.getResources(), patternRes);
            } catch (Throwable th) {
                Logger.debug(getClassTag(), "bindJgFloatRemoteFields: decodeResource surface pattern", th);
            }
            // Rounding needs a decoded bitmap. A null from decodeResource or from
            // buildRoundedPatternBitmap sends control to the resource-id fallback below.
            Bitmap rounded = patternBm != null ? buildRoundedPatternBitmap(context, patternBm) : null;
            if (rounded != null) {
                try {
                    remoteViews.setViewVisibility(R.id.img_float_message_surface_pattern, View.VISIBLE);
                    remoteViews.setImageViewBitmap(R.id.img_float_message_surface_pattern, rounded);
                    // The rounded copy is the one handed to the RemoteViews. The decoded source is
                    // freed once it is no longer needed.
                    if (rounded != patternBm && patternBm != null) {
                        patternBm.recycle();
                    }
                    Logger.debug(getClassTag(), "bindJgFloatRemoteFields: surface pattern rounded bitmap");
                } catch (Throwable th) {
                    Logger.debug(getClassTag(), "bindJgFloatRemoteFields: setImageViewBitmap pattern", th);
                    // If recording the bitmap fails, both bitmaps are freed and the pattern layer
                    // is hidden, so no stale image shows.
                    if (rounded != patternBm) {
                        rounded.recycle();
                    }
                    if (patternBm != null) {
                        patternBm.recycle();
                    }
                    try {
                        remoteViews.setViewVisibility(R.id.img_float_message_surface_pattern, View.GONE);
                    } catch (Throwable ignored) {
                    }
                }
            } else {
                // Here the pattern is passed by resource id, so the host draws it unrounded and
                // unscaled by this code.
                try {
                    remoteViews.setViewVisibility(R.id.img_float_message_surface_pattern, View.VISIBLE);
                    remoteViews.setImageViewResource(R.id.img_float_message_surface_pattern, patternRes);
                    Logger.debug(getClassTag(), "bindJgFloatRemoteFields: surface pattern resId=" + patternRes);
                } catch (Throwable th) {
                    Logger.debug(getClassTag(), "bindJgFloatRemoteFields: setImageViewResource surface pattern", th);
                    try {
                        remoteViews.setViewVisibility(R.id.img_float_message_surface_pattern, View.GONE);
                    } catch (Throwable ignored) {
                    }
                }
                // patternBm is non-null here only when decoding worked but rounding returned null,
                // so that bitmap is freed.
                if (patternBm != null) {
                    patternBm.recycle();
                }
            }
        } else {
            // patternRes 0 means a blank-free ss path that failed to load. Only the sc colour
            // layer remains visible.
            try {
                remoteViews.setViewVisibility(R.id.img_float_message_surface_pattern, View.GONE);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * 用本地文件解码出的位图作为 RemoteViews 卡片的纹理层。
     *
     * @return 是否已成功加载本地纹理（成功后不再叠 sp/默认纹理）
     */
    private boolean bindRemoteSurfaceLocalPattern(Context context, RemoteViews remoteViews, String filePath) {
        // Returns false on any missing input so the caller falls back to the resource or default
        // pattern.
        if (remoteViews == null || context == null || filePath == null) {
            return false;
        }
        String real = resolveLocalPath(context, filePath);
        if (real == null) {
            Logger.warn(getClassTag(), "bindRemoteSurfaceLocalPattern: no filesystem path, src=" + filePath);
            return false;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(real);
        if (bitmap == null) {
            Logger.warn(getClassTag(), "bindRemoteSurfaceLocalPattern: decodeFile failed, path=" + real);
            return false;
        }
        // A path is present on this route, so getDefaultSurfaceColor can only return the sc colour
        // or white, never the black case.
        int scArgb = getDefaultSurfaceColor();
        try {
            remoteViews.setInt(R.id.float_message_horizontal_card_surface, "setBackgroundResource", 0);
        } catch (Throwable ignored) {
        }
        try {
            remoteViews.setInt(R.id.float_message_horizontal_card_surface, "setBackgroundColor", 0);
        } catch (Throwable th) {
            Logger.debug(getClassTag(), "bindRemoteSurfaceLocalPattern: surface transparent bg", th);
        }
        try {
            remoteViews.setViewVisibility(R.id.img_float_message_surface_pattern_color, View.VISIBLE);
            remoteViews.setImageViewResource(R.id.img_float_message_surface_pattern_color,
                    R.drawable.jg_bg_float_surface_card_tint);
            remoteViews.setInt(R.id.img_float_message_surface_pattern_color, "setColorFilter", scArgb);
        } catch (Throwable th) {
            Logger.debug(getClassTag(), "bindRemoteSurfaceLocalPattern: color layer", th);
        }
        // If rounding fails, the unrounded decoded bitmap is used instead, so a loaded file is
        // still shown.
        Bitmap toSet = bitmap;
        Bitmap rounded = buildRoundedPatternBitmap(context, bitmap);
        if (rounded != null) {
            toSet = rounded;
        }
        try {
            remoteViews.setViewVisibility(R.id.img_float_message_surface_pattern, View.VISIBLE);
            remoteViews.setImageViewBitmap(R.id.img_float_message_surface_pattern, toSet);
            Logger.debug(getClassTag(), "bindRemoteSurfaceLocalPattern: ok rounded=" + (rounded != null));
            // When a rounded copy replaced the decoded bitmap, the original is freed after the
            // copy is recorded.
            if (rounded != null && rounded != bitmap) {
                bitmap.recycle();
            }
            return true;
        } catch (Throwable th) {
            Logger.debug(getClassTag(), "bindRemoteSurfaceLocalPattern: setImageViewBitmap", th);
            try {
                remoteViews.setViewVisibility(R.id.img_float_message_surface_pattern, View.GONE);
            } catch (Throwable ignored) {
            }
            // On failure the rounded copy is freed and false sends the caller on to the resource
            // path.
            if (rounded != null && rounded != bitmap) {
                rounded.recycle();
            }
            return false;
        }
    }

    /**
     * 卡面底色：有 {@code sc} 时取 sc；否则无纹理路径且纹理为默认资源时用纯黑，其余用纯白。
     */
    private int getDefaultSurfaceColor() {
        // Before setData the colour is white.
        if (styleData == null) {
            return 0xFFFFFFFF;
        }
        // Example: {"sc": ...} returns that colour. With no sc, no path and the helper's id equal
        // to jg_bg_img_copywriting, the result is opaque black. Any other mix, such as a path or
        // another pattern resource, gives opaque white.
        if (styleData.has("sc")) {
            return optJgFloatSurfaceColorArgb(styleData, 0xFFFFFFFF);
        }
        String patternPath = IFloatMessageStyle.optJgFloatSurfacePatternImageSrc(styleData);
        int patternRes = optJgFloatSurfacePatternResId(styleData);
        boolean noPatternFields = (patternPath == null && patternRes == R.drawable.jg_bg_img_copywriting);
        return noPatternFields ? 0xFF000000 : 0xFFFFFFFF;
    }

    /**
     * 将本地路径或 file URI 转为绝对路径（不经过 content provider）。
     */
    private static String resolveLocalPath(Context context, String src) {
        if (context == null || src == null) {
            return null;
        }
        String t = src.trim();
        if (t.isEmpty() || t.startsWith("content://")) {
            return null;
        }
        if (t.startsWith("file://")) {
            try {
                String path = Uri.parse(t).getPath();
                if (path == null) {
                    return null;
                }
                File f = new File(path);
                if (f.isFile() && f.canRead()) {
                    return f.getAbsolutePath();
                }
                return null;
            } catch (Throwable th) {
                return null;
            }
        }
        // Example for "img/a.png": it is tried as given (relative to the process working
        // directory), then as filesDir/img/a.png, then as cacheDir/img/a.png. The first readable
        // regular file wins.
        File absolute = new File(t);
        if (absolute.isFile() && absolute.canRead()) {
            return absolute.getAbsolutePath();
        }
        File filesDir = context.getFilesDir();
        if (filesDir != null) {
            File underFiles = new File(filesDir, t);
            if (underFiles.isFile() && underFiles.canRead()) {
                return underFiles.getAbsolutePath();
            }
        }
        File cacheDir = context.getCacheDir();
        if (cacheDir != null) {
            File underCache = new File(cacheDir, t);
            if (underCache.isFile() && underCache.canRead()) {
                return underCache.getAbsolutePath();
            }
        }
        return null;
    }

    /** 按视图轮廓裁剪背景与子内容。 */
    private static void enableClipToOutline(View view) {
        // Clip-to-outline exists only from API 21. On older devices the card draws unclipped.
        if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        view.setClipToOutline(true);
    }

    /**
     * 首次布局或尺寸变化后设 12dp 圆角轮廓并裁剪。
     */
    private static void applyCardRoundOutline(View card) {
        // Adds a layout listener on each call, and the listener is never removed. It sets a 12dp
        // rounded outline only when the measured size changes.
        if (card == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // A mutable array holds the last width and height, because the anonymous listener can only
        // capture effectively final locals.
        final int[] lastSize = new int[]{0, 0};
        card.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int w = v.getWidth();
                int h = v.getHeight();
                // Zero-size passes happen before measurement. They are skipped so the outline is
                // first set at a real size.
                if (w <= 0 || h <= 0) {
                    return;
                }
                if (w == lastSize[0] && h == lastSize[1]) {
                    return;
                }
                lastSize[0] = w;
                lastSize[1] = h;
                // The radius is recomputed from display metrics on each size change, for example
                // 12dp at density 3 gives 36px.
                final float radiusPx = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 12f,
                        v.getResources().getDisplayMetrics());
                // The provider reads the view's current size when the outline is requested, so it
                // stays correct between layout passes.
                v.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radiusPx);
                    }
                });
                v.setClipToOutline(true);
            }
        });
    }

    /** 按布局返回卡片底的高度（px），用于 RemoteViews 圆角底图。 */
    private int getCardSurfaceHeight(Context context) {
        // Gives 0 without a context, and the caller swaps that for the copywriting height.
        if (context == null) {
            return 0;
        }
        int layout = getLayoutRes();
        int dimen;
        // Each known layout maps to its own height dimen. Both fengmen layouts share one, and any
        // other layout falls back to the copywriting height.
        if (layout == R.layout.jg_float_copywriting_tags) {
            dimen = R.dimen.jg_float_card_surface_height_copywriting_tags;
        } else if (layout == R.layout.jg_float_copywriting_tall) {
            dimen = R.dimen.jg_float_card_surface_height_copywriting_tall;
        } else if (layout == R.layout.jg_float_news) {
            dimen = R.dimen.jg_float_card_surface_height_news;
        } else if (layout == R.layout.jg_float_news_tall) {
            dimen = R.dimen.jg_float_card_surface_height_news_tall;
        } else if (layout == R.layout.jg_float_event) {
            dimen = R.dimen.jg_float_card_surface_height_event;
        } else if (layout == R.layout.jg_float_fengmen
                || layout == R.layout.jg_float_fengmen_one) {
            dimen = R.dimen.jg_float_card_surface_height_fengmen;
        } else {
            dimen = R.dimen.jg_float_card_surface_height_copywriting;
        }
        // getDimensionPixelSize converts the dimen to whole pixels for the current density.
        return context.getResources().getDimensionPixelSize(dimen);
    }

    /**
     * Shrinks a bitmap in up to 8 rounds until its byte count is at most 900000. The input is
     * recycled when a smaller copy replaces it, so callers must use only the returned bitmap.
     */
    private static Bitmap scaleBitmapToLimit(Bitmap source) {
        if (source == null || source.isRecycled()) {
            return source;
        }
        Bitmap scaled = source;
        // Example: a 1000x1000 ARGB_8888 bitmap is 4,000,000 bytes. sqrt(900000/4000000)*0.98 ≈
        // 0.4648 gives 464x464, which is 861,184 bytes, under the limit on the next pass.
        final int maxBytes = 900000;
        for (int step = 0; step < 8; step++) {
            // From KitKat the full allocation size is used, which can be larger than getByteCount
            // for a reused buffer.
            int bytes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    ? scaled.getAllocationByteCount() : scaled.getByteCount();
            if (bytes <= maxBytes) {
                return scaled;
            }
            double scale = Math.sqrt((double) maxBytes / bytes) * 0.98;
            int newWidth = Math.max(1, (int) (scaled.getWidth() * scale));
            int newHeight = Math.max(1, (int) (scaled.getHeight() * scale));
            Bitmap next = Bitmap.createScaledBitmap(scaled, newWidth, newHeight, true);
            // createScaledBitmap can return the same instance when the size does not change.
            // Recycling only a replaced bitmap keeps the returned one usable.
            if (next != scaled) {
                scaled.recycle();
            }
            scaled = next;
        }
        return scaled;
    }

    /**
     * 对纹理位图做圆角裁剪（12dp），供 RemoteViews 使用。
     * 硬件位图无法 mutable 绘制，先复制为 ARGB_8888。
     */
    private Bitmap buildRoundedPatternBitmap(Context context, Bitmap source) {
        // Returns null on any missing or recycled input, or on any error, so callers fall back to
        // the unrounded bitmap or the resource.
        if (context == null || source == null || source.isRecycled()) {
            return null;
        }
        Bitmap mutableSource = null;
        try {
            Bitmap src = source;
            // Hardware bitmaps cannot feed a software canvas, so an ARGB_8888 copy is used as the
            // shader source and is freed in the finally block.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && source.getConfig() == Bitmap.Config.HARDWARE) {
                mutableSource = source.copy(Bitmap.Config.ARGB_8888, false);
                if (mutableSource == null) {
                    return null;
                }
                src = mutableSource;
            }
            Configuration config = context.getResources().getConfiguration();
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Target width is the screen width in pixels. It falls back to widthPixels and then to
            // 360dp when the configuration reports 0.
            int width = Math.round(config.screenWidthDp * dm.density);
            if (width <= 0) {
                width = dm.widthPixels;
            }
            if (width <= 0) {
                width = (int) (360f * dm.density);
            }
            // Height comes from the layout's card dimen, with the copywriting height as fallback
            // when it is below 1.
            int height = getCardSurfaceHeight(context);
            if (height < 1) {
                height = Math.max(1, context.getResources().getDimensionPixelSize(
                        R.dimen.jg_float_card_surface_height_copywriting));
            }
            float radiusPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, dm);
            // Width is capped at 384px, and height and radius shrink in proportion. Example:
            // 1079px wide with a 300px height and a 31.5px radius scales by about 0.356, giving
            // 384x107 and about 11.2px.
            final int maxDim = 384;
            if (width > maxDim) {
                float scale = (float) maxDim / width;
                width = maxDim;
                height = Math.max(1, Math.round(height * scale));
                radiusPx = Math.max(1f, radiusPx * scale);
            }
            Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            if (output == null) {
                return null;
            }
            Canvas canvas = new Canvas(output);
            RectF rect = new RectF(0, 0, width, height);
            // Center-crop: the larger axis ratio makes the image cover both dimensions. Example: a
            // 200x100 source into 384x107 scales by 1.92 to 384x192, with dx 0 and dy -42.5,
            // trimming top and bottom equally.
            float scale = Math.max(
                    width / (float) src.getWidth(),
                    height / (float) src.getHeight());
            float scaledW = src.getWidth() * scale;
            float scaledH = src.getHeight() * scale;
            float dx = (width - scaledW) * 0.5f;
            float dy = (height - scaledH) * 0.5f;
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.postTranslate(dx, dy);
            // CLAMP only affects pixels beyond the source edges. After the center-crop the scaled
            // image already covers the rectangle.
            BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(matrix);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setShader(shader);
            // The shader paints only inside the rounded rectangle. The corners keep the new
            // bitmap's transparent pixels.
            canvas.drawRoundRect(rect, radiusPx, radiusPx, paint);
            // A 384x107 ARGB_8888 output is 164,352 bytes, already under the limit, so it is
            // returned unchanged.
            return scaleBitmapToLimit(output);
        } catch (Throwable th) {
            Logger.debug(getClassTag(), "buildRemoteRoundedPatternLayerBitmap", th);
            return null;
        } finally {
            // Runs on every exit, including the returns inside try, so the temporary software copy
            // never outlives the call.
            if (mutableSource != null) {
                mutableSource.recycle();
            }
        }
    }

    /**
     * 卡片底：底色层与纹理层。
     * <ul>
     *   <li>{@code sc}：底色（整型 ARGB）</li>
     *   <li>纹理：本地路径解码；失败或无路径时用纹理资源（缺省为默认纹理）</li>
     *   <li>无 {@code sc} 时：无纹理路径且为默认纹理 → 黑底；否则白底</li>
     *   <li>纹理无法加载时退回默认卡片背景</li>
     * </ul>
     */
    private void applyCardSurfaceBackground(Context context, View cardView) {
        // The live-view surface. It returns early without context, card, data or a custom surface
        // config, which leaves the layout's own background.
        if (context == null || cardView == null || styleData == null) {
            return;
        }
        // 有自定义卡片底配置（sc/sp/ss）时才叠 surface；否则保持布局默认底
        if (!IFloatMessageStyle.hasJgFloatSurfaceCustomConfig(styleData)) {
            return;
        }
        // A local path is decoded first. A failed decode is logged and falls through to the
        // resource pattern.
        String patternPath = IFloatMessageStyle.optJgFloatSurfacePatternImageSrc(styleData);
        int patternRes = optJgFloatSurfacePatternResId(styleData);
        Drawable pattern = null;
        if (patternPath != null) {
            pattern = decodePatternDrawable(context, patternPath);
            if (pattern == null) {
                Logger.warn(getClassTag(), "applyCardSurfaceBackground: decode failed sp(path)=" + patternPath);
            }
        }
        if (pattern == null) {
            // A zero id becomes the default pattern. This changed value is what the black/white
            // test below sees.
            if (patternRes == 0) {
                patternRes = R.drawable.jg_bg_img_copywriting;
            }
            try {
                // getDrawable throws for an unknown id. That is caught, and the card then uses the
                // fixed fallback background.
                pattern = context.getDrawable(patternRes);
            } catch (Throwable t) {
                Logger.debug(getClassTag(), "applyCardSurfaceBackground: patternRes=" + patternRes, t);
                pattern = null;
            }
        }
        if (pattern == null) {
            // With no usable pattern the card gets the plain fallback drawable, with neither
            // colour nor pattern layer.
            cardView.setBackgroundResource(R.drawable.jg_bg_float_copywriting);
            return;
        }
        boolean noPatternFields = (patternPath == null && patternRes == R.drawable.jg_bg_img_copywriting);
        int scArgb = styleData.has("sc")
                ? optJgFloatSurfaceColorArgb(styleData, 0xFFFFFFFF)
                : (noPatternFields ? 0xFF000000 : 0xFFFFFFFF);
        // Example: sc absent and no path, with patternRes replaced by the default above, gives
        // black. A path that failed to decode still counts as a path field, so it gives white.
        ImageView layerColor = cardView.findViewById(R.id.img_float_message_surface_pattern_color);
        ImageView layerPattern = cardView.findViewById(R.id.img_float_message_surface_pattern);
        // With both layer views present, the card background goes transparent. The tint takes sc
        // through SRC_IN, the pattern shows untinted, and a 12dp outline clips the layers after
        // layout.
        if (layerColor != null && layerPattern != null) {
            // 根视图背景透明，由底色层与纹理层绘制
            cardView.setBackgroundColor(0x00000000);
            layerColor.setVisibility(View.VISIBLE);
            layerColor.setImageResource(R.drawable.jg_bg_float_surface_card_tint);
            layerColor.setColorFilter(scArgb, PorterDuff.Mode.SRC_IN);
            layerPattern.setVisibility(View.VISIBLE);
            layerPattern.setImageDrawable(pattern);
            layerPattern.clearColorFilter();
            applyCardRoundOutline(cardView);
            return;
        }
        // Layouts without the layer views get a LayerDrawable instead: a 12dp rounded solid in the
        // sc colour, with the pattern drawn over it at the card's bounds.
        float radiusPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 12f, context.getResources().getDisplayMetrics());
        GradientDrawable cardSolid = new GradientDrawable();
        cardSolid.setShape(GradientDrawable.RECTANGLE);
        cardSolid.setCornerRadius(radiusPx);
        cardSolid.setColor(scArgb);
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{cardSolid, pattern});
        cardView.setBackground(layerDrawable);
    }

    /** 绑定插图/品牌图：{@code resId} 非 0 时优先；否则 {@code src} 按本地路径解析为 {@link Uri}。 */
    protected void bindCardImageView(ImageView imageView, Context context, int resId, String src) {
        // No view or context means nothing is bound.
        if (imageView == null || context == null) {
            return;
        }
        // A failed resource lookup is logged and falls through to the source string instead of
        // returning.
        if (resId != 0) {
            try {
                imageView.setImageResource(resId);
                return;
            } catch (Throwable t) {
                Logger.debug(getClassTag(), "bindCardImageView: resId=" + resId, t);
            }
        }
        if (src == null) {
            return;
        }
        Uri uri = resolveLocalUri(context, src);
        if (uri != null) {
            try {
                imageView.setImageURI(uri);
            } catch (Throwable t) {
                Logger.debug(getClassTag(), "bindCardImageView: setImageURI view=" + imageView.getId(), t);
            }
        }
    }

    /**
     * RemoteViews 绑定图片：{@code resId} 非 0 时优先；否则先按本地路径解码为 Bitmap，再退回 Uri。
     */
    protected void bindRemoteCardImage(RemoteViews remoteViews, Context ctx,
                                       int imageId, int resId, String src) {
        // Three tiers: resource id, then a bitmap decoded in this process, then a Uri for the host
        // to load. Each failure is logged before the next tier is tried.
        if (remoteViews == null || ctx == null) {
            return;
        }
        if (resId != 0) {
            try {
                remoteViews.setImageViewResource(imageId, resId);
                return;
            } catch (Throwable t) {
                Logger.debug(getClassTag(), "bindRemoteCardImage: resId=" + resId + " viewId=" + imageId, t);
            }
        }
        if (src == null) {
            return;
        }
        // loadBitmap returns an unscaled bitmap. Reading it here means the host does not need
        // access to the file.
        Bitmap bmp = loadBitmap(ctx, src);
        if (bmp != null) {
            try {
                remoteViews.setImageViewBitmap(imageId, bmp);
                Logger.debug(getClassTag(), "bindRemoteCardImage: setImageViewBitmap viewId=" + imageId);
                return;
            } catch (Throwable t) {
                Logger.debug(getClassTag(), "bindRemoteCardImage: setImageViewBitmap viewId=" + imageId, t);
            }
        }
        // The Uri tier runs when decoding gave nothing or recording the bitmap threw.
        Uri contentUri = resolveLocalUri(ctx, src);
        if (contentUri != null) {
            try {
                remoteViews.setImageViewUri(imageId, contentUri);
            } catch (Throwable t) {
                Logger.debug(getClassTag(), "bindRemoteCardImage: setImageViewUri viewId=" + imageId, t);
            }
        }
    }

    /** 品牌图：绑定到 {@code img_float_message_brand}。 */
    protected void bindRemoteBrandImage(RemoteViews remoteViews, Context ctx, int brandResId, String brandSrc) {
        // Same three-tier rule as the icon, aimed at the brand image view.
        bindRemoteCardImage(remoteViews, ctx, R.id.img_float_message_brand, brandResId, brandSrc);
    }

    /**
     * 从本地路径 / file URI 读成 {@link Bitmap}；{@code content://} 读流后解码。
     */
    protected static Bitmap loadBitmap(Context ctx, String src) {
        if (ctx == null || src == null) {
            return null;
        }
        String path = resolveLocalPath(ctx, src.trim());
        if (path != null) {
            Bitmap bmp = BitmapFactory.decodeFile(path);
            if (bmp != null) {
                return bmp;
            }
        }
        String t = src.trim();
        if (t.startsWith("content://")) {
            InputStream in = null;
            try {
                in = ctx.getContentResolver().openInputStream(Uri.parse(t));
                if (in != null) {
                    return BitmapFactory.decodeStream(in);
                }
            } catch (Throwable th) {
                return null;
            } finally {
                // The stream is closed on success and on failure. Close errors are ignored because
                // the result is already decided.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
        return null;
    }

    /** 是否给品牌图加圆角裁剪；子类可覆盖并返回 false。 */
    protected boolean roundBrandImage() {
        // Base behaviour rounds the brand image in the live view only. The RemoteViews path never
        // rounds it.
        return true;
    }

    /** 品牌图 4dp 圆角：首次布局或尺寸变化后设置轮廓。 */
    private static void applyImageRoundOutline(ImageView image) {
        // The radius is computed once from the display metrics, for example 4dp at density 2 gives
        // 8px. Each call adds a layout listener that sets the outline on size changes.
        if (image == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        final float brandRadiusPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4f, image.getResources().getDisplayMetrics());
        final int[] lastSize = new int[]{0, 0};
        image.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                     int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int w = v.getWidth();
                int h = v.getHeight();
                // Pre-measure zero sizes and repeat sizes are skipped, so the outline provider is
                // replaced only when the view's size changes.
                if (w <= 0 || h <= 0) {
                    return;
                }
                if (w == lastSize[0] && h == lastSize[1]) {
                    return;
                }
                lastSize[0] = w;
                lastSize[1] = h;
                v.setClipToOutline(true);
                v.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), brandRadiusPx);
                    }
                });
            }
        });
    }

    /** 将纹理的本地 src 解码为 {@link Drawable}。 */
    private static Drawable decodePatternDrawable(Context context, String src) {
        if (context == null || src == null) {
            return null;
        }
        Uri uri = resolveLocalUri(context, src);
        if (uri == null) {
            return null;
        }
        try {
            // From API 28 ImageDecoder reads through the ContentResolver. Older versions stream
            // the Uri into Drawable.createFromStream and close the stream afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return ImageDecoder.decodeDrawable(ImageDecoder.createSource(context.getContentResolver(), uri));
            }
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            try {
                return Drawable.createFromStream(in, uri.toString());
            } finally {
                try {
                    in.close();
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable t) {
            // Any decode or IO error is logged and gives null, and the caller then uses the
            // resource pattern.
            Logger.debug(AbstractJgFloatMessageStyle.class.getSimpleName(),
                    "decodePatternDrawableFromLocalSrc: " + src, t);
            return null;
        }
    }

    /**
     * 将本地路径、相对名或 URI 字符串转成 {@link Uri}。
     * <p>
     * 规则：{@code content://} 或 {@code file://} 原样解析；绝对路径及 {@code filesDir / cacheDir} 下的相对名
     * 在文件可读时转为 {@code file://}；否则返回 {@code null}。
     */
    public static Uri resolveLocalUri(Context context, String src) {
        // Blank or null input gives null.
        if (context == null || src == null) {
            return null;
        }
        String t = src.trim();
        if (t.isEmpty()) {
            return null;
        }
        // Scheme strings are parsed as-is, with no check that the target exists or can be read.
        if (t.startsWith("content://") || t.startsWith("file://")) {
            return Uri.parse(t);
        }
        // Example for "p.png": a readable p.png relative to the working directory wins, then
        // filesDir/p.png, then cacheDir/p.png. Otherwise the result is null.
        File direct = new File(t);
        if (direct.isFile() && direct.canRead()) {
            return Uri.fromFile(direct);
        }
        File filesDir = context.getFilesDir();
        if (filesDir != null) {
            File appScoped = new File(filesDir, t);
            if (appScoped.isFile() && appScoped.canRead()) {
                return Uri.fromFile(appScoped);
            }
        }
        File cacheDir = context.getCacheDir();
        if (cacheDir != null) {
            File inCache = new File(cacheDir, t);
            if (inCache.isFile() && inCache.canRead()) {
                return Uri.fromFile(inCache);
            }
        }
        return null;
    }

    /** 卡片外边距：左右与顶部 8dp，底部 0。 */
    private static void applyCardMargins(Context context, View cardView) {
        // Margins are skipped unless the card's params support margins.
        if (context == null || cardView == null) {
            return;
        }
        ViewGroup.LayoutParams lp = cardView.getLayoutParams();
        if (!(lp instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) lp;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Example: at density 2.75, 8dp rounds to 22px. Start and end margins follow layout
        // direction, so RTL screens mirror them.
        int horizontal = Math.round(8f * dm.density);
        int topPx = horizontal;
        int bottomPx = 0;
        marginParams.setMarginStart(horizontal);
        marginParams.setMarginEnd(horizontal);
        marginParams.topMargin = topPx;
        marginParams.bottomMargin = bottomPx;
        // Setting the params again makes the view request a new layout with the new margins.
        cardView.setLayoutParams(marginParams);
    }

    // ── 触摸 ─────────────────────────────────────────────────────────────────────

    /** 横滑方向是否已确定；一旦为 true，后续 MOVE 事件都走横向跟手。 */
    private boolean swiping;
    /** DOWN 时刻的绝对坐标（getRawX/Y，不受 translationX 变换影响），用于计算位移。 */
    private float downRawX, downRawY;
    /**
     * Keeps enableHardwareLayer from calling setLayerType again during one swipe.
     * disableHardwareLayer clears it.
     */
    private boolean hardwareLayerEnabled;

    /**
     * 处理卡片触摸事件。
     * DOWN 时记录绝对坐标；MOVE 时判断主导方向并跟手滑动；UP/CANCEL 时根据位移决定关闭或回弹；未滑动时 UP 视为点击，CANCEL 重新开始自动关闭计时。
     *
     * @param event    触摸事件
     * @param listener 事件回调（点击=1，自动关闭=2，滑出=3）
     * @param cardView 卡片视图（横滑用 translationX）
     */
    private boolean onCardTouch(MotionEvent event,
                                MessageEventListener listener,
                                View cardView) {
        // getAction is compared unmasked, so secondary-pointer events match no case and return
        // false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                swiping = false;
                // The countdown stops while a finger is down, so the card cannot auto-dismiss in
                // the middle of a gesture.
                cancelAutoDismiss();
                // Stops the parent from intercepting the drag, so all MOVE events reach this card.
                ViewParent parent = cardView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).requestDisallowInterceptTouchEvent(true);
                }
                // Consuming DOWN is what makes the view receive the later MOVE and UP events.
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (swiping) {
                    // The threshold is 100 raw pixels, not dp. Example: a release at translationX
                    // 150 slides the card out to +width, and one at -60 springs back.
                    if (Math.abs(cardView.getTranslationX()) > 100) {
                        float target = cardView.getTranslationX() > 0
                                ? cardView.getWidth() : -cardView.getWidth();
                        cardView.animate().cancel();
                        // ViewPropertyAnimator starts on the next frame. The listener hears of the
                        // dismissal only when the slide ends, and no new countdown is scheduled.
                        cardView.animate()
                                .translationX(target)
                                .alpha(0f)
                                .setDuration(200)
                                .withEndAction(() -> listener.onEvent(MessageEventListener.EVENT_TYPE_MESSAGE_DISMISS_IN_PLACE_DONE));
                    } else {
                        // The spring-back restores position and opacity, then drops the hardware
                        // layer and restarts a full-length countdown.
                        cardView.animate().cancel();
                        cardView.animate()
                                .translationX(0f)
                                .alpha(1f)
                                .setDuration(200)
                                .withEndAction(() -> {
                                    disableHardwareLayer(cardView);
                                    scheduleAutoDismiss(listener);
                                })
                                .start();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Any UP without a swipe counts as a click, even after vertical movement or a
                    // horizontal move of 20px or less.
                    listener.onEvent(MessageEventListener.EVENT_TYPE_MESSAGE_CLICK);
                } else {
                    // A cancel without a swipe is no click: the countdown stopped at DOWN runs again.
                    scheduleAutoDismiss(listener);
                }
                // Cleared after each UP or CANCEL, so the next gesture has to cross the threshold
                // again.
                swiping = false;
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // Raw coordinates ignore the card's own translationX, so moving the card does not
                // feed back into dx.
                float dx = event.getRawX() - downRawX;
                float dy = Math.abs(event.getRawY() - downRawY);

                // 第一次达到阈值固定方向；之后 swiping=true 只跟手
                boolean shouldSwipe = Math.abs(dx) > 20 && dy < 50;

                // Example: dx 25 with dy 10 starts the swipe. After that, a dy of 80 no longer
                // stops it, because swiping stays true.
                if (shouldSwipe || swiping) {
                    if (!swiping && shouldSwipe) {
                        swiping = true;
                        enableHardwareLayer(cardView);
                    }
                    if (swiping) {
                        // The card follows the finger exactly, so its translation always equals
                        // the signed distance from DOWN.
                        cardView.setTranslationX(dx);
                        int w = cardView.getWidth();
                        if (w <= 0) {
                            w = 1;
                        }
                        // Example: width 1000 and dx 250 give alpha 0.75. Any dx at or beyond the
                        // width is clamped to 0. A width of 1 stands in for 0 to avoid dividing by
                        // zero.
                        float alpha = 1f - Math.abs(dx) / w;
                        alpha = Math.max(0f, Math.min(1f, alpha));
                        cardView.setAlpha(alpha);
                    }
                }
                return true;
            }
        }
        // Unhandled actions are not consumed.
        return false;
    }

    // ── 硬件层 ───────────────────────────────────────────────────────────────────

    /**
     * 横滑开始时为卡片启用硬件图层。
     *
     * @param cardView 卡片视图
     */
    private void enableHardwareLayer(View cardView) {
        // A null view leaves the flag unset.
        if (cardView != null && !hardwareLayerEnabled) {
            hardwareLayerEnabled = true;
            cardView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    /**
     * 释放硬件图层；回弹动画结束、onPause 与 onDestroy 时调用。
     *
     * @param cardView 卡片视图
     */
    private void disableHardwareLayer(View cardView) {
        // The flag is cleared even for a null view, so a later swipe can enable the layer again.
        hardwareLayerEnabled = false;
        if (cardView == null) return;
        cardView.setLayerType(View.LAYER_TYPE_NONE, null);
    }

    // ── 定位 ─────────────────────────────────────────────────────────────────────

    @Override
    public WindowManager.LayoutParams getLayoutParams(Context context) {
        // From Android O the overlay window type is used, and the older system-alert type before
        // that. Both require the overlay permission.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // The window never takes focus, and touches outside it go to the windows behind.
        // FLAG_LAYOUT_IN_SCREEN positions it against the whole screen.
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        // A translucent format keeps the rounded card corners and margins see-through.
        lp.format = PixelFormat.TRANSLUCENT;

        // 顶部偏移由 FloatWindowHelper 根据 Context 计算
        int topMargin = FloatWindowHelper.getTopOffset(context);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // 窗口占满屏宽，高度随内容
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.x = 0;
        // With TOP gravity, y is a downward offset from the top edge. FloatWindowHelper computes
        // it from the context.
        lp.y = topMargin;
        return lp;
    }

    // ── 自动关闭 ─────────────────────────────────────────────────────────────────

    private Handler handler;
    /**
     * Kept so cancelAutoDismiss can remove exactly the pending callback.
     */
    private Runnable dismissRunnable;
    /** {@link #onCreateView} 创建的根视图；onPause 时复位位移与透明度。 */
    private View rootView;
    /** 卡片 surface 视图，横滑跟手的目标。 */
    private View surfaceView;

    /**
     * 启动自动关闭倒计时，到期后回调 {@link MessageEventListener#onEvent} type=2。
     *
     * @param listener 事件回调
     */
    private void scheduleAutoDismiss(MessageEventListener listener) {
        // Cancelling first keeps at most one countdown pending. The old handler removes its
        // runnable before a new handler replaces it.
        cancelAutoDismiss();
        // Example: a show time of 5 gives a 5000 ms delay. Multiplying by a long keeps large
        // values from overflowing int.
        int seconds = FloatStyleHelper.getShowTime(styleData);
        handler = new Handler(Looper.getMainLooper());
        dismissRunnable = () -> listener.onEvent(MessageEventListener.EVENT_TYPE_MESSAGE_DISMISS);
        handler.postDelayed(dismissRunnable, seconds * 1000L);
    }

    /**
     * 取消自动关闭倒计时。
     */
    protected void cancelAutoDismiss() {
        // The handler is kept and only the runnable is dropped. A later cancel with no schedule in
        // between does nothing.
        if (handler != null && dismissRunnable != null) {
            handler.removeCallbacks(dismissRunnable);
        }
        dismissRunnable = null;
    }

    // ── 生命周期回调 ──────────────────────────────────────────────────

    @Override
    public boolean onCreateOptionsMenu(Activity activity, Menu menu) {
        // No options menu items are contributed.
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
        // Passing 0, 0 turns off the window transition animation when the hosting activity
        // resumes.
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onPause(Activity activity) {
        // 复位根视图与卡片的动画状态，并释放硬件层
        activity.overridePendingTransition(0, 0);
        // Stops running animations and restores the root's vertical offset and opacity, so a
        // paused window comes back unmoved.
        if (rootView != null) {
            rootView.animate().cancel();
            rootView.setTranslationY(0f);
            rootView.setAlpha(1f);
        }
        if (surfaceView != null) {
            surfaceView.animate().cancel();
            surfaceView.setTranslationX(0f);
            surfaceView.setAlpha(1f);
            // A swipe interrupted by pause leaves the card centred, opaque and without its
            // hardware layer.
            disableHardwareLayer(surfaceView);
        }
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onDestroy(Activity activity) {
        // With the timer cancelled, the listener gets no dismissal event after destroy. Both view
        // references are dropped so the views can be collected.
        cancelAutoDismiss();
        if (surfaceView != null) {
            disableHardwareLayer(surfaceView);
        }
        surfaceView = null;
        rootView = null;
    }

    @Override
    public void onFinish(Activity activity) {
        // The pending transition is turned off when the host activity finishes.
        Logger.debug("AbstractJgFloatMessageStyle", "onFinish");
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
        // Key events are never consumed here.
        return false;
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
    }

    @Override
    public void onEvent(Activity activity, String eventId, Bundle extra) {
    }

    /**
     * Returns an empty string when setData was not called or was given a null id.
     */
    @Override
    public String getUniqueId() { return uniqueId != null ? uniqueId : ""; }

    @Override
    public String getStyleId() {
        // The style id is the subclass's style key.
        return getStyleKey();
    }

    @Override
    public void onBackPressed(Activity activity) {
    }

}
