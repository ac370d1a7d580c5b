package cn.jpush.android.data;

/** A row of the local notification table. */
public class LocalNotificationRecord {

    long id;
    int status;
    String content;
    long broadcastTime;
    long addTime;

    public long getId() {
        return id;
    }

    /** 1 while waiting to be sent, 0 once sent or removed. */
    public int getStatus() {
        return status;
    }

    public String getContent() {
        return content;
    }

    public long getBroadcastTime() {
        return broadcastTime;
    }

    public long getAddTime() {
        return addTime;
    }
}
