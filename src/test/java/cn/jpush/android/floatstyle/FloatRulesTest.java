/*
 * Checks the pure rules under float messages without showing anything. These cover how
 * display-mode short names are normalised and the allowed range for show time. They also cover
 * which layout each style picks from its content, and how colour fields are parsed and fall back.
 */
package cn.jpush.android.floatstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.jpush.android.floatcontent.FloatStyleHelper;
import cn.jpush.android.floatmessage.style.IFloatMessageStyle;
import cn.jpush.android.scenarios.service.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the float-message jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class FloatRulesTest {

    private static JSONObject json(String s) throws Exception {
        return new JSONObject(s);
    }

    /**
     * Builds a string of n copies of one CJK character, used to push content length across the
     * layout thresholds.
     */
    private static String han(int n) {
        return "汉".repeat(n);
    }

    @Test
    public void displayModesAreNormalisedFromTheirShortNames() {
        // Surrounding spaces are trimmed, null gives an empty string, and matching is
        // case-sensitive, so O comes back as given.
        assertEquals("overlay", FloatStyleHelper.normalizeStyleType(" o "));
        assertEquals("custom_notification", FloatStyleHelper.normalizeStyleType("cn"));
        assertEquals("standard_notification", FloatStyleHelper.normalizeStyleType("sn"));
        assertEquals("activity", FloatStyleHelper.normalizeStyleType("a"));
        assertEquals("", FloatStyleHelper.normalizeStyleType(null));
        assertEquals("O", FloatStyleHelper.normalizeStyleType("O"));
    }

    @Test
    public void showTimeOutsideOneToTenIsFive() throws Exception {
        // A missing object or a value outside 1 to 10 gives 5, while both ends of the range are
        // kept as they are.
        assertEquals(5, FloatStyleHelper.getShowTime(null));
        assertEquals(5, FloatStyleHelper.getShowTime(json("{'show_time':0}")));
        assertEquals(5, FloatStyleHelper.getShowTime(json("{'show_time':11}")));
        assertEquals(1, FloatStyleHelper.getShowTime(json("{'show_time':1}")));
        assertEquals(10, FloatStyleHelper.getShowTime(json("{'show_time':10}")));
    }

    @Test
    public void layoutIsChosenByContentLengthAndTags() throws Exception {
        CopywritingStyle copy = new CopywritingStyle();
        // Twenty-one CJK characters plus sixteen Latin letters still pick the short layout, yet
        // twenty-two CJK characters pick the tall one, so the length rule does not weigh all
        // characters equally.
        copy.setData(json("{'content':'" + han(21) + "abcdefghijklmnop'}"), "u");
        assertEquals(R.layout.jg_float_copywriting, copy.getLayoutRes());
        copy.setData(json("{'content':'" + han(22) + "'}"), "u");
        assertEquals(R.layout.jg_float_copywriting_tall, copy.getLayoutRes());
        // Tags choose the tags layout even when the content is long enough for the tall one.
        copy.setData(json("{'content':'" + han(30) + "','tg':[{'tx':'a'}]}"), "u");
        assertEquals(R.layout.jg_float_copywriting_tags, copy.getLayoutRes());

        AdaptiveNewsFloatStyle news = new AdaptiveNewsFloatStyle();
        // For the news style the switch to the tall layout comes between 30 and 31 CJK characters.
        news.setData(json("{'content':'" + han(30) + "'}"), "u");
        assertEquals(R.layout.jg_float_news, news.getLayoutRes());
        news.setData(json("{'content':'" + han(31) + "'}"), "u");
        assertEquals(R.layout.jg_float_news_tall, news.getLayoutRes());

        FengmenStyle fengmen = new FengmenStyle();
        // Whitespace-only content counts as empty and picks the fengmen_one layout.
        fengmen.setData(json("{'content':'  '}"), "u");
        assertEquals(R.layout.jg_float_fengmen_one, fengmen.getLayoutRes());
        fengmen.setData(json("{'content':'x'}"), "u");
        assertEquals(R.layout.jg_float_fengmen, fengmen.getLayoutRes());
    }

    @Test
    public void coloursParseFromHexOrArgbAndFallBack() throws Exception {
        // Six hex digits without # are read as opaque, text that is not hex falls back to
        // 0xFF333333, and a number is taken as the ARGB value itself, 4294901760 being 0xFFFF0000.
        assertEquals(0xFFFF0000, IFloatMessageStyle.resolveTextColorArgb(json("{'gtc':'FF0000'}")));
        assertEquals(0xFF333333, IFloatMessageStyle.resolveTextColorArgb(json("{'gtc':'#nothex'}")));
        assertEquals(0xFFFF0000, IFloatMessageStyle.resolveTextColorArgb(json("{'gtc':4294901760}")));
        assertEquals(Integer.valueOf(0xFF00FF00), IFloatMessageStyle.optJgFloatTitleTextColorArgb(json("{'ttc':'#00FF00'}")));
        // An empty string gives null rather than a default colour.
        assertNull(IFloatMessageStyle.optJgFloatTitleTextColorArgb(json("{'ttc':''}")));
        // The first button's own cbg is used, and the invalid top-level cbg does not get in its
        // way.
        assertEquals(Integer.valueOf(0xFF0000FF),
                IFloatMessageStyle.optJgFloatMessageButton1BackgroundColorArgb(json("{'cbg':'bad','bnt':[{'cbg':'#0000FF'}]}")));
        // An unparseable border colour returns the fallback passed in.
        assertEquals(0xFFCCCCCC, IFloatMessageStyle.optTagSlotBorderColorArgb(json("{'bdc':'zz'}"), 0xFFCCCCCC));
    }
}
