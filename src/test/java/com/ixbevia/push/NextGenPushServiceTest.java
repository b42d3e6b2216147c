/*
 * Robolectric tests for NextGenPushService. Each test creates a fresh service, feeds it tokens or
 * RemoteMessage objects, and checks both the notifications it posts and what PushKit keeps in its
 * SharedPreferences file. Posted notifications are found under the hash code of their event id,
 * which the tests treat as the posting id. This ties data keys, aliases and the legacy flags to
 * concrete channels, visibility and badge numbers.
 */
package com.ixbevia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NextGenPushServiceTest {
  private NextGenPushService service;
  private ShadowNotificationManager notifications;
  private SharedPreferences prefs;

  @Before
  public void startService() {
    service = Robolectric.buildService(NextGenPushService.class).create().get();
    notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
    prefs = service.getSharedPreferences(PushKit.PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Builds the message from a flat key, value, key, value list of strings in a Bundle. A list of
   * odd length throws on its last key.
   */
  private static RemoteMessage message(String... keyValues) {
    Bundle bundle = new Bundle();
    for (int i = 0; i < keyValues.length; i += 2) bundle.putString(keyValues[i], keyValues[i + 1]);
    return new RemoteMessage(bundle);
  }

  /**
   * Fails with the event id in the message when nothing was posted under eventId.hashCode().
   */
  private Notification posted(String eventId) {
    Notification n = notifications.getNotification(eventId.hashCode());
    assertNotNull("no notification for " + eventId, n);
    return n;
  }

  @Test
  public void manifestRoutesMessagingEventToTheService() {
    // Resolving the FCM messaging action within this package must find exactly this service, which
    // proves the manifest declares it with that intent filter.
    Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage("com.ixbevia.push");
    List<ResolveInfo> found = service.getPackageManager().queryIntentServices(event, 0);
    assertEquals(1, found.size());
    assertEquals(NextGenPushService.class.getName(), found.get(0).serviceInfo.name);
  }

  @Test
  public void onNewTokenStoresTokenAndTimeAndRefusesEmpty() {
    service.onNewToken("token-1");
    // The empty token must be refused and must not overwrite "token-1".
    service.onNewToken("");
    assertEquals("token-1", PushKit.token(service));
    assertTrue(PushKit.tokenUpdatedAt(service) > 0);
  }

  @Test
  public void dataKeysMapOntoTheNotification() {
    // The visibility " Public " is expected to be trimmed and case-folded. The "estimate" category
    // maps to the leads channel with CATEGORY_REMINDER, group "crew" becomes "ng_crew", and badge
    // "7" sets both the notification number and the stored leads count.
    service.onMessageReceived(message("title", "Roof estimate", "body", "Call back today",
      "deepLink", "https://example.com/leads/9", "eventId", "e1", "category", "estimate",
      "group", "crew", "visibility", " Public ", "badge", "7", "critical", "true", "silent", "1"));

    Notification n = posted("e1");
    assertEquals("Roof estimate", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Call back today", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("ng_leads_v1", n.getChannelId());
    assertEquals(Notification.CATEGORY_REMINDER, n.category);
    assertEquals("ng_crew", n.getGroup());
    assertEquals(Notification.VISIBILITY_PUBLIC, n.visibility);
    assertEquals(7, n.number);
    assertTrue((n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
    assertEquals("https://example.com/leads/9", prefs.getString(PushKit.KEY_PENDING_DEEP_LINK, ""));
    assertEquals(7, PushKit.badgeCount(service, "leads"));
  }

  @Test
  public void legacyPrivateFlagAndBadBadgeCountUpByOne() {
    // In the legacy "private" flag, "0" means public and "1" means private. A missing or
    // unparsable badge raises the shared category count by one, so p0 shows 1 and p1 shows 2.
    service.onMessageReceived(message("title", "a", "eventId", "p0", "private", "0", "badge", "many"));
    service.onMessageReceived(message("title", "b", "eventId", "p1", "private", "1"));

    assertEquals(Notification.VISIBILITY_PUBLIC, posted("p0").visibility);
    assertEquals(1, posted("p0").number);
    assertEquals(Notification.VISIBILITY_PRIVATE, posted("p1").visibility);
    assertEquals(2, posted("p1").number);
  }

  @Test
  public void notificationBlockFillsTitleAndBodyWhenDataHasNoTitle() {
    // With gcm.n.e set and no data "title", the title and body come from the gcm.n keys, and
    // gcm.n.body wins over the data "body". The "weather" category resolves to the severe-weather
    // channel.
    service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Storm", "gcm.n.body",
      "Hail at 5pm", "body", "data body", "eventId", "n1", "category", "weather"));

    Notification n = posted("n1");
    assertEquals("Storm", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Hail at 5pm", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("ng_weather_severe_v1", n.getChannelId());
  }

  @Test
  public void otaMessagePostsNothing() {
    // A message with type "ota" posts nothing at all, not even a summary, even though it carries a
    // title and event id.
    service.onMessageReceived(message("type", "ota", "title", "Update", "eventId", "o1"));
    assertEquals(0, notifications.size());
  }
}
