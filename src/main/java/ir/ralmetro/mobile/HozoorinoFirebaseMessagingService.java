/*
 * Turns each Firebase push into either a native incoming-call start or a posted notification. The
 * data category selects the kind: voip-catalog, sip-incoming and voip-call count as calls,
 * marketer-routes counts as a route reminder, and anything else is a secretariat item. SIP invites
 * with a valid call_id, and other calls with a valid room_id, store a fresh action nonce in shared
 * preferences keyed by that id and go to IncomingCallService. Everything else becomes a
 * notification that opens MainActivity with a route extra, and its channel is created just before
 * posting.
 */
package ir.ralmetro.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.UUID;

public final class HozoorinoFirebaseMessagingService extends FirebaseMessagingService {
    private static final String CHANNEL_ID = "secretariat";
    private static final String VOIP_CHANNEL_ID = "voip_calls_v2";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A missing data category leaves every flag false, so the message is treated as a
        // secretariat notification.
        final String rawCategory = message.getData().get("category");
        final boolean catalogCall =
                "voip-catalog".equals(rawCategory);
        final boolean sipIncomingCall =
                "sip-incoming".equals(rawCategory);
        final boolean voipCall = catalogCall || sipIncomingCall
                || "voip-call".equals(rawCategory);
        final String route = message.getData().getOrDefault(
                "route",
                "secretariat");
        final boolean marketerRoute =
                "marketer-routes".equals(rawCategory);
        final String selectedChannel = voipCall
                ? VOIP_CHANNEL_ID
                : marketerRoute ? "marketer_routes" : CHANNEL_ID;
        // Title and body come from the notification payload when one is present and from the data
        // map otherwise; the two sources are never mixed.
        final RemoteMessage.Notification incoming = message.getNotification();
        String title = incoming == null
                ? message.getData().get("title")
                : incoming.getTitle();
        // The catalog title is applied before the generic default, because otherwise an empty
        // catalog title would already have become the generic one.
        if (catalogCall && (title == null || title.trim().isEmpty()))
            title = "تماس کاتالوگ حضورینو";
        String body = incoming == null
                ? message.getData().get("body")
                : incoming.getBody();
        if (title == null || title.trim().isEmpty()) title = "حضورینو";
        if (body == null || body.trim().isEmpty()) {
            body = marketerRoute
                    ? "برای این ماه مسیرهای بازدیدنشده دارید. برای مشاهده وارد حضورینو شوید."
                    : "یک مورد تازه در دبیرخانه دارید. برای مشاهده وارد سامانه شوید.";
        }

        final NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Without a notification manager nothing further runs, including the call routing below.
        if (manager == null) return;
        ensureChannel(manager, selectedChannel);

        final Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Call notifications always open the voip route and marketer reminders the attendance
        // route. All others use the data route, which defaults to secretariat.
        open.putExtra("notification_route",
                voipCall ? "voip"
                        : marketerRoute ? "attendance" : route);
        // Intent equality ignores extras, so with FLAG_UPDATE_CURRENT every notification with the
        // same request code shares one PendingIntent whose route extra is refreshed to the newest.
        // The separate code keeps marketer reminders apart from the rest.
        final PendingIntent pending = PendingIntent.getActivity(
                this,
                marketerRoute ? 2402 : 2401,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE
        );
        // Masking with 0x7fffffff keeps the id non-negative, so a hash of -5 becomes 2147483643. A
        // repeated message id therefore replaces its earlier notification.
        final int id = message.getMessageId() == null
                ? (int) (System.currentTimeMillis() & 0x7fffffff)
                : message.getMessageId().hashCode() & 0x7fffffff;
        // SIP invite pushes are handed to the native incoming-call service
        // unless their expiry has already passed.
        final String sipCallId = message.getData().get("call_id");
        // The call id must be 8 to 96 letters, digits, underscores, dots or hyphens. A
        // sip-incoming push that fails this check may still be routed by room_id below.
        if (sipIncomingCall && sipCallId != null &&
                sipCallId.matches("[A-Za-z0-9_.-]{8,96}")) {
            final String expiresRaw =
                    message.getData().get("expires_at");
            try {
                long expires = Long.parseLong(
                        expiresRaw == null ? "0" : expiresRaw);
                // Values below 100000000000 are read as seconds and scaled to milliseconds, so 5
                // becomes 5000. A zero, negative or missing expiry never counts as expired.
                if (expires > 0 && expires < 100_000_000_000L)
                    expires *= 1000L;
                if (expires > 0 && System.currentTimeMillis() >= expires) {
                    Log.i(
                            "HozoorinoFCM",
                            "expired SIP invite ignored call_id=" +
                                    sipCallId
                    );
                    return;
                }
            } catch (NumberFormatException ignored) {
                // Malformed optional expiry must not drop a fresh invite.
            }
            // Derived from the call id, so repeated pushes for one call reuse the same
            // notification id.
            final int notificationId = sipCallId.hashCode() & 0x7fffffff;
            final String nonce = UUID.randomUUID().toString();
            // Writing the nonce replaces any earlier one for this call id, so only the newest
            // push's nonce is kept; apply writes asynchronously.
            getSharedPreferences(
                    "voip_notification_actions",
                    MODE_PRIVATE
            ).edit().putString(sipCallId, nonce).apply();
            // The extension defaults to 300, and the caller falls back to the title.
            final String extension = message.getData()
                    .getOrDefault("extension", "300");
            IncomingCallService.startSipIncoming(
                    this,
                    sipCallId,
                    message.getData()
                            .getOrDefault("caller", title),
                    extension,
                    nonce,
                    notificationId
            );
            Log.i(
                    "HozoorinoFCM",
                    "SIP incoming routed to native service call_id=" +
                        sipCallId +
                        " extension=" + extension
            );
            return;
        }

        final String roomId = message.getData().get("room_id");
        // Room ids are 12 to 80 letters, digits, underscores or hyphens, with no dots. Unlike the
        // SIP branch, the expiry is passed on as text without checking, and the notification id
        // comes from the message id.
        if (voipCall && roomId != null &&
                roomId.matches("[A-Za-z0-9_-]{12,80}")) {
            // Store a one-time nonce for this call's actions, then hand the
            // call to the native incoming-call service.
            final String nonce = UUID.randomUUID().toString();
            getSharedPreferences(
                    "voip_notification_actions",
                    MODE_PRIVATE
            ).edit().putString(roomId, nonce).apply();
            final String extension = message.getData()
                    .getOrDefault("extension", "300");
            final String expiresAt = message.getData()
                    .getOrDefault("expires_at", "");
            // Catalog calls and ordinary calls go to different start methods with the same
            // arguments.
            if (catalogCall) {
                IncomingCallService.startCatalogIncoming(
                        this,
                        roomId,
                        title,
                        extension,
                        expiresAt,
                        nonce,
                        id
                );
            } else {
                IncomingCallService.startIncoming(
                        this,
                        roomId,
                        title,
                        extension,
                        expiresAt,
                        nonce,
                        id
                );
            }
            Log.i(
                    "HozoorinoFCM",
                    "incoming call routed to native service call_id=" +
                        roomId +
                        " extension=" + extension
            );
            return;
        }
        // Reached by non-call messages and by calls whose ids failed validation. Because the
        // builder takes a channel, the channel's importance rather than setPriority decides how
        // prominently the notification is shown.
        final Notification.Builder builder = new Notification.Builder(this, selectedChannel)
                .setSmallIcon(R.drawable.ic_stat_hozoorino)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setCategory(
                        voipCall
                                ? Notification.CATEGORY_CALL
                                : Notification.CATEGORY_MESSAGE
                )
                .setPriority(Notification.PRIORITY_HIGH);
        if (voipCall && !catalogCall && roomId != null &&
                roomId.matches("[A-Za-z0-9_-]{12,80}")) {
            final String nonce = UUID.randomUUID().toString();
            getSharedPreferences(
                    "voip_notification_actions",
                    MODE_PRIVATE
            ).edit().putString(roomId, nonce).apply();
            builder.setTimeoutAfter(45_000)
                    .addAction(new Notification.Action.Builder(
                            null,
                            "رد تماس",
                            callAction(roomId, nonce, "decline", id, false, "")
                    ).build())
                    .addAction(new Notification.Action.Builder(
                            null,
                            "پاسخ",
                            callAction(
                                    roomId,
                                    nonce,
                                    "accept",
                                    id,
                                    !title.contains("تصویری"),
                                    message.getData().get("caller_name")
                            )
                    ).build());
            builder.setFullScreenIntent(pending, true);
        } else if (catalogCall) {
            // A catalog call whose room id failed validation still appears as a full-screen call
            // alert that expires after 45 seconds.
            builder.setTimeoutAfter(45_000)
                    .setFullScreenIntent(pending, true);
        }
        // Posting with an id that is already shown replaces that notification.
        manager.notify(id, builder.build());
    }

    private PendingIntent callAction(
            String roomId,
            String nonce,
            String action,
            int notificationId,
            boolean audioOnly,
            String callerName
    ) {
        if ("accept".equals(action) && audioOnly &&
                Settings.canDrawOverlays(this) &&
                checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
                        android.content.pm.PackageManager.PERMISSION_GRANTED) {
            final Intent overlay = new Intent(this, FloatingCallService.class);
            overlay.setAction("accept_" + roomId);
            overlay.putExtra("voip_room_id", roomId);
            overlay.putExtra("voip_nonce", nonce);
            overlay.putExtra("voip_notification_id", notificationId);
            overlay.putExtra("caller_name", callerName);
            return PendingIntent.getForegroundService(
                    this,
                    (roomId + action).hashCode(),
                    overlay,
                    PendingIntent.FLAG_UPDATE_CURRENT |
                            PendingIntent.FLAG_IMMUTABLE
            );
        }
        final Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction("ir.ralmetro.mobile.VOIP_" +
                action + "_" + roomId);
        intent.putExtra("notification_route", "voip");
        intent.putExtra("voip_room_id", roomId);
        intent.putExtra("voip_action", action);
        intent.putExtra("voip_nonce", nonce);
        intent.putExtra("voip_notification_id", notificationId);
        return PendingIntent.getActivity(
                this,
                (roomId + action).hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT |
                        PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Called before every post. Each channel id gets its own name and description, and all
     * channels use high importance.
     */
    private void ensureChannel(
            NotificationManager manager,
            String channelId
    ) {
        final NotificationChannel channel = new NotificationChannel(
                channelId,
                VOIP_CHANNEL_ID.equals(channelId)
                        ? "تماس\u200cهای وویپ"
                        : "marketer_routes".equals(channelId)
                            ? "یادآوری مسیرهای بازاریابی"
                            : getString(R.string.fcm_channel_name),
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription(
                VOIP_CHANNEL_ID.equals(channelId)
                        ? "اعلان تماس صوتی و تصویری حضورینو"
                        : "marketer_routes".equals(channelId)
                            ? "یادآوری مسیرهای بازدیدنشده\u0654 این ماه"
                            : getString(R.string.fcm_channel_description)
        );
        // Only the VoIP channel rings. It vibrates with a pattern of wait 0, buzz 350, pause 180
        // and buzz 350 milliseconds, and it plays the default ringtone with ringtone usage.
        if (VOIP_CHANNEL_ID.equals(channelId)) {
            channel.enableVibration(true);
            channel.setVibrationPattern(
                    new long[]{0, 350, 180, 350}
            );
            channel.setSound(
                    RingtoneManager.getDefaultUri(
                            RingtoneManager.TYPE_RINGTONE
                    ),
                    new AudioAttributes.Builder()
                            .setUsage(
                                    AudioAttributes.USAGE_NOTIFICATION_RINGTONE
                            )
                            .setContentType(
                                    AudioAttributes.CONTENT_TYPE_SONIFICATION
                            )
                            .build()
            );
        }
        // Creating a channel that already exists updates its name and description but keeps the
        // sound and vibration it was first created with, so changing those needs a new channel id.
        manager.createNotificationChannel(channel);
    }
}
