/*
 * Base for floating message styles that read their appearance from a compact JSON content object
 * and build the view shown in the float window. Static readers turn each short key into a typed
 * value. They fall back to null, 0, a caller default or a built-in color when the object is null,
 * the key is missing or the value has the wrong type. String colors go through Color.parseColor
 * after a leading '#' is added; numeric colors are taken as ARGB ints. Subclasses receive data
 * through setData and draw it in onCreateView, which the final createView wraps so an optional
 * enter hook runs on the new view.
 */
package cn.jpush.android.floatmessage.style;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 浮窗样式基类，提供浮窗内容 JSON 的读取方法
 */
public abstract class IFloatMessageStyle extends ActivityLifecycleCallback {

    /** 标题 */
    public static final String KEY_TITLE = "title";
    /** 正文 */
    public static final String KEY_CONTENT = "content";
    /** 网络图标 URL */
    public static final String KEY_ICON_URL = "iu";
    /** 图标资源 id；String 类型不兼容，一律按 0 处理 */
    public static final String KEY_ICON_RES_ID = "ir";
    /** 图标图源 src */
    public static final String KEY_ICON_IMAGE_SRC = "is";
    /** target action 跳转 */
    public static final String KEY_TARGET_ACTION = "ta";
    /** 卡片时间戳 */
    public static final String KEY_TIMESTAMP = "ts";
    /**
     * 卡片底色 ARGB 整型颜色值；为 0 时不自定义底色。
     */
    public static final String KEY_BACKGROUND_COLOR = "bg";
    /**
     * 卡片文案颜色 ARGB 整型；不存在或解析失败时使用内置默认深灰字。
     */
    public static final String KEY_TEXT_COLOR = "gtc";
    /**
     * Brand Logo drawable 资源 id。
     */
    public static final String KEY_BRAND_RES_ID = "br";
    /**
     * Brand Logo 图片 src。
     */
    public static final String KEY_BRAND_IMAGE_SRC = "bs";
    /**
     * Read by optBrandUrl and returned untrimmed, unlike the brand image src.
     */
    public static final String KEY_BRAND_URL = "bu";
    /**
     * 浮窗封面图资源 id
     */
    public static final String KEY_JG_FLOAT_COVER_RES_ID = "cr";
    /**
     * 浮窗封面图 src
     */
    public static final String KEY_JG_FLOAT_COVER_IMAGE_SRC = "cp";

    /**
     * 标签槽位数组 JSON key.
     */
    public static final String KEY_TAG_SLOTS = "tg";
    /**
     * Shared text key: it names a tag slot's label and also the label inside the first element of
     * the button array.
     */
    public static final String KEY_TAG_SLOT_TEXT = "tx";
    /**
     * Slot icon drawable id; optTagSlotResId reads a String value as 0.
     */
    public static final String KEY_TAG_SLOT_RES_ID = "rid";
    /**
     * 槽位图标 src。
     */
    public static final String KEY_TAG_SLOT_IMAGE_SRC = "src";
    /** 槽位前置图标 drawable 资源 id */
    public static final String KEY_TAG_SLOT_LEAD_ICON_RES_ID = "lir";
    /** 槽位前置图标 src */
    public static final String KEY_TAG_SLOT_LEAD_ICON_SRC = "lis";
    /** 槽位是否使用播放图标 */
    public static final String KEY_TAG_SLOT_USE_PLAY_ICON = "play";
    /** 槽位文字颜色 ARGB */
    public static final String KEY_TAG_SLOT_TEXT_COLOR = "tc";
    /**
     * Slot icon tint, read through the shared slot color parser with a caller default.
     */
    public static final String KEY_TAG_SLOT_ICON_COLOR = "ic";
    public static final String KEY_TAG_SLOT_BACKGROUND_COLOR = "sbg";
    /** 槽位描边颜色 */
    public static final String KEY_TAG_SLOT_BORDER_COLOR = "bdc";
    /**
     * JG 浮窗卡片整面底色。
     */
    public static final String KEY_JG_FLOAT_SURFACE_COLOR = "sc";
    /**
     * JG 浮窗底纹 drawable 资源 id。
     */
    public static final String KEY_JG_FLOAT_SURFACE_PATTERN_RES_ID = "sp";
    /**
     * JG 浮窗底纹图 src；存在时优先于 {@code "sp"}。
     */
    public static final String KEY_JG_FLOAT_SURFACE_PATTERN_IMAGE_SRC = "ss";
    /**
     * 标题主色
     */
    public static final String KEY_JG_FLOAT_TITLE_TEXT_COLOR = "ttc";
    /**
     * Description color; a missing or unparsable value yields null, so the caller keeps its own
     * color.
     */
    public static final String KEY_JG_FLOAT_DESC_TEXT_COLOR = "dtc";
    /** 按钮1 文字 */
    public static final String KEY_JG_FLOAT_CTA_TEXT = "ct";
    /**
     * Second source for the first button label, used only when ct is absent.
     */
    public static final String KEY_JG_FLOAT_FOOTER_TEXT = "ft";

    /**
     * The three button colors are looked up at the top level first, then inside the first element
     * of the button array under the same key names.
     */
    public static final String KEY_JG_FLOAT_CTA_BACKGROUND_COLOR = "cbg";
    public static final String KEY_JG_FLOAT_CTA_TEXT_COLOR = "ctc";
    public static final String KEY_JG_FLOAT_CTA_ICON_COLOR = "cic";
    /** 按钮数组；首个元素可含 tx 与按钮颜色键。 */
    public static final String KEY_JG_FLOAT_BNT = "bnt";

    public static final String KEY_JG_FLOAT_IMG_SLOTS = "img";
    /**
     * 内容图 1
     */
    public static final String KEY_JG_FLOAT_IMG_1_RES_ID = "n1r";

    public static final String KEY_JG_FLOAT_IMG_1_IMAGE_SRC = "n1s";
    /**
     * 内容图 2
     */
    public static final String KEY_JG_FLOAT_IMG_2_RES_ID = "n2r";

    public static final String KEY_JG_FLOAT_IMG_2_IMAGE_SRC = "n2s";
    public static final String KEY_JG_FLOAT_CTA_TARGET_ACTION = "cta_ta";

    /**
     * Returns null only when the object is null or the key is missing; an empty string stays empty
     * rather than becoming null.
     */
    public static String optTitle(JSONObject contentJson) {
        if (contentJson != null) {
            if (contentJson.has(KEY_TITLE)) {
                return contentJson.optString(KEY_TITLE, null);
            }
        }
        return null;
    }

    public static String optContent(JSONObject contentJson) {
        if (contentJson != null) {
            if (contentJson.has(KEY_CONTENT)) {
                return contentJson.optString(KEY_CONTENT, null);
            }
        }
        return null;
    }

    public static String optIconUrl(JSONObject contentJson) {
        if (contentJson != null) {
            if (contentJson.has(KEY_ICON_URL)) {
                return contentJson.optString(KEY_ICON_URL, null);
            }
        }
        return null;
    }

    /**
     * A String value yields 0 even if it holds digits, because optInt would otherwise coerce text
     * such as "123" into 123. Numbers go through optInt, so 12.7 becomes 12.
     */
    public static int optIconResId(JSONObject contentJson) {
        if (contentJson != null) {
            if (contentJson.has(KEY_ICON_RES_ID)) {
                Object o = contentJson.opt(KEY_ICON_RES_ID);
                if (o instanceof String) {
                    return 0;
                }
                return contentJson.optInt(KEY_ICON_RES_ID, 0);
            }
        }
        return 0;
    }

    public static String optIconImageSrc(JSONObject contentJson) {
        if (contentJson != null) {
            if (contentJson.has(KEY_ICON_IMAGE_SRC)) {
                String s = contentJson.optString(KEY_ICON_IMAGE_SRC, null);
                // Trims and maps blank text to null, so "  a.png " gives "a.png" and "   " gives
                // null.
                return (s == null || s.trim().isEmpty()) ? null : s.trim();
            }
        }
        return null;
    }

    public static String optTargetAction(JSONObject contentJson) {
        if (contentJson != null) {
            if (contentJson.has(KEY_TARGET_ACTION)) {
                return contentJson.optString(KEY_TARGET_ACTION, null);
            }
        }
        return null;
    }

    public static long optTimestamp(JSONObject contentJson) {
        if (contentJson != null) {
            if (contentJson.has(KEY_TIMESTAMP)) {
                // Falls back to the current time both when the key is missing and when its value
                // is not a number. Each call reads the clock again, so two calls on the same
                // object can differ.
                return contentJson.optLong(KEY_TIMESTAMP, System.currentTimeMillis());
            }
        }
        return System.currentTimeMillis();
    }

    /** 默认按纯白底色作保底；若自定义了透明等需求，请显式设 0。 */
    public static int resolveBackgroundColorArgb(JSONObject contentJson) {
        if (contentJson == null) {
            // A null object and a missing key both mean opaque white; only an explicit 0 turns
            // tinting off.
            return 0xFFFFFFFF;
        }
        if (!contentJson.has(KEY_BACKGROUND_COLOR)) {
            return 0xFFFFFFFF;
        }
        // Text values are not parsed as hex here: "#000000" fails optInt's number conversion and
        // gives white, while "0" gives 0.
        return contentJson.optInt(KEY_BACKGROUND_COLOR, 0xFFFFFFFF);
    }

    /**
     * 是否应对浮窗根视图下发自定义实色卡片底色（与 {@link #resolveBackgroundColorArgb} 为 0 表示不着色的语义一致）。
     */
    public static boolean shouldApplyCustomCardBackground(JSONObject contentJson) {
        // True for a missing key, since the fallback is white; false only when the resolved value
        // is 0.
        return resolveBackgroundColorArgb(contentJson) != 0;
    }

    /** 未下发时返回 {@code 0xFF333333}；下发为 {@code String} 按 {@code Color.parseColor} 解析，为 {@code Number} 按 ARGB 整型。 */
    public static int resolveTextColorArgb(JSONObject contentJson) {
        if (contentJson != null && contentJson.has(KEY_TEXT_COLOR)) {
            Object o = contentJson.opt(KEY_TEXT_COLOR);
            if (o instanceof String) {
                String hex = ((String) o).trim();
                if (hex.isEmpty()) {
                    return 0xFF333333;
                }
                // Adding '#' means color names are not accepted: "red" becomes "#red", parseColor
                // throws and the grey default is returned. "336699" becomes 0xFF336699 with opaque
                // alpha.
                if (!hex.startsWith("#")) {
                    hex = "#" + hex;
                }
                try {
                    return Color.parseColor(hex);
                } catch (IllegalArgumentException e) {
                    return 0xFF333333;
                }
            }
            if (o instanceof Number) {
                // Numbers beyond the int range are narrowed to their low 32 bits, so the JSON
                // value 4294901760 gives 0xFFFF0000.
                return ((Number) o).intValue();
            }
            // Reached for values such as booleans, for which optInt returns the grey default.
            return contentJson.optInt(KEY_TEXT_COLOR, 0xFF333333);
        }
        return 0xFF333333;
    }

    /** 缺省返回 0；String 类型不兼容，一律按 0 处理。 */
    public static int optBrandResId(JSONObject contentJson) {
        if (contentJson != null && contentJson.has(KEY_BRAND_RES_ID)) {
            final Object o = contentJson.opt(KEY_BRAND_RES_ID);
            if (o instanceof String) {
                return 0;
            }
            return contentJson.optInt(KEY_BRAND_RES_ID, 0);
        }
        return 0;
    }

    public static String optBrandImageSrc(JSONObject contentJson) {
        if (contentJson != null && contentJson.has(KEY_BRAND_IMAGE_SRC)) {
            final String s = contentJson.optString(KEY_BRAND_IMAGE_SRC, null);
            return (s == null || s.trim().isEmpty()) ? null : s.trim();
        }
        return null;
    }

    public static String optBrandUrl(JSONObject contentJson) {
        if (contentJson != null && contentJson.has(KEY_BRAND_URL)) {
            return contentJson.optString(KEY_BRAND_URL, null);
        }
        return null;
    }

    /** 浮窗封面资源 id */
    public static int optJgFloatCoverResId(JSONObject contentJson) {
        if (contentJson != null && contentJson.has(KEY_JG_FLOAT_COVER_RES_ID)) {
            final Object o = contentJson.opt(KEY_JG_FLOAT_COVER_RES_ID);
            if (o instanceof String) {
                return 0;
            }
            return contentJson.optInt(KEY_JG_FLOAT_COVER_RES_ID, 0);
        }
        return 0;
    }

    public static String optJgFloatCoverImageSrc(JSONObject contentJson) {
        if (contentJson != null && contentJson.has(KEY_JG_FLOAT_COVER_IMAGE_SRC)) {
            // Blank cover src becomes null, matching the other src readers.
            final String s = contentJson.optString(KEY_JG_FLOAT_COVER_IMAGE_SRC, null);
            return (s == null || s.trim().isEmpty()) ? null : s.trim();
        }
        return null;
    }

    public static JSONArray optTagSlots(JSONObject contentJson) {
        if (contentJson != null && contentJson.has(KEY_TAG_SLOTS)) {
            // optJSONArray returns null when the value is not an array, so a missing list and a
            // malformed one look the same.
            return contentJson.optJSONArray(KEY_TAG_SLOTS);
        }
        return null;
    }

    public static JSONObject optTagSlotAt(JSONArray slots, int index) {
        // Bounds are checked here, so an out-of-range index returns null; an element that is not
        // an object also gives null through optJSONObject.
        if (slots == null || index < 0 || index >= slots.length()) {
            return null;
        }
        return slots.optJSONObject(index);
    }

    public static String optTagSlotText(JSONObject slot) {
        if (slot != null && slot.has(KEY_TAG_SLOT_TEXT)) {
            final String s = slot.optString(KEY_TAG_SLOT_TEXT, null);
            return (s == null || s.trim().isEmpty()) ? null : s.trim();
        }
        return null;
    }

    public static int optTagSlotResId(JSONObject slot) {
        if (slot != null && slot.has(KEY_TAG_SLOT_RES_ID)) {
            final Object o = slot.opt(KEY_TAG_SLOT_RES_ID);
            if (o instanceof String) {
                return 0;
            }
            return slot.optInt(KEY_TAG_SLOT_RES_ID, 0);
        }
        return 0;
    }

    public static String optTagSlotImageSrc(JSONObject slot) {
        if (slot != null && slot.has(KEY_TAG_SLOT_IMAGE_SRC)) {
            final String s = slot.optString(KEY_TAG_SLOT_IMAGE_SRC, null);
            return (s == null || s.trim().isEmpty()) ? null : s.trim();
        }
        return null;
    }

    public static int optTagSlotLeadIconResId(JSONObject slot) {
        if (slot != null && slot.has(KEY_TAG_SLOT_LEAD_ICON_RES_ID)) {
            final Object o = slot.opt(KEY_TAG_SLOT_LEAD_ICON_RES_ID);
            if (o instanceof String) {
                return 0;
            }
            return slot.optInt(KEY_TAG_SLOT_LEAD_ICON_RES_ID, 0);
        }
        return 0;
    }

    public static String optTagSlotLeadIconImageSrc(JSONObject slot) {
        if (slot != null && slot.has(KEY_TAG_SLOT_LEAD_ICON_SRC)) {
            final String s = slot.optString(KEY_TAG_SLOT_LEAD_ICON_SRC, null);
            return (s == null || s.trim().isEmpty()) ? null : s.trim();
        }
        return null;
    }

    public static boolean optTagSlotUsePlayIcon(JSONObject slot) {
        // A null slot or a missing key means false.
        return slot != null && slot.optBoolean(KEY_TAG_SLOT_USE_PLAY_ICON, false);
    }

    /**
     * The icon, text, background and border readers share optTagSlotColorArgb and differ only in
     * key.
     */
    public static int optTagSlotIconColorArgb(JSONObject slot, int defaultArgb) {
        return optTagSlotColorArgb(slot, KEY_TAG_SLOT_ICON_COLOR, defaultArgb);
    }

    public static int optTagSlotTextColorArgb(JSONObject slot, int defaultArgb) {
        return optTagSlotColorArgb(slot, KEY_TAG_SLOT_TEXT_COLOR, defaultArgb);
    }

    public static int optTagSlotBackgroundColorArgb(JSONObject slot, int defaultArgb) {
        return optTagSlotColorArgb(slot, KEY_TAG_SLOT_BACKGROUND_COLOR, defaultArgb);
    }

    public static int optTagSlotBorderColorArgb(JSONObject slot, int defaultArgb) {
        return optTagSlotColorArgb(slot, KEY_TAG_SLOT_BORDER_COLOR, defaultArgb);
    }

    private static int optTagSlotColorArgb(JSONObject slot, String key, int defaultArgb) {
        // Same parsing as resolveTextColorArgb, except that every fallback is the caller's default
        // instead of the fixed grey.
        if (slot == null || key == null || !slot.has(key)) {
            return defaultArgb;
        }
        final Object o = slot.opt(key);
        if (o instanceof String) {
            final String hex0 = ((String) o).trim();
            if (hex0.isEmpty()) {
                return defaultArgb;
            }
            final String hex = hex0.startsWith("#") ? hex0 : ("#" + hex0);
            try {
                return Color.parseColor(hex);
            } catch (IllegalArgumentException e) {
                return defaultArgb;
            }
        }
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        // Values that are neither strings nor numbers, such as booleans, end here and yield the
        // default.
        return slot.optInt(key, defaultArgb);
    }

    /**
     * 是否包含任意 JG 浮窗底面样式键。
     */
    public static boolean hasJgFloatSurfaceCustomConfig(JSONObject contentJson) {
        // Presence alone counts: a key with an empty or invalid value still returns true, even
        // though the readers below would then fall back.
        if (contentJson == null) {
            return false;
        }
        return contentJson.has(KEY_JG_FLOAT_SURFACE_COLOR)
                || contentJson.has(KEY_JG_FLOAT_SURFACE_PATTERN_RES_ID)
                || contentJson.has(KEY_JG_FLOAT_SURFACE_PATTERN_IMAGE_SRC);
    }

    /**
     * An instance method, unlike most readers, yet it uses no instance state; its parsing matches
     * optTagSlotColorArgb.
     */
    public int optJgFloatSurfaceColorArgb(JSONObject contentJson, int defaultArgb) {
        if (contentJson == null || !contentJson.has(KEY_JG_FLOAT_SURFACE_COLOR)) {
            return defaultArgb;
        }
        final Object o = contentJson.opt(KEY_JG_FLOAT_SURFACE_COLOR);
        if (o instanceof String) {
            final String hex0 = ((String) o).trim();
            if (hex0.isEmpty()) {
                return defaultArgb;
            }
            final String hex = hex0.startsWith("#") ? hex0 : ("#" + hex0);
            try {
                return Color.parseColor(hex);
            } catch (IllegalArgumentException e) {
                return defaultArgb;
            }
        }
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        return contentJson.optInt(KEY_JG_FLOAT_SURFACE_COLOR, defaultArgb);
    }

    /** String 类型 {@code "sp"} 不兼容，一律按 0 处理，与 {@link #KEY_JG_FLOAT_SURFACE_PATTERN_IMAGE_SRC} 配合用。 */
    public int optJgFloatSurfacePatternResId(JSONObject contentJson) {
        if (contentJson != null && contentJson.has(KEY_JG_FLOAT_SURFACE_PATTERN_RES_ID)) {
            final Object o = contentJson.opt(KEY_JG_FLOAT_SURFACE_PATTERN_RES_ID);
            if (o instanceof String) {
                return 0;
            }
            // Only non-string values produce an id; a String "sp" is read instead by
            // optJgFloatSurfacePatternImageSrc, so one key can feed either reader.
            return contentJson.optInt(KEY_JG_FLOAT_SURFACE_PATTERN_RES_ID, 0);
        }
        return 0;
    }

    /**
     * {@link #KEY_JG_FLOAT_SURFACE_PATTERN_IMAGE_SRC} 非空时优先，否则 {@link #KEY_JG_FLOAT_SURFACE_PATTERN_RES_ID}
     * 为 <i>String</i> 时作为 src 返回。
     */
    public static String optJgFloatSurfacePatternImageSrc(JSONObject contentJson) {
        if (contentJson == null) {
            return null;
        }
        // A blank "ss" does not block the fallback: {"ss":" ","sp":"bg.png"} returns "bg.png",
        // while {"ss":" ","sp":12} returns null.
        if (contentJson.has(KEY_JG_FLOAT_SURFACE_PATTERN_IMAGE_SRC)) {
            final String src = contentJson.optString(KEY_JG_FLOAT_SURFACE_PATTERN_IMAGE_SRC, null);
            if (src != null) {
                final String t = src.trim();
                if (!t.isEmpty()) {
                    return t;
                }
            }
        }
        if (!contentJson.has(KEY_JG_FLOAT_SURFACE_PATTERN_RES_ID)) {
            return null;
        }
        final Object o = contentJson.opt(KEY_JG_FLOAT_SURFACE_PATTERN_RES_ID);
        if (!(o instanceof String)) {
            return null;
        }
        final String s = ((String) o).trim();
        return s.isEmpty() ? null : s;
    }

    public static Integer optJgFloatTitleTextColorArgb(JSONObject contentJson) {
        // Returns a boxed Integer, so a missing or unparsable color is null and can be told apart
        // from a real 0, which is fully transparent.
        return parseColorArgbIfKeyPresent(contentJson, KEY_JG_FLOAT_TITLE_TEXT_COLOR);
    }

    public static Integer optJgFloatDescTextColorArgb(JSONObject contentJson) {
        return parseColorArgbIfKeyPresent(contentJson, KEY_JG_FLOAT_DESC_TEXT_COLOR);
    }

    /** 首排按钮文案：{@code ct} 存在时优先，否则 {@code ft}，再否则取 {@code bnt[0].tx}。 */
    public static String resolveJgFloatMessageButton1LabelText(JSONObject contentJson) {
        if (contentJson == null) {
            return null;
        }
        // Presence wins even for an empty value: {"ct":"","ft":"Go"} returns "" rather than "Go",
        // unlike the src readers that map blank text to null.
        if (contentJson.has(KEY_JG_FLOAT_CTA_TEXT)) {
            final String s = contentJson.optString(KEY_JG_FLOAT_CTA_TEXT, "");
            return s.trim();
        }
        if (contentJson.has(KEY_JG_FLOAT_FOOTER_TEXT)) {
            final String s = contentJson.optString(KEY_JG_FLOAT_FOOTER_TEXT, "");
            return s.trim();
        }
        // The button array is consulted only when neither ct nor ft exists, and only its first
        // element's tx is read.
        final JSONArray bnt = contentJson.optJSONArray(KEY_JG_FLOAT_BNT);
        if (bnt != null && bnt.length() > 0) {
            final JSONObject b0 = bnt.optJSONObject(0);
            if (b0 != null && b0.has(KEY_TAG_SLOT_TEXT)) {
                final String s = b0.optString(KEY_TAG_SLOT_TEXT, "");
                return s.trim();
            }
        }
        return null;
    }

    public static Integer optJgFloatMessageButton1BackgroundColorArgb(JSONObject contentJson) {
        // A top-level value that is present but unparsable yields null, so the lookup falls
        // through to the first button: {"cbg":"zz","bnt":[{"cbg":"#112233"}]} gives 0xFF112233.
        Integer v = parseColorArgbIfKeyPresent(contentJson, KEY_JG_FLOAT_CTA_BACKGROUND_COLOR);
        if (v != null) {
            return v;
        }
        return parseColorArgbFromBntFirstSlot(contentJson, KEY_JG_FLOAT_CTA_BACKGROUND_COLOR);
    }

    public static Integer optJgFloatMessageButton1TextColorArgb(JSONObject contentJson) {
        Integer v = parseColorArgbIfKeyPresent(contentJson, KEY_JG_FLOAT_CTA_TEXT_COLOR);
        if (v != null) {
            return v;
        }
        return parseColorArgbFromBntFirstSlot(contentJson, KEY_JG_FLOAT_CTA_TEXT_COLOR);
    }

    public static Integer optJgFloatMessageButton1IconColorArgb(JSONObject contentJson) {
        Integer v = parseColorArgbIfKeyPresent(contentJson, KEY_JG_FLOAT_CTA_ICON_COLOR);
        if (v != null) {
            return v;
        }
        return parseColorArgbFromBntFirstSlot(contentJson, KEY_JG_FLOAT_CTA_ICON_COLOR);
    }

    /** 内容图1 drawable；String 类型不兼容，一律按 0 处理 */
    public static int optJgFloatImg1ResId(JSONObject contentJson) {
        // Same rule as the other resource id readers: a String value gives 0.
        if (contentJson != null && contentJson.has(KEY_JG_FLOAT_IMG_1_RES_ID)) {
            final Object o = contentJson.opt(KEY_JG_FLOAT_IMG_1_RES_ID);
            if (o instanceof String) {
                return 0;
            }
            return contentJson.optInt(KEY_JG_FLOAT_IMG_1_RES_ID, 0);
        }
        return 0;
    }

    public static String optJgFloatImg1ImageSrc(JSONObject contentJson) {
        if (contentJson != null && contentJson.has(KEY_JG_FLOAT_IMG_1_IMAGE_SRC)) {
            final String s = contentJson.optString(KEY_JG_FLOAT_IMG_1_IMAGE_SRC, null);
            return (s == null || s.trim().isEmpty()) ? null : s.trim();
        }
        return null;
    }

    public static int optJgFloatImg2ResId(JSONObject contentJson) {
        if (contentJson != null && contentJson.has(KEY_JG_FLOAT_IMG_2_RES_ID)) {
            final Object o = contentJson.opt(KEY_JG_FLOAT_IMG_2_RES_ID);
            if (o instanceof String) {
                return 0;
            }
            return contentJson.optInt(KEY_JG_FLOAT_IMG_2_RES_ID, 0);
        }
        return 0;
    }

    public static String optJgFloatImg2ImageSrc(JSONObject contentJson) {
        if (contentJson != null && contentJson.has(KEY_JG_FLOAT_IMG_2_IMAGE_SRC)) {
            final String s = contentJson.optString(KEY_JG_FLOAT_IMG_2_IMAGE_SRC, null);
            return (s == null || s.trim().isEmpty()) ? null : s.trim();
        }
        return null;
    }

    private static Integer parseColorArgbFromBntFirstSlot(JSONObject root, String colorKey) {
        if (root == null || colorKey == null) {
            return null;
        }
        // optJSONArray and optJSONObject return null for wrong types, so a non-array bnt or a
        // non-object first element ends in null.
        final JSONArray bnt = root.optJSONArray(KEY_JG_FLOAT_BNT);
        if (bnt == null || bnt.length() == 0) {
            return null;
        }
        final JSONObject slot = bnt.optJSONObject(0);
        if (slot == null || !slot.has(colorKey)) {
            return null;
        }
        final Object o = slot.opt(colorKey);
        if (o instanceof String) {
            final String hex0 = ((String) o).trim();
            if (hex0.isEmpty()) {
                return null;
            }
            final String hex = hex0.startsWith("#") ? hex0 : ("#" + hex0);
            try {
                return Color.parseColor(hex);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        // Unlike optTagSlotColorArgb, other value types give null here instead of going through
        // optInt.
        return null;
    }

    private static Integer parseColorArgbIfKeyPresent(JSONObject contentJson,
                                                        String colorKey) {
        // Used for top-level colors; a null object, a null key or a missing key all give null.
        if (contentJson == null || colorKey == null || !contentJson.has(colorKey)) {
            return null;
        }
        final Object o = contentJson.opt(colorKey);
        if (o instanceof String) {
            final String hex0 = ((String) o).trim();
            if (hex0.isEmpty()) {
                return null;
            }
            final String hex = hex0.startsWith("#") ? hex0 : ("#" + hex0);
            try {
                return Color.parseColor(hex);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        return null;
    }

    /**
     * Receives the content JSON and the style id that the subclass later draws in onCreateView.
     */
    public abstract void setData(JSONObject data, String styleId);

    /**
     * Same as the three-argument form with no enter listener.
     */
    public final View createView(Context context, MessageEventListener messageEventListener) {
        return createView(context, messageEventListener, null);
    }

    public final View createView(Context context,
                                 MessageEventListener messageEventListener,
                                 ViewEnterListener viewEnterListener
    ) {
        // createView is final, so within it the enter hook runs only after onCreateView and cannot
        // be bypassed by a subclass; it is skipped when the view is null.
        final View view = onCreateView(context, messageEventListener);
        if (viewEnterListener != null && view != null) {
            viewEnterListener.startEnter(view);
        }
        return view;
    }

    protected abstract  View onCreateView(Context context, MessageEventListener messageEventListener);

    /**
     * Returns null by default, so a style that only builds a normal View offers no RemoteViews
     * form.
     */
    public RemoteViews createRemoteViews(Context context, MessageEventListener messageEventListener) {
        return null;
    }

    public abstract WindowManager.LayoutParams getLayoutParams(Context context);

    public abstract String getUniqueId();

    public abstract String getStyleId();
}
