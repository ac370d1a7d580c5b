/*
 * Binds up to three tag slots from the stored message JSON into the tags layout, once for an
 * inflated View tree and once for RemoteViews, with the same rules on both paths. setData keeps
 * the JSON in messageData; onCreateView and createRemoteViews let the superclass build the views
 * first and then read the slots from that field, so setData must run before either of them. Each
 * slot ends in exactly one state: image (a resource id or image src is present), text (with an
 * optional lead icon and an optional border/fill background), or hidden. The View path styles the
 * TextView directly, while the RemoteViews path uses resources, colors and pre-rendered bitmaps.
 * Subclasses choose the layout through getLayoutRes, and usesTagsLayout compares it with the tags
 * layout to decide whether remote binding happens.
 */
package cn.jpush.android.floatstyle;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import cn.jpush.android.floatmessage.style.IFloatMessageStyle;
import cn.jpush.android.floatmessage.style.MessageEventListener;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.scenarios.service.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 标签图文样式（{@code jg_float_copywriting_tags}）的基类。
 * <p>
 * 使用标签布局时绑定 3 个标签位（图片 / 文字 / 隐藏），View 与 RemoteViews 两条路径逻辑一致。
 */
public class TagCopywritingStyle extends AbstractJgFloatMessageStyle {

    /**
     * Never null: it starts as an empty object and setData swaps a null argument for a new empty
     * one, so slot lookups always get a JSONObject.
     */
    private JSONObject messageData = new JSONObject();

    /**
     * The six id arrays are parallel, and entry i in each names a part of tag slot i. All must
     * keep the same length, because the bind loops run to a fixed 3 and the index guards check
     * against tagFrameIds.length.
     */
    private static final int[] tagFrameIds = {
            R.id.fl_float_message_tag_slot_0,
            R.id.fl_float_message_tag_slot_1,
            R.id.fl_float_message_tag_slot_2
    };

    /**
     * Full-slot image shown in the image state; it hides the text container.
     */
    private static final int[] tagImageIds = {
            R.id.iv_float_message_tag_slot_0,
            R.id.iv_float_message_tag_slot_1,
            R.id.iv_float_message_tag_slot_2
    };

    /**
     * Container for the lead icon and text, shown only in the text state.
     */
    private static final int[] tagContentIds = {
            R.id.ll_float_message_tag_slot_content_0,
            R.id.ll_float_message_tag_slot_content_1,
            R.id.ll_float_message_tag_slot_content_2
    };
    /**
     * Optional lead icon placed before the tag text.
     */
    private static final int[] tagLeadIconIds = {
            R.id.iv_float_message_tag_slot_lead_0,
            R.id.iv_float_message_tag_slot_lead_1,
            R.id.iv_float_message_tag_slot_lead_2
    };

    /**
     * Tag text view; on the View path its own background carries the border and fill.
     */
    private static final int[] tagTextIds = {
            R.id.tv_float_message_tag_slot_0,
            R.id.tv_float_message_tag_slot_1,
            R.id.tv_float_message_tag_slot_2
    };

    /** 标签文字背景图位；RemoteViews 下背景非默认时显示背景位图，否则隐藏。 */
    private static final int[] tagTextBgIds = {
            R.id.iv_float_message_tag_slot_text_bg_0,
            R.id.iv_float_message_tag_slot_text_bg_1,
            R.id.iv_float_message_tag_slot_text_bg_2
    };

    /**
     * The superclass gets the raw data first; only the local copy is normalised to a non-null
     * object.
     */
    @Override
    public void setData(JSONObject data, String uniqueId) {
        super.setData(data, uniqueId);
        this.messageData = data != null ? data : new JSONObject();
    }

    /**
     * Default layout. Subclasses that return another layout turn off RemoteViews tag binding
     * through usesTagsLayout.
     */
    @Override
    protected int getLayoutRes() {
        return R.layout.jg_float_copywriting_tags;
    }

    @Override
    protected String getStyleKey() {
        return "jg_float_copywriting";
    }

    /**
     * Slots are bound after the superclass inflates the root; bindTagSlots returns early itself
     * when the tag row is absent.
     */
    @Override
    protected View onCreateView(Context context, MessageEventListener listener) {
        final View root = super.onCreateView(context, listener);
        bindTagSlots(root, context);
        return root;
    }

    /**
     * Compares the current layout id with the tags layout. In CopywritingStyle, for example, data
     * with no tg array picks the base or tall layout, so this returns false.
     */
    protected boolean usesTagsLayout() {
        return getLayoutRes() == R.layout.jg_float_copywriting_tags;
    }

    /**
     * Tag binding is skipped when the superclass returns null or when a non-tag layout is in use,
     * and the views are returned either way.
     */
    @Override
    public RemoteViews createRemoteViews(Context context, MessageEventListener listener) {
        RemoteViews views = super.createRemoteViews(context, listener);
        if (views != null && usesTagsLayout()) {
            bindRemoteViews(context, views);
        }
        return views;
    }

    /**
     * The check for the tag row is what keeps non-tag layouts untouched. Every index from 0 to 2
     * is bound even when the array is shorter, so each slot is set to one of its three states.
     */
    private void bindTagSlots(View root, Context context) {
        if (root == null || root.findViewById(R.id.ll_float_message_tag_row) == null) {
            return;
        }
        JSONArray tagArr = IFloatMessageStyle.optTagSlots(messageData);
        for (int i = 0; i < 3; i++) {
            bindTagSlot(root, context, i, IFloatMessageStyle.optTagSlotAt(tagArr, i));
        }
    }

    /**
     * Precedence is image, then text, then hidden. A slot that has both a resource id and text
     * shows only the image. The text-background view may be null because it is not in the
     * required-views check, and its helpers test for null themselves.
     */
    private void bindTagSlot(View root, Context context, int index, JSONObject slot) {
        if (index < 0 || index >= tagFrameIds.length) {
            return;
        }
        FrameLayout frame = root.findViewById(tagFrameIds[index]);
        ImageView imageView = root.findViewById(tagImageIds[index]);
        View contentView = root.findViewById(tagContentIds[index]);
        ImageView iconView = root.findViewById(tagLeadIconIds[index]);
        TextView textView = root.findViewById(tagTextIds[index]);
        ImageView bgView = root.findViewById(tagTextBgIds[index]);

        if (frame == null || imageView == null || contentView == null || iconView == null || textView == null) {
            return;
        }

        int resId = IFloatMessageStyle.optTagSlotResId(slot);
        String src = IFloatMessageStyle.optTagSlotImageSrc(slot);
        String text = IFloatMessageStyle.optTagSlotText(slot);
        // Any non-zero resource id or any non-null src selects the image state, whatever the text
        // holds.
        boolean hasImage = resId != 0 || src != null;
        
        // Every text part is hidden and reset to the default tag background and color, and the
        // lead icon drawable and tint are removed before the image is shown.
        if (hasImage) {
            contentView.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
            textView.setText("");
            clearTagText(textView, context);
            hideTagTextBg(bgView);
            clearTagIcon(iconView);

            imageView.setVisibility(View.VISIBLE);
            frame.setVisibility(View.VISIBLE);
            bindTagImage(imageView, context, resId, src);
            return;
        }

        // Text state: the image is hidden and its drawable dropped, and the text, its background
        // and then the lead icon are bound.
        if (text != null) {
            imageView.setVisibility(View.GONE);
            imageView.setImageDrawable(null);
            contentView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
            bindTagText(bgView, textView, context, slot);

            // 先设置文字背景样式，再绑定前置图标
            if (hasLeadIcon(slot)) {
                iconView.setVisibility(View.VISIBLE);
                // The icon color falls back to the slot text color, which falls back to the
                // default resource color. A slot with a text color but no icon color therefore
                // gets an icon in the text color.
                int iconColor = IFloatMessageStyle.optTagSlotIconColorArgb(slot, IFloatMessageStyle.optTagSlotTextColorArgb(slot, getDefaultTagTextColor(context)));
                bindTagLeadIcon(iconView, context, slot, iconColor);
            } else {
                iconView.setVisibility(View.GONE);
                clearTagIcon(iconView);
            }
            
            frame.setVisibility(View.VISIBLE);
            return;
        }

        // Neither an image nor text: every part is cleared and the whole frame collapses with
        // GONE.
        imageView.setVisibility(View.GONE);
        imageView.setImageDrawable(null);
        contentView.setVisibility(View.GONE);
        textView.setVisibility(View.GONE);
        textView.setText("");
        clearTagText(textView, context);
        hideTagTextBg(bgView);
        clearTagIcon(iconView);
        frame.setVisibility(View.GONE);
    }

    /**
     * On the View path this background image view is always hidden, because the background is
     * drawn on the TextView itself.
     */
    private static void hideTagTextBg(ImageView bgView) {
        if (bgView == null) {
            return;
        }
        bgView.setVisibility(View.GONE);
        bgView.setImageDrawable(null);
    }

    /**
     * The separate background image view is hidden in both branches. Without background fields the
     * text background is removed and only the color is set; with them, applyTagTextStyle builds
     * the bordered drawable.
     */
    private void bindTagText(ImageView bgIconView, TextView textView, Context context, JSONObject slot) {
        if (textView == null || context == null) {
            return;
        }
        final int textColor = IFloatMessageStyle.optTagSlotTextColorArgb(slot, getDefaultTagTextColor(context));
        if (!hasTagBackground(slot)) {
            hideTagTextBg(bgIconView);
            textView.setBackground(null);
            textView.setTextColor(textColor);
            return;
        }
        hideTagTextBg(bgIconView);
        applyTagTextStyle(textView, context, slot);
    }

    /** 含 {@code sbg} 或 {@code bdc} 字段时使用自定义背景。 */
    private static boolean hasTagBackground(JSONObject slot) {
        // Only the presence of the keys counts, not their values. An sbg given as a transparent
        // color still selects a custom background.
        if (slot == null) {
            return false;
        }
        return slot.has("sbg")
                || slot.has("bdc");
    }

    /**
     * A lead icon is wanted if any of three hints is set: the play-icon flag, a lead-icon resource
     * id, or a lead-icon image src.
     */
    private static boolean hasLeadIcon(JSONObject slot) {
        if (slot == null) {
            return false;
        }
        if (IFloatMessageStyle.optTagSlotUsePlayIcon(slot)) {
            return true;
        }
        if (IFloatMessageStyle.optTagSlotLeadIconResId(slot) != 0) {
            return true;
        }
        return IFloatMessageStyle.optTagSlotLeadIconImageSrc(slot) != null;
    }

    /**
     * Unlike bindTagSlots there is no tag-row check, because createRemoteViews calls this only
     * when usesTagsLayout is true.
     */
    private void bindRemoteViews(Context context, RemoteViews views) {
        if (views == null || context == null) {
            return;
        }
        JSONArray tagArr = IFloatMessageStyle.optTagSlots(messageData);
        for (int i = 0; i < 3; i++) {
            bindTagSlotRemote(context, views, i, IFloatMessageStyle.optTagSlotAt(tagArr, i));
        }
    }

    /**
     * 与 {@link #bindTagSlot} 一致：图 / 文 / 隐藏。
     */
    private void bindTagSlotRemote(Context context, RemoteViews views, int index, JSONObject slot) {
        if (index < 0 || index >= tagFrameIds.length) {
            return;
        }
        final int frameId = tagFrameIds[index];
        final int imageId = tagImageIds[index];
        final int contentId = tagContentIds[index];
        final int iconId = tagLeadIconIds[index];
        final int textId = tagTextIds[index];
        final int bgIconId = tagTextBgIds[index];
        final int resId = IFloatMessageStyle.optTagSlotResId(slot);
        final String src = IFloatMessageStyle.optTagSlotImageSrc(slot);
        final String text = IFloatMessageStyle.optTagSlotText(slot);
        final boolean hasImage = resId != 0 || src != null;
        // The runtime class name is used, so log lines name the concrete subclass.
        final String tag = getClass().getSimpleName();
        if (hasImage) {
            try {
                views.setViewVisibility(frameId, View.VISIBLE);
                views.setViewVisibility(contentId, View.GONE);
                views.setViewVisibility(iconId, View.GONE);
                views.setViewVisibility(textId, View.GONE);
                views.setViewVisibility(bgIconId, View.GONE);
                views.setViewVisibility(imageId, View.VISIBLE);
            } catch (Throwable e) {
                // Visibility failed, so the image is not bound for this slot.
                Logger.error(tag, "bindOneTagSlotRemote image vis " + index, e);
                return;
            }
            bindTagRemoteImage(views, context, imageId, resId, src);
        } else
            if (text != null) {
                try {
                    views.setViewVisibility(frameId, View.VISIBLE);
                    views.setViewVisibility(imageId, View.GONE);
                    views.setViewVisibility(contentId, View.VISIBLE);
                    views.setViewVisibility(textId, View.VISIBLE);
                    views.setTextViewText(textId, text);

                    // Worked out before the background because the background bitmap width depends
                    // on it: the icon adds 14dp plus 2dp.
                    boolean hasLead = hasLeadIcon(slot);
                    // 先设文字背景，再绑定前置图标
                    applyTagTextRemoteStyle(context, views, textId, bgIconId, slot, tag, index, text, hasLead);

                    if (hasLead) {
                        views.setViewVisibility(iconId, View.VISIBLE);
                        bindTagLeadIconRemote(views, context, iconId, slot, tag, index);
                    } else {
                        views.setViewVisibility(iconId, View.GONE);
                    }
                } catch (Throwable e) {
                    Logger.error(tag, "bindOneTagSlotRemote text " + index, e);
                }
            } else {
                try {
                    // Hidden state: all six views of the slot are set to GONE.
                    views.setViewVisibility(frameId, View.GONE);
                    views.setViewVisibility(imageId, View.GONE);
                    views.setViewVisibility(contentId, View.GONE);
                    views.setViewVisibility(iconId, View.GONE);
                    views.setViewVisibility(textId, View.GONE);
                    views.setViewVisibility(bgIconId, View.GONE);
                } catch (Throwable e) {
                    Logger.error(tag, "bindOneTagSlotRemote gone " + index, e);
                }
            }
    }

    /**
     * The lead-icon src is tried first as a loaded bitmap, then as a local URI. When neither
     * works, or no src is given, the resource id or the play icon is used. Unlike the View path, a
     * src is preferred to a resource id here, and only the play icon gets the icon color.
     */
    private static void bindTagLeadIconRemote(RemoteViews views, Context context, int slotIconViewId, JSONObject slot, String tag, int index) {
        if (views == null || context == null || slot == null) {
            return;
        }
        String remoteImage = IFloatMessageStyle.optTagSlotLeadIconImageSrc(slot);
        if (remoteImage != null) {
            Bitmap bitmap = loadBitmap(context, remoteImage);
            if (bitmap != null) {
                try {
                    views.setImageViewBitmap(slotIconViewId, bitmap);
                    return;
                } catch (Throwable e) {
                    Logger.error(tag, "bindTagSlotLeadIconRemote setImageViewBitmap " + index, e);
                }
            }

            Uri uri = resolveLocalUri(context, remoteImage);
            if (uri != null) {
                try {
                    views.setImageViewUri(slotIconViewId, uri);
                    return;
                } catch (Throwable e) {
                    Logger.error(tag, "bindTagSlotLeadIconRemote setImageViewUri " + index, e);
                }
            }
        }
        applyTagLeadIconRemote(views, context, slotIconViewId, slot);
    }

    /**
     * A resource id wins over the play flag. The play icon is drawn into a tinted 14dp bitmap
     * (42px at density 3); if that returns null the untinted drawable resource is used. Errors are
     * dropped without logging.
     */
    private static void applyTagLeadIconRemote(RemoteViews views, Context context, int slotIconViewId, JSONObject slot) {
        int resId = IFloatMessageStyle.optTagSlotLeadIconResId(slot);
        if (resId != 0) {
            try {
                views.setImageViewResource(slotIconViewId, resId);
            } catch (Throwable ignored) {
            }
            return;
        }
        if (IFloatMessageStyle.optTagSlotUsePlayIcon(slot)) {
            try {
                int textColor = IFloatMessageStyle.optTagSlotTextColorArgb(slot, context.getResources().getColor(R.color.jg_float_horizontal_card_desc));
                int iconColor = IFloatMessageStyle.optTagSlotIconColorArgb(slot, textColor);
                int sizePx = Math.round(context.getResources().getDisplayMetrics().density * 14f);
                Bitmap playIconBitmap = createPlayIconBitmap(context, iconColor, sizePx);
                if (playIconBitmap != null) {
                    views.setImageViewBitmap(slotIconViewId, playIconBitmap);
                } else {
                    views.setImageViewResource(slotIconViewId, R.drawable.jg_float_copywriting_tag_play);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Returns null for a size under 1px or when the drawable cannot be loaded. mutate() gives the
     * drawable its own state, so the tint does not reach other users of the same resource. API 21
     * and later use setTint; older versions use an SRC_IN color filter.
     */
    private static Bitmap createPlayIconBitmap(Context context, int iconColor, int sizePx) {
        if (context == null || sizePx < 1) {
            return null;
        }
        Drawable source = context.getDrawable(R.drawable.jg_float_copywriting_tag_play);
        if (source == null) {
            return null;
        }
        Drawable playIcon = source.mutate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            playIcon.setTint(iconColor);
        } else {
            playIcon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        playIcon.setBounds(0, 0, sizePx, sizePx);
        playIcon.draw(canvas);
        return bitmap;
    }

    /**
     * A resource id or src goes through bindTagImage, which tries the resource id before the src.
     * The play drawable is used only when neither is given. The tint is applied in every case,
     * including when no image was set.
     */
    private static void bindTagLeadIcon(
            ImageView iconView,
            Context context,
            JSONObject slot,
            int iconColor
    ) {
        if (iconView == null || context == null) {
            return;
        }
        int resId = IFloatMessageStyle.optTagSlotLeadIconResId(slot);
        String src = IFloatMessageStyle.optTagSlotLeadIconImageSrc(slot);
        boolean usePlayIcon = IFloatMessageStyle.optTagSlotUsePlayIcon(slot);
        if (resId != 0 || src != null) {
            bindTagImage(iconView, context, resId, src);
        } else if (usePlayIcon) {
            iconView.setImageResource(R.drawable.jg_float_copywriting_tag_play);
        }
        applyTagIconTint(iconView, iconColor);
    }

    /**
     * On API 21 and later the tint list is used and any older color filter is cleared, so the two
     * never stack.
     */
    private static void applyTagIconTint(ImageView iconView, int iconColor) {
        if (iconView == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            iconView.setImageTintList(ColorStateList.valueOf(iconColor));
            iconView.clearColorFilter();
        } else {
            iconView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Removes the drawable and both kinds of tint, so a hidden icon keeps no leftover color.
     */
    private static void clearTagIcon(ImageView iconView) {
        if (iconView == null) {
            return;
        }
        iconView.setImageDrawable(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            iconView.setImageTintList(null);
        }
        iconView.clearColorFilter();
    }

    /**
     * Default text color for tags; it is also the last fallback for the lead-icon color.
     */
    private static int getDefaultTagTextColor(Context context) {
        return context.getResources().getColor(R.color.jg_float_horizontal_card_desc);
    }

    /**
     * 按 {@code sbg} / {@code bdc} 设置文字背景与文字颜色。
     */
    private static void applyTagTextStyle(TextView textView, Context context, JSONObject slot) {
        if (textView == null || context == null) {
            return;
        }
        final int textColor = IFloatMessageStyle.optTagSlotTextColorArgb(
                slot, getDefaultTagTextColor(context));

        if (!hasTagBackground(slot)) {
            textView.setBackground(null);
            textView.setTextColor(textColor);
            return;
        }

        Drawable bg = createTagBackground(context, slot);
        if (bg != null) {
            textView.setBackground(bg);
        }
        textView.setTextColor(textColor);
    }

    /**
     * 根据 {@code sbg} / {@code bdc} 创建背景 Drawable；无 sbg 时透明填充。
     */
    private static Drawable createTagBackground(Context context, JSONObject slot) {
        if (context == null) {
            return null;
        }
        final int fillColor = IFloatMessageStyle.optTagSlotBackgroundColorArgb(slot, Color.TRANSPARENT);
        final int strokeColor = IFloatMessageStyle.optTagSlotBorderColorArgb(slot, 0xFFCCCCCC);
        final float density = context.getResources().getDisplayMetrics().density;
        final int strokeW = Math.max(1, Math.round(1f * density));

        Drawable base = context.getDrawable(R.drawable.jg_float_copywriting_tag_text);
        if (base instanceof GradientDrawable) {
            GradientDrawable gd = (GradientDrawable) base.mutate();
            gd.setColor(fillColor);
            gd.setStroke(strokeW, strokeColor);
            return gd;
        }
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(fillColor);
        gd.setStroke(strokeW, strokeColor);
        gd.setCornerRadius(4f * density);
        return gd;
    }

    /** 带背景字段但 {@code sbg} / {@code bdc} 均为默认值时为 true，可直接使用默认背景资源。 */
    private static boolean isPlainTag(JSONObject slot) {
        if (slot == null || !hasTagBackground(slot)) {
            return false;
        }
        if (slot.has("bdc")
                && IFloatMessageStyle.optTagSlotBorderColorArgb(slot, 0xFFCCCCCC) != 0xFFCCCCCC) {
            return false;
        }
        return !(slot.has("sbg")
                && IFloatMessageStyle.optTagSlotBackgroundColorArgb(slot, Color.TRANSPARENT) != Color.TRANSPARENT);
    }

    /**
     * 标签文字的背景位图（供 RemoteViews 用 {@code setImageViewBitmap} 绑定）。
     */
    private static Bitmap createTagBackgroundBitmap(
            Context context,
            JSONObject slot,
            String text,
            boolean hasLeadIcon
    ) {
        if (context == null) {
            return null;
        }
        final float density = context.getResources().getDisplayMetrics().density;
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 11f, context.getResources().getDisplayMetrics()));
        Paint.FontMetrics fm = paint.getFontMetrics();
        float textH = (float) Math.ceil(fm.descent - fm.ascent);
        float textW = text != null ? paint.measureText(text) : 0f;
        int pad = Math.round(6f * density);
        int padV = Math.round(2f * density);
        int iconW = hasLeadIcon ? Math.round(14f * density) + Math.round(2f * density) : 0;
        int inset = Math.max(1, Math.round(1f * density));
        int w = (int) Math.ceil(textW + pad * 2 + iconW + inset * 2);
        int h = (int) Math.ceil(textH + padV * 2 + inset * 2);
        w = Math.max(w, (int) Math.ceil(24f * density));
        h = Math.max(h, (int) Math.ceil(18f * density));

        Drawable bg = createTagBackground(context, slot);
        if (!(bg instanceof GradientDrawable)) {
            return null;
        }
        GradientDrawable gd = (GradientDrawable) bg.mutate();
        gd.setBounds(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        gd.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The text color is set in its own try, so a background failure does not undo it. There are
     * three background cases: no keys gives transparent, plain gives the stock resource, and
     * custom colors give a drawn bitmap in the sibling image view. The bitmap is needed because
     * RemoteViews cannot take a Drawable object.
     */
    private static void applyTagTextRemoteStyle(
            Context context,
            RemoteViews views,
            int textId,
            int bgIconId,
            JSONObject slot,
            String tag,
            int index,
            String message,
            boolean hasLeadIcon
    ) {
        if (context == null || views == null) {
            return;
        }
        final int textColor = IFloatMessageStyle.optTagSlotTextColorArgb(
                slot, context.getResources().getColor(R.color.jg_float_horizontal_card_desc));
        final int bgColor = IFloatMessageStyle.optTagSlotBackgroundColorArgb(slot, Color.TRANSPARENT);
        try {
            views.setInt(textId, "setTextColor", textColor);
        } catch (Throwable e) {
            Logger.error(tag, "applyTagTextRemoteStyle setTextColor " + index, e);
        }
        try {
            if (!hasTagBackground(slot)) {
                views.setViewVisibility(bgIconId, View.GONE);
                views.setInt(textId, "setBackgroundColor", Color.TRANSPARENT);
            } else if (isPlainTag(slot)) {
                views.setViewVisibility(bgIconId, View.GONE);
                views.setInt(textId, "setBackgroundResource", R.drawable.jg_float_copywriting_tag_text);
            } else {
                views.setViewVisibility(bgIconId, View.VISIBLE);
                Bitmap bgBitmap = createTagBackgroundBitmap(context, slot, message, hasLeadIcon);
                if (bgBitmap != null) {
                    views.setImageViewBitmap(bgIconId, bgBitmap);
                    views.setInt(textId, "setBackgroundColor", Color.TRANSPARENT);
                } else {
                    // The bitmap could not be built, so the fill color alone is used without a
                    // border.
                    views.setViewVisibility(bgIconId, View.GONE);
                    views.setInt(textId, "setBackgroundColor", bgColor);
                }
            }
        } catch (Throwable e) {
            Logger.error(tag, "applyTagTextRemoteStyle setBackground " + index, e);
        }
    }
    /**
     * Returns the TextView to its default background resource and color; bindTagText overrides
     * both when text is shown again.
     */
    private static void clearTagText(TextView textView, Context context) {
        if (textView == null || context == null) {
            return;
        }
        textView.setBackgroundResource(R.drawable.jg_float_copywriting_tag_text);
        textView.setTextColor(getDefaultTagTextColor(context));
    }

    /**
     * A resource id is tried first, and if setting it throws, the src is tried next. The src is
     * used only through resolveLocalUri; when that gives no URI, nothing is set.
     */
    private static void bindTagImage(ImageView imageView, Context context, int resId, String src) {
        if (imageView == null || context == null) {
            return;
        }
        if (resId != 0) {
            try {
                imageView.setImageResource(resId);
                return;
            } catch (Throwable e) {
                Logger.error(TagCopywritingStyle.class.getSimpleName(), "bindTagSlotImageView: resId=" + resId, e);
            }
        }
        if (src == null) {
            return;
        }

        Uri uri = resolveLocalUri(context, src);
        if (uri != null) {
            try {
                imageView.setImageURI(uri);
            } catch (Throwable e) {
                Logger.error(TagCopywritingStyle.class.getSimpleName(), "bindTagSlotImageView: setImageURI", e);
            }
        }
    }

    /**
     * Fallback order is resource id, then the bitmap from loadBitmap, then the local URI. Each
     * failure is logged and passes to the next option, and it stops at the first that succeeds.
     */
    private static void bindTagRemoteImage(
            RemoteViews views,
            Context context,
            int imageId,
            int resId,
            String src
    ) {
        if (views == null || context == null) {
            return;
        }
        final String tag = TagCopywritingStyle.class.getSimpleName();
        if (resId != 0) {
            try {
                views.setImageViewResource(imageId, resId);
                return;
            } catch (Throwable e) {
                Logger.error(tag, "bindTagSlotRemoteImage: resId=" + resId + " viewId=" + imageId, e);
            }
        }

        if (src == null) {
            return;
        }
        Bitmap bitmap = loadBitmap(context, src);
        if (bitmap != null) {
            try {
                views.setImageViewBitmap(imageId, bitmap);
                return;
            } catch (Throwable e) {
                Logger.error(tag, "bindTagSlotRemoteImage: setImageViewBitmap viewId=" + imageId, e);
            }
        }
        Uri uri = resolveLocalUri(context, src);
        if (uri != null) {
            try {
                views.setImageViewUri(imageId, uri);
            } catch (Throwable e) {
                Logger.error(tag, "bindTagSlotRemoteImage: setImageViewUri viewId=" + imageId, e);
            }
        }
    }
}
