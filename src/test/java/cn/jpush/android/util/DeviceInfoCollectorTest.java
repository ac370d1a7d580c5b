/*
 * Runs under Robolectric against the test application: collecting device info must give a
 * non-empty result, and reporting device info must leave the id saved before it unchanged.
 */
package cn.jpush.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import cn.jpush.android.JPushConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoCollectorTest {

    @Test
    public void collectsTheDevice() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(DeviceInfoCollector.collectDeviceInfo(app).isEmpty());
    }

    @Test
    public void reportingTheDeviceKeepsTheStoredId() {
        Application app = RuntimeEnvironment.getApplication();
        // A static field; the finally puts it back to null so later tests start without an app
        // key.
        JPushConfig.appKey = "key1";
        try {
            DeviceInfoCollector.saveStoredId(app, "id-1");
            DeviceInfoCollector.reportDeviceInfo(app);
            assertEquals("id-1", DeviceInfoCollector.loadStoredId(app));
        } finally {
            JPushConfig.appKey = null;
        }
    }
}
