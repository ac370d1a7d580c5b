/*
 * Gathers device, configuration and locale values into a string map, and reports that map only
 * when it differs from the last one seen. reportDeviceInfo drives the flow. It checks the report
 * switch and calls collectDeviceInfo. On first use in a process it seeds the static
 * cachedDeviceInfo from SharedPreferences, then compares the two maps. When they differ it
 * persists the new map through saveDeviceInfo and hands a JSON copy to JsonFileCache. The
 * preferences file name and every map key come from decodedStrings, so the collected, stored and
 * compared maps all share the same keys. loadStoredId and saveStoredId use the same preferences
 * file under STORED_ID_KEY.
 */
package cn.jpush.android.util;

import cn.jpush.android.helper.Logger;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import cn.jpush.android.Constants;
import cn.jpush.android.JPushConfig;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoCollector {

    private static final String TAG;

    private static final String STORED_ID_KEY = "stored_id";

    /**
     * Holds the last map reported or loaded from preferences. Null means it has not yet been
     * seeded from storage in this process.
     */
    private static Map<String, String> cachedDeviceInfo = null;

    /**
     * Reads every value inside one try block, so an exception stops reading at that step and
     * leaves all later values null. Null and empty values are left out of the map, so the result
     * can be partial or empty but is never null.
     */
    public static Map<String, String> collectDeviceInfo(Context context) {
        context.getPackageManager();
        context.getPackageName();

        Map<String, String> result = new HashMap<String, String>();
        String device = null;
        String mac = null;
        String configInfo = null;
        String configDetail = null;
        String versionCode = null;
        String versionName = null;
        String osVersion = null;
        String locale = null;
        String zoneOffset = null;
        String pl = null;
        String model = null;
        String density = null;

        try {
            device = CryptoUtils.getDeviceIdentifier();
            mac = CryptoUtils.getDeviceValue(context);
            // The DecimalFormat pattern from the table decides how the decimal value is rounded
            // and how many digits it shows.
            density = new DecimalFormat(decodedStrings[2]).format(CryptoUtils.getDecimalDeviceValue(context));
            configInfo = JPushConfig.getConfigInfo();
            configDetail = JPushConfig.getConfigDetail();
            versionCode = new StringBuilder().append(Constants.versionCode).toString();
            String channel = Constants.versionName;
            // replaceAll treats the table entry as a regular expression and removes every match
            // from the version name.
            channel = channel.replaceAll(decodedStrings[13], "");
            versionName = channel;
            osVersion = new StringBuilder().append(Build.VERSION.RELEASE).toString();
            pl = decodedStrings[8];
            model = Build.MODEL;
            locale = context.getResources().getConfiguration().locale.toString();
            // getRawOffset is in milliseconds and ignores daylight saving. Long division truncates
            // toward zero: UTC+5:30 is 19800000 ms, giving 5, and UTC-3:30 is -12600000 ms, giving
            // -3.
            long curTimeZone = TimeZone.getDefault().getRawOffset() / 3600000L;
            String timeZone;
            if(curTimeZone>0){
                timeZone = new StringBuilder("").append(curTimeZone).toString();
            }else if(curTimeZone<0){
                timeZone = new StringBuilder("").append(curTimeZone).toString();
            }else{
                timeZone = new StringBuilder().append(curTimeZone).toString();
            }
            zoneOffset = timeZone;
        }catch (Exception e) {
            e.getMessage();
            Logger.error();
        }

        // A value is put only if it is non-empty, so a missing key means the value was empty or
        // was never reached.
        if(!StringUtils.isEmpty(device)){
            result.put(decodedStrings[4], device);
        }

        if(!StringUtils.isEmpty(mac)){
            result.put(decodedStrings[14], mac);
        }

        if(!StringUtils.isEmpty(configInfo)){
            result.put(decodedStrings[10], configInfo);
        }

        if(!StringUtils.isEmpty(configDetail)){
            result.put(decodedStrings[0], configDetail);
        }

        if(!StringUtils.isEmpty(versionCode)){
            result.put(decodedStrings[9], versionCode);
        }

        if(!StringUtils.isEmpty(versionName)){
            result.put(decodedStrings[11], versionName);
        }

        if(!StringUtils.isEmpty(osVersion)){
            result.put(decodedStrings[5], osVersion);
        }

        if(!StringUtils.isEmpty(locale)){
            result.put(decodedStrings[12], locale);
        }

        if(!StringUtils.isEmpty(zoneOffset)){
            result.put(decodedStrings[7], zoneOffset);
        }

        if(!StringUtils.isEmpty(pl)){
            result.put(decodedStrings[1], pl);
        }

        if(!StringUtils.isEmpty(model)){
            result.put(decodedStrings[6], model);
        }

        if(!StringUtils.isEmpty(density)){
            result.put(decodedStrings[3], density);
        }

        return result;
    }

    /**
     * Filled once in the static initializer. Collect, save and load all address keys by these
     * fixed indices, so reordering the table changes every key at once.
     */
    private static final String[] decodedStrings;

    /**
     * Writes each entry as a string into the shared preferences file and leaves keys not in the
     * map as they were. A null or empty map writes nothing, and commit writes synchronously.
     */
    private static void saveDeviceInfo(Context context, Map<String, String> deviceInfo) {
        if(deviceInfo == null){
            return;
        }
        Set<String> keys = deviceInfo.keySet();
        if(keys != null && keys.size() > 0){
            SharedPreferences preferences = context.getSharedPreferences(decodedStrings[15], Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            for (String key : keys) {
                editor.putString(key, deviceInfo.get(key));
            }

            editor.commit();
        }else{
            return;
        }
    }

    /**
     * Returns null when no id has been saved yet.
     */
    public static String loadStoredId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(decodedStrings[15], Context.MODE_PRIVATE);
        return preferences.getString(STORED_ID_KEY, null);
    }

    public static void saveStoredId(Context context, String id) {
        SharedPreferences preferences = context.getSharedPreferences(decodedStrings[15], Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(STORED_ID_KEY, id);
        editor.commit();
    }

    public static void reportDeviceInfo(Context context) {
        Logger.debug();

        // When reporting is disabled, nothing is collected, cached or stored.
        if(!JPushConfig.isReportAllowed()){
            return;
        }

        Map<String, String> result = collectDeviceInfo(context);

        // An empty collection means every read failed or came back empty, so there is nothing to
        // compare or report.
        if(result == null || result.isEmpty()){
            return;
        }

        // On the first call in a process, the previous map is rebuilt from preferences using the
        // same keys and the same non-empty rule as collectDeviceInfo. This lets an unchanged
        // device compare equal across restarts.
        if(cachedDeviceInfo == null){
            Map<String, String> oldInfo = new HashMap<String, String>();
            SharedPreferences preferences = context.getSharedPreferences(decodedStrings[15], Context.MODE_PRIVATE);
            String device = preferences.getString(decodedStrings[4], null);
            String mac = preferences.getString(decodedStrings[14], null);
            String configInfo = preferences.getString(decodedStrings[10], null);
            String configDetail = preferences.getString(decodedStrings[0], null);
            String versionCode = preferences.getString(decodedStrings[9], null);
            String versionName = preferences.getString(decodedStrings[11], null);
            String locale = preferences.getString(decodedStrings[12], null);
            String osVersion = preferences.getString(decodedStrings[5], null);
            String zoneOffset = preferences.getString(decodedStrings[7], null);
            String pl = preferences.getString(decodedStrings[1], null);
            String model = preferences.getString(decodedStrings[6], null);
            String density = preferences.getString(decodedStrings[3], null);
            if(!StringUtils.isEmpty(device)){
                oldInfo.put(decodedStrings[4], device);
            }

            if(!StringUtils.isEmpty(mac)){
                oldInfo.put(decodedStrings[14], mac);
            }

            if(!StringUtils.isEmpty(configInfo)){
                oldInfo.put(decodedStrings[10], configInfo);
            }

            if(!StringUtils.isEmpty(configDetail)){
                oldInfo.put(decodedStrings[0], configDetail);
            }

            if(!StringUtils.isEmpty(versionCode)){
                oldInfo.put(decodedStrings[9], versionCode);
            }

            if(!StringUtils.isEmpty(versionName)){
                oldInfo.put(decodedStrings[11], versionName);
            }

            if(!StringUtils.isEmpty(osVersion)){
                oldInfo.put(decodedStrings[5], osVersion);
            }

            if(!StringUtils.isEmpty(locale)){
                oldInfo.put(decodedStrings[12], locale);
            }

            if(!StringUtils.isEmpty(zoneOffset)){
                oldInfo.put(decodedStrings[7], zoneOffset);
            }

            if(!StringUtils.isEmpty(pl)){
                oldInfo.put(decodedStrings[1], pl);
            }

            if(!StringUtils.isEmpty(model)){
                oldInfo.put(decodedStrings[6], model);
            }

            if(!StringUtils.isEmpty(density)){
                oldInfo.put(decodedStrings[3], density);
            }
            cachedDeviceInfo = oldInfo;
        }

        boolean needUpdate = true;

        // An empty cache (nothing stored before) always counts as a change. Map.equals compares
        // every key and value, so a single differing, added or missing entry triggers a report.
        if(cachedDeviceInfo != null && !cachedDeviceInfo.isEmpty()){
            if(result.equals(cachedDeviceInfo)){
                needUpdate = false;
            }
        }

        if(needUpdate){
            // The cache is replaced before saving and submitting, so a later call with identical
            // values returns early even if the JSON step below failed.
            cachedDeviceInfo = result;
        }else{
            return;
        }

        saveDeviceInfo(context, result);
        try{
            // Two extra fields are added only to the JSON copy. They are not saved to preferences
            // and take no part in the next comparison.
            JSONObject deviceInfo = new JSONObject(result);
            deviceInfo.put(decodedStrings[16], JPushConfig.getReportValue());
            deviceInfo.put(decodedStrings[18], decodedStrings[17]);
            JsonFileCache.submitCacheObject(context, deviceInfo);
        }catch (JSONException e) {
            e.getMessage();
            Logger.error();
            return;
        }
    }

    static {
        // Each entry is decoded once at class load and interned. decodedStrings is therefore ready
        // before any static method can read a key from it.
        String[] encoded = new String[]{
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        String[] strArr = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] toCharArray = encoded[index].toCharArray();
            // each character is XORed with a key cycling through five values
            for (int i4 = 0; i4 < toCharArray.length; i4++) {
                toCharArray[i4] = (char) (toCharArray[i4] ^ ((i4 % 5 == 0 ? 64 : i4 % 5 == 1 ? 41 : i4 % 5 == 2 ? 69 : i4 % 5 == 3 ? 16 : 51)));
            }
            strArr[index] = new String(toCharArray).intern();
        }
        decodedStrings = strArr;
        TAG = DeviceInfoCollector.class.getSimpleName();
        // Ensures the cache starts unseeded, so the first reportDeviceInfo call reads preferences.
        cachedDeviceInfo = null;
    }
}
