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

    private static Map<String, String> cachedDeviceInfo = null;

    public static Map<String, String> collectDeviceInfo(Context context) {
        context.getPackageManager();
        context.getPackageName();

        Map<String, String> result = new HashMap<String, String>();
        String d = null;
        String ma = null;
        String i = null;
        String p2 = null;
        String s = null;
        String ch = null;
        String o = null;
        String l = null;
        String t = null;
        String pl = null;
        String mo = null;
        String long_str = null;

        try {
            d = CryptoUtils.getDeviceIdentifier();
            ma = CryptoUtils.getDeviceValue(context);
            long_str = new DecimalFormat(decodedStrings[2]).format(CryptoUtils.getDecimalDeviceValue(context));
            i = JPushConfig.getConfigInfo();
            p2 = JPushConfig.getConfigDetail();
            s = new StringBuilder().append(Constants.versionCode).toString();
            String channel = Constants.versionName;
            channel = channel.replaceAll(decodedStrings[13], "");
            ch = channel;
            o = new StringBuilder().append(Build.VERSION.RELEASE).toString();
            pl = decodedStrings[8];
            mo = Build.MODEL;
            l = context.getResources().getConfiguration().locale.toString();
            long curTimeZone = TimeZone.getDefault().getRawOffset() / 3600000L;
            String timeZone;
            if(curTimeZone>0){
                timeZone = new StringBuilder("").append(curTimeZone).toString();
            }else if(curTimeZone<0){
                timeZone = new StringBuilder("").append(curTimeZone).toString();
            }else{
                timeZone = new StringBuilder().append(curTimeZone).toString();
            }
            t = timeZone;
        }catch (Exception e) {
            e.getMessage();
            Logger.error();
        }

        if(!StringUtils.isEmpty(d)){
            result.put(decodedStrings[4], d);
        }

        if(!StringUtils.isEmpty(ma)){
            result.put(decodedStrings[14], ma);
        }

        if(!StringUtils.isEmpty(i)){
            result.put(decodedStrings[10], i);
        }

        if(!StringUtils.isEmpty(p2)){
            result.put(decodedStrings[0], p2);
        }

        if(!StringUtils.isEmpty(s)){
            result.put(decodedStrings[9], s);
        }

        if(!StringUtils.isEmpty(ch)){
            result.put(decodedStrings[11], ch);
        }

        if(!StringUtils.isEmpty(o)){
            result.put(decodedStrings[5], o);
        }

        if(!StringUtils.isEmpty(l)){
            result.put(decodedStrings[12], l);
        }

        if(!StringUtils.isEmpty(t)){
            result.put(decodedStrings[7], t);
        }

        if(!StringUtils.isEmpty(pl)){
            result.put(decodedStrings[1], pl);
        }

        if(!StringUtils.isEmpty(mo)){
            result.put(decodedStrings[6], mo);
        }

        if(!StringUtils.isEmpty(long_str)){
            result.put(decodedStrings[3], long_str);
        }

        return result;
    }

    private static final String[] decodedStrings;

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

        if(!JPushConfig.isReportAllowed()){
            return;
        }

        Map<String, String> result = collectDeviceInfo(context);

        if(result == null || result.isEmpty()){
            return;
        }

        if(cachedDeviceInfo == null){
            Map<String, String> oldInfo = new HashMap<String, String>();
            SharedPreferences preferences = context.getSharedPreferences(decodedStrings[15], Context.MODE_PRIVATE);
            String d = preferences.getString(decodedStrings[4], null);
            String ma = preferences.getString(decodedStrings[14], null);
            String i = preferences.getString(decodedStrings[10], null);
            String p = preferences.getString(decodedStrings[0], null);
            String s = preferences.getString(decodedStrings[9], null);
            String ch = preferences.getString(decodedStrings[11], null);
            String l = preferences.getString(decodedStrings[12], null);
            String o = preferences.getString(decodedStrings[5], null);
            String t = preferences.getString(decodedStrings[7], null);
            String pl = preferences.getString(decodedStrings[1], null);
            String mo = preferences.getString(decodedStrings[6], null);
            String long_str = preferences.getString(decodedStrings[3], null);
            if(!StringUtils.isEmpty(d)){
                oldInfo.put(decodedStrings[4], d);
            }

            if(!StringUtils.isEmpty(ma)){
                oldInfo.put(decodedStrings[14], ma);
            }

            if(!StringUtils.isEmpty(i)){
                oldInfo.put(decodedStrings[10], i);
            }

            if(!StringUtils.isEmpty(p)){
                oldInfo.put(decodedStrings[0], p);
            }

            if(!StringUtils.isEmpty(s)){
                oldInfo.put(decodedStrings[9], s);
            }

            if(!StringUtils.isEmpty(ch)){
                oldInfo.put(decodedStrings[11], ch);
            }

            if(!StringUtils.isEmpty(o)){
                oldInfo.put(decodedStrings[5], o);
            }

            if(!StringUtils.isEmpty(l)){
                oldInfo.put(decodedStrings[12], l);
            }

            if(!StringUtils.isEmpty(t)){
                oldInfo.put(decodedStrings[7], t);
            }

            if(!StringUtils.isEmpty(pl)){
                oldInfo.put(decodedStrings[1], pl);
            }

            if(!StringUtils.isEmpty(mo)){
                oldInfo.put(decodedStrings[6], mo);
            }

            if(!StringUtils.isEmpty(long_str)){
                oldInfo.put(decodedStrings[3], long_str);
            }
            cachedDeviceInfo = oldInfo;
        }

        boolean needUpdate = true;

        if(cachedDeviceInfo != null && !cachedDeviceInfo.isEmpty()){
            if(result.equals(cachedDeviceInfo)){
                needUpdate = false;
            }
        }

        if(needUpdate){
            cachedDeviceInfo = result;
        }else{
            return;
        }

        saveDeviceInfo(context, result);
        try{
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
        cachedDeviceInfo = null;
    }
}
