/*
 * Robolectric tests for the floating call overlay: an accept intent is fed to FloatingCallService,
 * and the test plays the page's part by answering the scripts the overlay WebView evaluates. Each
 * test starts with overlays allowed, the microphone granted and nonce n-1 stored for the room,
 * because the service compares the incoming nonce with that stored entry before showing anything.
 * The main looper is advanced by hand to let the service run its timed scripts and timeouts. The
 * overlay's child views are read by index to check the status and mute text the overlay shows from
 * the page's state.
 */
package ir.ralmetro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import keystore.AndroidKeyStoreProvider;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The floating call: FloatingCallService with the page's part played through Robolectric's WebView.
 * The app's classes are instrumented so that their System.currentTimeMillis reads the host's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ir.ralmetro.mobile")
public class FloatingCallTest {
    private static final String ROOM = "room-1234567890";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Notification-action nonces keyed by room id. An accepted call removes its entry, and a wrong
     * nonce leaves it in place.
     */
    private final SharedPreferences nonces = app.getSharedPreferences("voip_notification_actions", Context.MODE_PRIVATE);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before public void setUp() {
        // Installs the keystore provider before any service starts, since the overlay's bridge
        // reads the device fingerprint from DeviceKeyStore.
        AndroidKeyStoreProvider.install();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        nonces.edit().putString(ROOM, "n-1").commit();
    }

    private ServiceController<FloatingCallService> start(String nonce) {
        // An accept intent for notification 77 with the given nonce, run as start id 1 on a
        // freshly created service.
        Intent accept = new Intent(app, FloatingCallService.class).setAction("accept").putExtra("voip_room_id", ROOM)
                .putExtra("voip_nonce", nonce).putExtra("voip_notification_id", 77).putExtra("caller_name", "مریم");
        return Robolectric.buildService(FloatingCallService.class, accept).create().startCommand(0, 1);
    }

    private List<View> overlays() {
        // The views the service added to the window manager; the overlay is the first.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    private void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The page answers the last script that the service evaluated. */
    private void answer(WebView page, String result) {
        // Passes the result string to the callback of the last evaluateJavascript call, as the
        // WebView would pass a JSON-encoded value.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue(result);
    }

    @Test public void acceptedCallMirrorsTheStageAndStopsWhenItEnds() throws Exception {
        ServiceController<FloatingCallService> service = start("n-1");
        // After start, the nonce is consumed and the foreground notification uses id 48150. The
        // overlay's fourth child is a WebView on the app URL with a floating-call flag, and its
        // bridge returns the same fingerprint as DeviceKeyStore.
        assertFalse(nonces.contains(ROOM));
        assertEquals(48150, shadowOf(service.get()).getLastForegroundNotificationId());
        ViewGroup overlay = (ViewGroup) overlays().get(0);
        WebView page = (WebView) overlay.getChildAt(3);
        assertEquals("https://callapp.example/?native-floating-call=1", shadowOf(page).getLastLoadedUrl());
        Object bridge = shadowOf(page).getJavascriptInterface("AttendanceNative");
        assertEquals(DeviceKeyStore.fingerprint(), bridge.getClass().getMethod("getDeviceFingerprint").invoke(bridge));

        // One second in, the page is asked to accept through handleNativeVoipAction. Answering
        // true lets the next tick's script be answered with the call state.
        tick();
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("handleNativeVoipAction(\"" + ROOM + "\",'accept')"));
        answer(page, "true");
        tick();
        // evaluateJavascript results arrive JSON-encoded, so the state object is quoted once more.
        // connected with elapsed 00:05 fills the status line, and muted sets the mute label.
        answer(page, JSONObject.quote("{\"active\":true,\"connected\":true,\"muted\":true,\"elapsed\":\"00:05\"}"));
        TextView status = (TextView) overlay.getChildAt(1);
        TextView mute = (TextView) ((ViewGroup) overlay.getChildAt(2)).getChildAt(0);
        assertEquals("در تماس  00:05", status.getText().toString());
        assertEquals("میکروفون خاموش", mute.getText().toString());
        tick();
        // An inactive state ends the call: the service stops itself and notification 48153 is not
        // left posted.
        answer(page, JSONObject.quote("{\"active\":false}"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(notifications).getNotification(48153));
    }

    @Test public void wrongNonceStopsWithoutAnOverlay() {
        // A nonce other than the stored one leaves the entry in place and stops the service before
        // any overlay is added.
        ServiceController<FloatingCallService> service = start("n-2");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(nonces.contains(ROOM));
        assertTrue(overlays().isEmpty());
    }

    @Test public void noStageWithinThirtySecondsPostsTheRetryNotification() {
        ServiceController<FloatingCallService> service = start("n-1");
        // With no state answered, 31 seconds pass and retry notification 48153 appears, opening
        // MainActivity with the nonce now stored for the room. Three seconds later the service has
        // stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Notification retry = shadowOf(notifications).getNotification(48153);
        Intent open = shadowOf(retry.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(nonces.getString(ROOM, null), open.getStringExtra("voip_nonce"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void muteAndHangupClickThePageButtons() {
        ServiceController<FloatingCallService> service = start("n-1");
        WebView page = (WebView) ((ViewGroup) overlays().get(0)).getChildAt(3);
        // The mute and hangup intents click the page's group-call buttons by element id. After
        // hangup, the service stops itself within two seconds.
        service.withIntent(new Intent("mute")).startCommand(0, 2);
        assertEquals("document.getElementById('voipGroupMute')?.click()", shadowOf(page).getLastEvaluatedJavascript());
        service.withIntent(new Intent("hangup")).startCommand(0, 3);
        assertEquals("document.getElementById('voipGroupLeave')?.click()", shadowOf(page).getLastEvaluatedJavascript());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void pageCallAudioActionsSetTheAudioModeRouteAndMute() throws Exception {
        MainActivity activity = MainActivityTest.open(new Intent(app, MainActivity.class));
        AudioManager audio = app.getSystemService(AudioManager.class);
        // setVoipAudioMode(true) queues a keepalive start. Running it makes the service foreground
        // with id 48150, switches to communication mode and creates the voip_active_call channel.
        MainActivityTest.bridge(activity, "setVoipAudioMode", true);
        ServiceController<FloatingCallService> service = Robolectric.buildService(FloatingCallService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertEquals(48150, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals("تماس فعال", notifications.getNotificationChannel("voip_active_call").getName().toString());
        // Route and mute each arrive as a new start on the same service. Muting leaves the speaker
        // route in place.
        MainActivityTest.bridge(activity, "setVoipAudioRoute", "speaker");
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(audio.isSpeakerphoneOn());
        MainActivityTest.bridge(activity, "setVoipMicrophoneMute", true);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        assertTrue(audio.isMicrophoneMute());
        assertTrue(audio.isSpeakerphoneOn());
    }
}
