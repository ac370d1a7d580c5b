/*
 * Plain news style with a fixed layout and style key; the adaptive subclass keeps the key and only
 * swaps the layout for long content.
 */
package cn.jpush.android.floatstyle;

import cn.jpush.android.scenarios.service.R;

/**
 * 资讯浮窗 Style（{@code jg_float_news}）。
 */
public class NewsFloatStyle extends ButtonFloatStyle {

    @Override
    protected int getLayoutRes() {
        return R.layout.jg_float_news;
    }

    @Override
    protected String getStyleKey() {
        return "jg_float_news";
    }
}
