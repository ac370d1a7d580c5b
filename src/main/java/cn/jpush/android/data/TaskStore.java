/*
 * Keeps tasks restored from packages in one SQLite table of a "push_task.db" file, through a
 * single process-wide helper. save and query both reach the helper through get, which opens it on
 * first use with the application context.
 */
package cn.jpush.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The tasks restored from packages, kept in SQLite. */
final class TaskStore extends SQLiteOpenHelper {

    private static final String TABLE = "task";
    private static TaskStore instance;

    private TaskStore(Context context) {
        super(context, "push_task.db", null, 1);
    }

    /**
     * Synchronized, so concurrent first calls build only one helper. Taking the application
     * context keeps a caller's activity from being held by the static instance.
     */
    private static synchronized TaskStore get(Context context) {
        if (instance == null) {
            instance = new TaskStore(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the primary key, so each task id owns at most one row.
        db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, content TEXT, type TEXT, status INTEGER,"
                + " interval INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Saves or replaces the task. */
    static void save(Context context, String id, String content, String type, int status, int interval) {
        // Every column is written, so a replaced row keeps none of its earlier values.
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("content", content);
        values.put("type", type);
        values.put("status", status);
        values.put("interval", interval);
        get(context).getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns every row and column of the table; the caller owns the open Cursor and must close
     * it.
     */
    static Cursor query(Context context) {
        return get(context).getReadableDatabase().query(TABLE, null, null, null, null, null, null);
    }
}
