// Stand-in for the NIO push SDK: only the members this project calls.
package com.skyui.push.sdk;

public class SkyPushAgent {
    private static SkyPushService service;

    public static synchronized SkyPushService getPushService() {
        if (service == null) {
            service = new SkyPushService();
        }
        return service;
    }
}
