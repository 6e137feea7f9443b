package ir.ralmetro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pushes handed to HozoorinoFirebaseMessagingService as the Firebase library hands them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    private void push(String messageId, String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("google.message_id", messageId);
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        Robolectric.setupService(HozoorinoFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
    }

    private Notification posted(String messageId) {
        return shadowOf(notifications).getNotification(messageId.hashCode() & 0x7fffffff);
    }

    @Test public void secretariatPushOpensItsRouteAndMarketerPushOpensAttendance() {
        push("m-1", "title", "نامه", "route", "secretariat/42");
        Notification secretariat = posted("m-1");
        assertEquals("secretariat", secretariat.getChannelId());
        assertEquals(app.getString(R.string.fcm_channel_name), notifications.getNotificationChannel("secretariat").getName().toString());
        Intent open = shadowOf(secretariat.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("secretariat/42", open.getStringExtra("notification_route"));

        push("m-2", "category", "marketer-routes");
        Notification marketer = posted("m-2");
        assertEquals("marketer_routes", marketer.getChannelId());
        assertEquals("attendance", shadowOf(marketer.contentIntent).getSavedIntent().getStringExtra("notification_route"));
    }
}
