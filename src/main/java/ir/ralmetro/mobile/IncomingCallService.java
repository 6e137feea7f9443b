/*
 * Runs an incoming call as a foreground service with a ringing, insistent call notification.
 * Static helpers wrap each request (incoming, answer, reject, dismiss) in an intent to this
 * service, and onStartCommand dispatches on the intent action. The active call id and notification
 * id are kept in the "incoming_call_state" preferences, which ignore duplicate rings and match
 * dismissals to the current call. A 50-second handler timeout, matched by the notification's own
 * timeout, ends unanswered calls. Answer and reject clear that state, cancel the notification and
 * start MainActivity or FloatingCallService, depending on the call kind.
 */
package ir.ralmetro.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

public final class IncomingCallService extends Service {
  /**
   * Sound and vibration settings take effect only when a channel is first created on a device.
   * Changes to ensureChannel therefore need a new id here.
   */
  private static final String CHANNEL = "voip_incoming_v3";
  /**
   * Used as the notification id when an intent carries none, and as dismiss's fallback when callId
   * is null.
   */
  static final int DEFAULT_ID = 48140;
  public static final String ACTION_REJECT = "ir.ralmetro.mobile.INCOMING_REJECT";
  public static final String ACTION_ANSWER = "ir.ralmetro.mobile.INCOMING_ANSWER";
  /**
   * Uses the main looper, so the timeout runnable runs on the main thread, as the service's own
   * callbacks do.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * The fields hold one call at a time. Every read() overwrites all of them, so the latest intent
   * decides which call later steps act on.
   */
  private String callId = ""; private String caller = ""; private String extension = "300"; private String nonce = ""; private String callKind = "group"; private boolean catalogCall; private int notificationId = DEFAULT_ID;

  /**
   * Starts a plain incoming call. No call_kind extra is added, so read() treats it as "group". The
   * expires_at extra is attached but never read in this service.
   */
  public static void startIncoming(Context context, String callId, String caller, String extension, String expiresAt, String nonce, int id) {
    Intent intent = new Intent(context, IncomingCallService.class).setAction("incoming")
      .putExtra("call_id", callId)
      .putExtra("caller", caller)
      .putExtra("extension", extension)
      .putExtra("expires_at", expiresAt)
      .putExtra("voip_nonce", nonce)
      .putExtra("notification_id", id);
    ContextCompat.startForegroundService(context, intent);
  }
  /**
   * This overload defaults the kind to "group".
   */
  public static void answer(Context context, String callId, String caller, String nonce, int id) { answer(context, callId, caller, nonce, id, "group"); }
  public static void answer(Context context, String callId, String caller, String nonce, int id, String kind) {
    Intent intent = new Intent(context, IncomingCallService.class).setAction(ACTION_ANSWER)
      .putExtra("call_id", callId).putExtra("caller", caller)
      .putExtra("voip_nonce", nonce).putExtra("notification_id", id)
      .putExtra("call_kind", kind);
    ContextCompat.startForegroundService(context, intent);
  }

  /**
   * Marks the call as "sip", so the notification actions and answer route to MainActivity instead
   * of back to this service.
   */
  public static void startSipIncoming(Context context, String callId, String caller, String extension, String nonce, int id) {
    Intent intent = new Intent(context, IncomingCallService.class).setAction("incoming")
      .putExtra("call_id", callId)
      .putExtra("caller", caller)
      .putExtra("extension", extension)
      .putExtra("voip_nonce", nonce)
      .putExtra("notification_id", id)
      .putExtra("call_kind", "sip");
    ContextCompat.startForegroundService(context, intent);
  }

  /**
   * The "catalog" kind sets catalogCall in read(), and doAnswer then opens MainActivity with call
   * kind "catalog".
   */
  public static void startCatalogIncoming(Context context, String callId, String caller, String extension, String expiresAt, String nonce, int id) {
    Intent intent = new Intent(context, IncomingCallService.class).setAction("incoming")
      .putExtra("call_id", callId)
      .putExtra("caller", caller)
      .putExtra("extension", extension)
      .putExtra("expires_at", expiresAt)
      .putExtra("voip_nonce", nonce)
      .putExtra("notification_id", id)
      .putExtra("call_kind", "catalog");
    ContextCompat.startForegroundService(context, intent);
  }

  /**
   * Prefers the notification id stored for the active call. With nothing stored it derives one
   * from the id's hash with the sign bit cleared. For example, a hash of -5 becomes 2147483643. A
   * null callId uses DEFAULT_ID. This is sent with startService rather than
   * startForegroundService, so the dismiss path does not call startForeground.
   */
  public static void dismiss(Context context, String callId) {
    int id = context.getSharedPreferences("incoming_call_state", MODE_PRIVATE)
      .getInt("notification_id", callId == null ? DEFAULT_ID : (callId.hashCode() & 0x7fffffff));
    Intent intent = new Intent(context, IncomingCallService.class).setAction("ir.ralmetro.mobile.INCOMING_DISMISS")
      .putExtra("call_id", callId).putExtra("notification_id", id);
    context.startService(intent);
  }

  public static void reject(Context context, String callId, int id) { reject(context, callId, id, "group"); }
  /**
   * Sent with startForegroundService, which is why onStartCommand calls startForeground before
   * handling ACTION_REJECT.
   */
  public static void reject(Context context, String callId, int id, String kind) {
    Intent intent = new Intent(context, IncomingCallService.class).setAction(ACTION_REJECT)
      .putExtra("call_id", callId).putExtra("notification_id", id)
      .putExtra("call_kind", kind);
    ContextCompat.startForegroundService(context, intent);
  }

  /**
   * Posted for 50 s when a call starts ringing. If neither answer nor reject removes it first, it
   * cancels the notification, clears the stored call and stops the service.
   */
  private final Runnable timeout = () -> { Log.i("HozoorinoCall", "timeout call_id=" + callId); cancelAndStop(); };

  /**
   * Every branch returns START_NOT_STICKY, so the system does not restart the service with a null
   * intent after killing it. The null check still covers that case.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null) { stopSelf(); return START_NOT_STICKY; }
    String action = intent.getAction();
    // Answer and reject arrive through startForegroundService, so startForeground must run before
    // the work, even though the notification is cancelled at once.
    if (ACTION_ANSWER.equals(action)) { read(intent); startForeground(notificationId, buildNotification()); doAnswer(); return START_NOT_STICKY; }
    if (ACTION_REJECT.equals(action)) { read(intent); startForeground(notificationId, buildNotification()); doReject(); return START_NOT_STICKY; }
    if ("ir.ralmetro.mobile.INCOMING_DISMISS".equals(action)) {
      String dismissed = intent.getStringExtra("call_id");
      // A dismiss naming a different call than the stored one leaves the stored state and any
      // ringing call alone, and stops only a service that holds no call. An empty id, or the
      // matching id, cancels the notification and clears the state.
      if (dismissed != null && !dismissed.isEmpty() && !dismissed.equals(getSharedPreferences("incoming_call_state", MODE_PRIVATE).getString("call_id", ""))) { if (callId.isEmpty()) stopSelf(); }
      else { read(intent); cancelAndStop(); }
      return START_NOT_STICKY;
    }

    // The remaining path is a new incoming call, and it needs a call id.
    String ringing = callId;
    read(intent); if (callId.isEmpty()) { stopSelf(); return START_NOT_STICKY; }
    String active = getSharedPreferences("incoming_call_state", MODE_PRIVATE).getString("call_id", "");
    // A second ring for the call that this service is already ringing is dropped, so the
    // notification and timeout are not restarted. A call stored by a service that is gone rings.
    if (callId.equals(active) && callId.equals(ringing)) { Log.i("HozoorinoCall", "duplicate ignored call_id=" + callId); return START_NOT_STICKY; }
    // Recording the call here is what lets the duplicate check and dismiss() recognise it later.
    // answer, reject and the timeout remove both keys.
    getSharedPreferences("incoming_call_state", MODE_PRIVATE).edit().putString("call_id", callId).putInt("notification_id", notificationId).apply();
    NotificationManager manager = getSystemService(NotificationManager.class); if (manager != null) ensureChannel(manager);
    // The handler timeout and the notification's setTimeoutAfter both use 50000 ms.
    // removeCallbacks first makes sure only one timeout is pending.
    startForeground(notificationId, buildNotification()); handler.removeCallbacks(timeout); handler.postDelayed(timeout, 50000); Log.i("HozoorinoCall", "ringing call_id=" + callId); return START_NOT_STICKY;
  }
  /**
   * Also normalises the values that later code relies on being non-null. catalogCall is true for
   * the "catalog" kind, or when the caller name contains a fixed marker word.
   */
  private void read(Intent intent) { callId = intent.getStringExtra("call_id"); caller = intent.getStringExtra("caller"); extension = intent.getStringExtra("extension"); nonce = intent.getStringExtra("voip_nonce"); callKind = intent.getStringExtra("call_kind"); notificationId = intent.getIntExtra("notification_id", DEFAULT_ID); if (callId == null) callId = ""; if (caller == null) caller = "تماس‌گیرنده ناشناس"; if (extension == null) extension = "300"; if (callKind == null) callKind = "group"; catalogCall = "catalog".equals(callKind) || caller.contains("کاتالوگ"); }
  /**
   * The request code is the call id's hash. Both the full-screen and content intents come from
   * this method, so they resolve to the same PendingIntent, and FLAG_UPDATE_CURRENT refreshes its
   * extras for the latest call.
   */
  private PendingIntent activityIntent() { Intent intent = new Intent(this, IncomingCallActivity.class).putExtra("call_id", callId).putExtra("caller", caller).putExtra("extension", extension).putExtra("voip_nonce", nonce).putExtra("notification_id", notificationId).putExtra("call_kind", callKind).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); return PendingIntent.getActivity(this, callId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); }
  /**
   * The request code hashes the call id together with the action, so the reject and answer
   * PendingIntents for one call stay separate. SIP calls get activity intents to MainActivity with
   * "accept" or "decline". Every other kind gets foreground-service intents back to this service
   * that carry all the call extras.
   */
  private PendingIntent action(String action) { if ("sip".equals(callKind)) { String route = ACTION_ANSWER.equals(action) ? "accept" : "decline"; Intent intent = new Intent(this, MainActivity.class).setAction("ir.ralmetro.mobile.VOIP_sip_" + route + "_" + callId).putExtra("notification_route", "voip").putExtra("voip_room_id", callId).putExtra("voip_call_kind", "sip").putExtra("voip_action", route).putExtra("voip_nonce", nonce).putExtra("voip_notification_id", notificationId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); return PendingIntent.getActivity(this, (callId + action).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); } Intent intent = new Intent(this, IncomingCallService.class).setAction(action).putExtra("call_id", callId).putExtra("caller", caller).putExtra("extension", extension).putExtra("voip_nonce", nonce).putExtra("notification_id", notificationId).putExtra("call_kind", callKind); return PendingIntent.getForegroundService(this, (callId + action).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); }
  /**
   * The two actions always map reject to "decline" and answer to "accept" through action(). The
   * full-screen intent shows IncomingCallActivity over the lock screen when the system allows it.
   */
  private Notification buildNotification() {
    Notification.Builder b = new Notification.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.ic_stat_hozoorino)
      .setContentTitle("تماس ورودی حضورینو")
      .setContentText(caller + " · داخلی " + extension)
      .setCategory(Notification.CATEGORY_CALL)
      .setPriority(Notification.PRIORITY_MAX)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setOngoing(true).setAutoCancel(false)
      .setFullScreenIntent(activityIntent(), true)
      .setContentIntent(activityIntent())
      .addAction(new Notification.Action.Builder(null, "رد تماس", action(ACTION_REJECT)).build())
      .addAction(new Notification.Action.Builder(null, "پاسخ", action(ACTION_ANSWER)).build())
      .setTimeoutAfter(50000);
    Notification n = b.build();
    // FLAG_INSISTENT makes the ringtone repeat until the notification is cancelled or the user
    // interacts with it. It is set on the built object because it is applied directly to the
    // notification's flags.
    n.flags |= Notification.FLAG_INSISTENT;
    return n;
  }
  /**
   * Called only on the incoming path. The pattern waits 0 ms, then vibrates 500, pauses 250,
   * vibrates 500, pauses 250 and vibrates 800. The sound uses the default ringtone with ringtone
   * usage.
   */
  private void ensureChannel(NotificationManager manager) { NotificationChannel c = new NotificationChannel(CHANNEL, "تماس‌های ورودی حضورینو", NotificationManager.IMPORTANCE_HIGH); c.setDescription("زنگ تماس داخلی ۳۰۰"); c.enableVibration(true); c.setVibrationPattern(new long[] { 0,500,250,500,250,800 }); c.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()); manager.createNotificationChannel(c); }
  /**
   * Clearing the stored call first means a later ring with the same id is not treated as a
   * duplicate. SIP and catalog calls open MainActivity with their kind, action and nonce. Other
   * calls use the floating overlay service when overlay permission is granted. Without it they
   * open MainActivity with an intent that carries no nonce or kind. Failures are only logged, and
   * the service stops either way.
   */
  private void doAnswer() { getSharedPreferences("incoming_call_state", MODE_PRIVATE).edit().remove("call_id").remove("notification_id").apply(); cancelNotification(); handler.removeCallbacks(timeout); try { if ("sip".equals(callKind)) { Intent open = new Intent(this, MainActivity.class).setAction("ir.ralmetro.mobile.VOIP_sip_accept_" + callId).putExtra("notification_route", "voip").putExtra("voip_room_id", callId).putExtra("voip_call_kind", "sip").putExtra("voip_action", "accept").putExtra("voip_nonce", nonce).putExtra("voip_notification_id", notificationId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); startActivity(open); Log.i("HozoorinoCall", "SIP answer routed to WebView call_id=" + callId); stopSelf(); return; } if (catalogCall) { Intent open = new Intent(this, MainActivity.class).setAction("ir.ralmetro.mobile.VOIP_catalog_accept_" + callId).putExtra("notification_route", "voip").putExtra("voip_room_id", callId).putExtra("voip_call_kind", "catalog").putExtra("voip_action", "accept").putExtra("voip_nonce", nonce).putExtra("voip_notification_id", notificationId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); startActivity(open); Log.i("HozoorinoCall", "catalog answer routed to SIP UI call_id=" + callId); stopSelf(); return; } Intent overlay = new Intent(this, FloatingCallService.class).setAction("accept").putExtra("voip_room_id", callId).putExtra("voip_nonce", nonce).putExtra("voip_notification_id", notificationId).putExtra("caller_name", caller); if (!Settings.canDrawOverlays(this)) { Intent open = new Intent(this, MainActivity.class).setAction("ir.ralmetro.mobile.VOIP_accept_" + callId).putExtra("notification_route", "voip").putExtra("voip_room_id", callId).putExtra("voip_action", "accept").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); startActivity(open); } else { ContextCompat.startForegroundService(this, overlay); } Log.i("HozoorinoCall", "answer call_id=" + callId); } catch (Exception e) { Log.e("HozoorinoCall", "answer failed", e); } stopSelf(); }
  /**
   * Every kind, SIP included, is reported to MainActivity as a "decline" route with the call's
   * kind and nonce. The call id is part of the intent action.
   */
  private void doReject() { getSharedPreferences("incoming_call_state", MODE_PRIVATE).edit().remove("call_id").remove("notification_id").apply(); cancelNotification(); handler.removeCallbacks(timeout); Intent open = new Intent(this, MainActivity.class).setAction("ir.ralmetro.mobile.VOIP_decline_" + callId).putExtra("notification_route", "voip").putExtra("voip_room_id", callId).putExtra("voip_call_kind", callKind).putExtra("voip_action", "decline").putExtra("voip_nonce", nonce).putExtra("voip_notification_id", notificationId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); startActivity(open); Log.i("HozoorinoCall", "reject call_id=" + callId); stopSelf(); }
  private void cancelNotification() { NotificationManager manager = getSystemService(NotificationManager.class); if (manager != null) manager.cancel(notificationId); }
  /**
   * Shared by the timeout and the dismiss path. Unlike doAnswer and doReject, it starts nothing
   * else.
   */
  private void cancelAndStop() { cancelNotification(); getSharedPreferences("incoming_call_state", MODE_PRIVATE).edit().remove("call_id").remove("notification_id").apply(); stopSelf(); }
  /**
   * Removes the pending timeout, so it cannot run after the service is gone, and takes the call
   * notification and its stored state down with the service.
   */
  @Override public void onDestroy() { handler.removeCallbacksAndMessages(null); cancelNotification(); getSharedPreferences("incoming_call_state", MODE_PRIVATE).edit().remove("call_id").remove("notification_id").apply(); super.onDestroy(); }
  @Override public IBinder onBind(Intent intent) { return null; }
}
