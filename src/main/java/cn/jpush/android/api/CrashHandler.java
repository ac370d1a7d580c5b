/*
 * Installs itself as the process-wide default uncaught exception handler and keeps a JSON array of
 * crash records in one private file under the app's files directory. Each crash goes through
 * prepareReport, which loads the cached array and merges the new throwable into it, bumping a
 * counter when the same stack trace recurs; the file is then deleted and rewritten. Uploads build
 * a payload with createUploadPayload while holding tryLock/releaseLock, which pair an in-process
 * ReentrantLock with a file channel lock, and the cache is cleared after a successful hand-off.
 * init must run first, because it sets context and initialized.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import cn.jpush.android.JPushConfig;
import cn.jpush.android.util.CryptoUtils;
import cn.jpush.android.util.DeviceInfoCollector;
import cn.jpush.android.util.JsonFileCache;
import cn.jpush.android.helper.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileLock;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default uncaught exception handler that caches crash reports in internal storage and uploads them.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Created eagerly; the constructor is private, so getInstance always returns this one object.
     */
    private static CrashHandler instance = new CrashHandler();
    /**
     * In-process half of the send lock, held from a successful tryLock until releaseLock.
     */
    private Lock lock = new ReentrantLock();
    /**
     * Channel lock on the lock file, set by tryLock; it is null when the channel refused the lock.
     */
    private FileLock fileLock;
    /**
     * Stream backing fileLock; releaseLock closes it, as does tryLock when it fails.
     */
    private FileOutputStream lockFile;
    /**
     * Default handler seen by the first init; if none existed, a later init captures this
     * instance, which uncaughtException checks for.
     */
    private Thread.UncaughtExceptionHandler previousHandler = null;

    /**
     * Set by init and also read by CrashReportSender; null until init runs.
     */
    Context context;

    /**
     * reportException does nothing until init sets this.
     */
    public boolean initialized = false;

    // Report keys and file names, XOR-obfuscated.
    private static final String[] STRINGS;

    static {
        String[] encoded = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        // Each entry passes through decode; the indexes serve as keys and file names throughout,
        // with 6 naming the report file and 7 the lock file.
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    /**
     * XORs each character with one of five fixed keys picked by index mod 5, then interns the
     * result; for example, index 7 uses key 119 because 7 % 5 is 2.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 43;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 102;
                    break;
                default:
                    key = 62;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private CrashHandler() {
        // Singleton
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * Init the handler.
     *
     * @param context context.
     */
    public final void init(Context context) {
        // Stored before becoming the default handler so that reports raised right away have a
        // context.
        this.context = context;

        if (previousHandler == null) {// 保存旧的异常处理器
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        Thread.setDefaultUncaughtExceptionHandler(this);// 自定义异常处理
        initialized = true;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {// 系统运行时异常
        // The new crash is merged into the cached array before the file is deleted, and the merged
        // array is then written back, so earlier records survive.
        JSONArray newReport = prepareReport(context, throwable, "");
        clearReport(context);
        saveReport(context, newReport);

        // Uploads on a separate thread; join waits at most 2000 ms, so a slow send cannot stall
        // the dying process without limit, and an interrupt simply ends the wait.
        CrashReportSender sender = new CrashReportSender(this);
        sender.start();

        try {
            sender.join(2000);
        } catch (InterruptedException e) {
        }

        // Skips delegation when init captured this instance as the previous handler, which would
        // otherwise recurse into itself.
        if (previousHandler != this) {
            previousHandler.uncaughtException(thread, throwable);

        }

        throw new RuntimeException(throwable);
    }

    /**
     * Records a caught throwable the same way as uncaughtException, but without uploading or
     * delegating; threadName is prefixed to the throwable text in the summary.
     */
    public final void reportException(Throwable throwable, String threadName) {// 整体步骤类似于uncaughtException
        if (!initialized || context == null) {
            return;
        }

        JSONArray newReport = prepareReport(context, throwable, threadName);
        clearReport(context);
        saveReport(context, newReport);
    }

    // Saves a report to internal storage.
    private static void saveReport(Context context, JSONArray array) {

        // MODE_PRIVATE overwrites any existing file, so the array written here becomes the whole
        // cache; write failures are swallowed and leave the cache missing.
        String msg = array.toString();

        if (msg != null && msg.length() > 0 && context != null) {
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = context.openFileOutput(STRINGS[6], Context.MODE_PRIVATE);
                fileOutputStream.write(msg.getBytes());
                fileOutputStream.flush();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } finally {
                JsonFileCache.closeQuietly(fileOutputStream);
            }
        }
    }

    // Tries to load a report from internal storage
    // Returns null if problem
    private static JSONArray loadReport(Context context) {
        // Returns null when the file is absent, and also when it is empty or fails to read or
        // parse, because array stays null in those cases.
        File file = new File(context.getFilesDir(), STRINGS[6]);

        if (!file.exists()) {
            return null;
        }

        JSONArray array = null;
        FileInputStream fileInputStream = null;

        try {
            fileInputStream = context.openFileInput(STRINGS[6]);
            int length;
            // Reads in 1024-byte chunks into memory; toString uses the platform default charset,
            // the same one getBytes uses in saveReport.
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while ((length = fileInputStream.read(buffer)) != -1) {
                bytes.write(buffer, 0, length);
            }
            String reportString = bytes.toString();

            if (reportString.length() > 0) {
                array = new JSONArray(reportString);
            }

        } catch (Exception e) {
        } finally {
            JsonFileCache.closeQuietly(fileInputStream);
        }

        return array;
    }

    /**
     * Also called by the sender after a successful upload; a null context is logged and ignored.
     */
    public static void clearReport(Context context) {
        if (context == null) {
            Logger.d();
            return;
        }

        File file = new File(context.getFilesDir(), STRINGS[6]);
        if (file.exists()) {
            file.delete();
        }
    }

    private JSONArray buildReport(Context context, JSONArray array, Throwable throwable, String threadName) {

        // The full printed stack trace identifies a record: two crashes merge only when their
        // traces are equal text.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        final String trace = sw.toString();

        if (array == null) {
            array = new JSONArray();
        }

        // The summary starts as threadName plus throwable.toString(). The loop below walks the
        // split segments from the end and keeps the last one ending in STRINGS[12] or STRINGS[17];
        // if none matches, the full text stays.
        String stacktrace = threadName + throwable.toString();

        // Keep only the last segment that ends with one of the known suffixes
        try {
            String regex = "";
            String[] splitNames = stacktrace.split(regex);
            if (splitNames.length > 1) {
                for (int i = splitNames.length - 1; i >= 0; i--) {
                    String name = splitNames[i];
                    if (name.endsWith(STRINGS[12]) || name.endsWith(STRINGS[17])) {
                        stacktrace = name;
                        break;
                    }
                }
            }
        } catch (NullPointerException e) {
        } catch (PatternSyntaxException e) {
        }
        // 拼装具体数据
        JSONObject existing = null;
        int indexAt = 0;
        try {
            // On a matching trace, the count under STRINGS[11] goes up by one (for example 2
            // becomes 3) and the timestamp under STRINGS[9] is refreshed.
            for (int i = 0; i < array.length(); i++) {
                JSONObject singleObj = array.optJSONObject(i);
                if (singleObj != null && trace.equals(singleObj.getString(STRINGS[8]))) {
                    existing = singleObj;
                    indexAt = i;
                    int count = singleObj.getInt(STRINGS[11]);
                    singleObj.put(STRINGS[11], ++count);
                    singleObj.put(STRINGS[9], System.currentTimeMillis());
                    break;
                }
            }

            // The matched record is moved to the end by rebuilding the array without it and
            // appending it, so order follows the most recent occurrence.
            if (existing != null) {
                array = removeReport(array, indexAt);
                array.put(existing);
                return array;
            } else {
                // A new record holds the timestamp, full trace, summary, a count of 1, the device
                // id and, when available, the version name (STRINGS[16] if null) and version code.
                JSONObject newObj = new JSONObject();
                newObj.put(STRINGS[9], System.currentTimeMillis());
                newObj.put(STRINGS[8], trace);
                newObj.put(STRINGS[10], stacktrace);
                newObj.put(STRINGS[11], 1);
                if (this.context != null || context != null) {
                    newObj.put(STRINGS[15], CryptoUtils.getDeviceId(context));
                }
                if (this.context != null) {
                    final PackageManager pm = this.context.getPackageManager();
                    // Flag 1 is PackageManager.GET_ACTIVITIES; only versionName and versionCode
                    // are read from the result.
                    PackageInfo pi = pm.getPackageInfo(this.context.getPackageName(), 1);
                    if (pi != null) {
                        String versionName = pi.versionName == null ? STRINGS[16] : pi.versionName;
                        String versionCode = pi.versionCode + "";
                        newObj.put(STRINGS[14], versionName);
                        newObj.put(STRINGS[13], versionCode);
                    }

                }
                array.put(newObj);
            }

        } catch (JSONException e) {
        } catch (NameNotFoundException e) {
        }
        // After a JSON or package lookup error, the array is returned as built so far, and the new
        // record may be absent or partly filled.
        return array;
    }

    private JSONArray prepareReport(Context context, Throwable throwable, String threadName) {
        JSONArray cachedReportArray = loadReport(context);
        return buildReport(context, cachedReportArray, throwable, threadName);
    }

    /**
     * Copies every element except position into a new array; for length 3 and position 1 the
     * result holds elements 0 and 2, and an out-of-range position copies all.
     */
    private static JSONArray removeReport(JSONArray array, int position) {
        if (array == null) {
            return null;
        }

        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (i != position) {
                try {
                    jsonArray.put(array.get(i));
                } catch (JSONException e) {
                }
            }
        }

        return jsonArray;
    }

    /**
     * Creates the JSON payload from the cached report, submits it and clears the cached report.
     *
     * @param context context.
     */
    public final void sendCachedReport(Context context) {
        if (context == null) {
            Logger.d();
            return;
        }

        // When reporting is disabled, the cache is neither read nor cleared.
        if (!JPushConfig.isReportEnabled()) {
            return;
        }

        // The cache is cleared only after a non-null payload has been submitted, and this happens
        // while the lock is still held.
        if (tryLock(context)) {
            JSONObject cacheObj = createUploadPayload(context);
            if (cacheObj != null) {
                JsonFileCache.submitCacheObject(context, cacheObj);
                clearReport(context);
            }
            releaseLock();
        } else {
            // Another sender holds the lock; the cache is left in place for a later attempt.
            Logger.w();
        }
    }

    /**
     * Wraps the cached array with the identifier, the fixed value STRINGS[0], the device id and
     * the device info map, the last only if non-empty. Returns null when nothing is cached; on an
     * exception it returns the partly filled object.
     */
    public static JSONObject createUploadPayload(Context context) {
        JSONObject cacheObj;
        JSONArray cacheArray = loadReport(context);
        if (cacheArray == null) {
            return null;
        }
        cacheObj = new JSONObject();
        try {
            cacheObj.put(STRINGS[3], cacheArray);
            cacheObj.put(STRINGS[5], JPushConfig.getIdentifier());
            cacheObj.put(STRINGS[4], STRINGS[0]);
            cacheObj.put(STRINGS[2], CryptoUtils.getDeviceId(context));
            final Map deviceMap = DeviceInfoCollector.collectDeviceInfo(context);
            JSONObject deviceObj = new JSONObject(deviceMap);
            if (deviceObj != null && deviceObj.length() > 0) {
                cacheObj.put(STRINGS[1], deviceObj);
            }
        } catch (JSONException e) {
        } catch (Exception e) {
        }
        return cacheObj;

    }

    /**
     * Takes the in-process lock first, then opens the lock file and asks for a non-blocking
     * channel lock. On any failure it closes the file and unlocks, so false leaves nothing held;
     * true obliges the caller to call releaseLock.
     */
    final boolean tryLock(Context context) {
        if (context == null) {
            Logger.d();
            return false;
        }

        boolean result = false;
        if (lock.tryLock()) {
            try {
                lockFile =
                        context.openFileOutput(STRINGS[7], Context.MODE_PRIVATE);
                fileLock = lockFile.getChannel().tryLock();

                if (fileLock != null) {
                    result = true;
                }
            } catch (IOException e) {
            } finally {
                if (!result) {
                    JsonFileCache.closeQuietly(lockFile);
                    lock.unlock();
                }
            }
        }

        return result;
    }

    /**
     * Call only after tryLock returned true: unlocking a ReentrantLock not held by this thread
     * throws IllegalMonitorStateException.
     */
    final void releaseLock() {
        if (fileLock != null) {
            try {
                fileLock.release(); // First release the inter-process lock
            } catch (IOException e) {
            }
        }
        JsonFileCache.closeQuietly(lockFile);
        lock.unlock();
    }
}
