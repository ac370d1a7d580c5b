/*
 * Checks that a location delivered through LocationListenerImpl.onLocationChanged is stored on its
 * LocationHelper. The latitude and longitude must match exactly, and the update time must be no
 * earlier than the moment before delivery.
 */
package cn.jpush.android.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {

    @Test
    public void aNewLocationIsKeptWithItsTime() {
        LocationHelper helper = new LocationHelper(RuntimeEnvironment.getApplication());
        Location location = new Location("gps");
        location.setLatitude(31.2);
        location.setLongitude(121.5);
        // Reading the clock before delivery gives a lower bound for the update time, which cannot
        // be known exactly.
        long before = System.currentTimeMillis();
        new LocationListenerImpl(helper).onLocationChanged(location);
        assertEquals(31.2, helper.latitude, 0);
        assertEquals(121.5, helper.longitude, 0);
        assertTrue(helper.getLastUpdateTime() >= before);
    }
}
