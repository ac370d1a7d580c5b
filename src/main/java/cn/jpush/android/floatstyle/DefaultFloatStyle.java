package cn.jpush.android.floatstyle;

import android.content.Context;

/**
 * Adds nothing to AbstractFloatStyle and uses its animations and teardown unchanged.
 */
public class DefaultFloatStyle extends AbstractFloatStyle {
    public DefaultFloatStyle(String styleKey, Context context) {
        super(styleKey, context);
    }
}
