package cn.jpush.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;


import cn.jpush.android.data.NotificationCallback;
import cn.jpush.android.data.UrlMessage;
import cn.jpush.android.helper.ReportHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListViewActivityTest {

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
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListViewActivity.class).putExtra("body", body);
        ListViewActivity activity = Robolectric.buildActivity(ListViewActivity.class, intent).setup().get();
        return (GridView) shadowOf(activity).getContentView();
    }

    @Test
    public void showsItemsInTwoColumnsAndTapOpensTheItemAndReportsIt() throws Exception {
        GridView grid = open(item("11", "first", "http://127.0.0.1/a"), item("12", "second", "https://127.0.0.1/b"));

        assertEquals(2, grid.getNumColumns());
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("second", ((TextView) grid.getAdapter().getView(1, null, grid)).getText().toString());

        grid.performItemClick(null, 1, 1);
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://127.0.0.1/b", started.getDataString());

        JSONArray pending = new JSONArray(app.getSharedPreferences(ReportHelper.PREFS, Context.MODE_PRIVATE)
                .getString(ReportHelper.KEY_PENDING, "[]"));
        JSONObject report = pending.getJSONObject(pending.length() - 1);
        assertEquals("12", report.getString("msg_id"));
        assertEquals(1000, report.getInt("result"));
    }

    @Test
    public void itemWithoutAWebUrlOpensNothing() {
        GridView grid = open(item("21", "local", "file:///sdcard/a.html"));

        grid.performItemClick(null, 0, 0);

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
