package cn.jpush.android.floatstyle;

import cn.jpush.android.floatmessage.style.IFloatMessageStyle;
import cn.jpush.android.scenarios.service.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * jg_float_copywriting 样式：按数据选择纯文本 / 标签 / 高文案布局。
 * <p>
 * 三种布局分别对应 {@code R.layout.jg_float_copywriting} / {@code *_tall} / {@code *_tags}（键名同为 {@link #getStyleKey()}）。
 * {@link TagCopywritingStyle} 在使用 {@code *_tags} 布局时绑定标签行。
 * <ul>
 *   <li>{@link Variant#BASE}：纯文本。</li>
 *   <li>{@link Variant#TALL}：无标签且 content 汉字 ≥ 22。</li>
 *   <li>{@link Variant#TAGS}：JSON 含非空 {@code tg} 数组。</li>
 * </ul>
 */
public class CopywritingStyle extends TagCopywritingStyle {

    /** 高文案写法：content 汉字字符数 ≥ 此值时用 {@code _tall}。 */
    private static final int TALL_HAN_CHAR_THRESHOLD = 22;

    private enum Variant {
        /** 纯文本 */
        BASE,
        /** 高文案写法 */
        TALL,
        /** 标签 */
        TAGS
    }

    @Override
    protected int getLayoutRes() {
        // Tags win over length, so a non-empty tg array selects the tags layout even when content
        // has 30 Han characters.
        Variant variant = pickVariant();
        switch (variant) {
            case TAGS:
                return R.layout.jg_float_copywriting_tags;
            case TALL:
                return R.layout.jg_float_copywriting_tall;
            case BASE:
            default:
                return R.layout.jg_float_copywriting;
        }
    }

    @Override
    protected String getStyleKey() {
        return "jg_float_copywriting";
    }

    /**
     * 根据 JSON 选变体：{@code tg} 为非空数组 → {@link Variant#TAGS}；
     * 否则 content 汉字 ≥ {@link #TALL_HAN_CHAR_THRESHOLD} → {@link Variant#TALL}；
     * 否则 {@link Variant#BASE}。
     */
    private Variant pickVariant() {
        JSONObject data = getStyleData();
        if (hasTagSlots(data)) {
            return Variant.TAGS;
        }
        // The threshold is inclusive: exactly 22 Han characters selects the tall layout, and 21
        // stays base.
        if (countTitleContentHan(data) >= TALL_HAN_CHAR_THRESHOLD) {
            return Variant.TALL;
        }
        return Variant.BASE;
    }

    /** 含长度 &gt; 0 的 {@code tg} 数组即视为有标签。 */
    private static boolean hasTagSlots(JSONObject data) {
        if (data == null || !data.has("tg")) {
            return false;
        }
        // A tg key whose value is not an array yields null here and counts as no tags.
        JSONArray array = data.optJSONArray("tg");
        return array != null && array.length() > 0;
    }

    /** 文案汉字字符数（仅统计 content）。 */
    private static int countTitleContentHan(JSONObject data) {
        if (data == null) {
            return 0;
        }
        return countHanInContent(IFloatMessageStyle.optTitle(data), IFloatMessageStyle.optContent(data));
    }

    private static int countHanInContent(String title, String content) {
        // Null content counts as zero Han characters. The title argument does not affect the
        // result.
        String c = content != null ? content : "";
        return countHanChars(c);
    }

    private static int countHanChars(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            // Counting is per code point, so a Han character outside the BMP (a surrogate pair)
            // counts once. Latin letters, digits and punctuation never count.
            if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) {
                count++;
            }
        }
        return count;
    }

}
