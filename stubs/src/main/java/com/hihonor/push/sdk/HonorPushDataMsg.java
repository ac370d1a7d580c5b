// Stand-in for the Honor push SDK: a data message (type 2 is a VoIP message).
package com.hihonor.push.sdk;

public class HonorPushDataMsg {
    private final int type;
    private final String data;

    public HonorPushDataMsg(int type, String data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
