/*
 * Runs an accepted voice call inside a small floating overlay window and a foreground microphone
 * service, with the call logic itself running in a hidden WebView page. onStartCommand checks the
 * room id and a one-time nonce, consumes the nonce, goes to the foreground, builds the overlay and
 * loads the page. It then starts the poll runnable, which first asks the page to accept the room
 * and afterwards mirrors the page's call stage into the overlay labels. Service actions, overlay
 * buttons and the CallBridge JavaScript interface all feed into the same audio helpers on the main
 * handler. onDestroy undoes the audio mode, wake lock, window and WebView together.
 */
package ir.ralmetro.mobile;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class FloatingCallService extends Service {
    private static final String TAG = "HozoorinoFloatCall";
    private WebView webView;
    private WindowManager windowManager;
    private LinearLayout root;
    private WindowManager.LayoutParams windowParams;
    private TextView status;
    private TextView mute;
    private String caller;
    private String roomId;
    /**
     * Set once hangup begins; the poll stops rescheduling and repeated hangup requests are
     * ignored.
     */
    private boolean stopping;
    /**
     * Becomes true only after the page's accept handler has returned true, switching the poll from
     * starting the call to reading its state.
     */
    private boolean actionStarted;
    /**
     * Records that the page's call stage has been visible at least once, so a later hidden stage
     * means the call ended rather than not yet started.
     */
    private boolean seenStage;
    /**
     * Sticky: ORed in from every poll, so one connected reading is enough to skip the fallback
     * notification at call end.
     */
    private boolean connected;
    /**
     * Set when the page starts loading; the poll measures its 30-second start deadline from here.
     */
    private long startTime;
    private static final String CHANNEL = "voip_active_call";
    private static final int NOTIFICATION_ID = 48150;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock callWakeLock;
    private AudioManager callAudioManager;
    private AudioFocusRequest callAudioFocusRequest;
    /**
     * Audio state captured on the first activation and restored by setVoipAudioMode(false);
     * callAudioActive guards against capturing twice.
     */
    private int previousAudioMode = AudioManager.MODE_NORMAL;
    private boolean previousSpeakerphone;
    private boolean callAudioActive;
    /**
     * True once a route was chosen explicitly; the delayed earpiece re-applications check it so
     * they do not override that choice.
     */
    private boolean manualAudioRoute;
    /**
     * Runs on the main looper about every second, re-posting itself until stopping is set, the
     * WebView is gone or it stops the service.
     */
    private final Runnable poll = new Runnable() { @Override public void run() {
        if (stopping || webView == null) return;
        // While the WebView is not on an https page of the expected host, nothing is sent to it
        // and the check repeats every 700 ms.
        if (!trusted(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()))) { handler.postDelayed(this, 700); return; }
        if (!actionStarted) {
            // The accept call is made only once the login gate element exists and is hidden and
            // the page defines handleNativeVoipAction; roomId is passed through JSONObject.quote
            // so it lands in the script as a string literal.
            String js = "(function(){const g=document.getElementById('loginGate');if(!g||!g.hidden||typeof window.handleNativeVoipAction!=='function')return false;return window.handleNativeVoipAction(" + JSONObject.quote(roomId) + ",'accept');})()";
            // evaluateJavascript hands back the result as JSON text, so a true return arrives as
            // the string "true"; any other result means the accept is tried again on the next
            // tick.
            webView.evaluateJavascript(js, v -> { if ("true".equals(v)) actionStarted = true; });
        } else {
            // Reads the call stage, mute button, elapsed-time and status elements and returns them
            // as one JSON string.
            webView.evaluateJavascript("(function(){const s=document.getElementById('voipGroupStage');const b=document.getElementById('voipGroupMute');return JSON.stringify({active:!!s&&!s.hidden,connected:!!s&&s.classList.contains('is-connected'),muted:b&&b.getAttribute('aria-pressed')==='false',elapsed:document.getElementById('voipGroupCallElapsed')?.textContent||'',message:document.getElementById('voipGroupStatus')?.textContent||''});})()", v -> {
                try {
                    // The result is a JSON-encoded string holding JSON, so it is unwrapped twice:
                    // JSONTokener.nextValue yields the inner string, which is then parsed as the
                    // object; a null or malformed result just throws into the ignored catch.
                    JSONObject o = new JSONObject(String.valueOf(new JSONTokener(v).nextValue()));
                    // While the stage is visible the overlay shows either the connected text with
                    // the elapsed time or the connecting text; once it has been seen and then
                    // hides, the call is over and the service stops, first posting the retry
                    // notification if it never connected.
                    if (o.optBoolean("active")) { seenStage = true; connected |= o.optBoolean("connected"); status.setText(o.optBoolean("connected") ? "در تماس  " + o.optString("elapsed", "") : "در حال برقراری تماس…"); mute.setText(o.optBoolean("muted") ? "میکروفون خاموش" : "میکروفون روشن"); }
                    else if (seenStage) { if (!connected) showFallbackNotification(); stopSelf(); return; }
                    else if (!o.optString("message").isEmpty()) status.setText(o.optString("message"));
                } catch (Exception ignored) {}
            });
        }
        // If no stage appears within 30,000 ms of loadUrl, the overlay shows a failure text, the
        // retry notification is posted and the service stops 2.5 seconds later so the text stays
        // visible; the poll is not re-posted.
        if (!seenStage && System.currentTimeMillis() - startTime > 30_000) { status.setText("اتصال شناور برقرار نشد"); showFallbackNotification(); handler.postDelayed(() -> stopSelf(), 2500); return; }
        handler.postDelayed(this, 1000);
    }};

    /**
     * Control actions return early without building anything; only an intent with no action, or an
     * unknown one, reaches the start path below.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as nothing to do, so the service stops instead of running
        // without a room.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        String action = intent.getAction();
        if ("hangup".equals(action)) { hangup(); return START_NOT_STICKY; }
        if ("mute".equals(action)) { toggleMute(); return START_NOT_STICKY; }
        // Route and mute actions may arrive before any window exists, so the service is first
        // promoted to the foreground; a failed promotion has already stopped it.
        if ("audio_route".equals(action)) { if (!ensureForeground()) return START_NOT_STICKY; setVoipAudioRoute(intent.getStringExtra("audio_route")); return START_NOT_STICKY; }
        if ("audio_mute".equals(action)) { if (!ensureForeground()) return START_NOT_STICKY; setVoipMicrophoneMute(intent.getBooleanExtra("audio_mute", false)); return START_NOT_STICKY; }
        if ("keepalive".equals(action)) {
            if (!ensureForeground()) return START_NOT_STICKY;
            // A missing wake lock means no call audio has been set up yet, so keepalive acquires
            // both; later keepalives change nothing.
            if (callWakeLock == null) { acquireCallWakeLock(); setVoipAudioMode(true); }
            return START_NOT_STICKY;
        }
        // A window already exists, so a second start request is ignored rather than building a
        // second overlay over the running call.
        if (root != null) return START_NOT_STICKY;
        String requestedRoomId = intent.getStringExtra("voip_room_id");
        // The nonce must match the one stored for this room and is consumed on use.
        String nonce = intent.getStringExtra("voip_nonce");
        // Starts only when the room id is 12 to 80 letters, digits, underscores or hyphens, the
        // nonce equals the one stored for that room, overlay drawing is allowed and the microphone
        // permission is granted; a room with no stored entry compares against an empty default.
        if (requestedRoomId == null || !requestedRoomId.matches("[A-Za-z0-9_-]{12,80}")
                || nonce == null || !nonce.equals(getSharedPreferences("voip_notification_actions", Context.MODE_PRIVATE).getString(requestedRoomId, ""))
                || !Settings.canDrawOverlays(this)
                || checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Removed before anything else, so replaying the same intent fails the nonce check.
        getSharedPreferences("voip_notification_actions", MODE_PRIVATE).edit().remove(requestedRoomId).apply();
        roomId = requestedRoomId;
        caller = intent.getStringExtra("caller_name");
        // A null or blank caller name falls back to a fixed default label used in the title and
        // notification.
        if (caller == null || caller.trim().isEmpty()) {
            caller = "\u0647\u0645\u06a9\u0627\u0631";
        }
        // Clear the handled incoming-call notification before going to the foreground.
        NotificationManager incomingManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (incomingManager != null) {
            // With no notification id extra this cancels id 0.
            incomingManager.cancel(intent.getIntExtra("voip_notification_id", 0));
            incomingManager.createNotificationChannel(new NotificationChannel(CHANNEL, "\u062a\u0645\u0627\u0633 \u0641\u0639\u0627\u0644", NotificationManager.IMPORTANCE_LOW));
        }
        try {
            // startCallForeground has already stopped the service when it returns false.
            if (!startCallForeground(notification())) return START_NOT_STICKY;
            acquireCallWakeLock();
            createWindow();
            startTime = System.currentTimeMillis();
            webView.loadUrl("https://callapp.example/?native-floating-call=1");
            // The first poll runs one second after the page starts loading.
            handler.postDelayed(poll, 1000);
        } catch (RuntimeException exception) {
            Log.e(TAG, "Unable to start floating call", exception);
            stopSelf();
        }
        // Sticky is returned even after the catch branch has called stopSelf.
        return START_STICKY;
    }

    /**
     * Returns true if the service is already in the foreground or was promoted now, false after it
     * has stopped itself.
     */
    private boolean ensureForeground() {
        // Without a wake lock the service is not in the foreground yet; promote it
        // with the active-call notification without creating the window.
        if (callWakeLock != null) return true;
        try {
            NotificationManager m = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (m != null) m.createNotificationChannel(new NotificationChannel(CHANNEL, "\u062a\u0645\u0627\u0633 \u0641\u0639\u0627\u0644", NotificationManager.IMPORTANCE_LOW));
            return startCallForeground(activeCallNotification());
        } catch (RuntimeException exception) {
            Log.e(TAG, "Unable to promote VoIP service to foreground", exception);
            stopSelf();
            return false;
        }
    }

    /**
     * From API 29 the microphone foreground type is passed; the two caught exception types cause
     * the service to stop and false to be returned instead of crashing.
     */
    private boolean startCallForeground(Notification notification) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            else startForeground(NOTIFICATION_ID, notification);
            return true;
        } catch (SecurityException | IllegalArgumentException exception) {
            Log.e(TAG, "startForeground rejected for VoIP microphone service", exception);
            stopSelf();
            return false;
        }
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // The call keeps running in this foreground service after the task is removed.
        Log.i(TAG, "task removed; keeping active SIP foreground service alive");
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The lock is not reference counted, so the single release in onDestroy frees it however many
     * times it was acquired, and its 4 × 60 × 60 × 1000 = 14,400,000 ms timeout frees it after
     * four hours even without that release.
     */
    private void acquireCallWakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) return;
        callWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Hozoorino:VoipCall");
        callWakeLock.setReferenceCounted(false);
        callWakeLock.acquire(4 * 60 * 60 * 1000L);
    }

    /**
     * Any route other than speaker or bluetooth, including null, becomes earpiece.
     */
    private void setVoipAudioRoute(String route) {
        try {
            String target = route;
            if (!"speaker".equals(route) && !"bluetooth".equals(route)) target = "earpiece";
            AudioManager manager = callAudioManager != null ? callAudioManager : (AudioManager) getSystemService(AUDIO_SERVICE);
            if (manager == null) return;
            // Activating audio mode resets the route to earpiece, so it runs before
            // manualAudioRoute is set and the requested route is applied.
            if (!callAudioActive) setVoipAudioMode(true);
            manualAudioRoute = true;
            // From API 31 the first available communication device of the wanted type is selected
            // and the method returns once the switch succeeds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int wanted = "speaker".equals(target) ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : "bluetooth".equals(target) ? AudioDeviceInfo.TYPE_BLUETOOTH_SCO : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                for (AudioDeviceInfo device : manager.getAvailableCommunicationDevices()) if (device.getType() == wanted && manager.setCommunicationDevice(device)) return;
            }
            // Reached below API 31 or when no device of that type could be set; it only turns the
            // speakerphone on for speaker and off otherwise, so bluetooth gets no explicit route
            // here.
            manager.setSpeakerphoneOn("speaker".equals(target));
        } catch (RuntimeException exception) {
            Log.e(TAG, "Unable to change VoIP audio route: " + route, exception);
        }
    }

    private void setVoipMicrophoneMute(boolean muted) {
        try {
            AudioManager manager = callAudioManager != null ? callAudioManager : (AudioManager) getSystemService(AUDIO_SERVICE);
            if (manager == null) return;
            // Ensures communication mode is active before the mute is set, keeping the chosen route.
            if (!callAudioActive) setVoipAudioMode(true);
            manager.setMicrophoneMute(muted);
        } catch (RuntimeException exception) {
            Log.e(TAG, "Unable to change VoIP microphone mute", exception);
        }
    }

    /**
     * Activation saves the previous mode and speakerphone state and requests transient voice focus
     * only the first time; later activations only repeat the mode and route reset.
     */
    private void setVoipAudioMode(boolean active) {
        try {
            AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (manager == null) return;
            if (active) {
                if (!callAudioActive) {
                    callAudioManager = manager;
                    previousAudioMode = manager.getMode();
                    previousSpeakerphone = manager.isSpeakerphoneOn();
                    AudioAttributes attributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
                    callAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                            .setAudioAttributes(attributes).setOnAudioFocusChangeListener(focus -> { }).build();
                    manager.requestAudioFocus(callAudioFocusRequest);
                    callAudioActive = true;
                }
                // Every activation resets the call to communication mode, speakerphone off,
                // microphone on and no manual route.
                manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                manager.setSpeakerphoneOn(false);
                manualAudioRoute = false;
                manager.setMicrophoneMute(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Prefer the built-in earpiece for a new call.
                    for (AudioDeviceInfo device : manager.getAvailableCommunicationDevices()) if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) { manager.setCommunicationDevice(device); break; }
                }
                // Re-apply the earpiece route shortly after, unless a route was chosen meanwhile.
                handler.postDelayed(() -> { if (callAudioActive && !manualAudioRoute) setVoipAudioRoute("earpiece"); }, 350);
                // Route changes can be undone by the system shortly after the mode switch, so the
                // earpiece is applied again at 350 ms and 1,200 ms unless a route was chosen
                // meanwhile or the call audio ended.
                handler.postDelayed(() -> { if (callAudioActive && !manualAudioRoute) setVoipAudioRoute("earpiece"); }, 1200);
            } else if (callAudioActive) {
                // Deactivation runs only if activation did, restoring the saved speakerphone state
                // and mode, releasing focus and clearing the saved manager so the next activation
                // captures fresh values.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) manager.clearCommunicationDevice();
                manager.setSpeakerphoneOn(previousSpeakerphone);
                manager.setMode(previousAudioMode);
                if (callAudioFocusRequest != null) manager.abandonAudioFocusRequest(callAudioFocusRequest);
                callAudioFocusRequest = null;
                callAudioManager = null;
                callAudioActive = false;
            }
        } catch (RuntimeException exception) {
            Log.e(TAG, "Unable to change VoIP audio mode active=" + active, exception);
        }
    }

    /**
     * Each action uses its own request code so the mute and hangup PendingIntents do not replace
     * each other's intent.
     */
    private PendingIntent serviceAction(String action, int requestCode) {
        return PendingIntent.getService(this, requestCode, new Intent(this, FloatingCallService.class).setAction(action), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The ongoing notification shown with the overlay, whose two actions send the mute and hangup
     * actions back into onStartCommand.
     */
    private Notification notification() {
        return new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_stat_hozoorino)
                .setContentTitle("تماس حضورینو با " + caller).setContentText("تماس در حال اجراست")
                .setCategory(Notification.CATEGORY_CALL).setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "میکروفون", serviceAction("mute", 48151)).build())
                .addAction(new Notification.Action.Builder(null, "پایان تماس", serviceAction("hangup", 48152)).build())
                .build();
    }

    /**
     * Used when the service is promoted without an overlay; tapping it brings MainActivity to the
     * front.
     */
    private Notification activeCallNotification() {
        Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent content = PendingIntent.getActivity(this, 48154, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_stat_hozoorino)
                .setContentTitle("تماس فعال حضورینو").setContentText("تماس در پس‌زمینه ادامه دارد").setContentIntent(content)
                .setCategory(Notification.CATEGORY_CALL).setOngoing(true).build();
    }

    /**
     * Rounds to pixels for the current density; at density 2.75, dp(12) is 33.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private GradientDrawable background(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable;
    }
    private TextView label(String text, int textSize, int color) {
        TextView view = new TextView(this); view.setText(text); view.setTextSize(textSize); view.setTextColor(color); view.setGravity(Gravity.CENTER); return view;
    }

    @SuppressLint({"ClickableViewAccessibility","SetJavaScriptEnabled"})
    private void createWindow() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(9), dp(12), dp(9)); root.setBackground(background(0xff172735, 18)); root.setElevation(dp(8));
        TextView title = label("تماس با " + caller, 15, 0xffffffff); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); root.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(27)));
        status = label("در حال برقراری تماس…", 12, 0xffd5e4e9); root.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(24)));
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER);
        mute = label("میکروفون", 13, 0xffffffff); mute.setBackground(background(0xff38566a, 10));
        mute.setOnClickListener(v -> toggleMute());
        LinearLayout.LayoutParams muteParams = new LinearLayout.LayoutParams(0, dp(40), 1); muteParams.setMargins(0,0,dp(6),0); row.addView(mute, muteParams);
        TextView hangup = label("پایان تماس", 13, 0xffffffff); hangup.setBackground(background(0xffbd3048, 10)); hangup.setOnClickListener(v -> hangup());
        row.addView(hangup, new LinearLayout.LayoutParams(0, dp(40), 1)); root.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(40)));
        // Playback without a user gesture is allowed because the page plays call audio with no one
        // tapping inside the hidden view.
        webView = new WebView(this); WebSettings settings = webView.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setMediaPlaybackRequiresUserGesture(false);
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptCookie(true); webView.addJavascriptInterface(new CallBridge(), "AttendanceNative");
        webView.setWebViewClient(new WebViewClient() {
            // Returning true tells the system the renderer loss is handled, so the app process is
            // not killed; the WebView is not recreated and only the status text changes.
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                Log.e(TAG, "Floating VoIP WebView renderer exited; didCrash="
                        + (detail != null && detail.didCrash()));
                if (status != null) status.setText("????? ???? ?? ??? ?????? ???? ?? ?????? ?????? ????.");
                return true;
            }

            // Navigation is blocked for any URL failing the scheme and host check in trusted.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return !trusted(request.getUrl()); }
        });
        // Handled on the main thread.
        webView.setWebChromeClient(new WebChromeClient() { @Override public void onPermissionRequest(PermissionRequest request) { handler.post(() -> answerPermissionRequest(FloatingCallService.this, request)); }});
        root.addView(webView, new LinearLayout.LayoutParams(dp(2), dp(2)));
        // Not focusable and not touch-modal, so touches outside the card reach the apps
        // underneath.
        windowParams = new WindowManager.LayoutParams(dp(260), WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        windowParams.gravity = Gravity.TOP | Gravity.END; windowParams.x = dp(12); windowParams.y = dp(90);
        // With END gravity x counts from the right edge, so a move to the right subtracts from x;
        // dragging 40 px right from x = 33 gives x = -7.
        title.setOnTouchListener(new View.OnTouchListener() { int x,y; float dx,dy; @Override public boolean onTouch(View v, MotionEvent e) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) { x = windowParams.x; y = windowParams.y; dx = e.getRawX(); dy = e.getRawY(); return true; }
            if (e.getAction() == MotionEvent.ACTION_MOVE) { windowParams.x = x - (int) (e.getRawX() - dx); windowParams.y = y + (int) (e.getRawY() - dy); try { windowManager.updateViewLayout(root, windowParams); } catch (RuntimeException ignored) {} return true; }
            return e.getAction() == MotionEvent.ACTION_UP; } });
        windowManager.addView(root, windowParams);
    }

    /**
     * The request is granted only for an origin passing trusted, with the microphone permission
     * held, and only when every requested resource is audio capture, otherwise it is denied.
     * MainActivity's page answers its requests the same way.
     */
    static void answerPermissionRequest(Context context, PermissionRequest request) {
        if (trusted(request.getOrigin()) && context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            String[] resources = request.getResources();
            for (String resource : resources) if (!PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) { request.deny(); return; }
            request.grant(request.getResources());
        } else request.deny();
    }
    /**
     * Accepts only https URIs on the expected host; null is rejected.
     */
    static boolean trusted(Uri uri) { return uri != null && "https".equals(uri.getScheme()) && "callapp.example".equals(uri.getHost()); }
    /**
     * Stores a fresh nonce under the room id in the same preferences onStartCommand reads, and
     * puts it with the room id into the tap intent for MainActivity.
     */
    private void showFallbackNotification() {
        String nonce = UUID.randomUUID().toString();
        getSharedPreferences("voip_notification_actions", MODE_PRIVATE).edit().putString(roomId, nonce).apply();
        Intent open = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .setAction("ir.ralmetro.mobile.VOIP_retry_" + roomId)
                .putExtra("notification_route", "voip").putExtra("voip_room_id", roomId).putExtra("voip_action", "accept").putExtra("voip_nonce", nonce).putExtra("voip_notification_id", 48153);
        PendingIntent content = PendingIntent.getActivity(this, 48153, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager m = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification cancels itself after 20,000 ms if untouched.
        if (m != null) m.notify(48153, new Notification.Builder(this, "voip_calls_v2").setSmallIcon(R.drawable.ic_stat_hozoorino)
                .setContentTitle("اتصال شناور برقرار نشد").setContentText("برای تلاش دوباره و باز کردن تماس لمس کنید.")
                .setContentIntent(content).setAutoCancel(true).setTimeoutAfter(20_000).build());
    }

    /**
     * Muting only clicks the page's mute button; the label catches up on the next poll.
     */
    private void toggleMute() { if (webView != null) webView.evaluateJavascript("document.getElementById('voipGroupMute')?.click()", null); }
    /**
     * The page's leave button is clicked first, and the service stops 1,800 ms later to give the
     * page time to leave the call.
     */
    private void hangup() { if (stopping) return; stopping = true; if (webView != null) webView.evaluateJavascript("document.getElementById('voipGroupLeave')?.click()", null); if (status != null) status.setText("در حال پایان تماس…"); handler.postDelayed(this::stopSelf, 1800); }
    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Pending runnables are removed first so no poll or delayed route change runs during teardown;
     * then audio is restored, the wake lock released, the window removed and the WebView
     * destroyed.
     */
    @Override public void onDestroy() { handler.removeCallbacksAndMessages(null); setVoipAudioMode(false); if (callWakeLock != null && callWakeLock.isHeld()) callWakeLock.release(); callWakeLock = null; if (windowManager != null && root != null) try { windowManager.removeView(root); } catch (RuntimeException ignored) {} if (webView != null) { webView.removeJavascriptInterface("AttendanceNative"); webView.destroy(); webView = null; } stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy(); }

    /**
     * Methods exposed to the page as AttendanceNative; they are called off the main thread, so
     * everything touching audio or the WebView is posted to the main handler.
     */
    private final class CallBridge extends DeviceBridge {
        @JavascriptInterface public void requestVoipMediaPermissions(boolean video) {
            // Video requests are always answered false; audio gets the current microphone
            // permission state.
            final boolean granted = !video && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            handler.post(() -> { if (webView != null) webView.evaluateJavascript("window.__hozoorinoMediaPermissionResult?.(" + granted + ")", null); });
        }
        @JavascriptInterface public void setVoipAudioMode(boolean active) { handler.post(() -> FloatingCallService.this.setVoipAudioMode(active)); }
        @JavascriptInterface public void setVoipAudioRoute(String route) { handler.post(() -> FloatingCallService.this.setVoipAudioRoute(route)); }
        @JavascriptInterface public void setVoipMicrophoneMute(boolean muted) { handler.post(() -> FloatingCallService.this.setVoipMicrophoneMute(muted)); }
        @JavascriptInterface public void reportVoipMediaError(String source, String message, String stack) { Log.w(TAG, "Media unavailable: " + message); }
    }

    /**
     * The device identity methods of AttendanceNative, shared by this call page's bridge and
     * MainActivity's.
     */
    static class DeviceBridge {
        @JavascriptInterface public String getClientId() { return "presenceino-android-v1"; }
        /**
         * The key and signing methods return an empty string when DeviceKeyStore throws.
         */
        @JavascriptInterface public String getDevicePublicKey() { try { return DeviceKeyStore.publicKeyBase64Url(); } catch (Exception exception) { return ""; } }
        @JavascriptInterface public String getDeviceFingerprint() { try { return DeviceKeyStore.fingerprint(); } catch (Exception exception) { return ""; } }
        @JavascriptInterface public String getDeviceLabel() { return DeviceKeyStore.deviceLabel(); }
        @JavascriptInterface public String signDeviceMessage(String message) {
            try { return DeviceKeyStore.signBase64Url(message); } catch (Exception exception) { return ""; }
        }
        @JavascriptInterface public int getTrackingVersion() { return 3; }
    }
}
