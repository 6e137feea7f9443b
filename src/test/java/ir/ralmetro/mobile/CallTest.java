/*
 * Robolectric tests that drive the ringing-call path: IncomingCallService is started through its
 * static helpers and then run by hand on the intent the app queued. Each test then checks the
 * notification, the incoming_call_state preferences and the intent the service starts next. A SIP
 * answer is fed to MainActivity.onNewIntent to check the handleNativeVoipAction script the page
 * receives. The call screen is built for each call kind and its buttons are pressed. The telecom
 * path goes through ShadowTelecomManager to the connections of HozoorinoConnectionService.
 * MainActivityTest's open, bridge and lastScript helpers open the activity, call a named
 * AttendanceNative method and read the last evaluated script.
 */
package ir.ralmetro.mobile;

import static ir.ralmetro.mobile.MainActivityTest.bridge;
import static ir.ralmetro.mobile.MainActivityTest.lastScript;
import static ir.ralmetro.mobile.MainActivityTest.open;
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
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelecomManager;

/** The ringing call: IncomingCallService, its call screen and the telecom connection. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * Holds the ringing call's id under call_id; the tests read it back with an empty default, so
     * an empty result means no call is recorded.
     */
    private final SharedPreferences state = app.getSharedPreferences("incoming_call_state", Context.MODE_PRIVATE);

    /** Runs the service on the intent that the app last started it with, as the host does. */
    private ServiceController<IncomingCallService> run(ServiceController<IncomingCallService> service) {
        // getNextStartedService takes the oldest queued start off the queue, so each helper that
        // starts the service is followed by exactly one run.
        Intent intent = shadowOf(app).getNextStartedService();
        // With no controller, a fresh service is created and given start id 1; otherwise the
        // running instance gets the new intent as start id 2, the way a later startService reaches
        // a live service.
        if (service == null) return Robolectric.buildService(IncomingCallService.class, intent).create().startCommand(0, 1);
        return service.withIntent(intent).startCommand(0, 2);
    }

    private ServiceController<IncomingCallService> ring(String callId, int id) {
        // The nonce is derived from the call id, for example nonce-room-1234567890, and the
        // extension is 301.
        IncomingCallService.startIncoming(app, callId, "مریم", "301", "", "nonce-" + callId, id);
        return run(null);
    }

    @Test public void ringingPostsAnInsistentFullScreenCallIgnoresDuplicatesAndTimesOut() {
        ServiceController<IncomingCallService> service = ring("room-1234567890", 77);
        Notification call = shadowOf(notifications).getNotification(77);
        // The insistent flag is set, actions[0] is the reject button and actions[1] the answer
        // button, and the full-screen intent targets IncomingCallActivity.
        assertTrue((call.flags & Notification.FLAG_INSISTENT) != 0);
        assertEquals("رد تماس", call.actions[0].title.toString());
        assertEquals("پاسخ", call.actions[1].title.toString());
        Intent screen = shadowOf(call.fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("room-1234567890", state.getString("call_id", ""));
        Intent answer = shadowOf(call.actions[1].actionIntent).getSavedIntent();
        assertEquals(IncomingCallService.ACTION_ANSWER, answer.getAction());

        // A repeat start for the same room 30 seconds into the ring; 21 seconds later, 51 from the
        // first start, the notification and the stored id are gone and the service has stopped
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        IncomingCallService.startIncoming(app, "room-1234567890", "مریم", "301", "", "nonce-2", 77);
        run(service);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertNull(shadowOf(notifications).getNotification(77));
        assertEquals("", state.getString("call_id", ""));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // A call_id left in the preferences by a service that died does not block a new ring for
        // that id: a fresh service still posts notification 78.
        state.edit().putString("call_id", "room-left-by-a-killed-service").commit();
        ring("room-left-by-a-killed-service", 78);
        assertNotNull(shadowOf(notifications).getNotification(78));
    }

    @Test public void dismissClearsOnlyTheMatchingCallAndThePageCanDismiss() throws Exception {
        ServiceController<IncomingCallService> service = ring("room-1234567890", 77);
        // A dismiss for a different room reaches the running service but leaves it ringing. Only
        // the matching id clears the notification and the stored id.
        IncomingCallService.dismiss(app, "room-other-000");
        run(service);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertNotNull(shadowOf(notifications).getNotification(77));
        assertEquals("room-1234567890", state.getString("call_id", ""));

        // The page's dismissIncomingCall queues a start on IncomingCallService, so the next run
        // feeds it to the same service.
        bridge(open(new Intent(app, MainActivity.class)), "dismissIncomingCall", "room-1234567890");
        run(service);
        assertNull(shadowOf(notifications).getNotification(77));
        assertEquals("", state.getString("call_id", ""));
    }

    private Intent answered(String kind) {
        // Answers notification 77 with the given kind. The service stops itself after handing the
        // answer on, and the activity it started is returned for inspection.
        IncomingCallService.answer(app, "room-1234567890", "مریم", "n-1", 77, kind);
        ServiceController<IncomingCallService> service = run(null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test public void sipAndCatalogAnswerAndRejectOpenTheVoipRouteThatReachesThePage() {
        MainActivity activity = open(new Intent(app, MainActivity.class));
        // Drops the launch that open queued, so the next started activity is the one the answer
        // opens.
        shadowOf(app).clearNextStartedActivities();
        Intent sip = answered("sip");
        assertEquals("sip", sip.getStringExtra("voip_call_kind"));
        assertEquals("n-1", sip.getStringExtra("voip_nonce"));
        // The answer intent, fed to the open activity, becomes a page call with room, accept, kind
        // and nonce in that order.
        activity.onNewIntent(sip);
        assertEquals("window.handleNativeVoipAction?.(\"room-1234567890\",\"accept\",\"sip\",\"n-1\")", lastScript(activity));
        assertEquals("catalog", answered("catalog").getStringExtra("voip_call_kind"));

        // reject takes no caller or nonce. The activity it starts carries decline with the call
        // kind passed through unchanged.
        IncomingCallService.reject(app, "room-1234567890", 77, "group");
        run(null);
        Intent reject = shadowOf(app).getNextStartedActivity();
        assertEquals("decline", reject.getStringExtra("voip_action"));
        assertEquals("group", reject.getStringExtra("voip_call_kind"));
    }

    @Test public void groupAnswerFloatsWhenOverlaysAreAllowedElseOpensMainActivity() {
        // With overlays denied, a group answer opens MainActivity with accept. With overlays
        // allowed, it starts FloatingCallService instead, carrying the nonce.
        ShadowSettings.setCanDrawOverlays(false);
        Intent open = answered("group");
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("accept", open.getStringExtra("voip_action"));

        ShadowSettings.setCanDrawOverlays(true);
        IncomingCallService.answer(app, "room-1234567890", "مریم", "n-1", 77, "group");
        run(null);
        Intent floating = shadowOf(app).getNextStartedService();
        assertEquals(FloatingCallService.class.getName(), floating.getComponent().getClassName());
        assertEquals("n-1", floating.getStringExtra("voip_nonce"));
    }

    /**
     * Depth-first search for the first view of the given type whose text equals the string. The
     * cast to TextView holds because only TextView and Button are searched for.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && ((TextView) view).getText().toString().equals(text)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private IncomingCallActivity screen(String kind) {
        Intent intent = new Intent(app, IncomingCallActivity.class).putExtra("call_id", "room-1234567890").putExtra("caller", "مریم")
                .putExtra("extension", "305").putExtra("voip_nonce", "n-1").putExtra("notification_id", 77).putExtra("call_kind", kind);
        // setup creates, starts and resumes the screen. A null kind stores a null call_kind extra.
        return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
    }

    @Test public void callScreenShowsTheCallerAndRoutesEachChoice() {
        IncomingCallActivity sip = screen("sip");
        View root = sip.findViewById(android.R.id.content);
        // The caller label puts the name and the extension on two lines.
        assertNotNull(find(root, TextView.class, "مریم\nداخلی 305"));
        // For sip, answering starts an activity with accept and the nonce and finishes the screen,
        // and pressing back starts one with decline.
        find(root, Button.class, "پاسخ").performClick();
        Intent accept = shadowOf(app).getNextStartedActivity();
        assertEquals("accept", accept.getStringExtra("voip_action"));
        assertEquals("n-1", accept.getStringExtra("voip_nonce"));
        assertTrue(sip.isFinishing());
        screen("sip").onBackPressed();
        assertEquals("decline", shadowOf(app).getNextStartedActivity().getStringExtra("voip_action"));

        IncomingCallActivity group = screen("group");
        // Group calls go back to IncomingCallService instead: answer as ACTION_ANSWER and back as
        // ACTION_REJECT. A null kind gives the same reject, reported with call_kind group.
        find(group.findViewById(android.R.id.content), Button.class, "پاسخ").performClick();
        Intent answer = shadowOf(app).getNextStartedService();
        assertEquals(IncomingCallService.ACTION_ANSWER, answer.getAction());
        assertEquals("n-1", answer.getStringExtra("voip_nonce"));
        screen(null).onBackPressed();
        Intent reject = shadowOf(app).getNextStartedService();
        assertEquals(IncomingCallService.ACTION_REJECT, reject.getAction());
        assertEquals("group", reject.getStringExtra("call_kind"));
    }

    @Test public void telecomAnswerRejectAndHangUpReachIncomingCallService() {
        ShadowTelecomManager telecom = shadowOf(app.getSystemService(TelecomManager.class));
        Bundle extras = new Bundle();
        extras.putString("call_id", "room-1234567890");
        extras.putString("caller", "مریم");
        Connection[] calls = new Connection[3];
        // Three calls are added with the same extras, and each is let through ShadowTelecomManager
        // to get its own connection from HozoorinoConnectionService.
        for (int i = 0; i < 3; i++) {
            app.getSystemService(TelecomManager.class).addNewIncomingCall(HozoorinoConnectionService.handle(app), extras);
            calls[i] = telecom.allowIncomingCall(telecom.getLastIncomingCall());
        }
        // Answer sets the connection active and sends ACTION_ANSWER with the caller. Reject
        // disconnects as REJECTED and sends ACTION_REJECT. A local hang-up disconnects as LOCAL
        // and still sends a start carrying the call id.
        calls[0].onAnswer();
        Intent answer = shadowOf(app).getNextStartedService();
        assertEquals(IncomingCallService.ACTION_ANSWER, answer.getAction());
        assertEquals("مریم", answer.getStringExtra("caller"));
        assertEquals(Connection.STATE_ACTIVE, calls[0].getState());
        calls[1].onReject();
        assertEquals(IncomingCallService.ACTION_REJECT, shadowOf(app).getNextStartedService().getAction());
        assertEquals(DisconnectCause.REJECTED, calls[1].getDisconnectCause().getCode());
        calls[2].onDisconnect();
        assertEquals("room-1234567890", shadowOf(app).getNextStartedService().getStringExtra("call_id"));
        assertEquals(DisconnectCause.LOCAL, calls[2].getDisconnectCause().getCode());
    }
}
