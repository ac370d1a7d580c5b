// Stand-in for the vivo push SDK: a call (VoIP) message.
package com.vivo.push.sdk;

public class CallMessage {
    private final String msgId;
    private final String message;

    public CallMessage(String msgId, String message) {
        this.msgId = msgId;
        this.message = message;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getMessage() {
        return message;
    }
}
