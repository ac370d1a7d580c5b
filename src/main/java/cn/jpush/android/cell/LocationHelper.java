package cn.jpush.android.cell;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import cn.jpush.android.helper.Logger;

public  final class LocationHelper {
    private LocationManager locationManager;
    private Context context;
    public double latitude;
    public double longitude;
    private String locationText;
    private Location lastLocation;
    private long lastUpdate;
    private final LocationListener listener;
    private static final String[] strings;

    static {
        // Strings are stored XOR-encoded with a rolling five-value key.
        String[] decoded = new String[] {"", "", "", "", ""};
        for(int n = 0; n < decoded.length; n++) {
            char[] chars = decoded[n].toCharArray();
            for(int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0: // '\0'
                        key = 26;
                        break;

                    case 1: // '\001'
                        key = 6;
                        break;

                    case 2: // '\002'
                        key = 78;
                        break;

                    case 3: // '\003'
                        key = 41;
                        break;

                    default:
                        key = 116;
                        break;
                }
                chars[i] = (char)(chars[i] ^ key);
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }
    public LocationHelper(Context context) {
        this.listener = new LocationListenerImpl(this);
        this.context = context;
        locationManager = (LocationManager)this.context.getSystemService(strings[4]);
    }

    public final boolean isLocationEnabled() {
        try {
            if(locationManager == null)
                return false;

            if(locationManager.isProviderEnabled(strings[2]) || locationManager.isProviderEnabled(strings[0])) {
                 return true;
            }

            return locationManager.isProviderEnabled(strings[1]);
        }
        catch(SecurityException e) {
            Logger.warn();
        }
        catch(IllegalArgumentException e) {
            Logger.warn();
        }
        return false;
    }

    public final void requestUpdates() {
        try {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            String provider = locationManager.getBestProvider(criteria,true);
            if(provider != null) {
                lastLocation = locationManager.getLastKnownLocation(provider);
                if(lastLocation != null)
                    updateLocation(lastLocation);
                locationManager.requestLocationUpdates(provider, 2000L, 10F, listener);
            }
        } catch(SecurityException e){
            Logger.warn();
        }
        catch(Exception e){
            Logger.warn();
        }
    }

    final void updateLocation(Location location) {
        if(location != null) {
            try {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                lastUpdate = System.currentTimeMillis();
                locationText = String.format(strings[3], new Object[] {
                        Double.valueOf(latitude), Double.valueOf(longitude), Double.valueOf(location.getAltitude()), Float.valueOf(location.getBearing()), Float.valueOf(location.getAccuracy())
                });
                return;
            }catch (Exception e){
                e.getMessage();
                Logger.error();
            }
        }
        locationText = "";
    }

    public final void stopUpdates() {
        try {
            if(listener != null) {
                locationManager.removeUpdates(listener);
                return;
            }
            else {
                Logger.warn();
            }
        } catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    public final String getLocationText() {
        return locationText;
    }

    public final long getLastUpdateTime() {
        return lastUpdate;
    }

}
