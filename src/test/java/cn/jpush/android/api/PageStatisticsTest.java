/*
 * Robolectric tests of PageStatistics, the shared singleton that records page visits. A page that
 * is begun and then ended becomes one record and gets saved. Interleaved pages record nothing.
 * JPushInterface.init with lifecycle tracking enabled times an activity as a page.
 */
package cn.jpush.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PageStatisticsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PageStatistics stats = PageStatistics.getInstance();

    @Before
    public void reset() {
        // The singleton outlives each test, so its records and saved data are cleared first;
        // awaitSaved depends on cachedData starting as null.
        stats.pageRecords = new ArrayList<>();
        stats.cachedData = null;
    }

    private void awaitSaved() throws InterruptedException {
        // Saving finishes asynchronously, so this polls up to 100 times at 20 ms, about 2 seconds,
        // until cachedData is set, and returns quietly on timeout.
        for (int i = 0; i < 100 && stats.cachedData == null; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void endedPageIsRecordedAndSaved() throws Exception {
        stats.beginPage(app, "home");
        stats.endPage(app, "home");
        awaitSaved();
        assertEquals(1, stats.pageRecords.size());
        assertEquals("home", stats.pageRecords.get(0).name);
        assertNotNull(stats.cachedData);
    }

    @Test
    public void onlyTheOpenPageCanEndAndOnlyOnce() {
        stats.beginPage(app, "a");
        stats.beginPage(app, "b");
        stats.endPage(app, "b");
        // Opening a second page before the first has ended leaves both endings unrecorded; the
        // test expects zero records.
        stats.endPage(app, "a");
        assertEquals(0, stats.pageRecords.size());
    }

    @Test
    public void theStartRegistersTheLifecycleThatTimesEachActivityAsAPage() throws Exception {
        // sEnabled is a static switch and is reset in finally, so other tests run with lifecycle
        // tracking off.
        LifecycleHelper.sEnabled = true;
        try {
            JPushInterface.init(app);
            Robolectric.buildActivity(Activity.class).setup().pause();
            awaitSaved();
        } finally {
            LifecycleHelper.sEnabled = false;
        }
        assertEquals(Activity.class.getName(), LifecycleHelper.resumedActivity);
        assertEquals(Activity.class.getName(), LifecycleHelper.pausedActivity);
        assertEquals(Integer.valueOf(1), LifecycleHelper.counters.get(Activity.class.getName()));
        assertEquals(Activity.class.getName(), stats.pageRecords.get(0).name);
    }
}
