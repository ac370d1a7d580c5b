package cn.jpush.android.helpers;

import java.util.LinkedList;

/** The ids of the shown notifications, oldest first. */
public final class NotificationIdQueue {

    private static final LinkedList<Integer> IDS = new LinkedList<>();

    private NotificationIdQueue() {
    }

    public static synchronized void add(int id) {
        IDS.add(id);
    }

    public static synchronized boolean contains(int id) {
        return IDS.contains(id);
    }

    /** Takes the oldest id; 0 when there is none. */
    public static synchronized int poll() {
        Integer id = IDS.poll();
        return id == null ? 0 : id;
    }

    public static synchronized int size() {
        return IDS.size();
    }
}
