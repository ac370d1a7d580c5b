/*
 * Keeps SDK timing statistics in one SQLite table, one row per string key, through a single
 * instance per process. Callers open the database first, then use exists or query to choose
 * between insert and update, read rows back with readRecord, total call counts with getSummary,
 * and clear the table once the rows are reported. queryBasicRecords and queryFullRecords split the
 * rows on whether any timing bucket is above zero.
 */
package cn.jpush.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK timing statistics kept in SQLite until they are reported. Records with timings (the calls
 * that succeeded) are the full records; those without are the basic records.
 */
public class ReportStore extends SQLiteOpenHelper {

    private static final String TABLE = "report";
    /**
     * SQL sum of the three timing buckets: a row with fast 2, medium 0 and slow 1 sums to 3 and is
     * a full record, while all three at 0 makes it a basic one.
     */
    private static final String TIMED = "fast_count + medium_count + slow_count";
    private static ReportStore instance;
    private SQLiteDatabase db;

    private ReportStore(Context context) {
        super(context, "push_report.db", null, 1);
    }

    /**
     * synchronized so two threads cannot each create a helper for the same file. The application
     * context is kept, so the singleton does not hold on to a shorter-lived context that was
     * passed in.
     */
    public static synchronized ReportStore getInstance(Context context) {
        if (instance == null) {
            instance = new ReportStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (key TEXT PRIMARY KEY, app_key TEXT, version_name TEXT,"
                + " instance_id TEXT, action TEXT, result_code INTEGER, count INTEGER, fast_count INTEGER,"
                + " medium_count INTEGER, slow_count INTEGER, reserved INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns false instead of throwing when the database cannot be opened, leaving db as it was
     * (still null after a first failure), so callers have to check the result before using the
     * other methods, all of which use db.
     */
    public boolean open(boolean writable) {
        try {
            db = writable ? getWritableDatabase() : getReadableDatabase();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void clear() {
        db.delete(TABLE, null, null);
    }

    /**
     * Closes its own cursor, unlike query, whose cursor the caller must close.
     */
    public boolean exists(String key) {
        Cursor cursor = query(key);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    public Cursor query(String key) {
        // key is the primary key, so the cursor has at most one row.
        return db.query(TABLE, null, "key = ?", new String[]{key}, null, null, null);
    }

    public Cursor queryBasicRecords() {
        return db.query(TABLE, null, TIMED + " = 0", null, null, null, null);
    }

    public Cursor queryFullRecords() {
        return db.query(TABLE, null, TIMED + " > 0", null, null, null, null);
    }

    /** The number of calls that succeeded (true) or failed (false). */
    public int getSummary(boolean succeeded) {
        // Sums count over rows with result_code 0 for true and any other code for false: counts 4
        // under code 0 and 2 under code 5 give 4 and 2. An aggregate query still returns one row
        // when no row matches, its SUM then being NULL.
        Cursor cursor = db.rawQuery("SELECT SUM(count) FROM " + TABLE + " WHERE result_code "
                + (succeeded ? "= 0" : "<> 0"), null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private static ContentValues values(String key, String appKey, String versionName, String instanceId,
            String action, int resultCode, int count, int fast, int medium, int slow, int reserved) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("app_key", appKey);
        values.put("version_name", versionName);
        values.put("instance_id", instanceId);
        values.put("action", action);
        values.put("result_code", resultCode);
        values.put("count", count);
        values.put("fast_count", fast);
        values.put("medium_count", medium);
        values.put("slow_count", slow);
        values.put("reserved", reserved);
        return values;
    }

    public long insert(String key, String appKey, String versionName, String instanceId, String action,
            int resultCode, int count, int fast, int medium, int slow, int reserved) {
        // SQLiteDatabase.insert returns -1 on error, which includes a key that already exists;
        // such a row has to go through update.
        return db.insert(TABLE, null, values(key, appKey, versionName, instanceId, action, resultCode, count,
                fast, medium, slow, reserved));
    }

    public int update(String key, String appKey, String versionName, String instanceId, String action,
            int resultCode, int count, int fast, int medium, int slow, int reserved) {
        // Rewrites every column of the row with this key, so the counts passed must be the new
        // totals, not increments; 0 is returned when no row has the key.
        return db.update(TABLE, values(key, appKey, versionName, instanceId, action, resultCode, count,
                fast, medium, slow, reserved), "key = ?", new String[]{key});
    }

    /** The record at the cursor's row, moving a cursor that is before its first row; null when it has none. */
    public ReportRecord readRecord(Cursor cursor) {
        // && binds tighter than ||: a null cursor, an empty one that cannot move to its first row,
        // or one already past its last row gives null, while a cursor already on a row is read
        // where it stands.
        if (cursor == null || cursor.isBeforeFirst() && !cursor.moveToFirst() || cursor.isAfterLast()) {
            return null;
        }
        ReportRecord record = new ReportRecord();
        record.key = cursor.getString(cursor.getColumnIndexOrThrow("key"));
        record.appKey = cursor.getString(cursor.getColumnIndexOrThrow("app_key"));
        record.versionName = cursor.getString(cursor.getColumnIndexOrThrow("version_name"));
        record.instanceId = cursor.getString(cursor.getColumnIndexOrThrow("instance_id"));
        record.action = cursor.getString(cursor.getColumnIndexOrThrow("action"));
        record.resultCode = cursor.getInt(cursor.getColumnIndexOrThrow("result_code"));
        record.count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
        record.fastCount = cursor.getInt(cursor.getColumnIndexOrThrow("fast_count"));
        record.mediumCount = cursor.getInt(cursor.getColumnIndexOrThrow("medium_count"));
        record.slowCount = cursor.getInt(cursor.getColumnIndexOrThrow("slow_count"));
        record.reserved = cursor.getInt(cursor.getColumnIndexOrThrow("reserved"));
        return record;
    }
}
