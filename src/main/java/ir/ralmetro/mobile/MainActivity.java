/*
 * The app's start: a full-screen WebView on the attendance web app with the AttendanceNative
 * bridge, through which the page reaches the native jobs (device key, tracking, biometric login
 * key, call audio, incoming calls). On create it asks for the run-time permissions that the
 * services need and registers the self-managed phone account of HozoorinoConnectionService.
 * Notification routes and call actions that arrive in the launching or a new intent, and tracking
 * status from TrackingService, are handed to the page once it has loaded.
 */
package ir.ralmetro.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.telecom.PhoneAccount;
import android.telecom.TelecomManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String TAG = "HozoorinoMain";
    private static final int PERMISSIONS_REQUEST = 1;
    private static final int MEDIA_PERMISSION_REQUEST = 2;
    /**
     * The shown activity, for reportTrackingStatus, which TrackingService calls statically.
     */
    private static volatile WeakReference<MainActivity> current = new WeakReference<>(null);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebView webView;
    private boolean pageLoaded;
    /**
     * The latest intent whose route has not reached the page yet.
     */
    private Intent pendingRoute;

    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = new WeakReference<>(this);
        webView = new WebView(this); WebSettings settings = webView.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptCookie(true); webView.addJavascriptInterface(new Bridge(), "AttendanceNative");
        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return !FloatingCallService.trusted(request.getUrl()); }
            @Override public void onPageFinished(WebView view, String url) { pageLoaded = true; deliverRoute(); }
        });
        // A call that runs in the page gets the microphone as in the floating call.
        webView.setWebChromeClient(new WebChromeClient() { @Override public void onPermissionRequest(PermissionRequest request) {
            FloatingCallService.answerPermissionRequest(MainActivity.this, request);
        }});
        setContentView(webView);
        pendingRoute = getIntent();
        webView.loadUrl("https://callapp.example/");
        requestRuntimePermissions();
        registerPhoneAccount();
    }

    /**
     * A notification tap or call action for the running activity arrives here (singleTop).
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); pendingRoute = intent; deliverRoute(); }

    @Override protected void onDestroy() {
        if (current.get() == this) current = new WeakReference<>(null);
        handler.removeCallbacksAndMessages(null);
        webView.removeJavascriptInterface("AttendanceNative"); webView.destroy();
        super.onDestroy();
    }

    /**
     * Called from the main thread and from TrackingService's worker thread; the status reaches the
     * page only while the activity exists.
     */
    public static void reportTrackingStatus(boolean active, String message) {
        MainActivity activity = current.get();
        if (activity != null) activity.evaluate("window.__hozoorinoTrackingStatus?.(" + active + "," + JSONObject.quote(message) + ")");
    }

    /**
     * Call actions go to the page's handleNativeVoipAction, the function the floating call also
     * calls; every other route opens that page section. The call's notification is cleared.
     */
    private void deliverRoute() {
        Intent intent = pendingRoute;
        if (!pageLoaded || intent == null) return;
        pendingRoute = null;
        String route = intent.getStringExtra("notification_route");
        String roomId = intent.getStringExtra("voip_room_id");
        if (route == null) return;
        if (!"voip".equals(route) || roomId == null) { evaluate("window.__hozoorinoOpenRoute?.(" + JSONObject.quote(route) + ")"); return; }
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null && intent.hasExtra("voip_notification_id")) manager.cancel(intent.getIntExtra("voip_notification_id", 0));
        evaluate("window.handleNativeVoipAction?.(" + JSONObject.quote(roomId) + "," + JSONObject.quote(intent.getStringExtra("voip_action")) + ","
                + JSONObject.quote(intent.getStringExtra("voip_call_kind")) + "," + JSONObject.quote(intent.getStringExtra("voip_nonce")) + ")");
    }

    private void evaluate(String script) { handler.post(() -> { if (webView != null) webView.evaluateJavascript(script, null); }); }

    private boolean hasMicrophone() { return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED; }

    /**
     * The microphone for calls, location for shift tracking and, from API 33, notifications.
     */
    private void requestRuntimePermissions() {
        List<String> wanted = new ArrayList<>(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) wanted.add(Manifest.permission.POST_NOTIFICATIONS);
        wanted.removeIf(permission -> checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        if (!wanted.isEmpty()) requestPermissions(wanted.toArray(new String[0]), PERMISSIONS_REQUEST);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == MEDIA_PERMISSION_REQUEST) evaluate("window.__hozoorinoMediaPermissionResult?.(" + hasMicrophone() + ")");
    }

    private void registerPhoneAccount() {
        try {
            TelecomManager telecom = getSystemService(TelecomManager.class);
            if (telecom != null) telecom.registerPhoneAccount(PhoneAccount.builder(HozoorinoConnectionService.handle(this), getString(R.string.app_name))
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED).build());
        } catch (RuntimeException exception) {
            Log.e(TAG, "Unable to register the phone account", exception);
        }
    }

    private void sendCallControl(Intent intent) { ContextCompat.startForegroundService(this, intent.setClass(this, FloatingCallService.class)); }

    /**
     * Signs with the biometric login key once the user has authenticated; the result, or why there
     * is none, goes back to the page.
     */
    private void authenticateAndSign(String message) {
        final Signature signature;
        try { signature = BiometricLoginKeyStore.newSignatureOperation(); } catch (Exception exception) { reportBiometric(false, "no-key"); return; }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) { reportBiometric(false, "unsupported"); return; }
        new BiometricPrompt.Builder(this).setTitle("ورود به حضورینو")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL).build()
                .authenticate(new BiometricPrompt.CryptoObject(signature), new CancellationSignal(), getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        try { reportBiometric(true, BiometricLoginKeyStore.signAuthenticated(signature, message)); } catch (Exception exception) { reportBiometric(false, "sign-failed"); }
                    }
                    @Override public void onAuthenticationError(int errorCode, CharSequence errorMessage) { reportBiometric(false, String.valueOf(errorMessage)); }
                });
    }

    private void reportBiometric(boolean signed, String value) { evaluate("window.__hozoorinoBiometricResult?.(" + signed + "," + JSONObject.quote(value) + ")"); }

    /**
     * Exposed to the page as AttendanceNative and called off the main thread; the device identity
     * methods come from DeviceBridge. The call audio methods are sent to FloatingCallService as its
     * control actions.
     */
    private final class Bridge extends FloatingCallService.DeviceBridge {
        /**
         * Video is answered false, as in the floating call; audio asks for the microphone when it
         * is not held yet and answers from onRequestPermissionsResult.
         */
        @JavascriptInterface public void requestVoipMediaPermissions(boolean video) { handler.post(() -> {
            if (!video && !hasMicrophone()) requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MEDIA_PERMISSION_REQUEST);
            else evaluate("window.__hozoorinoMediaPermissionResult?.(" + (!video && hasMicrophone()) + ")");
        }); }
        /**
         * Ending the call's audio stops the service, whose onDestroy restores the audio mode.
         */
        @JavascriptInterface public void setVoipAudioMode(boolean active) { if (active) sendCallControl(new Intent("keepalive")); else stopService(new Intent(MainActivity.this, FloatingCallService.class)); }
        @JavascriptInterface public void setVoipAudioRoute(String route) { sendCallControl(new Intent("audio_route").putExtra("audio_route", route)); }
        @JavascriptInterface public void setVoipMicrophoneMute(boolean muted) { sendCallControl(new Intent("audio_mute").putExtra("audio_mute", muted)); }
        @JavascriptInterface public void reportVoipMediaError(String source, String message, String stack) { Log.w(TAG, "Media unavailable: " + message); }
        @JavascriptInterface public void startTracking(String server, String trackingToken) {
            ContextCompat.startForegroundService(MainActivity.this, new Intent(MainActivity.this, TrackingService.class).setAction(TrackingService.ACTION_START)
                    .putExtra(TrackingService.EXTRA_SERVER, server).putExtra(TrackingService.EXTRA_TRACKING_TOKEN, trackingToken));
        }
        @JavascriptInterface public void stopTracking() { startService(new Intent(MainActivity.this, TrackingService.class).setAction(TrackingService.ACTION_STOP)); }
        @JavascriptInterface public String getBiometricPublicKey(boolean create) { try { return BiometricLoginKeyStore.publicKeyBase64Url(create); } catch (Exception exception) { return ""; } }
        @JavascriptInterface public boolean hasBiometricKey() { return BiometricLoginKeyStore.hasKey(); }
        @JavascriptInterface public void signBiometricLogin(String message) { handler.post(() -> authenticateAndSign(message)); }
        @JavascriptInterface public void dismissIncomingCall(String callId) { IncomingCallService.dismiss(MainActivity.this, callId); }
        /**
         * HozoorinoConnectionService reads call_id and caller from the top level of the extras.
         */
        @JavascriptInterface public void reportIncomingCall(String callId, String caller) {
            Bundle extras = new Bundle(); extras.putString("call_id", callId); extras.putString("caller", caller);
            try { getSystemService(TelecomManager.class).addNewIncomingCall(HozoorinoConnectionService.handle(MainActivity.this), extras); }
            catch (RuntimeException exception) { Log.e(TAG, "Unable to report the incoming call", exception); }
        }
    }
}
