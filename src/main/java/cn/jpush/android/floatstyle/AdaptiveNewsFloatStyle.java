/*
 * Picks between two news layouts by counting Han characters in the style content, keeping the
 * plain news style key.
 */
package cn.jpush.android.floatstyle;

import cn.jpush.android.floatmessage.style.IFloatMessageStyle;
import cn.jpush.android.scenarios.service.R;

import org.json.JSONObject;

/**
 * 资讯浮窗 Style：正文汉字数超过 30 时使用 {@code jg_float_news_tall} 布局，否则使用 {@code jg_float_news}。
 */
public class AdaptiveNewsFloatStyle extends NewsFloatStyle {

    @Override
    protected int getLayoutRes() {
        // Null style data or null content counts as zero, which selects the regular layout.
        final int hanCount = getContentHanCount(getStyleData());
        // For example, 31 Han characters select the tall layout and exactly 30 the regular one;
        // Latin letters and digits add nothing.
        if (hanCount > 30) {
            return R.layout.jg_float_news_tall;
        }
        return R.layout.jg_float_news;
    }

    @Override
    protected String getStyleKey() {
        return "jg_float_news";
    }

    private static int getContentHanCount(JSONObject styleData) {
        if (styleData == null) {
            return 0;
        }
        String content = IFloatMessageStyle.optContent(styleData);
        if (content == null) {
            content = "";
        }
        return countHanChars(content);
    }

    /**
     * 统计 Unicode 汉字脚本字符个数（{@link Character.UnicodeScript#HAN}）。
     */
    private static int countHanChars(String text) {
        int count = 0;
        int i = 0;
        while (i < text.length()) {
            final int cp = text.codePointAt(i);
            // Stepping by code point counts a supplementary Han character once rather than as two
            // surrogate chars.
            i += Character.charCount(cp);
            if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) {
                count++;
            }
        }
        return count;
    }
}
