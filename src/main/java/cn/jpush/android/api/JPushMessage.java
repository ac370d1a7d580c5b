package cn.jpush.android.api;

import java.util.Set;

/**
 * The result of a tag operation, as the core hands it to the app: which protocol it used, its
 * error code, the tags it carried and the action (set, add, remove, clean, ...) that was asked.
 */
public class JPushMessage {
    private int protoType;
    private int errorCode;
    private Set<String> tags;
    private int action;

    public int getProtoType() {
        return protoType;
    }

    public void setProtoType(int protoType) {
        this.protoType = protoType;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public Set<String> getTags() {
        return tags;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }
}
