package ir.ralmetro.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TrackingService extends Service implements LocationListener {
    public static final String ACTION_START = "ir.ralmetro.mobile.START_TRACKING";
    public static final String ACTION_STOP = "ir.ralmetro.mobile.STOP_TRACKING";
    public static final String EXTRA_TRACKING_TOKEN = "tracking_token";
    public static final String EXTRA_SERVER = "server";
    private static final long GPS_INTERVAL_MS = 30_000L;
    private static final float GPS_MIN_DISTANCE_METERS = 20f;
    private static final long NETWORK_INTERVAL_MS = 90_000L;
    private static final float NETWORK_MIN_DISTANCE_METERS = 90f;
    private static final long MAX_RETRY_MS = 60_000L;
    private static final long HEARTBEAT_INTERVAL_MS = 60_000L;
    private static final int NOTIFICATION_ID = 4207;
    private static final String CHANNEL_ID = "attendance_location";
    private static final String PREFS = "attendance_mobile";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final AtomicBoolean workScheduled = new AtomicBoolean(false);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocationManager locationManager;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    private TrackPointStore pointStore;
    private String serverUrl;
    private String trackingToken;
    private volatile boolean listening;
    private boolean gpsListening;
    private boolean networkListening;
    private volatile long retryDelayMs = 15_000L;
    private long lastAcceptedElapsedNs;
    private long lastGpsFixElapsedNs;
    private Location lastAcceptedLocation;
    private float lastAcceptedAccuracy;
    private volatile String lastHttpError = "";
    private volatile boolean stopRequested;
    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (!stopRequested && trackingToken != null) {
                beginLocationUpdates();
                scheduleWork();
                mainHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        pointStore = new TrackPointStore(this);
        createNotificationChannel();
        registerNetworkCallback();
    }

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final boolean stopAction = intent != null && ACTION_STOP.equals(intent.getAction());
        if (intent != null && ACTION_START.equals(intent.getAction())) {
            serverUrl = intent.getStringExtra(EXTRA_SERVER);
            trackingToken = intent.getStringExtra(EXTRA_TRACKING_TOKEN);
            stopRequested = false;
            saveSession();
        } else {
            loadSession();
        }
        if (serverUrl == null || trackingToken == null || !serverUrl.startsWith("https://")
                || trackingToken.length() > 256) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        if (stopAction) {
            stopRequested = true;
            saveSession();
        }
        if (!hasLocationPermission() && !stopRequested) {
            MainActivity.reportTrackingStatus(
                    false,
                    "مجوز مکان‌یابی برداشته شده است؛ برای ادامه، مجوز را در تنظیمات گوشی فعال کنید."
            );
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        try {
            String startMessage = stopRequested
                    ? "در حال همگام‌سازی امن مسیرهای ذخیره‌شده…"
                    : "پایش مسیر شیفت فعال است؛ با ثبت خروج متوقف می‌شود.";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !stopRequested) {
                startForeground(
                        NOTIFICATION_ID,
                        buildNotification(startMessage),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                );
            } else {
                startForeground(NOTIFICATION_ID, buildNotification(startMessage));
            }
        } catch (RuntimeException ignored) {
            MainActivity.reportTrackingStatus(
                    false,
                    "سرویس GPS شروع نشد؛ مجوز مکان‌یابی و اعلان‌های اپ را بررسی کنید."
            );
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        if (stopRequested) {
            stopLocationUpdates();
            mainHandler.removeCallbacks(heartbeatRunnable);
            updateNotification("در حال همگام‌سازی امن مسیرهای ذخیره‌شده؛ GPS خاموش است.");
            scheduleWork();
            return START_STICKY;
        }

        boolean locationActive = beginLocationUpdates();
        mainHandler.removeCallbacks(heartbeatRunnable);
        mainHandler.post(heartbeatRunnable);

        if (locationActive) {
            updateNotification("GPS و پایش آنلاین فعال است؛ با ثبت خروج متوقف می‌شود.");
            MainActivity.reportTrackingStatus(
                    true,
                    "ردیابی پس‌زمینه فعال است؛ اعلان حضورینو را برای وضعیت سرویس می‌بینید."
            );
        } else {
            updateNotification(
                    "سرویس آنلاین است و منتظر روشن‌شدن مکان‌یابی گوشی می‌ماند."
            );
            MainActivity.reportTrackingStatus(
                    true,
                    "سرویس پایش فعال است؛ مکان‌یابی گوشی خاموش است و با روشن‌شدن دوباره وصل می‌شود."
            );
        }
        scheduleWork();
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // پایش فقط با «ثبت خروج» یا تایید سمت سرور متوقف می‌شود.
        super.onTaskRemoved(rootIntent);
    }

    @SuppressLint("MissingPermission")
    private boolean beginLocationUpdates() {
        if (locationManager == null || !hasLocationPermission()) return false;

        gpsListening = requestProvider(
                LocationManager.GPS_PROVIDER,
                gpsListening,
                GPS_INTERVAL_MS,
                GPS_MIN_DISTANCE_METERS
        );
        // Network provider بازه و فاصله‌ی مجزای خود را دارد.
        networkListening = requestProvider(
                LocationManager.NETWORK_PROVIDER,
                networkListening,
                NETWORK_INTERVAL_MS,
                NETWORK_MIN_DISTANCE_METERS
        );
        listening = gpsListening || networkListening;
        return listening;
    }

    @SuppressLint("MissingPermission")
    private boolean requestProvider(
            String provider,
            boolean alreadyListening,
            long intervalMs,
            float minDistanceMeters
    ) {
        try {
            if (!locationManager.isProviderEnabled(provider)) return false;
            if (alreadyListening) return true;
            locationManager.requestLocationUpdates(
                    provider,
                    intervalMs,
                    minDistanceMeters,
                    this,
                    Looper.getMainLooper()
            );
            return true;
        } catch (SecurityException | IllegalArgumentException ignored) {
            return false;
        }
    }

    private void stopLocationUpdates() {
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException ignored) {
            }
        }
        listening = false;
        gpsListening = false;
        networkListening = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (stopRequested || location == null) return;
        long now = SystemClock.elapsedRealtimeNanos();
        long fixTime = location.getElapsedRealtimeNanos();
        // Reject fixes without a monotonic timestamp, from the future,
        // or older than two minutes.
        if (fixTime <= 0 || fixTime > now || now - fixTime > 120_000_000_000L) return;
        if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            lastGpsFixElapsedNs = fixTime;
        } else if (lastGpsFixElapsedNs > 0 && now - lastGpsFixElapsedNs < 90_000_000_000L) {
            // Non-GPS fixes are ignored for 90 seconds after the last GPS fix.
            return;
        }

        float accuracy = location.hasAccuracy() ? location.getAccuracy() : 0f;
        if (lastAcceptedLocation != null && lastAcceptedElapsedNs > 0) {
            long elapsedSinceLastAccepted = fixTime - lastAcceptedElapsedNs;
            if (elapsedSinceLastAccepted < 0) return;
            float movedMeters = lastAcceptedLocation.distanceTo(location);
            boolean materiallyBetter = accuracy > 0
                    && (lastAcceptedAccuracy <= 0 || accuracy < lastAcceptedAccuracy * 0.65f);

            // نقاط خیلی پرنوسان یا محلی کم‌اهمیت را پیش از نوشتن روی حافظه حذف می‌کنیم.
            if ((elapsedSinceLastAccepted < 10_000_000_000L
                    && movedMeters < 50f
                    && !materiallyBetter)
                    || (elapsedSinceLastAccepted < 45_000_000_000L
                    && movedMeters < 8f
                    && !materiallyBetter)) {
                return;
            }
        }
        try {
            boolean oldestDeleted = pointStore.add(location, isMockLocationCompatible(location));
            lastAcceptedElapsedNs = fixTime;
            lastAcceptedAccuracy = accuracy;
            lastAcceptedLocation = new Location(location);
            if (oldestDeleted) {
                updateNotification("حافظهٔ صف آفلاین پر شد؛ قدیمی‌ترین نقاط حذف شدند. اینترنت را وصل کنید.");
                return;
            }
        } catch (RuntimeException ignored) {
            updateNotification("ذخیرهٔ موقت مسیر انجام نشد؛ فضای خالی گوشی را بررسی کنید.");
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        // روشن‌شدن هر مسیر دریافت موقعیت را ارتقا می‌دهد؛ از heartbeat تا رویداد بعدی منتظر نمی‌مانیم.
        if (!stopRequested) {
            resetProviderState(provider);
            beginLocationUpdates();
            scheduleWork();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // اگر هر مسیر خاموش شد، provider دیگر را بدون وقفه‌ی طولانی فعال نگه می‌داریم.
        if (!stopRequested) {
            resetProviderState(provider);
            beginLocationUpdates();
            scheduleWork();
        }
    }

    private void resetProviderState(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            gpsListening = false;
            lastGpsFixElapsedNs = 0;
        } else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            networkListening = false;
        }
        listening = gpsListening || networkListening;
    }

    @SuppressWarnings("deprecation")
    private boolean isMockLocationCompatible(Location location) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? location.isMock() : location.isFromMockProvider();
    }

    private void registerNetworkCallback() {
        if (connectivityManager == null) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                retryDelayMs = 1_000L;
                mainHandler.removeCallbacks(retryRunnable);
                if (!stopRequested) mainHandler.post(TrackingService.this::beginLocationUpdates);
                mainHandler.post(TrackingService.this::scheduleWork);
            }

            @Override
            public void onLost(Network network) {
                if (!stopRequested && pointStore.count() > 0) {
                    updateNotification("اینترنت قطع شد؛ نقاط مسیر روی گوشی ذخیره می‌شوند و پس از اتصال ارسال خواهند شد.");
                }
            }
        };
        try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } catch (RuntimeException ignored) {
            // بدون رویداد شبکه هم retry با backoff حفظ می‌شود.
            networkCallback = null;
        }
    }

    private final Runnable retryRunnable = this::scheduleWork;

    private void scheduleWork() {
        if (serverUrl == null || trackingToken == null || !workScheduled.compareAndSet(false, true)) return;
        try {
            worker.execute(() -> {
                boolean keepAlive = false;
                try {
                    keepAlive = runWork();
                } catch (Exception ignored) {
                    keepAlive = true;
                } finally {
                    workScheduled.set(false);
                }
                if (keepAlive) scheduleRetry();
            });
        } catch (RuntimeException ignored) {
            // executor پس از shutdown کار جدید نمی‌پذیرد.
            workScheduled.set(false);
        }
    }

    private boolean runWork() {
        // heartbeat فقط وقتی صف خالی است و توقف درخواست نشده ارسال می‌شود؛ 409 یعنی شیفت پایان یافته است.
        if (!stopRequested && pointStore.count() == 0) {
            int code = postHeartbeat();
            if (code == 409) {
                requestStopAfterShift();
            } else if (code < 200 || code >= 300) {
                if (code == 401 || code == 403) {
                    MainActivity.reportTrackingStatus(
                            false,
                            "دسترسی GPS نیاز به تازه‌سازی دارد؛ برنامه را باز کنید. مسیر روی گوشی نگه داشته می‌شود."
                    );
                }
                updateNotification(
                        code == 401 || code == 403
                                ? "دسترسی ردیابی نیاز به تازه‌سازی دارد؛ اپ را باز کنید. مسیر روی گوشی نگه داشته می‌شود."
                                : code >= 400 && !lastHttpError.isEmpty()
                                ? "سرور پاسخ داد: " + lastHttpError
                                : "اتصال موقتاً قطع است؛ موقعیت‌ها روی گوشی ذخیره و دوباره ارسال می‌شوند."
                );
                return true;
            }
        }
        while (true) {
            List<QueuedPoint> points = pointStore.readBatch(100);
            if (points.isEmpty()) {
                retryDelayMs = 15_000L;
                if (stopRequested && pointStore.count() == 0) {
                    mainHandler.post(this::finishStoppedShift);
                } else if (!stopRequested) {
                    updateNotification("GPS و پایش آنلاین فعال است؛ با ثبت خروج متوقف می‌شود.");
                }
                return false;
            }
            int code = postBatch(points);
            if (code >= 200 && code < 300) {
                List<String> ids = new ArrayList<>(points.size());
                for (QueuedPoint point : points) ids.add(point.id);
                pointStore.delete(ids);
                continue;
            }

            if (code == 401 || code == 403) {
                MainActivity.reportTrackingStatus(
                        false,
                        "اتصال امن GPS نیاز به تازه‌سازی دارد؛ برنامه را باز کنید. مسیر ذخیره‌شده حفظ شده است."
                );
            }
            updateNotification(
                    code == 401 || code == 403
                            ? "اتصال امن نیاز به تازه‌سازی دارد؛ اپ را باز کنید. مسیر ذخیره‌شده باقی می‌ماند."
                            : code >= 400 && !lastHttpError.isEmpty()
                            ? "سرور پاسخ داد: " + lastHttpError
                            : "همگام‌سازی مسیر موقتاً ناموفق است؛ بعد از اتصال دوباره تلاش می‌شود."
            );
            return true;
        }
    }

    private int postHeartbeat() {
        return postJson("/api/track/heartbeat", new JSONObject());
    }

    private int postBatch(List<QueuedPoint> points) {
        try {
            JSONArray batch = new JSONArray();
            for (QueuedPoint point : points) batch.put(point.value);
            JSONObject body = new JSONObject();
            body.put("points", batch);
            return postJson("/api/track/batch", body);
        } catch (Exception ignored) {
            return 0;
        }
    }

    private int postJson(String endpoint, JSONObject body) {
        HttpURLConnection connection = null;
        try {
            lastHttpError = "";
            connection = (HttpURLConnection) new URL(serverUrl + endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Tracking-Token", trackingToken);
            connection.setRequestProperty("X-Attendance-Client", "presenceino-android-v1");
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            String timestamp = String.valueOf(System.currentTimeMillis());
            String nonce = DeviceKeyStore.randomNonce();
            String fingerprint = DeviceKeyStore.fingerprint();
            String canonical = fingerprint + "\nPOST\n" + endpoint + "\n"
                    + timestamp + "\n" + nonce + "\n" + DeviceKeyStore.sha256Hex(payload);
            connection.setRequestProperty("X-Device-Fingerprint", fingerprint);
            connection.setRequestProperty("X-Device-Timestamp", timestamp);
            connection.setRequestProperty("X-Device-Nonce", nonce);
            connection.setRequestProperty("X-Device-Signature", DeviceKeyStore.signBase64Url(canonical));
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }
            int status = connection.getResponseCode();
            lastHttpError = "";
            if (status >= 400) {
                InputStream errorStream = connection.getErrorStream();
                if (errorStream != null) {
                    try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[512];
                        int read;
                        while ((read = errorStream.read(buffer)) >= 0 && output.size() < 4096) {
                            output.write(buffer, 0, Math.min(read, 4096 - output.size()));
                        }
                        lastHttpError = new JSONObject(output.toString(StandardCharsets.UTF_8.name()))
                                .optString("error", "");
                    } catch (Exception ignored) {
                        // خطای HTTP نمایش داده شود حتی اگر بدنهٔ آن خوانا نباشد.
                    } finally {
                        try {
                            errorStream.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            return status;
        } catch (Exception ignored) {
            return 0;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void requestStopAfterShift() {
        if (stopRequested) return;
        stopRequested = true;
        mainHandler.post(() -> {
            saveSession();
            stopLocationUpdates();
            mainHandler.removeCallbacks(heartbeatRunnable);
            updateNotification("شیفت پایان یافته؛ GPS خاموش است و مسیرهای ذخیره‌شده در حال همگام‌سازی‌اند.");
            MainActivity.reportTrackingStatus(
                    false,
                    "شیفت پایان یافته است؛ GPS متوقف و مسیرهای ذخیره‌شده در حال همگام‌سازی‌اند."
            );
        });
    }

    private void scheduleRetry() {
        long delay = retryDelayMs;
        retryDelayMs = Math.min(MAX_RETRY_MS, Math.max(15_000L, retryDelayMs * 2));
        mainHandler.removeCallbacks(retryRunnable);
        mainHandler.postDelayed(retryRunnable, delay);
    }

    private void finishStoppedShift() {
        if (!stopRequested || pointStore.count() != 0) return;
        clearSavedSession();
        stopLocationUpdates();
        mainHandler.removeCallbacks(heartbeatRunnable);
        mainHandler.removeCallbacks(retryRunnable);
        MainActivity.reportTrackingStatus(false, "ردیابی شیفت پایان یافت و مسیرهای ذخیره‌شده همگام شدند.");
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private boolean hasLocationPermission() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "پایش موقعیت حضورینو",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("وقتی شیفت فعال است موقعیت به‌صورت آشکار ثبت و همگام‌سازی می‌شود.");
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    private Notification buildNotification(String text) {
        PendingIntent openApp = PendingIntent.getActivity(
                this,
                1,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("پایش موقعیت حضورینو")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(openApp)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(Notification.PRIORITY_LOW)
                .build();
    }

    private void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(NOTIFICATION_ID, buildNotification(text));
    }

    private void saveSession() {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString("server", serverUrl)
                .putString("tracking_token", trackingToken)
                .putBoolean("tracking_stop_requested", stopRequested)
                .apply();
    }

    private void loadSession() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        serverUrl = prefs.getString("server", null);
        trackingToken = prefs.getString("tracking_token", null);
        stopRequested = prefs.getBoolean("tracking_stop_requested", false);
    }

    private void clearSavedSession() {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .remove("server")
                .remove("tracking_token")
                .remove("tracking_stop_requested")
                .apply();
        serverUrl = null;
        trackingToken = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        stopLocationUpdates();
        mainHandler.removeCallbacks(heartbeatRunnable);
        mainHandler.removeCallbacks(retryRunnable);
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (RuntimeException ignored) {
            }
        }
        worker.shutdownNow();
        super.onDestroy();
    }

    private static final class QueuedPoint {
        final String id;
        final JSONObject value;

        QueuedPoint(String id, JSONObject value) {
            this.id = id;
            this.value = value;
        }
    }

    private static final class TrackPointStore extends SQLiteOpenHelper {
        private static final String DB_NAME = "tracking-queue.sqlite3";
        private static final int DB_VERSION = 1;
        // سقف تعداد نقاط در صف؛ با عبور از آن قدیمی‌ترین نقاط حذف می‌شوند.
        private static final int MAX_PENDING = 100_000;

        TrackPointStore(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE pending_points (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "client_point_id TEXT NOT NULL UNIQUE, " +
                    "recorded_at TEXT NOT NULL, latitude REAL NOT NULL, " +
                    "longitude REAL NOT NULL, accuracy REAL NOT NULL, " +
                    "mock_location INTEGER NOT NULL)");
            db.execSQL("CREATE INDEX pending_points_time ON pending_points(recorded_at,id)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // فقط نسخهٔ ۱ پایگاه‌داده وجود دارد.
        }

        synchronized boolean add(Location location, boolean mockLocation) {
            long fixTime = location.getTime() > 0 ? location.getTime() : System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("client_point_id", UUID.randomUUID().toString());
            values.put("recorded_at", Instant.ofEpochMilli(fixTime).toString());
            values.put("latitude", location.getLatitude());
            values.put("longitude", location.getLongitude());
            values.put("accuracy", location.hasAccuracy() ? location.getAccuracy() : 0f);
            values.put("mock_location", mockLocation ? 1 : 0);
            SQLiteDatabase db = getWritableDatabase();
            db.insertOrThrow("pending_points", null, values);
            // اگر صف از سقف عبور کند، قدیمی‌ترین نقاط حذف می‌شوند.
            try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM pending_points", null)) {
                int extra = cursor.moveToFirst() ? cursor.getInt(0) - MAX_PENDING : 0;
                if (extra > 0) {
                    db.delete("pending_points", "id IN (SELECT id FROM pending_points ORDER BY id ASC LIMIT ?)",
                            new String[]{String.valueOf(extra)});
                }
                return extra > 0;
            }
        }

        synchronized List<QueuedPoint> readBatch(int limit) {
            List<QueuedPoint> points = new ArrayList<>();
            try (Cursor cursor = getReadableDatabase().rawQuery(
                    "SELECT client_point_id,recorded_at,latitude,longitude,accuracy,mock_location " +
                            "FROM pending_points ORDER BY recorded_at,id LIMIT ?",
                    new String[]{String.valueOf(limit)}
            )) {
                while (cursor.moveToNext()) {
                    JSONObject body = new JSONObject();
                    body.put("client_point_id", cursor.getString(0));
                    body.put("recorded_at", cursor.getString(1));
                    body.put("latitude", cursor.getDouble(2));
                    body.put("longitude", cursor.getDouble(3));
                    body.put("accuracy", cursor.getDouble(4));
                    body.put("mock_location", cursor.getInt(5) != 0);
                    points.add(new QueuedPoint(cursor.getString(0), body));
                }
            } catch (Exception ignored) {
                // در صورت خطا، نقاطی که تا این لحظه خوانده شده‌اند برگردانده می‌شوند.
            }
            return points;
        }

        synchronized void delete(List<String> clientPointIds) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (String id : clientPointIds) {
                    db.delete("pending_points", "client_point_id=?", new String[]{id});
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        synchronized int count() {
            try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM pending_points", null)) {
                return cursor.moveToFirst() ? cursor.getInt(0) : 0;
            }
        }
    }
}
