package cn.jpush.android.data;

import org.json.JSONObject;

/** A task restored from a package. */
public class TaskRecord {

    public String id;
    public String type;
    public final Content content = new Content();

    /** The task's own values. */
    public static class Content {

        public JSONObject values;

        public void parse(JSONObject values) {
            this.values = values;
        }
    }
}
