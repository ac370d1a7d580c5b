/*
 * Checks NotificationScheduler against the real LocalNotificationDb. Adding stores a record, due
 * records are broadcast from the main looper, and remove, replace, restore and refresh each change
 * what is stored. The singleton and its static dbHelper are cleared before each test so no handle
 * carries over between tests. As status() reads it, a waiting record has status 1, a sent or
 * removed one has 0, and a missing row gives -1.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;


import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.data.LocalNotificationDb;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationSchedulerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshScheduler() throws Exception {
        // The instance field is private, so reflection is used to reset it.
        Field instance = NotificationScheduler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        NotificationScheduler.dbHelper = null;
    }

    private static JPushLocalNotification notification(long id, long at) {
        JPushLocalNotification n = new JPushLocalNotification();
        n.setNotificationId(id);
        n.setBroadcastTime(at);
        n.setContent("hello " + id);
        return n;
    }

    /**
     * Returns the status column of the row for this id, or -1 when the cursor has no row. The
     * cursor and the database are closed in both cases.
     */
    private int status(long id) {
        LocalNotificationDb db = new LocalNotificationDb(app);
        db.open(false);
        Cursor c = db.queryById(id, 0);
        try {
            return c.moveToFirst() ? c.getInt(c.getColumnIndexOrThrow("status")) : -1;
        } finally {
            c.close();
            db.close();
        }
    }

    private List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void dueNotificationIsKeptThenBroadcastAndMarkedSent() {
        NotificationScheduler scheduler = NotificationScheduler.getInstance(app);
        // A broadcast time of now makes the notification due at once, yet before the looper runs
        // the record still shows status 1.
        scheduler.add(app, notification(7, System.currentTimeMillis()));
        assertEquals(1, status(7));
        // Running the main looper lets the posted work fire. The last broadcast must carry the
        // package name as a category, and the record then shows 0.
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = broadcasts().get(broadcasts().size() - 1);
        assertTrue(sent.getCategories().contains(app.getPackageName()));
        assertEquals(0, status(7));
    }

    @Test
    public void laterNotificationWaitsAndRemoveCancelsIt() {
        NotificationScheduler scheduler = NotificationScheduler.getInstance(app);
        int before = broadcasts().size();
        // One hour ahead: idling the looper runs only work that is already due, so no broadcast is
        // added and the status stays 1.
        scheduler.add(app, notification(8, System.currentTimeMillis() + 3600_000L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, broadcasts().size());
        assertEquals(1, status(8));
        // After remove the row is still readable with status 0, rather than missing.
        scheduler.remove(app, 8);
        assertEquals(0, status(8));
    }

    @Test
    public void addingTheSameIdAgainReplacesTheRecord() {
        NotificationScheduler scheduler = NotificationScheduler.getInstance(app);
        scheduler.add(app, notification(9, System.currentTimeMillis() + 3600_000L));
        scheduler.add(app, notification(10, System.currentTimeMillis() + 3600_000L));
        // Re-adding id 9 with a later time replaces its row. A window of 10,000,000 ms, about 2.8
        // hours, covers both the one-hour and the two-hour times, so 2 rows are found, not 3.
        scheduler.add(app, notification(9, System.currentTimeMillis() + 7200_000L));
        LocalNotificationDb db = new LocalNotificationDb(app);
        db.open(false);
        Cursor c = db.queryUpcoming(System.currentTimeMillis(), 10_000_000L);
        assertEquals(2, c.getCount());
        c.close();
        db.close();
    }

    @Test
    public void restoreSchedulesTheDueRecordsAndRefreshClearsThem() {
        LocalNotificationDb db = new LocalNotificationDb(app);
        db.open(true);
        // Inserts the record for id 11 directly, bypassing the scheduler, with a time one second
        // in the past.
        db.insert(11, 1, 0, 0, "{}", System.currentTimeMillis() - 1000, System.currentTimeMillis());
        db.close();
        NotificationScheduler scheduler = NotificationScheduler.getInstance(app);
        // After restore and a looper run, the record shows 0; refresh then removes the row, so
        // status returns -1.
        scheduler.restore(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, status(11));
        scheduler.refresh(app);
        assertEquals(-1, status(11));
    }
}
