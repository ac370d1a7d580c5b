package cn.jpush.android.util;

import static org.junit.Assert.assertFalse;

import android.app.Application;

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
}
