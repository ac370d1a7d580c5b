package cn.jpush.android.net;

import android.content.Context;

import cn.jpush.android.helper.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file over HTTP into memory.
 */
public final class HttpDownloader {

    /**
     * GETs {@code url}, trying up to {@code retries} times; the body must not be larger than
     * {@code maxBytes}.
     *
     * @return the body, or null when every try failed or the body was too large
     */
    public static byte[] download(Context context, String url, String tag, int retries, int maxBytes) {
        for (int i = 0; i < Math.max(1, retries); i++) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Logger.w(tag, "download " + url + " code=" + conn.getResponseCode());
                    continue;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = conn.getInputStream()) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                        if (out.size() > maxBytes) {
                            Logger.w(tag, "download " + url + " larger than " + maxBytes);
                            return null;
                        }
                    }
                }
                return out.toByteArray();
            } catch (Throwable e) {
                Logger.w(tag, "download " + url + " failed: " + e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return null;
    }
}
