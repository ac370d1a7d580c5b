/*
 * Passes each location the system reports to the helper given at construction, through
 * updateLocation; the status and provider enable and disable callbacks do nothing, so the helper
 * hears only of new locations.
 */
package cn.jpush.android.cell;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/** Hands each new location to its helper. */
final class LocationListenerImpl implements LocationListener {

    private final LocationHelper helper;

    LocationListenerImpl(LocationHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onLocationChanged(Location location) {
        helper.updateLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
