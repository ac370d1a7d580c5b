/*
 * Sends a JSON body by HTTP POST through HttpURLConnection and wraps the outcome in a Response
 * holding a code and a text. The public post loops over the private single-request post, which
 * opens the connection, writes the body, reads the answer and disconnects in its finally block. A
 * thrown error of any kind becomes code -1 with the error message as its body. Callers test the
 * code: 0 means HTTP 200, and any other positive value is the HTTP status itself.
 */
package cn.jpush.android.common;

import android.content.Context;

import cn.jpush.android.helper.Logger;
import cn.jpush.android.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a JSON body and answers the code (0 for HTTP 200, else the HTTP status, or -1 when no
 * answer came) and the body or error text.
 */
public class HttpHelper {

    /**
     * Only a request that got no answer is tried again, up to maxTries times in all, waiting
     * intervalSeconds between tries.
     */
    public static Response post(String url, String json, Context context, boolean retry, int maxTries, int intervalSeconds) {
        Response response = null;
        // A maxTries below 1 still gives one try; with maxTries 3, intervalSeconds 5 and no answer
        // each time, three requests go out, at about 0, 5 and 10 seconds plus their own time.
        for (int i = 0; i < Math.max(1, maxTries); i++) {
            if (i > 0) {
                try {
                    Thread.sleep(intervalSeconds * 1000L);
                } catch (InterruptedException e) {
                    // An interrupt during the wait ends the loop and returns the last try's -1
                    // response.
                    break;
                }
            }
            response = post(url, json);
            // Any answer, even an HTTP error status, ends the loop, and so does retry being false.
            if (-1 != response.getCode() || !retry) {
                break;
            }
        }
        return response;
    }

    private static Response post(String url, String json) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream, which can be null;
            // read turns a null stream into an empty string.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String body = read(in);
            return new Response(200 == status ? 0 : status, body);
        } catch (Throwable e) {
            Logger.e("HttpHelper", "post " + url + " failed:" + e.getMessage());
            return new Response(-1, String.valueOf(e.getMessage()));
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (null == in) {
            return "";
        }
        try (InputStream input = in) {
            return new String(StreamUtils.readBytes(input), StandardCharsets.UTF_8);
        }
    }

    public static class Response {
        private final int code;
        private final String body;

        public Response(int code, String body) {
            this.code = code;
            this.body = body;
        }

        public int getCode() {
            return code;
        }

        public String getBody() {
            return body;
        }
    }
}
