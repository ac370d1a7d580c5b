/*
 * Keeps scheduled local notifications in one SQLite table keyed by id, each with a status, removed
 * flag, type, content text, due time and time added. A caller must call open before any insert,
 * update, query or clear, since all of them use the handle open sets, and close drops it again.
 * The query methods return cursors that the caller owns and must close; readRecord copies a
 * cursor's current row into a LocalNotificationRecord.
 */
package cn.jpush.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The local notifications kept in SQLite until they are sent. */
public class LocalNotificationDb extends SQLiteOpenHelper {

    private static final String TABLE = "local_notification";
    /**
     * Set by open and set back to null by close; every data method dereferences it, so calling one
     * without open throws NullPointerException.
     */
    private SQLiteDatabase db;

    public LocalNotificationDb(Context context) {
        super(context, "push_local_notification.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, status INTEGER, removed INTEGER,"
                + " type INTEGER, content TEXT, broadcast_time INTEGER, add_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open(boolean writable) {
        db = writable ? getWritableDatabase() : getReadableDatabase();
    }

    @Override
    public synchronized void close() {
        db = null;
        super.close();
    }

    /**
     * Returns true only when at least one row was deleted, so clearing an already empty table
     * gives false.
     */
    public boolean clear() {
        return db.delete(TABLE, null, null) > 0;
    }

    private static ContentValues values(long id, int status, int removed, int type, String content,
            long broadcastTime, long addTime) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("status", status);
        values.put("removed", removed);
        values.put("type", type);
        values.put("content", content);
        values.put("broadcast_time", broadcastTime);
        values.put("add_time", addTime);
        return values;
    }

    public long insert(long id, int status, int removed, int type, String content, long broadcastTime, long addTime) {
        return db.insert(TABLE, null, values(id, status, removed, type, content, broadcastTime, addTime));
    }

    /**
     * Matches on id alone and overwrites every column, the type included. It returns the number of
     * rows changed, 0 when the id is absent, in which case the caller has to insert instead.
     */
    public int update(long id, int status, int removed, int type, String content, long broadcastTime, long addTime) {
        return db.update(TABLE, values(id, status, removed, type, content, broadcastTime, addTime),
                "id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Both id and type must match, so a row stored under another type is not found by this id.
     */
    public Cursor queryById(long id, int type) {
        return db.query(TABLE, null, "id = ? AND type = ?", new String[]{String.valueOf(id), String.valueOf(type)},
                null, null, null);
    }

    /** The waiting notifications that are due within the window. */
    public Cursor queryUpcoming(long now, long window) {
        // Includes overdue rows as well as those coming due, oldest first: with now 1000 and
        // window 500, every status-1 row with broadcast_time up to 1500 is returned.
        return db.query(TABLE, null, "status = 1 AND broadcast_time <= ?", new String[]{String.valueOf(now + window)},
                null, null, "broadcast_time");
    }

    /** The notifications of the status that are due by now. */
    public Cursor queryByStatus(int status, long now) {
        return db.query(TABLE, null, "status = ? AND broadcast_time <= ?",
                new String[]{String.valueOf(status), String.valueOf(now)}, null, null, "broadcast_time");
    }

    /** Reads the cursor's row (its first one when it was not moved yet); an empty cursor clears the record. */
    public void readRecord(Cursor cursor, LocalNotificationRecord record) {
        // && binds tighter than ||: a cursor not yet moved is moved to its first row, and when
        // that fails because it is empty, or when it has already run past its last row, the record
        // is reset. A cursor already on a row is read where it stands, so a caller walking the
        // rows has to move it.
        if (cursor.isBeforeFirst() && !cursor.moveToFirst() || cursor.isAfterLast()) {
            record.id = 0;
            record.status = 0;
            record.content = null;
            record.broadcastTime = 0;
            record.addTime = 0;
            return;
        }
        record.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        record.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        record.content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
        record.broadcastTime = cursor.getLong(cursor.getColumnIndexOrThrow("broadcast_time"));
        record.addTime = cursor.getLong(cursor.getColumnIndexOrThrow("add_time"));
    }
}
