package cn.jpush.android.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushHelperTest {

    @Test
    public void clearsOnlyTheMessagesOwnNotification() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int own = PushHelper.notificationId("msg-a", 0);
        int download = PushHelper.notificationId("msg-a", 1);
        manager.notify(42, new Notification());
        manager.notify(own, new Notification());
        manager.notify(download, new Notification());

        PushHelper.clearNotification(context, "42", 0);
        PushHelper.clearNotification(context, "msg-a", 0);

        assertEquals(1, shadowOf(manager).size());
        assertEquals(download, shadowOf(manager).getActiveNotifications()[0].getId());
    }
}
