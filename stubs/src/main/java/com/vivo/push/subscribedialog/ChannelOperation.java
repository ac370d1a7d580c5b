// Stand-in for the vivo push SDK: what the user chose for one channel in the subscription dialog.
package com.vivo.push.subscribedialog;

public class ChannelOperation {
    private final String channelId;
    private final int operation;

    public ChannelOperation(String channelId, int operation) {
        this.channelId = channelId;
        this.operation = operation;
    }

    public String getChannelId() {
        return channelId;
    }

    public int getOperation() {
        return operation;
    }
}
