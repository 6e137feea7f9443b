/*
 * Drives MainActivity under Robolectric through its WebView. The helpers build and resume the
 * activity, report the finished page load, call the "AttendanceNative" Javascript interface by
 * reflection, and read the last script the activity evaluated after draining the main looper.
 * Robolectric's WebView does not call onPageFinished by itself, so open calls it for the
 * activity's client. PushTest and TrackingTest reuse these helpers, and each of them needs an
 * activity made by open or by buildActivity first.
 */
package ir.ralmetro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.TelecomManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelecomManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes the first child of the content frame as the WebView, so a layout with another view
     * there would fail this cast with ClassCastException.
     */
    static WebView page(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Starts MainActivity with the intent and lets its page finish loading. */
    static MainActivity open(Intent intent) {
        // setup() drives the activity through create, start, resume and visible; the load is then
        // marked finished so that anything the activity holds back until then can reach the page.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        finishLoading(activity);
        return activity;
    }

    /** What the WebView reports when its page has loaded. */
    static void finishLoading(MainActivity activity) {
        WebView page = page(activity);
        // Passes the URL the WebView last loaded, so the client sees the load of the very page it
        // started.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
    }

    /** Calls a method of the AttendanceNative bridge, as the page does. */
    static Object bridge(MainActivity activity, String method, Object... args) throws Exception {
        // This is the object the activity registered under that name; if none was registered it is
        // null, and the next line throws NullPointerException.
        Object bridge = shadowOf(page(activity)).getJavascriptInterface("AttendanceNative");
        for (Method candidate : bridge.getClass().getMethods()) {
            // Matches by name only and calls the first public method found; the arguments must fit
            // that method's parameters or invoke throws IllegalArgumentException.
            if (candidate.getName().equals(method)) return candidate.invoke(bridge, args);
        }
        throw new NoSuchMethodException(method);
    }

    static String lastScript(MainActivity activity) {
        // Runs every task posted to the main looper first, so a script handed over from a handler
        // or another thread is evaluated before it is read; with none evaluated the result is
        // null.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(page(activity)).getLastEvaluatedJavascript();
    }

    @Test public void launcherStartLoadsThePageWithTheBridgeAsksPermissionsAndRegistersTheAccount() {
        MainActivity activity = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals("https://callapp.example/", shadowOf(page(activity)).getLastLoadedUrl());
        assertNotNull(shadowOf(page(activity)).getJavascriptInterface("AttendanceNative"));
        // Only checks that one request asked for at least three permissions, not which ones.
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions.length >= 3);
        // The account is found by the handle that HozoorinoConnectionService.handle builds for
        // this app.
        assertTrue(app.getSystemService(TelecomManager.class).getSelfManagedPhoneAccounts().contains(HozoorinoConnectionService.handle(app)));
    }

    @Test public void routesAndVoipActionsReachThePageFromCreateAndNewIntent() {
        MainActivity activity = open(new Intent(app, MainActivity.class).putExtra("notification_route", "secretariat"));
        // The route is passed as a quoted JSON string, and the ?. call does nothing if the page
        // lacks the function.
        assertEquals("window.__hozoorinoOpenRoute?.(\"secretariat\")", lastScript(activity));

        activity.onNewIntent(new Intent(app, MainActivity.class).putExtra("notification_route", "voip").putExtra("voip_room_id", "room-1234567890")
                .putExtra("voip_action", "decline").putExtra("voip_call_kind", "sip").putExtra("voip_nonce", "n-1"));
        // The arguments go in the order room id, action, call kind, nonce.
        assertEquals("window.handleNativeVoipAction?.(\"room-1234567890\",\"decline\",\"sip\",\"n-1\")", lastScript(activity));
    }

    @Test public void voipRouteWaitsForThePageToLoad() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("notification_route", "voip").putExtra("voip_room_id", "room-1234567890").putExtra("voip_action", "accept")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Even after the looper drains, nothing is evaluated before the load finishes, so the VoIP
        // action is held back until then.
        assertEquals(null, shadowOf(page(activity)).getLastEvaluatedJavascript());
        finishLoading(activity);
        // A missing call kind and a missing nonce both reach the page as empty strings.
        assertEquals("window.handleNativeVoipAction?.(\"room-1234567890\",\"accept\",\"\",\"\")", lastScript(activity));
    }

    @Test public void trackingStatusReachesThePageFromAnyThread() throws Exception {
        MainActivity activity = open(new Intent(app, MainActivity.class));
        Thread worker = new Thread(() -> MainActivity.reportTrackingStatus(true, "فعال"));
        worker.start();
        // join makes sure the call has returned; lastScript then runs the main looper, so the
        // check only passes if the call handed its script over to the page.
        worker.join();
        assertEquals("window.__hozoorinoTrackingStatus?.(true,\"فعال\")", lastScript(activity));
    }

    @Test public void callReportedThroughTheBridgeBecomesARingingConnection() throws Exception {
        MainActivity activity = open(new Intent(app, MainActivity.class));
        bridge(activity, "reportIncomingCall", "room-1234567890", "مریم");
        ShadowTelecomManager telecom = shadowOf(app.getSystemService(TelecomManager.class));
        // Robolectric asks the connection service for the connection only when the call is
        // allowed; getOnlyIncomingCall expects the bridge to have added exactly one incoming call.
        Connection connection = telecom.allowIncomingCall(telecom.getOnlyIncomingCall());
        assertEquals(Connection.STATE_RINGING, connection.getState());
        assertEquals("مریم", connection.getCallerDisplayName());
    }
}
