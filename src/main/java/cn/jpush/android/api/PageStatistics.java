/*
 * Measures how long pages stay on screen, groups them into sessions, and keeps the results as
 * cached JSON for later reporting. Callers mark a page's start and end with beginPage/endPage, or
 * with onResume/onPause from an Activity. Each start stamps startTime on the caller's thread and
 * queues a task. Each end appends a PageRecord of whole seconds under lock and queues another
 * task. All tasks run one at a time on a single-thread executor. There, checkSession decides
 * whether a new session starts, and saveSession merges records into the cached JSON, held in
 * cachedData and in a file.
 */
package cn.jpush.android.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import cn.jpush.android.JPushConfig;
import cn.jpush.android.util.CryptoUtils;
import cn.jpush.android.util.DateUtils;
import cn.jpush.android.util.JsonFileCache;
import cn.jpush.android.helper.Logger;
import cn.jpush.android.util.PreferenceStore;
import cn.jpush.android.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageStatistics {

    private static volatile PageStatistics instance = null;
    public static boolean sResumed = false;
    public static boolean sPaused = false;

    /**
     * A single worker thread runs queued tasks one at a time, in the order they were submitted.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private String currentPage = null;
    String sessionId = null;
    /**
     * Guarded by lock. Page-end calls append on the caller's thread while checkSession and
     * saveSession replace or rebuild the list.
     */
    ArrayList<PageRecord> pageRecords = new ArrayList<>();
    /**
     * In seconds, and multiplied by 1000 before comparing against millisecond gaps. With the
     * default 30, a gap of 30 000 ms still continues the session.
     */
    long sessionTimeout = 30;
    long startTime = 0;
    long endTime = 0;
    boolean newSession = false;
    /**
     * Makes the first checkSession compare against the persisted end time, because the in-memory
     * endTime is still 0 on a new instance.
     */
    boolean firstCheck = true;
    /**
     * Lets saveSession merge page records read from the file only once per instance.
     */
    boolean firstSave = true;
    /**
     * True between a start call and its end call. A second start, or an end with no start, is
     * logged and ignored.
     */
    private boolean pageActive = false;
    private boolean enabled = true;
    /**
     * Start time of the last page closed by onPause. saveSession uses it as a fallback session
     * start.
     */
    long lastResumeTime = 0;
    private WeakReference<JSONObject> cachedRef = null;
    /**
     * In-memory copy of the file cache. null makes getCachedData read the file again.
     */
    JSONObject cachedData = null;
    Object lock = new Object();

    /**
     * Holds the preference keys, JSON field names, log messages, cache file name and charset name
     * used below, filled once by decode.
     */
    static final String[] STRINGS;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    // Reverses the XOR obfuscation of the string table
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 91;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 48;
                    break;
                default:
                    key = 86;
                    break;
            }
            // The key depends only on index modulo 5.
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    private PageStatistics() {
    }

    /**
     * Takes effect at the next checkSession. No range is enforced, so zero or a negative value
     * makes any positive gap start a new session.
     */
    public final void setTimeoutSeconds(long seconds) {
        this.sessionTimeout = seconds;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Double-checked locking on the volatile field, so only one instance is ever created.
     */
    public static PageStatistics getInstance() {
        if (instance == null) {
            synchronized (PageStatistics.class) {
                if (instance == null) {
                    instance = new PageStatistics();
                }
            }
        }
        return instance;
    }

    /**
     * Splits DateUtils.formatNow() and writes its first two pieces under two separate keys.
     */
    private static void putDateFields(JSONObject object) throws JSONException {
        String value = DateUtils.formatNow();
        String first = value.split("")[0];
        String second = value.split("")[1];
        object.put(STRINGS[14], first);
        object.put(STRINGS[13], second);
    }

    /**
     * Hashes the device id and Android id (each only when non-empty) followed by time. For
     * example, an empty device id, Android id "abc" and time 1000 hash "abc1000". The session
     * start and the new id are persisted before the config check, so they stay stored even when
     * null is returned.
     */
    private JSONObject createSessionInfo(Context context, long time) {
        PreferenceStore.getInstance().putLong(context, STRINGS[3], this.startTime);
        String deviceId = CryptoUtils.getDeviceId(context);
        String androidId = CryptoUtils.getAndroidId(context);
        StringBuilder sb = new StringBuilder();
        if (!StringUtils.isEmpty(deviceId)) {
            sb.append(deviceId);
        }
        if (!StringUtils.isEmpty(androidId)) {
            sb.append(androidId);
        }
        sb.append(time);
        this.sessionId = CryptoUtils.hash(sb.toString());
        PreferenceStore.getInstance().putString(context, STRINGS[7], this.sessionId);
        JSONObject json = new JSONObject();
        try {
            if (!JPushConfig.isInitialized()) {
                Logger.d();
                return null;
            }
            putDateFields(json);
            json.put(STRINGS[4], JPushConfig.getAppKey());
            json.put(STRINGS[7], this.sessionId);
            json.put(STRINGS[6], STRINGS[5]);
            return json;
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Loads lazily. A null from the loader stays null, so the file is read again on the next call.
     */
    final JSONObject getCachedData(Context context) {
        if (this.cachedData == null) {
            this.cachedData = JsonFileCache.loadFromFile(context, STRINGS[17]);
        }
        return this.cachedData;
    }

    public final void beginPage(Context context, String pageName) {
        if (this.pageActive) {
            Logger.e(STRINGS[0], STRINGS[10]);
            return;
        }
        this.pageActive = true;
        this.currentPage = pageName;
        // Taken here rather than in the queued task, so the duration counts from this call.
        this.startTime = System.currentTimeMillis();
        try {
            this.executor.execute(new BeginPageTask(this, context));
        } catch (Exception ignored) {
        }
    }

    public final void endPage(Context context, String pageName) {
        if (!this.pageActive) {
            Logger.e(STRINGS[0], STRINGS[8]);
            return;
        }
        // Cleared even when the names differ, so a mismatched end still closes the page, only
        // without a record.
        this.pageActive = false;
        String current = this.currentPage;
        if (current != null && current.equals(pageName)) {
            this.endTime = System.currentTimeMillis();
            synchronized (this.lock) {
                // Whole seconds, truncated: a start at 10 000 ms and an end at 12 900 ms give 2.
                this.pageRecords.add(new PageRecord(this.currentPage, (this.endTime - this.startTime) / 1000));
            }
            try {
                this.executor.execute(new EndPageTask(this, context));
                return;
            } catch (Exception ignored) {
                return;
            }
        }
        Logger.e(STRINGS[0], STRINGS[9]);
    }

    public final void onResume(Context context) {
        // Can throw SecurityException, which is not caught here.
        if (!isValidCall(context, STRINGS[15])) {
            return;
        }
        // Set before the pageActive check, so it is true even when the call is then ignored.
        sResumed = true;
        if (this.pageActive) {
            Logger.e(STRINGS[0], STRINGS[16]);
            return;
        }
        this.pageActive = true;
        this.startTime = System.currentTimeMillis();
        // The page name is the caller's class name, which onPause compares against.
        this.currentPage = context.getClass().getName();
        try {
            this.executor.execute(new ResumeTask(this, context));
        } catch (Exception ignored) {
        }
    }

    public final void onPause(Context context) {
        if (!isValidCall(context, STRINGS[12])) {
            return;
        }
        sPaused = true;
        if (!this.pageActive) {
            Logger.e(STRINGS[0], STRINGS[11]);
            return;
        }
        this.pageActive = false;
        if (this.currentPage != null && this.currentPage.equals(context.getClass().getName())) {
            this.endTime = System.currentTimeMillis();
            synchronized (this.lock) {
                this.pageRecords.add(new PageRecord(this.currentPage, (this.endTime - this.startTime) / 1000));
            }
            // Keeps this page's start so saveSession can compute a duration when no session start
            // is stored.
            this.lastResumeTime = this.startTime;
            try {
                this.executor.execute(new PauseTask(this, context));
                return;
            } catch (Exception ignored) {
                return;
            }
        }
        Logger.warn();
    }

    public final void onStop(Context context) {
        try {
            // Unlike endPage and onPause, this records the active page without clearing pageActive
            // and without matching a name.
            if (this.currentPage == null || !this.pageActive) {
                return;
            }
            this.endTime = System.currentTimeMillis();
            synchronized (this.lock) {
                this.pageRecords.add(new PageRecord(this.currentPage, (this.endTime - this.startTime) / 1000));
            }
            try {
                this.executor.execute(new StopTask(this, context));
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
        }
    }

    // Checks that the call is made from the named method of an Activity
    private boolean isValidCall(Context context, String methodName) {
        // A disabled tracker, a null context or an Application context each log and return false.
        // Any other context must have methodName on the stack in an Activity subclass, or a
        // SecurityException is thrown.
        if (!this.enabled) {
            Logger.warn();
            return false;
        } else if (context == null) {
            Logger.warn();
            return false;
        } else if (context instanceof Application) {
            Logger.e(STRINGS[0], STRINGS[2] + methodName);
            return false;
        } else if (isCalledFromActivity(methodName)) {
            return true;
        } else {
            throw new SecurityException(STRINGS[1]);
        }
    }

    /**
     * Scans the stack for a frame whose method name equals methodName and whose class has
     * android.app.Activity among its superclasses. Activity itself does not match, since only
     * superclasses are checked. A failed class lookup ends the scan and gives false.
     */
    private static boolean isCalledFromActivity(String methodName) {
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        if (stackTrace.length < 2) {
            return false;
        }
        try {
            int length = stackTrace.length;
            for (int i = 0; i < length; i++) {
                StackTraceElement stackTraceElement = stackTrace[i];
                if (stackTraceElement.getMethodName().equals(methodName)) {
                    Class<?> cls = Class.forName(stackTraceElement.getClassName());
                    while (cls.getSuperclass() != null) {
                        if (cls.getSuperclass() == Activity.class) {
                            return true;
                        }
                        cls = cls.getSuperclass();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    // Decides whether a new session starts and, if so, reports the session data
    static void checkSession(PageStatistics tracker, Context context) {
        if (!JPushConfig.isInitialized()) {
            Logger.d();
            return;
        }
        boolean startNew = true;
        if (tracker.firstCheck) {
            tracker.firstCheck = false;
            Logger.trace();
            long lastEnd = PreferenceStore.getInstance().getLong(context, STRINGS[19], -1L);
            long gap = tracker.startTime - lastEnd;
            // With a timeout of 30, a stored end of 100 000 and a start of 125 000 give a gap of
            // 25 000 ≤ 30 000, so the session continues. A missing key (-1) always starts a new
            // session.
            if (lastEnd != -1L && gap <= tracker.sessionTimeout * 1000L) {
                startNew = false;
            }
        } else if (tracker.startTime - tracker.endTime <= tracker.sessionTimeout * 1000L) {
            startNew = false;
        }
        tracker.newSession = startNew;
        if (tracker.newSession) {
            Logger.trace();
            JSONArray reports = new JSONArray();
            JSONObject sessionInfo = tracker.createSessionInfo(context, tracker.startTime);
            if (sessionInfo != null) {
                reports.put(sessionInfo);
            }
            JSONObject cached;
            // Non-empty cached data is tagged with a type and the app key. The file, cachedData
            // and the in-memory records are then cleared, so the old session's pages are not
            // merged into the new one.
            synchronized (tracker.lock) {
                cached = tracker.getCachedData(context);
                if (cached != null && cached.length() > 0) {
                    try {
                        cached.put(STRINGS[6], STRINGS[23]);
                        cached.put(STRINGS[4], JPushConfig.getAppKey());
                    } catch (Exception ignored) {
                    }
                    JsonFileCache.saveToFile(context, STRINGS[17], null);
                    tracker.cachedData = null;
                    tracker.pageRecords = new ArrayList<>();
                }
            }
            if (cached != null && cached.length() > 0) {
                reports.put(cached);
            }
            // Session info comes first, then the previous session's data, handed over in one
            // array.
            JsonFileCache.submitCacheTask(context, reports);
            return;
        }
        // A continuing session reuses the persisted id instead of hashing a new one.
        tracker.sessionId = PreferenceStore.getInstance().getString(context, STRINGS[7], null);
    }

    // Stores the page records and session data in the cache
    static void saveSession(PageStatistics tracker, Context context) {
        if (context == null) {
            return;
        }
        synchronized (tracker.lock) {
            // The first key is the one checkSession reads on its first check.
            PreferenceStore.getInstance().putLong(context, STRINGS[19], tracker.endTime);
            PreferenceStore.getInstance().putLong(context, STRINGS[21], tracker.endTime);
            // Only on the first save, and only in a continuing session, are pages read from the
            // file placed ahead of the in-memory records. Each stored page object holds one
            // name-to-seconds pair.
            if (tracker.firstSave) {
                tracker.firstSave = false;
                JSONArray cachedPages;
                if (!tracker.newSession && tracker.getCachedData(context) != null
                        && (cachedPages = tracker.getCachedData(context).optJSONArray(STRINGS[18])) != null) {
                    ArrayList<PageRecord> records = new ArrayList<>();
                    for (int index = 0; index < cachedPages.length(); index++) {
                        try {
                            JSONObject page = cachedPages.optJSONObject(index);
                            Iterator<String> keys;
                            if (page != null && (keys = page.keys()).hasNext()) {
                                String name = keys.next();
                                long duration = page.getLong(name);
                                records.add(new PageRecord(name, duration));
                            }
                        } catch (Exception e) {
                            // A malformed page entry is logged and skipped, and the remaining
                            // entries are still read.
                            e.getMessage();
                            Logger.e();
                        }
                    }
                    records.addAll(tracker.pageRecords);
                    tracker.pageRecords = new ArrayList<>();
                    tracker.pageRecords.addAll(records);
                }
            }
            JSONObject data = tracker.getCachedData(context);
            if (data == null) {
                data = new JSONObject();
            }
            JSONArray pages = new JSONArray();
            // Every in-memory record becomes a one-key object, and the stored array is replaced
            // only when at least one exists.
            for (int index = 0; index < tracker.pageRecords.size(); index++) {
                PageRecord record = tracker.pageRecords.get(index);
                JSONObject page = new JSONObject();
                try {
                    page.put(record.name, record.duration);
                    pages.put(page);
                } catch (JSONException ignored) {
                }
            }
            if (pages.length() > 0) {
                try {
                    data.put(STRINGS[18], pages);
                } catch (JSONException ignored) {
                }
            }
            if (data.length() > 0) {
                try {
                    long sessionStart = PreferenceStore.getInstance().getLong(context, STRINGS[3], 0L);
                    // Defaults to 10 seconds. Without a stored session start, it uses endTime
                    // minus lastResumeTime and stores lastResumeTime as the start: 5 000 to 65 000
                    // ms gives 60. Otherwise it uses endTime minus the stored start.
                    long duration = 10L;
                    if (sessionStart == 0L) {
                        long elapsed = tracker.endTime - tracker.lastResumeTime;
                        if (elapsed > 0L) {
                            duration = elapsed / 1000L;
                        }
                        PreferenceStore.getInstance().putLong(context, STRINGS[3], tracker.lastResumeTime);
                    } else {
                        duration = (tracker.endTime - sessionStart) / 1000L;
                    }
                    data.put(STRINGS[22], duration);
                    data.put(STRINGS[4], JPushConfig.getAppKey());
                    data.put(STRINGS[7], tracker.sessionId);
                    putDateFields(data);
                } catch (Exception ignored) {
                }
                // Set even if a put above failed partway, so the cache holds whatever fields were
                // written.
                tracker.cachedData = data;
                if (tracker.cachedData != null) {
                    try {
                        // The serialized data's byte length in the STRINGS[20] charset is passed
                        // to trimCache before the data is saved.
                        JsonFileCache.trimCache(context, tracker.cachedData.toString().getBytes(STRINGS[20]).length);
                    } catch (UnsupportedEncodingException ignored) {
                    } catch (Exception e) {
                        e.getMessage();
                        Logger.e();
                    }
                }
                // Writes data to the file even if trimCache failed.
                JsonFileCache.saveToFile(context, STRINGS[17], data);
            }
        }
    }
}
