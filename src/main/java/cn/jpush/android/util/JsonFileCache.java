/*
 * Buffers JSON report entries in an app-private file and uploads them over HTTP in size-limited
 * batches. pendingJson holds the in-memory copy of the cached object, and most methods that change
 * the cache update it before rewriting the file through saveToFile, which serializes writes on one
 * lock. cacheAndReport is the main path: it merges new entries into the cache, splits them into
 * batches, posts each batch, and then drops, keeps or clears batches according to the status code.
 * submitCacheTask hands arrays to a CacheSaveTask on a single worker thread. The static string
 * table must be built before any method can use it.
 */
package cn.jpush.android.util;

import cn.jpush.android.helper.Logger;
import android.content.Context;

import cn.jpush.android.JPushConfig;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonFileCache {

	private static final String logTag = JsonFileCache.class.getSimpleName();

	/**
	 * Stays empty until buildCachePath succeeds, so getCachePath keeps retrying the build on each
	 * call while it is empty.
	 */
	private static String cachePath = "";
	private static String appKey;
	private static String fileSuffix;

	private static final String cachePrefix;

	/**
	 * Has one worker thread, so queued save tasks run one at a time, in the order they were
	 * submitted.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * A null value means the cache is not loaded or has been cleared; cacheAndReport reloads it
     * from the file when it is null.
     */
    public static JSONObject pendingJson = null;

	/**
	 * Held by saveToFile for the whole serialize-and-write step, so writes from the executor and
	 * from other threads do not interleave in the file.
	 */
	private static Object lock = new Object();

    /**
     * Methods read entries by fixed index, so the order of entries in the table must not change.
     */
    static final String[] decodedStrings;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", ""
        };
        // Each entry is passed through decode once, at class load, and the results are kept for
        // the life of the process.
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        decodedStrings = decoded;

        appKey = decode("");
        fileSuffix = decode("");
        // This depends on appKey being assigned on the line above; moving that assignment below
        // this line would append null instead.
        cachePrefix = new StringBuilder(decodedStrings[29]).append(appKey).toString();
    }

    // Reverses the XOR obfuscation of the string table.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles with the character index, so indexes 0, 5 and 10 share one key, 1, 6
            // and 11 share the next, and so on. Because XOR is its own inverse, applying the same
            // pass twice gives back the input.
            switch (i % 5) {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 56;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the canonical instance, so equal results are the same String object.
        return new String(chars).intern();
    }

    private static String getCachePath() {
        // When the configured app key is empty, buildCachePath returns "" and leaves cachePath
        // empty, so the caller gets "".
        if (StringUtils.isEmpty(cachePath)) {
            buildCachePath(JPushConfig.getAppKey());
        }
        return cachePath;
    }

    public static String buildCachePath(String appKey) {
        // Returns "" and leaves the stored cachePath unchanged when the key is empty.
        if (StringUtils.isEmpty(appKey)) {
            Logger.d();
            return "";
        }
        // The prefix and suffix are each added only if missing, so passing an already built path
        // returns it unchanged.
        if (!appKey.startsWith(decodedStrings[41])) {
            appKey = decodedStrings[41] + appKey;
        }
        if (!appKey.endsWith(fileSuffix)) {
            appKey = appKey + fileSuffix;
        }

        // The result is stored in the shared static, and later getCachePath calls return it
        // without rebuilding.
        cachePath = appKey;
        new StringBuilder(decodedStrings[42]).append(cachePath);
        Logger.i();

        return cachePath;
    }

	public static boolean matchesCachePath(String urlPath) {

        // This assignment also writes the static field. The comparison is exact and
        // case-sensitive, and it is false if either side is empty.
        cachePath = getCachePath();
        if (StringUtils.isEmpty(urlPath) || StringUtils.isEmpty(cachePath)) {
            return false;
        }
        return urlPath.equals(cachePath);
	}

	public static String getCacheUrl(int cacheType) {

        // Resolves the host name in entry 29 as a reachability check; any failure falls back to
        // the cache path. On success the result is entry 28, then entry 29, then the suffix.
        try {
            InetAddress.getByName(decodedStrings[29]);
        } catch (Exception e) {
            Logger.trace();
            return getCachePath();
        }

        return new StringBuilder(decodedStrings[28]).append(decodedStrings[29]).append(fileSuffix).toString();
    }

	private static String gzipAndEncode(String jsonStr) {

		String encodedGzData = null;
        try {
            // The text is encoded with the charset in entry 22, then gzipped and base64 encoded.
            // If an exception is caught, the method returns null.
            byte[] data = jsonStr.getBytes(decodedStrings[22]);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStream zip = new GZIPOutputStream(baos);
            zip.write(data);
            // The gzip stream must be closed before toByteArray so its trailer is flushed; reading
            // the buffer earlier would give truncated gzip data.
            zip.close();

            byte[] gzData = baos.toByteArray();
            baos.close();
            encodedGzData = CryptoUtils.base64Encode(gzData);
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }

        return encodedGzData;
	}

	/**
	 * The result is the appId digits followed directly by md5(appId + md5(secret) + content), with
	 * no separator. It is null for empty input, an appId of 0, or an empty digest.
	 */
	public static String buildSignedPayload(String jsonStr, int cacheType) {
    	if (StringUtils.isEmpty(jsonStr)) {
            Logger.w();
            return null;
        }

    	String content = gzipAndEncode(jsonStr);
        long appId = JPushConfig.getAppId();
        if (appId == 0) {
            Logger.w();
            return null;
        }

        String appSecret = JPushConfig.getSecret();
        String signature = "";
        String secretMd5Str = CryptoUtils.md5(appSecret);
        signature = appId + secretMd5Str + content;

        signature = CryptoUtils.md5(signature);
        if (StringUtils.isEmpty(signature)) {
            return null;
        }

        return appId + "" + signature;
    }

	/**
	 * Same scheme as buildSignedPayload without the content: the appId digits followed by
	 * md5(appId + md5(secret)). It is null when the appId is 0 or the digest is empty.
	 */
	public static String buildSignature() {

		long appId = JPushConfig.getAppId();
		if (appId == 0) {
            Logger.w();
            return null;
        }

		String appSecret = JPushConfig.getSecret();
		String signature = "";
		String secretMd5Str = CryptoUtils.md5(appSecret);

        signature = appId + secretMd5Str;

		signature = CryptoUtils.md5(signature);
		if (StringUtils.isEmpty(signature)){
            return null;
        }

        return appId + "" + signature;
	}

	public static String encodeString(String string) {

		String encodedStr = null;
		try {
			// The string is converted with the platform default charset. Any exception is logged
			// and gives null.
			encodedStr = ByteEncoder.encode(string.getBytes(), 10);
		} catch (Exception e) {
            Logger.e();
		}
		return encodedStr;
	}

	/**
	 * Walks the input from its last element to its first, so the newest entries are batched first.
	 * Each batch holds at most 20480 bytes of serialized entries, except that an entry larger than
	 * that gets a batch to itself. The method returns an empty list for null or empty input.
	 */
	private static ArrayList<JSONArray> splitIntoBatches(JSONArray jsonArray,
			int cacheType) {

        int batchMaxSize = 20480;
		int maxTotalSize = 204800;

		ArrayList<JSONArray> batchList = new ArrayList<JSONArray>();

		int batchSize = 0;
		int totalSize = 0;

		JSONArray array = new JSONArray();
		if (jsonArray == null || jsonArray.length() <= 0) {
			return batchList;
		}

		// newest entries first, until the total size limit is reached
		for (int i = jsonArray.length() - 1; i >= 0; i--) {
			JSONObject json = jsonArray.optJSONObject(i);
			// Elements that are not JSON objects are skipped and do not count toward any size.
			if (null == json) {
                continue;
            }

			try {
				int len = json.toString().getBytes(decodedStrings[22]).length;

				totalSize += len;
				// Once the running total, including the current entry, passes 204800 bytes at an
				// index above 1, the loop stops, and the current entry and all older ones are left
				// out of every batch.
				if (totalSize > maxTotalSize && i > 1) {
					if (i > 1) {
						break;
					} else if (i == 1) {
						array.put(json);
						batchList.add(array);

						return batchList;
					}
				}

				// On overflow, the current batch is closed and a new one starts with this entry.
				// Example with sizes 15000, 8000, 3000 taken from the end: [15000] is closed when
				// 8000 arrives, then [8000, 3000] follows. If the first entry alone exceeds 20480,
				// the list begins with an empty batch, which is why cacheAndReport skips empty
				// batches.
				if (batchSize + len > batchMaxSize) {
					batchSize = len;
					batchList.add(array);
					array = new JSONArray();
					array.put(json);
				} else {
					batchSize += len;
					array.put(json);
				}
			} catch (UnsupportedEncodingException e) {
                e.getMessage();
                Logger.e();
			}
		}
		// Adds the last, partly filled batch.
		if (array.length() > 0) {
			batchList.add(array);
		}

		return batchList;
	}

	public static void closeQuietly(Closeable closeable) {

        // A null argument is ignored, and an IOException from close is swallowed. In finally
        // blocks this keeps a close failure from replacing the method's result.
        if (closeable == null) return;

        try {
            closeable.close();
        } catch (IOException e) {

        }
    }

	public static void submitCacheTask(Context context, JSONArray jsonArray) {

        if (context == null) {
            Logger.w();
            return;
        }

        // Null context and null or empty arrays are only logged. Otherwise the work is queued, and
        // the call returns before it runs.
        if (jsonArray != null && jsonArray.length() > 0) {
            executor.execute(new CacheSaveTask(context, jsonArray));
        } else {
            Logger.w();
        }
    }

	public static void submitCacheObject(Context context, final JSONObject jsonObject) {

        JSONArray jsonArray = new JSONArray();
        // Wraps the single object in a one-element array so it goes through the same queued path
        // as a batch.
        jsonArray.put(jsonObject);

        submitCacheTask(context, jsonArray);
    }

	public static void sendReportImmediately(Context context, final JSONObject jsonObject) {

	    // Posts one entry at once without touching the cache file. The body holds the entry under
	    // key entry 7 plus the common fields. The HTTP result is only logged, and every exception
	    // is swallowed, so a failed send is neither retried nor kept.
	    try {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(jsonObject);

            JSONObject reportObject = new JSONObject();
            reportObject.put(decodedStrings[7], jsonArray);

            if (fillCommonFields(reportObject, context)) {
                new StringBuilder(decodedStrings[6]).append(jsonObject.toString());
                Logger.w();

                int statusCode = HttpUtils.postReport(context, reportObject, true);
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    Logger.w();
                }
            }

        } catch (JSONException e) {

        } catch (final Exception e) {

        }

    }

	public static void sendReports(Context context, JSONArray jsonArray, final ReportCallback callback) {

        Logger.i();

        JSONObject reportObject = new JSONObject();
        // Every early exit reports -1 to the callback. After posting, the callback gets 0 only for
        // HTTP 200 and -1 for any other code. A null callback is allowed at each point.
        if (context == null || jsonArray == null || jsonArray.length() <= 0) {
            new StringBuilder(decodedStrings[30]).append(context)
                    .append(decodedStrings[31]).append(jsonArray);
            Logger.d();
            if (callback != null) {
                callback.onResult(-1);
            }
            return;
        }

        try {
            // The byte length is computed only for logging; a charset failure skips it.
            int len = jsonArray.toString().getBytes(decodedStrings[8]).length;
            new StringBuilder(decodedStrings[13]).append(len);
            Logger.w();
        } catch (UnsupportedEncodingException e) {

        }

        try {
            reportObject.put(decodedStrings[7], jsonArray);
        } catch (JSONException e) {
            new StringBuilder(decodedStrings[10]).append(e);
            Logger.w();
            if (callback != null) {
                callback.onResult(-1);
            }
            return;
        }

        try {
            // fillCommonFields returning false, or throwing, ends the call with -1 and nothing is
            // sent.
            if (!fillCommonFields(reportObject, context)) {
                if (callback != null) {
                    callback.onResult(-1);
                }
                return;
            }
        } catch (Exception e) {
            new StringBuilder(decodedStrings[9]).append(e);
            Logger.w();
            if (callback != null) {
                callback.onResult(-1);
            }
            return;
        }

        try {
            // Tries the indented form first and falls back to the compact form if indenting
            // throws.
            new StringBuilder(decodedStrings[15]).append(reportObject.toString(1));
            Logger.v();
        } catch (JSONException e) {
            new StringBuilder(decodedStrings[15]).append(reportObject.toString());
            Logger.v();
        }

        int statusCode = HttpUtils.postReport(context, reportObject, true);
        if (callback != null) {
            callback.onResult(statusCode == HttpURLConnection.HTTP_OK ? 0 : -1);
        }

    }

	static void saveCacheObject(Context context, JSONObject cacheObject) {

	    // The in-memory copy is replaced even if the file write that follows fails.
	    pendingJson = cacheObject;
        saveToFile(context, decodedStrings[12], cacheObject);

    }

    /**
     * The returned name appears only in log messages. The file itself is opened under the flag
     * value. The flag in entry 12 maps to entry 26, and every other non-empty flag maps to entry
     * 27.
     */
    private static String getFileName(String fileFlag) {
        if (StringUtils.isEmpty(fileFlag)) {
            Logger.w();
            return null;
        }
        if (fileFlag.equals(decodedStrings[12])) {
            return decodedStrings[26];
        } else {
            return decodedStrings[27];
        }
    }

	private static void clearCache(Context context) {

	    // Empties the in-memory copy, then overwrites the file with empty content. Only if that
	    // write fails does it try to delete the file outright.
	    pendingJson = null;
        boolean isSuccess = saveToFile(context, decodedStrings[12], null);
        if (!isSuccess) {
            try {
                if (context.deleteFile(decodedStrings[12])) {
                    new StringBuilder(decodedStrings[33]).append(getFileName(decodedStrings[12]));
                    Logger.e();
                }
            } catch (IllegalArgumentException e) {
                new StringBuilder(decodedStrings[32]).append(e.getMessage());
                Logger.e();
            } catch (Exception e) {
                new StringBuilder(decodedStrings[32]).append(e.getMessage());
                Logger.e();
            }
        }

    }

	/**
	 * Keeps the cached bytes plus newDataLength within 204800. It does nothing when no cache is
	 * held in memory; the file is not consulted here.
	 */
	public static void trimCache(Context context, int newDataLength) {

	    if (JsonFileCache.pendingJson == null) {
            return;
        }

        JSONObject cachedObject = JsonFileCache.pendingJson;

        int maxSize = 204800;
        // New data that alone reaches the limit leaves no room for any cached entry, so the whole
        // cache is cleared.
        if (newDataLength >= maxSize) {

            clearCache(context);
            return;
        }

        int cacheLength = 0;
        try {
            // If the charset is unavailable, cacheLength stays 0, so no trimming happens unless
            // the new data alone exceeds the limit.
            cacheLength = cachedObject.toString().getBytes(decodedStrings[8]).length;
        } catch (UnsupportedEncodingException ignored) {

        }

        int totalLength = newDataLength + cacheLength;

        int diff = totalLength - maxSize;
        if (diff <= 0) {
            return;
        }

        JSONArray jsonArray = cachedObject.optJSONArray(decodedStrings[7]);
        if (jsonArray == null || jsonArray.length() <= 0) {
            return;
        }

        // drop the oldest entries until enough bytes are freed
        try {
            int length = 0;
            JSONArray destArray = new JSONArray();
            for (int i = 0; i < jsonArray.length(); i++) {
                // getJSONObject throws for a non-object element. The catch below then leaves both
                // the file and pendingJson unchanged.
                JSONObject jsonObject =  jsonArray.getJSONObject(i);
                if (jsonObject == null) {
                    continue;
                }
                // An entry is dropped while the bytes already skipped are below diff. Example:
                // cache 200000, new data 10000, diff 5200, with entries of 3000 each: the entries
                // at skipped totals 0 and 3000 are dropped, and from 6000 onward all are kept.
                if (length >= diff) {

                    destArray.put(jsonObject);
                }
                length += jsonObject.toString().getBytes(decodedStrings[8]).length;
            }

            if (destArray.length() > 0) {
                cachedObject.put(decodedStrings[7], destArray);
            } else {
                // When every entry is dropped, the cache becomes null, and saveToFile writes an
                // empty file.
                cachedObject = null;
            }

            pendingJson = cachedObject;
            saveToFile(context, decodedStrings[12], cachedObject);
        } catch (JSONException e) {

        } catch (UnsupportedEncodingException e) {

        }
    }

	/**
	 * Flattens every remaining batch into a single array under key entry 7 and writes it. Callers
	 * use this when the entries must be kept for a later attempt. cacheObject may already carry
	 * fields added by fillCommonFields, and these are stored as well.
	 */
	private static void saveBatches(Context context, JSONObject cacheObject, ArrayList<JSONArray> batchList) {

        // With an empty list, the cache is cleared first and then rewritten holding an empty
        // array.
        if (batchList.size() <= 0) {
            clearCache(context);
        }
        JSONArray resultArray = new JSONArray();
        for (int i = 0; i < batchList.size(); i++) {
            JSONArray batchArray = batchList.get(i);
            for (int j = 0; j < batchArray.length(); j++) {
                if (batchArray.optJSONObject(j) != null) {

                    resultArray.put(batchArray.optJSONObject(j));
                }
            }
        }

        try {

            cacheObject.put(decodedStrings[7], resultArray);
        } catch (JSONException ignored) {

        }

        pendingJson = cacheObject;
        saveToFile(context, decodedStrings[12], cacheObject);

    }

	static void removeAndSave(Context context, JSONObject cacheObject, JSONArray removeArray, ArrayList<JSONArray> batchList) {

        // With one batch left, that batch is taken to be the last one, so the whole cache is
        // cleared, whichever batch removeArray is.
        if (batchList.size() == 1) {

            clearCache(context);
            return;
        }

        if (removeArray == null) {
            return;
        }

        if (batchList.size() > 1) {

            // This mutates the caller's list, so in cacheAndReport remainingList shrinks as each
            // batch is sent. Later saveBatches calls therefore store only the unsent batches.
            batchList.remove(removeArray);
            JSONArray resultArray = new JSONArray();
            for (int i = 0; i < batchList.size(); i++) {
                JSONArray batchArray = batchList.get(i);
                for (int j = 0; j < batchArray.length(); j++) {
                    if (batchArray.optJSONObject(j) != null) {

                        resultArray.put(batchArray.optJSONObject(j));
                    }
                }
            }
            try {

                cacheObject.put(decodedStrings[7], resultArray);
            } catch (JSONException ignored) {

            }

            pendingJson = cacheObject;
            saveToFile(context, decodedStrings[12], cacheObject);
        }

    }

	private static boolean fillCommonFields(JSONObject reportObject, Context context) throws JSONException {

        // The object is modified in place, so the fields added before a false return stay on it.
        reportObject.put(decodedStrings[1], "");

        long appId = JPushConfig.getAppId();
        // An appId of 0 or an empty device id makes the method return false, and callers then skip
        // the upload.
        if (appId == 0) {
            Logger.e();
            return false;
        }
        reportObject.put(decodedStrings[3], appId);

        String uid = CryptoUtils.getDeviceId(context);
        if (StringUtils.isEmpty(uid)) {
            Logger.e();
            return false;
        }
        reportObject.put(decodedStrings[2], uid);
        reportObject.put(decodedStrings[4], decodedStrings[5]);
        return true;
    }

	/**
	 * Replaces the whole file with the object's text, or with empty content when the object is
	 * null. Each failure is logged and returns false, and true is returned only after the write.
	 * Null context or an empty flag returns false before the lock is taken.
	 */
	public static boolean saveToFile(Context context, String fileFlag,
			JSONObject cacheObject) {

        if (StringUtils.isEmpty(fileFlag)) {
            Logger.w();
            return false;
        }

        String fileName = getFileName(fileFlag);

        if (context == null) {
            new StringBuilder(decodedStrings[18]).append(fileName);
            Logger.w();
            return false;
        }

        synchronized (lock) {

            String contentStr = "";
            if (cacheObject != null) {
                contentStr = cacheObject.toString();
                // The indented dump is built only for the main cache flag, and a failure there is
                // only traced.
                if (fileFlag.equals(decodedStrings[12])) {
                    try {
                        new StringBuilder(decodedStrings[21]).append(cacheObject.toString(1));
                        Logger.i();
                    } catch (Exception ignored) {
                        Logger.trace();
                    }

                }
            }

            FileOutputStream fos = null;

            try {

                // MODE_PRIVATE truncates any existing file. The file is named by the flag, not by
                // getFileName.
                fos = context.openFileOutput(fileFlag, Context.MODE_PRIVATE);

                fos.write(contentStr.getBytes(decodedStrings[22]));
            } catch (FileNotFoundException e) {
                new StringBuilder(decodedStrings[16]).append(fileName).append(decodedStrings[24]).append(e.getMessage());
                Logger.w();
                return false;
            } catch (UnsupportedEncodingException e) {
                new StringBuilder(decodedStrings[20]).append(fileName).append(decodedStrings[23]).append(e.getMessage());
                Logger.w();
                return false;
            } catch (IOException e) {
                new StringBuilder(decodedStrings[17]).append(fileName).append(decodedStrings[23]).append(e.getMessage());
                Logger.w();
                return false;
            } catch (NullPointerException e) {
                new StringBuilder(decodedStrings[19]).append(fileName).append(decodedStrings[25]).append(e.getMessage());
                Logger.w();
                return false;
            } finally {
                // Runs on every path, including the early returns in the catch blocks.
                closeQuietly(fos);
            }

            return true;
        }
	}

	/**
	 * Missing file, read failure, empty content and unparsable JSON all give null. cacheAndReport
	 * treats null as an empty cache.
	 */
	public static JSONObject loadFromFile(Context context, String fileFlag) {

        if (fileFlag == null || fileFlag.length() <= 0) {
            Logger.w();
            return null;
        }

        String fileName = getFileName(fileFlag);

        if (context == null) {
            new StringBuilder(decodedStrings[40]).append(fileName);
            Logger.w();
            return null;
        }

        FileInputStream fis = null;

        byte[] bytes;

        int len;

        try {

            fis = context.openFileInput(fileFlag);

            // The buffer size comes from available(), and the content is read with a single read
            // call.
            int size = fis.available();
            len = size + 1;
            bytes = new byte[len];

            fis.read(bytes);

        } catch (FileNotFoundException e) {
            new StringBuilder(decodedStrings[16]).append(fileName).append(decodedStrings[38]).append(e.getMessage());
            Logger.w();
            return null;
        } catch (IOException e) {
            new StringBuilder(decodedStrings[39]).append(fileName).append(decodedStrings[34]).append(e.getMessage());
            Logger.w();
            return null;
        } finally {
            closeQuietly(fis);
        }

        try {

            // Decodes with the same charset, entry 22, that saveToFile uses for writing.
            String jsonString = new String(bytes, decodedStrings[22]);
            if (StringUtils.isEmpty(jsonString)) {
                new StringBuilder().append(fileName).append(decodedStrings[36]);
                Logger.w();
                return null;
            } else {

                return new JSONObject(jsonString);
            }
        } catch (UnsupportedEncodingException e) {
            new StringBuilder(decodedStrings[20]).append(fileName).append(decodedStrings[34]).append(e.getMessage());
            Logger.w();
            return null;
        } catch (JSONException e) {
            new StringBuilder(decodedStrings[35]).append(fileName).append(decodedStrings[37]).append(e.getMessage());
            Logger.w();
            return null;
        }
	}

	public static void clearAllCache(Context context) {

	    Logger.w();

        // Empties the file under flag entry 0, then clears the main cache, including the in-memory
        // copy.
        saveToFile(context, decodedStrings[0], null);

        clearCache(context);

    }

	static void cacheAndReport(Context context, JSONArray jsonArray) {

        // Loads from the file only when nothing is in memory. A freshly created object below is
        // not stored in pendingJson until a later save assigns it.
        if (pendingJson == null) {
            pendingJson = loadFromFile(context, decodedStrings[12]);
        }

        JSONObject cacheObject = pendingJson;
        if (cacheObject == null) {
            cacheObject = new JSONObject();
        }

        // When the cache came from pendingJson, appending to this array also changes the in-memory
        // copy directly.
        JSONArray cachedArray = cacheObject.optJSONArray(decodedStrings[7]);
        if (cachedArray == null) {
            cachedArray = new JSONArray();
        }

        try {
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    cachedArray.put(jsonArray.get(i));
                }
            }
            // without a connection the data is only written to the cache file
            if (!CryptoUtils.isConnected(context)) {
                cacheObject.put(decodedStrings[7], cachedArray);
                saveToFile(context, decodedStrings[12], cacheObject);
                return;
            }
        } catch (JSONException ignored) {

        }

        if (cachedArray.length() > 0) {
            ArrayList<JSONArray> batchList = splitIntoBatches(cachedArray, 20480);
            // remainingList is a separate copy, so removeAndSave can shrink it while the loop
            // still walks every entry of batchList.
            ArrayList<JSONArray> remainingList = new ArrayList<JSONArray>();
            remainingList.addAll(batchList);

            try {
                int len = cachedArray.toString().getBytes(decodedStrings[8]).length;
                new StringBuilder(decodedStrings[13]).append(len);
                Logger.w();
            } catch (UnsupportedEncodingException ignored) {

            }

            new StringBuilder(decodedStrings[14]).append(batchList.size()).append(decodedStrings[11]);
            Logger.w();

            boolean stopped = false;
            for (int i = 0; i < batchList.size(); i++) {
                JSONArray batchArray = batchList.get(i);
                // stopped is checked at the start of the next iteration, so after a 401 no further
                // batch is posted.
                if (stopped) {
                    return;
                }
                // Empty batches can come from splitIntoBatches and are dropped without a request.
                if (batchArray.length() <= 0) {
                    remainingList.remove(batchArray);
                    continue;
                }

                try {
                    // cacheObject doubles as the request body, so key entry 7 is replaced by this
                    // batch alone before each post.
                    cacheObject.put(decodedStrings[7], batchArray);
                } catch (JSONException e) {
                    new StringBuilder(decodedStrings[10]).append(e);
                    Logger.w();
                    removeAndSave(context, cacheObject, batchArray, remainingList);
                    continue;
                }

                try {
                    // If the common fields cannot be added, all unsent batches are written back
                    // and the loop ends, so no entries are lost.
                    if (!fillCommonFields(cacheObject, context)) {
                        saveBatches(context, cacheObject, remainingList);
                        return;
                    }
                } catch (Exception e) {
                    new StringBuilder(decodedStrings[9]).append(e);
                    Logger.w();
                    saveBatches(context, cacheObject, remainingList);
                    return;
                }

                if (cacheObject != null) {
                    try {
                        new StringBuilder(decodedStrings[15]).append(cacheObject.toString(1));
                        Logger.v();
                    } catch (JSONException e) {
                        new StringBuilder(decodedStrings[15]).append(cacheObject.toString());
                        Logger.v();
                    }
                }

                int statusCode = HttpUtils.postReport(context, cacheObject, true);
                // sent or rejected batches are dropped, transient failures keep everything, 401 clears the cache
                switch (statusCode) {
                    case -5:
                    case -4:
                    case -3:
                    case -2:
                        removeAndSave(context, cacheObject, batchArray, remainingList);
                        break;
                    case -1:
                    case HttpURLConnection.HTTP_NOT_FOUND:
                    case 429:
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        // The loop continues after this, so later batches are still posted, and
                        // each such failure rewrites the same remaining list.
                        saveBatches(context, cacheObject, remainingList);
                        break;
                    case HttpURLConnection.HTTP_OK:
                        removeAndSave(context, cacheObject, batchArray, remainingList);
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        stopped = true;
                        clearCache(context);
                        break;
                    // Other status codes leave the file and the in-memory copy unchanged and move
                    // on to the next batch.
                    default:
                        break;
                }
            }
        }
    }

}
