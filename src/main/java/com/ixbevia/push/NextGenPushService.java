/*
 * Receives FCM token refreshes and messages. Tokens go straight to PushKit storage. Each message
 * not of type "ota" is copied field by field into a PushKit.Payload, with fallbacks from the
 * notification block and legacy keys, and then posted through PushKit.show.
 */
package com.ixbevia.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * FirebaseMessagingService that turns incoming FCM messages into PushKit
 * notifications and stores refreshed tokens.
 */
public class NextGenPushService extends FirebaseMessagingService {

  @Override
  public void onNewToken(String token) {
    PushKit.saveToken(this, token);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> d = message.getData();
    // OTA messages are ignored.
    if ("ota".equals(d.get("type"))) return;

    PushKit.Payload p = new PushKit.Payload();
    p.title = d.get("title");
    p.body = d.get("body");
    // When the data map has no usable title, both title and body come from the notification block,
    // replacing any body from the data map.
    if ((p.title == null || p.title.isEmpty()) && message.getNotification() != null) {
      p.title = message.getNotification().getTitle();
      p.body = message.getNotification().getBody();
    }
    p.deepLink = d.get("deepLink");
    p.eventId = d.get("eventId");
    p.category = d.get("category");
    p.group = d.get("group");

    // Visibility: explicit "visibility" field wins, legacy "private" 0/1 still honored.
    String vis = d.get("visibility");
    // Example: " Public " becomes "public". Without a "visibility" field, "private" set to "1" or
    // "0" decides, and with neither the Payload default of private stays.
    if (vis != null && !vis.isEmpty()) p.visibility = vis.trim().toLowerCase();
    else if ("1".equals(d.get("private"))) p.visibility = "private";
    else if ("0".equals(d.get("private"))) p.visibility = "public";

    // Badge: explicit number wins; -1 means "increment count by one".
    try {
      // A missing badge keeps the default -1, and a non-numeric one falls back to -1, so the
      // category count just increments by one.
      if (d.get("badge") != null) p.badge = Integer.parseInt(d.get("badge"));
    } catch (NumberFormatException e) { p.badge = -1; }
    // Only the exact strings "1" and "true" set these flags.
    p.critical = "1".equals(d.get("critical")) || "true".equals(d.get("critical"));
    p.silent = "1".equals(d.get("silent")) || "true".equals(d.get("silent"));

    PushKit.show(this, p);
  }
}
