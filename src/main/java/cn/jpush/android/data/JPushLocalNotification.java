/*
 * Holds one notification the app schedules (its id, due time, title, content and extras) and turns
 * it into a JSON object string whose keys are the field names in snake case. Only the id and due
 * time can be read back through getters; there is no parsing from JSON here.
 */
package cn.jpush.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/** A notification that the app schedules for a given time. */
public class JPushLocalNotification {

    private long notificationId;
    private long broadcastTime;
    private String title;
    private String content;
    private String extras;

    public long getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }

    public long getBroadcastTime() {
        return broadcastTime;
    }

    public void setBroadcastTime(long broadcastTime) {
        this.broadcastTime = broadcastTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    /**
     * Each field goes under its own key. JSONObject.put with a null value removes the key, so an
     * unset title, content or extras is absent from the output rather than written as null.
     */
    public String toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("notification_id", notificationId);
            json.put("broadcast_time", broadcastTime);
            json.put("title", title);
            json.put("content", content);
            json.put("extras", extras);
        } catch (JSONException ignored) {
        }
        return json.toString();
    }
}
