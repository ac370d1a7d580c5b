package cn.jpush.android.ui;

import java.util.List;

/** Opens an item tapped in PushActivity's list. */
final class ListItemClickListener extends MessageClickListener {

    ListItemClickListener(PushActivity activity, List items) {
        super(activity, items);
    }
}
