// Stand-in for the OPPO (Heytap) push SDK: a callkit (VoIP) message.
package com.heytap.msp.push.mode;

public class CallkitDataMessage {
    private final String messageID;
    private final String content;

    public CallkitDataMessage(String messageID, String content) {
        this.messageID = messageID;
        this.content = content;
    }

    public String getMessageID() {
        return messageID;
    }

    public String getContent() {
        return content;
    }
}
