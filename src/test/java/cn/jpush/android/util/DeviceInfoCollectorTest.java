package cn.jpush.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoCollectorTest {

    @Test
    public void collectsTheDeviceAndKeepsItsId() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(DeviceInfoCollector.collectDeviceInfo(app).isEmpty());
        DeviceInfoCollector.saveStoredId(app, "id-1");
        assertEquals("id-1", DeviceInfoCollector.loadStoredId(app));
    }
}
