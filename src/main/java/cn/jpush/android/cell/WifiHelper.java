/*
 * Wraps the WifiManager taken from the application context: it says whether Wi-Fi is on and turns
 * the last scan's results into a JSON array of ssid, bssid and level objects.
 */
package cn.jpush.android.cell;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** The Wi-Fi networks around the device. */
final class WifiHelper {

    private final WifiManager wifiManager;

    WifiHelper(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    WifiManager getWifiManager() {
        return wifiManager;
    }

    boolean isAvailable() {
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /** The last scan's networks (ssid, bssid, level); null when there are none. */
    JSONArray collectWifiInfo() {
        List<ScanResult> results;
        try {
            // A SecurityException, raised when the app lacks a permission the scan results need,
            // is answered with null, the same as an empty scan.
            results = wifiManager.getScanResults();
        } catch (SecurityException e) {
            return null;
        }
        if (results == null || results.isEmpty()) {
            return null;
        }
        JSONArray array = new JSONArray();
        // A JSONException stops the loop, but the networks added before it are still returned.
        try {
            for (ScanResult result : results) {
                array.put(new JSONObject().put("ssid", result.SSID).put("bssid", result.BSSID).put("level", result.level));
            }
        } catch (JSONException ignored) {
        }
        return array;
    }
}
