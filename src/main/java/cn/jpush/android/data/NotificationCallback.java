package cn.jpush.android.data;

import java.io.Serializable;
import java.util.List;

/**
 * A pushed message as the rich push screens show it; its subclasses carry the rich content.
 */
public class NotificationCallback implements Serializable {

    public String messageId;
    public String messageContent;
    /** 0: URL message, 1: rich page, 2: rich page whose resource must be ready first. */
    public int type;
    public int displayState;
    public int deliveryType;
    /** 0: items in a grid, 1: items in a list. */
    public int layoutStyle;
    public boolean fullScreen;
    public List items;

    public boolean isRichPush() {
        return this instanceof RichPushMessage;
    }
}
