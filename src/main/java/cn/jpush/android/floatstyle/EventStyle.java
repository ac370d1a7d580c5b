/*
 * Reuses the button float style unchanged, supplying only the jg_float_event layout and the
 * matching style key.
 */
package cn.jpush.android.floatstyle;

import cn.jpush.android.scenarios.service.R;

public class EventStyle extends ButtonFloatStyle {
    @Override
    protected int getLayoutRes() {
        return R.layout.jg_float_event;
    }
    @Override
    protected String getStyleKey() {
        return "jg_float_event";
    }
}
