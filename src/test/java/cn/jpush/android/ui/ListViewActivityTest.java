/*
 * Checks the activity that lists URL messages in a grid. The open helper wraps the items in a
 * NotificationCallback, passes it as the body extra, builds and starts the activity, and returns
 * its content view as a GridView. Tapping an item starts an ACTION_VIEW intent for an http or
 * https URL and logs a report through ReportHelper; a file URL starts nothing.
 */
package cn.jpush.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;


import cn.jpush.android.data.NotificationCallback;
import cn.jpush.android.data.UrlMessage;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ListViewActivityTest {

    /**
     * Builds a message with only the id, text and URL the activity reads.
     */
    private static UrlMessage item(String id, String text, String url) {
        UrlMessage item = new UrlMessage();
        item.messageId = id;
        item.messageContent = text;
        item.url = url;
        return item;
    }

    private static GridView open(UrlMessage... items) {
        NotificationCallback body = new NotificationCallback();
        body.items = new ArrayList<>(Arrays.asList(items));
        // The items travel in the intent under the key body, which the activity reads on creation.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListViewActivity.class).putExtra("body", body);
        ListViewActivity activity = Robolectric.buildActivity(ListViewActivity.class, intent).setup().get();
        return (GridView) shadowOf(activity).getContentView();
    }

    @Test
    public void showsItemsInTwoColumnsAndTapOpensTheItemAndReportsIt() throws Exception {
        GridView grid = open(item("11", "first", "http://127.0.0.1/a"), item("12", "second", "https://127.0.0.1/b"));

        assertEquals(2, grid.getNumColumns());
        assertEquals(2, grid.getAdapter().getCount());
        // Row 1 renders the second item's text, so adapter order follows the list order.
        assertEquals("second", ((TextView) grid.getAdapter().getView(1, null, grid)).getText().toString());

        // Position 1 selects the second item, whose https URL becomes the view intent's data and
        // whose id 12 appears in the report line with code 1000.
        grid.performItemClick(null, 1, 1);
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://127.0.0.1/b", started.getDataString());

        assertTrue(ShadowLog.getLogsForTag("ReportHelper").stream()
                .anyMatch(l -> l.msg.equals("report msg_id=12 code=1000")));
    }

    @Test
    public void itemWithoutAWebUrlOpensNothing() {
        GridView grid = open(item("21", "local", "file:///sdcard/a.html"));

        // A file URL is neither http nor https, so tapping it starts no activity.
        grid.performItemClick(null, 0, 0);

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
