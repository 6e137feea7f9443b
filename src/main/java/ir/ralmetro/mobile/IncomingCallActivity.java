/*
 * Shows a full-screen incoming-call screen that can appear over the lock screen and wake the
 * display. It fills its fields from the launching intent and builds its layout in code. Each tap,
 * or the back key, hands the user's choice on and then closes the screen. SIP calls are sent
 * straight to MainActivity as a VOIP route intent. All other kinds go back to IncomingCallService
 * through its static answer and reject helpers. A new intent for the running screen re-reads the
 * extras and rebuilds the layout.
 */
package ir.ralmetro.mobile;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class IncomingCallActivity extends Activity {
  /**
   * These fields mirror the extras the service puts on its full-screen intent. callKind starts as
   * "group", but read() overwrites it, even with null, so each use falls back to "group" when it
   * is null.
   */
  private String callId; private String caller; private String extension; private String nonce; private String callKind = "group"; private int notificationId;
  /**
   * On API 27 and up the two Activity setters put the screen over the keyguard and wake the
   * display. The window flags cover older releases. FLAG_KEEP_SCREEN_ON keeps the display lit for
   * as long as this window is shown.
   */
  @Override public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { setShowWhenLocked(true); setTurnScreenOn(true); } getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON); read(getIntent()); render(); }
  /**
   * The service's intent uses SINGLE_TOP and CLEAR_TOP, so a second call can arrive here rather
   * than in a new instance. setIntent makes getIntent() return the latest call, and render()
   * replaces the whole content view.
   */
  @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); read(intent); render(); }
  /**
   * Falls back to the service's own default notification id, DEFAULT_ID. A blank or
   * whitespace-only caller gets a fixed fallback label, and a missing extension becomes "300".
   */
  private void read(Intent intent) { callId = intent.getStringExtra("call_id"); caller = intent.getStringExtra("caller"); extension = intent.getStringExtra("extension"); nonce = intent.getStringExtra("voip_nonce"); callKind = intent.getStringExtra("call_kind"); notificationId = intent.getIntExtra("notification_id", IncomingCallService.DEFAULT_ID); if (caller == null || caller.trim().isEmpty()) caller = "تماس‌گیرنده ناشناس"; if (extension == null) extension = "300"; }
  /**
   * A height of 0 with weight 1 gives the title and the name equal halves of the space above the
   * button row, and width 0 with weight 1 splits the row
   * between the two buttons. The clicks call finish() only after the choice is handed on. On API
   * 34 and up, if full-screen intents are not allowed, an extra button opens the system setting
   * page for this package.
   */
  private void render() { LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER); root.setPadding(40,60,40,60); root.setBackgroundColor(0xffffffff); TextView title = new TextView(this); title.setText("تماس ورودی حضورینو"); title.setTextSize(24); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); title.setTextColor(0xff8d1c24); title.setGravity(Gravity.CENTER); root.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1)); TextView name = new TextView(this); name.setText(caller + "\nداخلی " + extension); name.setTextSize(25); name.setTextColor(0xff222222); name.setGravity(Gravity.CENTER); root.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1)); LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER); row.setPadding(0,30,0,0); Button decline = new Button(this); decline.setText("رد تماس"); decline.setTextColor(0xffffffff); decline.setBackgroundColor(0xffb0182b); decline.setOnClickListener(v -> { if ("sip".equals(callKind)) routeSipAction("decline"); else IncomingCallService.reject(this, callId, notificationId, callKind == null ? "group" : callKind); finish(); }); Button accept = new Button(this); accept.setText("پاسخ"); accept.setTextColor(0xffffffff); accept.setBackgroundColor(0xff17885e); accept.setOnClickListener(v -> { if ("sip".equals(callKind)) routeSipAction("accept"); else IncomingCallService.answer(this, callId, caller, nonce, notificationId, callKind == null ? "group" : callKind); finish(); }); row.addView(decline, new LinearLayout.LayoutParams(0,110,1)); row.addView(accept, new LinearLayout.LayoutParams(0,110,1)); root.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,150)); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { NotificationManager nm = getSystemService(NotificationManager.class); if (nm != null && !nm.canUseFullScreenIntent()) { Button grant = new Button(this); grant.setText("فعال‌سازی نمایش تمام‌صفحه تماس"); grant.setOnClickListener(v -> startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + getPackageName())))); root.addView(grant, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,100)); } } setContentView(root); }

  /**
   * Builds the same MainActivity intent that the service's action() and doAnswer() build for SIP
   * calls, so MainActivity gets the same extras on every path. NEW_TASK is left out because this
   * is started from an activity.
   */
  private void routeSipAction(String action) {
    Intent open = new Intent(this, MainActivity.class)
      .setAction("ir.ralmetro.mobile.VOIP_sip_" + action + "_" + callId)
      .putExtra("notification_route", "voip")
      .putExtra("voip_room_id", callId)
      .putExtra("voip_call_kind", "sip")
      .putExtra("voip_action", action)
      .putExtra("voip_nonce", nonce)
      .putExtra("voip_notification_id", notificationId)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(open);
  }

  /**
   * Leaving with back counts as a decline, routed the same way as the decline button, before the
   * activity closes.
   */
  @Override public void onBackPressed() {
    if ("sip".equals(callKind)) routeSipAction("decline");
    else IncomingCallService.reject(this, callId, notificationId, callKind == null ? "group" : callKind);
    super.onBackPressed();
  }
}
