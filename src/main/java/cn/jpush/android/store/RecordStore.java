/*
 * Keeps a list of JSON record objects in memory and persists it as one JSON string under key rt of
 * a private preferences file. getRecords loads and caches the array on first use, addRecord
 * appends and rewrites the whole string, and clearRecords empties both copies.
 */
package cn.jpush.android.store;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordStore {

    private static SharedPreferences prefs;
    private static JSONArray records = null;

    private static void initPrefs(Context context) {
        prefs = context.getSharedPreferences("cn.jpush.scenarios.rt.config", Context.MODE_PRIVATE);
    }

    private static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            initPrefs(context);
        }
        return prefs;
    }

    /**
     * Returns the cached array itself, so changes made by callers go into later saves. Stored JSON
     * that is missing or malformed starts an empty list.
     */
    public static JSONArray getRecords(Context context) {
        if (null != records) {
            return records;
        }
        String json = readRecordsJson(context);
        if (null == json) {
            records = new JSONArray();
        } else {
            try {
                records = new JSONArray(json);
            } catch (JSONException e) {
                e.printStackTrace();
                records = new JSONArray();
            }
        }
        return records;
    }

    /**
     * Each append rewrites the full array, so the cost of saving grows with the number of records.
     */
    public static void addRecord(Context context, JSONObject record) {
        if (null == records) {
            getRecords(context);
        }
        records.put(record);
        saveRecords(context);
    }

    /**
     * When nothing is cached yet, the next getRecords reads the now removed key and starts with an
     * empty list.
     */
    public static void clearRecords(Context context) {
        if (null != records) {
           records = new JSONArray();
        }
        getPrefs(context).edit()
                .remove("rt")
                .apply();
    }

    private static String readRecordsJson(Context context) {
        return getPrefs(context).getString("rt", null);
    }

    private static void saveRecords(Context context) {
        String record = records.toString();
        getPrefs(context).edit()
                .putString("rt", record)
                .apply();
    }
}
