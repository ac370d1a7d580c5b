package cn.jpush.android.floatcontent;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.data.PushEntity;
import cn.jpush.android.net.HttpDownloader;
import cn.jpush.android.utils.FileUtils;

import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The style config of a float message ({@code sty_id}, {@code sty_url}, {@code sha256}, beside
 * each other in {@code _jg_po_noti}) and the download of a style package it names.
 */
public final class StyleUtils {

    private static final Map<String, String> localSha256 = new ConcurrentHashMap<>();

    public static JSONObject getStyleConfig(JSONObject jgPoNoti) {
        return jgPoNoti;
    }

    /** The sha256 of the style package last downloaded for {@code styleId}; null when none was. */
    public static String getLocalSha256(String styleId) {
        return styleId == null ? null : localSha256.get(styleId);
    }

    /**
     * Downloads the style package at {@code sty_url} into the cache and records its sha256.
     *
     * @return 0 when it was downloaded and matches the given sha256, else 3003
     */
    public static long hotLoad(Context context, String styleId, JSONObject styleConfig, PushEntity pushEntity) {
        String url = styleConfig.optString("sty_url", "").trim();
        byte[] data = HttpDownloader.download(context, url, "jg_float_style", 2, 2 * 1024 * 1024);
        String dir = FileUtils.getCacheDir(context, "jg_float_style");
        if (data == null || dir == null) {
            return 3003L;
        }
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            String expected = styleConfig.optString("sha256", "").trim();
            if (!TextUtils.isEmpty(expected) && !expected.equalsIgnoreCase(sb.toString())
                    || !FileUtils.writeFile(dir + styleId, data)) {
                return 3003L;
            }
            localSha256.put(styleId, sb.toString());
            return 0L;
        } catch (Throwable e) {
            return 3003L;
        }
    }
}
