/*
 * Checks that DataReporter merges timed calls per action into one ReportStore row and that report
 * empties the store. Before each test the store's static instance is cleared by reflection so
 * every test opens a fresh one, and a global app key is set; it is cleared again after. Rows are
 * read straight from the report table through the store's readable database.
 */
package cn.jpush.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.database.Cursor;

import cn.jpush.android.JPushConfig;
import cn.jpush.android.data.ReportRecord;
import cn.jpush.android.data.ReportStore;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataReporterTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshStore() throws Exception {
        // The singleton field is nulled so the next getInstance builds a new store rather than
        // reusing rows from another test.
        Field instance = ReportStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        JPushConfig.appKey = "key1";
    }

    @After
    public void unset() {
        JPushConfig.appKey = null;
    }

    /**
     * Asserts the table holds exactly one row and decodes it; the finally block closes the cursor
     * even when the count assertion fails.
     */
    private ReportRecord onlyRecord(ReportStore store) {
        store.open(false);
        Cursor all = store.getReadableDatabase().query("report", null, null, null, null, null, null);
        try {
            assertEquals(1, all.getCount());
            all.moveToFirst();
            return store.readRecord(all);
        } finally {
            all.close();
        }
    }

    @Test
    public void callsOfAnActionAreCountedByDuration() {
        // Four calls for action 5 merge into one row: count 4; the 500, 2000 and 4000 ms calls add
        // one each to the fast, medium and slow counts; the result code ends as 7, the last call's
        // code; the action is stored as the string 5.
        DataReporter.recordStat(app, 5, 500, 0);
        DataReporter.recordStat(app, 5, 2000, 0);
        DataReporter.recordStat(app, 5, 4000, 0);
        DataReporter.recordStat(app, 5, 100, 7);
        ReportRecord record = onlyRecord(ReportStore.getInstance(app));
        assertEquals(4, record.getCount());
        assertEquals(1, record.getFastCount());
        assertEquals(1, record.getMediumCount());
        assertEquals(1, record.getSlowCount());
        assertEquals(7, record.getResultCode());
        assertEquals("5", record.getAction());
    }

    @Test
    public void reportHandsTheRecordsOnAndEmptiesTheStore() {
        DataReporter.recordStat(app, 1, 500, 0);
        DataReporter.recordStat(app, 2, 500, 3);
        // After report both rows, for actions 1 and 2, are gone, so moveToFirst on the full table
        // returns false.
        DataReporter.report(app);
        ReportStore store = ReportStore.getInstance(app);
        store.open(false);
        Cursor all = store.getReadableDatabase().query("report", null, null, null, null, null, null);
        assertFalse(all.moveToFirst());
        all.close();
    }
}
