package ir.ralmetro.mobile;

import static ir.ralmetro.mobile.MainActivityTest.bridge;
import static ir.ralmetro.mobile.MainActivityTest.lastScript;
import static ir.ralmetro.mobile.MainActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import keystore.AndroidKeyStoreProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import tracking.TrackingServer;

/** Shift tracking started by the page through MainActivity's bridge, against the tracking server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager location = shadowOf(app.getSystemService(LocationManager.class));
    private TrackingServer server;
    private MainActivity activity;
    private ServiceController<TrackingService> service;

    @Before public void setUp() throws Exception {
        // Installed before the activity opens, so any key the app makes lands in this test's new
        // store.
        AndroidKeyStoreProvider.install();
        TrackingServer.trustCertificate();
        server = new TrackingServer();
        // Only "shift-token" is accepted; any other token, such as "stale-token", gets a 401.
        server.addToken("shift-token");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity = open(new Intent(app, MainActivity.class));
        // The key can only be read once the activity exists; without this registration the server
        // refuses every request as an unknown device.
        server.registerDevice((String) bridge(activity, "getDevicePublicKey"));
    }

    @After public void tearDown() {
        // Stops the server; each test's server listens on its own free port.
        server.close();
    }

    /** The page starts tracking; the host starts the service that the bridge asked for. */
    private void start(String token) throws Exception {
        bridge(activity, "startTracking", server.url(), token);
        // Robolectric only records the start request, so the service is built and started by hand
        // from that intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.ACTION_START, started.getAction());
        // Start id 1; the stop request later uses start id 2.
        service = Robolectric.buildService(TrackingService.class, started).create().startCommand(0, 1);
    }

    private void fix(double latitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(51.4);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        // Gives the fix current wall-clock and elapsed-realtime times.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.simulateLocation(fix);
        // Location updates are delivered through the main looper, so it is drained before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long queued() {
        // Opens a new read-only connection on each call and closes it; this throws if the service
        // has not yet created the database file.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("tracking-queue.sqlite3").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(db, "pending_points");
        }
    }

    /** Runs the main looper while the service's worker thread talks to the server. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds, then the final assertTrue fails the
        // test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Runs anything the worker posted after the last check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    private void heartbeat() {
        // Moves the looper's fake clock 60 seconds ahead, running each delayed task that falls due
        // in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    }

    @Test public void fixIsQueuedThenUploadedSignedAndRemoved() throws Exception {
        start("shift-token");
        assertEquals("window.__hozoorinoTrackingStatus?.(true,\"ردیابی پس‌زمینه فعال است؛ اعلان حضورینو را برای وضعیت سرویس می‌بینید.\")", lastScript(activity));
        fix(35.7);
        // The fix is stored locally before any upload.
        assertEquals(1, queued());
        heartbeat();
        await(() -> server.points().size() == 1);
        assertEquals(35.7, server.points().values().iterator().next().getDouble("latitude"), 1e-9);
        // The point leaves the queue only after the server has stored it.
        await(() -> queued() == 0);
    }

    @Test public void closedShiftTurnsGpsOffReportsAndStops() throws Exception {
        start("shift-token");
        assertFalse(location.getLocationUpdateListeners().isEmpty());
        // From now on the heartbeat endpoint answers 409.
        server.closeShift();
        heartbeat();
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(location.getLocationUpdateListeners().isEmpty());
        assertTrue(lastScript(activity).startsWith("window.__hozoorinoTrackingStatus?.(false,"));
    }

    @Test public void refusedTokenKeepsThePoints() throws Exception {
        start("stale-token");
        // With the token refused, the page is told tracking is off.
        await(() -> lastScript(activity).startsWith("window.__hozoorinoTrackingStatus?.(false,"));
        fix(35.7);
        heartbeat();
        heartbeat();
        Thread.sleep(500);
        // After two heartbeats and half a second, the point is still queued and the server holds
        // none.
        assertEquals(1, queued());
        assertTrue(server.points().isEmpty());
    }

    @Test public void stopFlushesTheQueueThenStops() throws Exception {
        start("shift-token");
        fix(35.7);
        // GPS is switched off so no further fixes arrive; only the one point is queued.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        bridge(activity, "stopTracking");
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.ACTION_STOP, stop.getAction());
        // withIntent swaps in the stop intent for the already running service, with start id 2.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(location.getLocationUpdateListeners().isEmpty());
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        // Stopping uploads the queued point first, then empties the queue.
        assertEquals(1, server.points().size());
        assertEquals(0, queued());
    }
}
