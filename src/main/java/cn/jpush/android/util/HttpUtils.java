/*
 * Sends HTTP requests for the SDK: GET downloads with retries returning text or bytes, connection
 * setup, and a signed, gzip-compressed JSON report POST. Every header name, header value, charset,
 * permission and result marker comes from the index-addressed string table built once in the
 * static block. The GET helpers open a new connection on each attempt and close it in a finally
 * block, then sleep between attempts. postReport validates the cached report URL, opens the
 * connection through openConnection, which may route through an HTTP proxy on non-Wi-Fi networks,
 * signs and compresses the body, and maps the response code to a small set of return values.
 * isErrorResult recognises the marker strings that httpGetString returns in place of a body.
 */
package cn.jpush.android.util;

import cn.jpush.android.helper.Logger;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONObject;

/**
 * Holds only static members, so callers use it without creating an instance.
 */
public final class HttpUtils {
    
    /**
     * Shared lookup table read by position everywhere in this class, so inserting or reordering
     * entries changes which header, charset or result marker each call site gets.
     */
    private final static String[] strings;
    static {
        // XOR-obfuscated string table, decoded once with a repeating five-value key
        String[] tStrings = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        // Runs once at class load, before any method can read the table.
        for (int index = 0; index < tStrings.length; index++) {
            char[] cs = tStrings[index].toCharArray();
            for (int aux = 0; aux < cs.length; aux++) {
                int key;
                // The key repeats every five characters by position, for example character 7 gives
                // 7 % 5 = 2 and key 37, and character 10 starts over with key 55.
                switch (aux % 5) {
                    case 0:
                        key = 55;
                        break;
                    case 1:
                        key = 51;
                        break;
                    case 2:
                        key = 37;
                        break;
                    case 3:
                        key = 15;
                        break;
                    default:
                        key = 83;
                        break;
                }
                cs[aux] = (char) (cs[aux] ^ key);
            }
            // Interning lets equal results share one instance.
            tStrings[index] = new String(cs).intern();
        }
        strings = tStrings;
    }

    public static boolean debugEnabled = false;

    /**
     * Tries a GET up to retryTimes + 1 times and returns the body as text, or the table marker
     * that isErrorResult treats as failure once every attempt has failed or the wait is
     * interrupted.
     */
    public static String httpGetString(String url, int retryTimes, long retryInterval) {
        new StringBuilder(strings[34]).append(url);
        Logger.logDebug();
        
        int responseCode = 0;
        String data = null;
        final int maxRetryTimes = retryTimes;
        
        // An interval outside 200 to 60000 ms is replaced, so 100 or 90000 both become a 2000 ms
        // wait.
        if (retryInterval < 200 || retryInterval > 60000) {
            retryInterval = 2000;
        }
        
        HttpURLConnection connection = null;
        
        InputStream in = null;
        int timer = 0;
        
        // Each pass opens a fresh connection, because the finally block disconnects the previous
        // one.
        while (true) {
            boolean received = false;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.addRequestProperty(strings[11], strings[20]);
                connection.setRequestProperty(strings[17], strings[23]);

                // Before platform level Froyo, a process-wide system property from the table is
                // set before the request, which affects every connection in the process, not only
                // this one.
                if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
                    System.setProperty(strings[22], strings[24]);
                }

                // Asking for the response code sends the request and reads the status line;
                // network failures surface here as exceptions handled below.
                responseCode = connection.getResponseCode();
                new StringBuilder(strings[18]).append(responseCode);
                Logger.logVerbose();

                if (responseCode == HttpURLConnection.HTTP_OK) {

                    in = connection.getInputStream();

                    // The body is fully read and converted with the charset held in the table, and
                    // only then is the attempt counted as received.
                    data = new String(StreamUtils.readBytes(in), strings[6]);
                    received = true;
                }
            } catch (SSLPeerUnverifiedException e) {
                // A certificate verification failure is logged with a tag and treated like any
                // other failed attempt, so it is retried.
                Logger.logTaggedError(strings[12], strings[15]);
            } catch (Exception e) {
                Logger.logWarning();
            } catch (java.lang.AssertionError e) {
                new StringBuilder(strings[28]).append(e.toString());
                Logger.logError();
            } finally {

                // Runs after every attempt, successful or not, so no stream or connection stays
                // open across the sleep.
                if (in != null) {

                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Only a fully read 200 response is returned; everything else is retried.
            if (received) {

                if (responseCode >= 200 && responseCode < 300) {

                    try {

                        if (data == null) {

                            Logger.logWarning();

                            data = strings[27];
                        }

                    } catch (Exception e) {

                        Logger.logFailure();

                        data = strings[27];
                    }

                } else if (responseCode >= 400 && responseCode < 500) {

                    if (HttpURLConnection.HTTP_BAD_REQUEST == responseCode) {

                        new StringBuilder(strings[29]).append(url);
                        Logger.logDebug();
                        data = strings[25];

                    } else if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {

                        new StringBuilder(strings[30]).append(url);
                        Logger.logDebug();
                        data = strings[27];

                    } else if (HttpURLConnection.HTTP_NOT_FOUND == responseCode) {

                        new StringBuilder(strings[21]).append(url);
                        Logger.logDebug();
                        data = strings[27];

                    } else if (HttpURLConnection.HTTP_NOT_ACCEPTABLE == responseCode) {

                        new StringBuilder(strings[31]).append(url);
                        Logger.logDebug();
                        data = strings[27];

                    } else if (HttpURLConnection.HTTP_CLIENT_TIMEOUT == responseCode) {

                        new StringBuilder(strings[35]).append(url);
                        Logger.logDebug();
                        data = strings[27];

                    } else if (HttpURLConnection.HTTP_CONFLICT == responseCode) {

                        new StringBuilder(strings[33]).append(url);
                        Logger.logDebug();
                        data = strings[27];

                    }

                } else if (responseCode >= 500 && responseCode < 600) {

                    new StringBuilder(strings[32]).append(responseCode).append(strings[19])
                            .append(url);
                    Logger.logDebug();

                    data = strings[27];

                } else {

                    new StringBuilder(strings[13]).append(responseCode).append(strings[19])
                            .append(url);
                    Logger.logDebug();
                    data = strings[27];
                }

                return data;
            }

            // With retryTimes 3 the checks see timer 0, 1, 2 and 3, giving four requests before
            // giving up; zero or a negative count allows a single request.
            if (timer >= maxRetryTimes) {
                return strings[26];
            }

            timer++;
            
            try {
                // The wait is the same length between every pair of attempts.
                Thread.sleep(retryInterval);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see it, and returns the
                // failure marker at once instead of trying again.
                Thread.currentThread().interrupt();
                return strings[26];
            }
        }
    }

    /**
     * Calls httpGetBytesOnce, which does its own retries, and returns its bytes or null.
     */
    public static byte[] httpGetBytes(String url, int retryTimes, long retryInterval, int bufferSize) {
        byte[] responseBytes = null;
        final int maxRetryTimes = 1;
        int timer = 0;
        
        // The limit of 1 makes this loop perform exactly one call whether or not the result is
        // null.
        while(timer < maxRetryTimes){
            responseBytes=httpGetBytesOnce(url, retryTimes, retryInterval);
            if(responseBytes==null){
                timer++;
            }else
                break;
        }
        
        return responseBytes;
    }
    /**
     * Repeats the GET until a 200 arrives or the attempts run out; it returns null on any status
     * other than 200, on an empty or short body, and on exhaustion or interruption.
     */
    private static byte[] httpGetBytesOnce(String url, int times, long interval) {

        // The count is limited to 1 to 10, and anything outside that becomes a single retry.
        if (times <= 0 || times > 10) {
            times = 1;
        }

        if (interval < 200 || interval > 60000) {
            interval = 2000;
        }
        
        new StringBuilder(strings[14]).append(url);
        Logger.logDebug();
        

        HttpURLConnection conn = null;
        InputStream is = null;

        byte[] data = null;
        int code = 0;
        int contentLength = 0;
        int timer = 0;
        
        while (true) {
            boolean received = false;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();

                conn.setRequestProperty(strings[17], strings[23]);
                conn.addRequestProperty(strings[11], strings[20]);

                if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
                    System.setProperty(strings[22], strings[24]);
                }

                code = conn.getResponseCode();
                new StringBuilder(strings[18]).append(code);
                Logger.logVerbose();

                if (code == HttpURLConnection.HTTP_OK) {

                    // A server without a length header gives -1, which passes the length check
                    // further down.
                    contentLength = conn.getContentLength();
                    is = conn.getInputStream();
                    // If no stream is returned, data stays null; the length check then throws, and
                    // the catch below turns that into null.
                    if (is != null) {
                        data = StreamUtils.readBytes(is);
                    }
                    received = true;

                }
            } catch (SSLPeerUnverifiedException e) {
                Logger.logTaggedError(strings[12], strings[15]);
            } catch (Exception e) {
                Logger.logWarning();
            } finally {
                // The close failure is ignored because the connection is dropped right after
                // anyway.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignore) {
                    }
                }

                if (conn != null) {
                    conn.disconnect();
                }
            }

            // Only a 200 response ends the attempts; everything else is retried.
            if (received) {
                if (HttpURLConnection.HTTP_OK == code) {
                    try {

                        // A declared length of zero is treated as a failed download instead of an
                        // empty success.
                        if (contentLength == 0) {

                            Logger.logDebug();

                            return null;
                        }

                        // A body shorter than the declared length counts as truncated and is
                        // rejected, for example 900 bytes read against a length of 1000.
                        if (data.length >= contentLength) {

                            return data;
                        } else {

                            Logger.logDebug();

                            return null;
                        }

                    } catch (Exception e) {

                        Logger.logWarning();

                        return null;
                    }
                } else if (HttpURLConnection.HTTP_BAD_REQUEST == code) {

                    new StringBuilder(strings[16]).append(url);
                    Logger.logDebug();
                    return null;

                } else if (HttpURLConnection.HTTP_NOT_FOUND == code) {

                    new StringBuilder(strings[21]).append(url);
                    Logger.logDebug();
                    return null;
                } else {

                    new StringBuilder(strings[13]).append(code).append(strings[19])
                            .append(url);
                    Logger.logDebug();
                    return null;
                }
            }

            if (timer >= times) {

                return null;
            }

            timer++;
            try {
                // The wait grows linearly, so with interval 2000 the pauses are 2000, 4000 and
                // 6000 ms for three retries.
                Thread.sleep(interval * timer);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /**
     * Applies common settings to an existing connection before it is used; a null connection is
     * only logged.
     */
    public static void setupConnection(HttpURLConnection conn, boolean isPost) {

        if (conn == null) {
            Logger.logError();
            return;
        }

        try {
            // Only a POST enables the request body and changes the method; otherwise the
            // connection keeps its default method.
            if (isPost) {
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestMethod(strings[9]);
            }
        } catch (ProtocolException e) {
            e.printStackTrace();
        }

        conn.setUseCaches(false);

        conn.setRequestProperty(strings[8], strings[10]);

        conn.setRequestProperty(strings[7], strings[6]);

        // Both timeouts are 30 seconds, so a stalled server blocks the caller for at most that
        // long per phase.
        conn.setConnectTimeout(30000);

        conn.setReadTimeout(30000);
    }

    /**
     * Returns true for null, empty, or any of four table markers, three of which httpGetString
     * returns in place of a body.
     */
    public static boolean isErrorResult(String result) {
        if (!TextUtils.isEmpty(result) && !result.equals(strings[27]) && !result.equals(strings[25]) && !result.equals(strings[26]) && !result.equals(strings[49])) {
            return false;
        }

        return true;
    }

    /**
     * All are negative, so callers can tell them apart from the HTTP status codes postReport also
     * returns.
     */
    private static final int ERROR_INVALID_ARGS = -1;
    private static final int ERROR_REQUEST_CONTENT_ISNULL = -2;
    private static final int ERROR_REQUEST_CONTENT_CREATE = -3;
    private static final int ERROR_GZIP_COMPRESS = -4;
    private static final int ERROR_UNKNOWN_RESPONSE_CODE = -5;

    /**
     * Posts a JSON report and returns an HTTP status code or one of the negative error constants;
     * the caller must run it off the main thread because it blocks on network I/O.
     */
    public static int postReport(Context context, JSONObject obj, boolean isSDKReport) {

        String reportHost = null;
        // The target comes from the cached URL entry selected by 2, not from an argument.
        reportHost = JsonFileCache.getCacheUrl(2);
        
        new StringBuilder(strings[45]).append(reportHost);
        Logger.logVerbose();

        String url = null;
        boolean validUrl = false;
        url = reportHost;
        
        Logger.logVerbose();

        // A URL that matches the cache path may be plain http, while any other URL must be https,
        // otherwise the call returns ERROR_INVALID_ARGS.
        if (StringUtils.isEmpty(url)) {

            validUrl = false;

        } else if (JsonFileCache.matchesCachePath(url)) {

            if (!URLUtil.isHttpUrl(url)) {

                Logger.logError();
                validUrl = false;

            } else {

                validUrl = true;
            }

        } else if (!URLUtil.isHttpsUrl(url)) {

            Logger.logError();
            validUrl = false;

        } else {

            validUrl = true;
        }

        if (!validUrl) {

            return ERROR_INVALID_ARGS;
        }

        int code = 0;

        HttpURLConnection conn = null;
        // May return an HTTP connection through a proxy; a malformed URL or I/O error gives null
        // here.
        conn = openConnection(context, url);
        if (conn == null) return ERROR_REQUEST_CONTENT_CREATE;

        conn.setConnectTimeout(30000);

        conn.setReadTimeout(30000);

        conn.setDoOutput(true);

        conn.setDoInput(true);

        conn.setUseCaches(false);

        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            System.setProperty(strings[22], strings[24]);
        }


        try {
            conn.setRequestMethod(strings[9]);
        } catch (ProtocolException e1) {
            e1.printStackTrace();
        }

        String content = "";
        
        // A null object leaves the content empty, which returns ERROR_REQUEST_CONTENT_ISNULL
        // before any network traffic.
        if (obj != null) {
            content = obj.toString();
        }
        
        if (StringUtils.isEmpty(content)) {
            Logger.logDebug();
            return ERROR_REQUEST_CONTENT_ISNULL;
        }

        boolean doReq = false;
        if (conn == null) {
            Logger.logError();
            doReq = false;
        } else {
            conn.setRequestProperty(strings[37], strings[47]);

            conn.setRequestProperty(strings[17], strings[39]);
                
            conn.setRequestProperty(strings[40], strings[39]);

            // Adds a client-identifying header computed from the context.
            conn.setRequestProperty(strings[42],
                    CryptoUtils.getClientHeader(context));

            String result = content;
            
            if (result == null) {
                result = JsonFileCache.buildSignature();
            }else {
                // The signature covers the uncompressed JSON text, and 2 matches the entry used
                // for the URL.
                result = JsonFileCache.buildSignedPayload(result, 2);    
            }
            
            
            if (StringUtils.isEmpty(result)) {
                Logger.logDebug();
                doReq = false;
            } else {
                // An empty signature or encoding stops the request with
                // ERROR_REQUEST_CONTENT_CREATE.
                String signedB64 = JsonFileCache.encodeString(result);
                if (StringUtils.isEmpty(signedB64)) {
                    Logger.logDebug();
                    doReq = false;
                } else {
                    // The header value is a fixed table prefix followed by the encoded signature.
                    StringBuilder sb = new StringBuilder(strings[38]);
                    sb.append(signedB64);
                    conn.setRequestProperty(strings[48], sb.toString());
                    conn.setRequestProperty(strings[41], strings[6]);
                    doReq = true;
                }
            }
            
            
        }

        if (!doReq) {
            Logger.logDebug();
            return ERROR_REQUEST_CONTENT_CREATE;
        }

        try {
            // The JSON text is turned into bytes with the table charset and then gzip-compressed
            // into memory.
            byte[] raw = content.getBytes(strings[6]);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream out = new GZIPOutputStream(bos);
            out.write(raw);
            // Closing the gzip stream first writes its trailer; reading the buffer before that
            // would give an incomplete gzip body.
            out.close();
            byte[] result = bos.toByteArray();
            bos.close();

            // The length header is the compressed size, since that is what is written to the body.
            conn.setRequestProperty(strings[44],
                    String.valueOf(result.length));

            OutputStream os = conn.getOutputStream();
            os.write(result);

            os.flush();
            os.close();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return ERROR_GZIP_COMPRESS;
        } catch (IOException e) {
            e.printStackTrace();
            conn.disconnect();
            return ERROR_GZIP_COMPRESS;
        }

        try {

            // Reads the status after the body is sent; the finally block disconnects on every
            // return from here.
            code = conn.getResponseCode();
            
            new StringBuilder(strings[43]).append(code);
            Logger.logDebug();
            
            // 200, 401, 404 and 429 are passed back unchanged so the caller can act on each one.
            if (code == HttpURLConnection.HTTP_OK) {
                return code;
            } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {

                Logger.logInfo();
                
                return code;
            } else if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                return code;
            } else if (code == 429) {
                return code;
            } else if (code / 100 == 5) {
                return HttpURLConnection.HTTP_INTERNAL_ERROR;
            } else {
                return ERROR_UNKNOWN_RESPONSE_CODE;
            }
        } catch (java.net.ProtocolException e1) {
            new StringBuilder(strings[46]).append(e1.getMessage());
            Logger.logError();
        } catch (IOException e) {
            new StringBuilder(strings[36]).append(e.getMessage());
            Logger.logError();
        } catch (java.lang.AssertionError e) {
            new StringBuilder(strings[28]).append(e.toString());
            Logger.logError();
        } finally {

            if (conn != null) {
                conn.disconnect();
            }
        }

        // Reached only when reading the response threw, and reported as ERROR_INVALID_ARGS.
        return ERROR_INVALID_ARGS;
    }

    /**
     * Opens a connection for url, switching to an HTTP proxy on port 80 only when the app holds
     * the permission from the table, the active network is not Wi-Fi, and the network's extra info
     * equals one of three table entries.
     */
    public static HttpURLConnection openConnection(Context context, String url) {
        try {
            URL reqUrl = new URL(url);
            // Without the permission the network state is never queried and the connection is
            // direct.
            if (PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(strings[4],
                    context.getPackageName())) {
                ConnectivityManager cm;
                cm = (ConnectivityManager) context.getSystemService(strings[2]);
                NetworkInfo ni = cm.getActiveNetworkInfo();
                // No active network, or Wi-Fi, also gives a direct connection.
                if (ni != null && ni.getType() != ConnectivityManager.TYPE_WIFI) {
                    String proxyHost = ni.getExtraInfo();
                    if (proxyHost != null
                            && (proxyHost.equals(strings[5])
                                    || proxyHost.equals(strings[0]) || proxyHost
                                        .equals(strings[3]))) {
                        return (HttpURLConnection) reqUrl.openConnection(new java.net.Proxy(
                                Proxy.Type.HTTP, new InetSocketAddress(strings[1], 80)));
                    } else {
                        return (HttpURLConnection) reqUrl.openConnection();
                    }
                } else
                    return (HttpURLConnection) reqUrl.openConnection();
            } else {
                return (HttpURLConnection) reqUrl.openConnection();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached after a malformed URL or an I/O error while opening, and callers must handle
        // null.
        return null;
    }
}
