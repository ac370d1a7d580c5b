/*
 * Hook that createView calls with each newly built non-null view.
 */
package cn.jpush.android.floatmessage.style;

import android.view.View;

@FunctionalInterface
public interface ViewEnterListener {
    void startEnter(View view);
}
