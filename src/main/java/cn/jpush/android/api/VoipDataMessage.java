/*
 * Holds a message id, an extra-data string and a platform byte behind plain getters and setters,
 * and renders all three as one line of text.
 */
package cn.jpush.android.api;

public class VoipDataMessage {

    private String messageId;
    private String extraData;
    /**
     * Stays zero until setPlatform is called, because neither constructor assigns it.
     */
    private byte platform;

    public VoipDataMessage() {
    }

    // The second argument is accepted but not stored.
    public VoipDataMessage(String messageId, String contact, String extraData) {
        this.messageId = messageId;
        this.extraData = extraData;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extra) {
        this.extraData = extra;
    }

    public byte getPlatform() {
        return platform;
    }

    public void setPlatform(byte platform) {
        this.platform = platform;
    }

    @Override
    public String toString() {
        // Each string is wrapped in single quotes, so a null field prints as 'null', and platform
        // prints as a signed number.
        return "VoipDataMessage{" +
                "messageId='" + messageId + '\'' +
                ", extraData='" + extraData + '\'' +
                ", platform=" + platform +
                '}';
    }
}
