package cn.jpush.android.data;

import android.content.Context;

import org.json.JSONObject;

/**
 * A pushed message: the message JSON a channel hands to the core ({@code JMessageExtra}) and the
 * fields read from it. {@code m_content} holds the notification part, {@code n_extras} its extras.
 */
public class PushEntity {

    public String msgId;
    public String title;
    public String content;
    public String extras;
    public String smallIcon;
    public String largeIcon;
    public String targetApp;
    public String messageJson;
    public byte platform;
    public Context context;

    public PushEntity() {
    }

    public PushEntity(String messageJson, byte platform) {
        this.messageJson = messageJson;
        this.platform = platform;
        reloadFromJson(null);
    }

    public void attachContext(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext();
        }
    }

    /** Keeps the context and reads the fields from the message JSON. */
    public void prepare(Context context) {
        reloadFromJson(context);
    }

    /** Reads the fields again from {@link #messageJson}; a missing or invalid JSON leaves them as they are. */
    public void reloadFromJson(Context context) {
        attachContext(context);
        try {
            JSONObject msg = new JSONObject(messageJson);
            JSONObject mc = msg.optJSONObject("m_content");
            if (mc == null) {
                mc = new JSONObject();
            }
            msgId = msg.optString("msg_id", msgId);
            title = mc.optString("n_title", "");
            content = mc.optString("n_content", "");
            extras = mc.has("n_extras") ? mc.optString("n_extras", "") : "";
            smallIcon = mc.optString("n_small_icon", "");
            largeIcon = mc.optString("n_large_icon", "");
            targetApp = mc.optString("n_target_app", "");
        } catch (Throwable ignored) {
        }
    }

    @Override
    public String toString() {
        return "PushEntity{msgId=" + msgId + ", platform=" + platform + ", title=" + title + "}";
    }

    /** The payload of a custom button click. */
    public static class Builder {
        public String msgId;
        public byte platform;
        public String buttonText;
        public int actionType;
        public String target;
        public String extra;

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("msg_id", msgId).put("platform", platform).put("button_text", buttonText)
                        .put("action_type", actionType).put("target", target).put("extra", extra);
            } catch (Throwable ignored) {
            }
            return json;
        }
    }
}
