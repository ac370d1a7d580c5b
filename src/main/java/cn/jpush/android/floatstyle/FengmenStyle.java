package cn.jpush.android.floatstyle;

import cn.jpush.android.floatmessage.style.IFloatMessageStyle;
import cn.jpush.android.scenarios.service.R;

import org.json.JSONObject;

/**
 * jg_float_fengmen 样式：按 {@link FengmenFloatStyle#getStyleData()} 的 {@code content}
 * （{@link IFloatMessageStyle#optContent}）选择布局：
 * <ul>
 *   <li>{@code getStyleData()} 为 {@code null}、{@code content} 为 {@code null} 或空白 → 用 {@code jg_float_fengmen_one}；</li>
 *   <li>{@code content} 非空 → 用 {@code jg_float_fengmen}。</li>
 * </ul>
 */
public class FengmenStyle extends FengmenFloatStyle {

    @Override
    protected int getLayoutRes() {
        // true selects the single layout jg_float_fengmen_one; false selects jg_float_fengmen.
        return isContentBlank(getStyleData())
                ? R.layout.jg_float_fengmen_one
                : R.layout.jg_float_fengmen;
    }

    @Override
    protected String getStyleKey() {
        return "jg_float_fengmen";
    }

    /**
     * @return 空白 {@code content} 或无数据 → {@code true}（{@code _one}）；非空 → {@code false}
     */
    private static boolean isContentBlank(JSONObject data) {
        if (data == null) {
            return true;
        }
        String content = IFloatMessageStyle.optContent(data);
        if (content == null) {
            return true;
        }
        // Whitespace-only content counts as empty, so "  " picks the _one layout. Any visible
        // character picks jg_float_fengmen.
        return content.trim().isEmpty();
    }
}
