package cn.jpush.android.ui;

import java.util.List;

/** Opens an item tapped in PushActivity's grid. */
final class GridItemClickListener extends MessageClickListener {

    GridItemClickListener(PushActivity activity, List items) {
        super(activity, items);
    }
}
