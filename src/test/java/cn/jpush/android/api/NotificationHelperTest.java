/*
 * Robolectric tests of NotificationHelper. A task with a title but no text must go out as a
 * broadcast whose categories include the app package. getNotificationId must derive stable ids
 * from the task's keys.
 */
package cn.jpush.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;


import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.data.RichPushTask;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    @Test
    public void messageWithoutTextIsHandedOnAsABroadcastToTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        RichPushTask task = new RichPushTask();
        task.messageId = "42";
        task.title = "title";
        NotificationHelper.showNotification(app, task);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the most recent broadcast is checked, so earlier broadcasts from the same app do
        // not matter.
        Intent intent = sent.get(sent.size() - 1);
        assertTrue(intent.getCategories().contains(app.getPackageName()));
    }

    @Test
    public void notificationIdIsTheNumericKeyOrAChecksumPerKind() {
        DownloadTask task = new DownloadTask();
        task.messageId = "1234";
        // A numeric messageId is used as the id itself for both kinds 0 and 1, so "1234" gives
        // 1234.
        assertEquals(1234, NotificationHelper.getNotificationId(task, 0));
        assertEquals(1234, NotificationHelper.getNotificationId(task, 1));
        task.overrideId = "abc";
        // With the non-numeric overrideId "abc", the id is positive, differs between kind 0 and
        // kind 1, and repeats on a second call. With both keys null, the id is 0.
        int shown = NotificationHelper.getNotificationId(task, 0);
        assertTrue(shown > 0);
        assertNotEquals(shown, NotificationHelper.getNotificationId(task, 1));
        assertEquals(shown, NotificationHelper.getNotificationId(task, 0));
        task.overrideId = null;
        task.messageId = null;
        assertEquals(0, NotificationHelper.getNotificationId(task, 0));
    }
}
