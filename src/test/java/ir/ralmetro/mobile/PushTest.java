/*
 * Builds FCM data messages as bundles, hands each to a newly set up
 * HozoorinoFirebaseMessagingService as Firebase would, and then inspects the notifications it
 * posted and the services it started. A notification is looked up by the non-negative hash of its
 * message id, which the tests expect the service to use as the notification id. The tests cover
 * routed notifications and their channels, SIP invites that start IncomingCallService with a nonce
 * kept in shared preferences, expired invites, group and catalog calls, and the notification used
 * instead when a call id is refused.
 */
package ir.ralmetro.mobile;

import static org.junit.Assert.assertEquals;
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

import org.json.JSONObject;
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
        // RemoteMessage reads its message id from this key; the remaining keys become the
        // message's data.
        bundle.putString("google.message_id", messageId);
        // The varargs are read as key, value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        // Each push gets a new service instance, so only state kept outside the service, such as
        // preferences and notifications, carries from one push to the next.
        Robolectric.setupService(HozoorinoFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
    }

    private Notification posted(String messageId) {
        // The mask clears the sign bit, so a hashCode of -1 gives id 2147483647, while a positive
        // hash stays as it is.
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
        // The expected text is built with JSONObject.quote so it follows org.json's escaping of
        // the route rather than a hand-written literal; this ties the notification's intent to the
        // script the page receives.
        assertEquals("window.__hozoorinoOpenRoute?.(" + JSONObject.quote("secretariat/42") + ")", MainActivityTest.lastScript(MainActivityTest.open(open)));

        // The category "marketer-routes" gives the channel "marketer_routes" and the route
        // "attendance", not a route taken from the message.
        push("m-2", "category", "marketer-routes");
        Notification marketer = posted("m-2");
        assertEquals("marketer_routes", marketer.getChannelId());
        assertEquals("attendance", shadowOf(marketer.contentIntent).getSavedIntent().getStringExtra("notification_route"));
    }

    @Test public void sipInviteStartsTheRingingServiceWithAStoredNonce() {
        push("m-3", "category", "sip-incoming", "call_id", "sip-call-0001", "caller", "دفتر مرکزی",
                "expires_at", String.valueOf(System.currentTimeMillis() / 1000 + 60));
        Intent ring = shadowOf(app).getNextStartedService();
        assertEquals(IncomingCallService.class.getName(), ring.getComponent().getClassName());
        assertEquals("sip", ring.getStringExtra("call_kind"));
        assertEquals("دفتر مرکزی", ring.getStringExtra("caller"));
        assertEquals(app.getSharedPreferences("voip_notification_actions", Context.MODE_PRIVATE).getString("sip-call-0001", null),
                ring.getStringExtra("voip_nonce"));
        // Without this check, a nonce missing from both the preferences and the intent would still
        // pass the equality above as null equals null.
        assertNotNull(ring.getStringExtra("voip_nonce"));
    }

    @Test public void expiredSipInviteIsDroppedInSecondsAndMilliseconds() {
        // The expiry is five seconds in the past, given in seconds.
        push("m-4", "category", "sip-incoming", "call_id", "sip-call-0002", "expires_at", String.valueOf(System.currentTimeMillis() / 1000 - 5));
        // The expiry is also five seconds past, but written in milliseconds; both invites must be
        // seen as expired.
        push("m-5", "category", "sip-incoming", "call_id", "sip-call-0003", "expires_at", String.valueOf(System.currentTimeMillis() - 5000));
        assertNull(shadowOf(app).getNextStartedService());
        // An expired invite gets no fallback notification either.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test public void groupAndCatalogCallsStartTheServiceWithTheirKind() {
        push("m-6", "category", "voip-call", "room_id", "room-group-0001");
        Intent group = shadowOf(app).getNextStartedService();
        assertEquals("room-group-0001", group.getStringExtra("call_id"));
        // A group call carries no call_kind extra, unlike the "sip" and "catalog" kinds.
        assertNull(group.getStringExtra("call_kind"));
        push("m-7", "category", "voip-catalog", "room_id", "room-catalog-01");
        Intent catalog = shadowOf(app).getNextStartedService();
        assertEquals("catalog", catalog.getStringExtra("call_kind"));
        // A catalog push without a caller gets this default caller name.
        assertEquals("تماس کاتالوگ حضورینو", catalog.getStringExtra("caller"));
    }

    @Test public void invalidCallIdsFallBackToANotification() {
        push("m-8", "category", "voip-call", "room_id", "short");
        push("m-9", "category", "voip-catalog", "room_id", "bad.room.id.123");
        // Neither id is accepted as a call id, so no service starts for either push.
        assertNull(shadowOf(app).getNextStartedService());
        Notification call = posted("m-8");
        assertEquals("voip_calls_v2", call.getChannelId());
        assertEquals("voip", shadowOf(call.contentIntent).getSavedIntent().getStringExtra("notification_route"));
        // The group-call fallback only opens the voip route, while the catalog fallback below also
        // carries a full-screen intent.
        assertNull(call.fullScreenIntent);
        assertNotNull(posted("m-9").fullScreenIntent);
    }
}
