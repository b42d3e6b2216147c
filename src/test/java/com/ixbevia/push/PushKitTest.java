/*
 * Robolectric tests that call PushKit directly with the application Context. They cover channel
 * creation and category aliases, suppression of repeated event ids, routing for critical and
 * silent messages, visibility and redaction, group summaries, and the bounded store of seen event
 * ids. The show helper fills a Payload, posts it, and returns whatever was posted under the event
 * id's hash code. Group summaries are looked up under the hash of "ng-summary-" plus the group
 * key.
 */
package com.ixbevia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushKitTest {
  private Context ctx;
  private NotificationManager nm;
  private ShadowNotificationManager notifications;
  private SharedPreferences prefs;

  @Before
  public void setUp() {
    ctx = RuntimeEnvironment.getApplication();
    nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    notifications = shadowOf(nm);
    prefs = ctx.getSharedPreferences(PushKit.PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Returns null when show posted nothing under that event id.
   */
  private Notification show(String eventId, String category, String group, boolean critical,
                            String visibility, String body) {
    PushKit.Payload p = new PushKit.Payload();
    p.title = "T"; p.body = body; p.eventId = eventId; p.category = category; p.group = group;
    p.critical = critical; p.visibility = visibility;
    PushKit.show(ctx, p);
    return notifications.getNotification(eventId.hashCode());
  }

  @Test
  public void everyCategoryAndAliasPostsOnItsOwnChannel() {
    // ensureAllChannels must create every category's channel and nothing extra.
    PushKit.ensureAllChannels(ctx);
    for (String cat : PushKit.CATEGORIES) assertNotNull(cat, nm.getNotificationChannel(PushKit.channelIdFor(cat)));
    assertEquals(PushKit.CATEGORIES.length, nm.getNotificationChannels().size());

    // Each pair is an input category and its expected channel. Aliases, padded mixed-case names
    // and "ota" map to specific channels, while unknown and null categories fall back to
    // realtime_alerts_v1.
    String[][] cases = {
      {"mail", "ng_mail_v1"}, {"email", "ng_mail_v1"}, {"lead", "ng_leads_v1"},
      {"chat", "ng_messages_v1"}, {"missed-call", "ng_calls_v1"}, {"safety", "ng_safety_v1"},
      {" Severe-Weather ", "ng_weather_severe_v1"}, {"ota", "ng_updates_silent_v1"},
      {"alerts", "realtime_alerts_v1"}, {"unknown", "realtime_alerts_v1"}, {null, "realtime_alerts_v1"},
    };
    for (int i = 0; i < cases.length; i++) {
      // Event ids c0 to c10 are distinct so duplicate suppression cannot drop a case. The category
      // string labels any failure.
      Notification n = show("c" + i, cases[i][0], null, false, "public", "b");
      assertEquals(cases[i][0], cases[i][1], n.getChannelId());
    }
  }

  @Test
  public void repeatedEventIdPostsOnceAndKeepsFirstLinkAndCount() {
    PushKit.Payload p = new PushKit.Payload();
    p.eventId = "dup"; p.category = "leads"; p.deepLink = "https://example.com/a";
    PushKit.show(ctx, p);
    p.deepLink = "https://example.com/b";
    // Reposting the same eventId is dropped whole. No third notification appears, the first link
    // stays pending, and the leads badge stays at 1 (read through the alias "lead").
    PushKit.show(ctx, p);

    assertEquals(2, notifications.size()); // the notification and its group summary
    assertEquals("https://example.com/a", prefs.getString(PushKit.KEY_PENDING_DEEP_LINK, ""));
    assertEquals(1, PushKit.badgeCount(ctx, "lead"));
  }

  @Test
  public void criticalMovesOnlyLowerImportanceCategoriesToAlertsChannel() {
    // Critical moves mail and updates to CHANNEL_ID but leaves leads on its own channel. A
    // critical safety message gets CATEGORY_ALARM.
    assertEquals(PushKit.CHANNEL_ID, show("m", "mail", null, true, "public", "b").getChannelId());
    assertEquals(PushKit.CHANNEL_ID, show("u", "updates", null, true, "public", "b").getChannelId());
    assertEquals("ng_leads_v1", show("l", "leads", null, true, "public", "b").getChannelId());
    assertEquals(Notification.CATEGORY_ALARM, show("s", "safety", null, true, "public", "b").category);
  }

  @Test
  public void silentPayloadAndItsSummaryPostOnTheLowUpdatesChannel() {
    PushKit.Payload p = new PushKit.Payload();
    // With no group set, the summary is keyed by the category "messages". Both it and the message
    // go to the silent updates channel.
    p.eventId = "quiet"; p.category = "messages"; p.silent = true;
    PushKit.show(ctx, p);
    assertEquals("ng_updates_silent_v1", notifications.getNotification("quiet".hashCode()).getChannelId());
    assertEquals("ng_updates_silent_v1", notifications.getNotification("ng-summary-messages".hashCode()).getChannelId());
  }

  @Test
  public void privateNotificationCarriesRedactedPublicVersion() {
    // Private visibility attaches a public version titled with the category's display name "Mail"
    // instead of the message text. Public visibility attaches none, and "secret" maps to
    // VISIBILITY_SECRET.
    Notification priv = show("p", "mail", null, false, "private", "secret text");
    assertEquals(Notification.VISIBILITY_PRIVATE, priv.visibility);
    assertEquals("Mail", priv.publicVersion.extras.getString(Notification.EXTRA_TITLE));
    assertNull(show("q", "mail", null, false, "public", "b").publicVersion);
    assertEquals(Notification.VISIBILITY_SECRET, show("r", "mail", null, false, "secret", "b").visibility);
  }

  @Test
  public void groupSummaryHoldsLatestFiveLines() {
    for (int i = 1; i <= 6; i++) show("g" + i, "leads", "crew", false, "public", "line " + i);

    Notification summary = notifications.getNotification(("ng-summary-crew").hashCode());
    CharSequence[] lines = summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
    assertEquals(5, lines.length);
    assertEquals("T: line 2", lines[0].toString());
    assertEquals("T: line 6", lines[4].toString());
    assertEquals("6 new leads", summary.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
    assertEquals("ng_crew", summary.getGroup());
  }

  @Test
  public void convenienceShowPostsOnAlertsChannel() {
    // When the final flag is true, the notification is expected to post as private on the alerts
    // channel. Its tap intent must open MainActivity with the link in the ng_deep_link extra.
    PushKit.show(ctx, "Alarm", "Door open", "https://example.com/door", "a1", true);

    Notification n = notifications.getNotification("a1".hashCode());
    assertEquals(PushKit.CHANNEL_ID, n.getChannelId());
    assertEquals("Alarm", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(Notification.VISIBILITY_PRIVATE, n.visibility);
    assertEquals("https://example.com/door", prefs.getString(PushKit.KEY_PENDING_DEEP_LINK, ""));
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals("https://example.com/door", tap.getStringExtra("ng_deep_link"));
  }

  @Test
  public void dedupForgetsOnlyTheOldestIds() {
    // All 300 fresh ids are accepted. id299 and id150 are still remembered, but id0 is accepted
    // again, so the store evicts oldest first and keeps somewhere between 150 and 299 ids. Empty
    // ids are accepted every time, so they are never recorded.
    for (int i = 0; i < 300; i++) assertTrue(PushKit.markEventSeen(ctx, "id" + i));
    assertFalse(PushKit.markEventSeen(ctx, "id299"));
    assertFalse(PushKit.markEventSeen(ctx, "id150"));
    assertTrue(PushKit.markEventSeen(ctx, "id0"));
    assertTrue(PushKit.markEventSeen(ctx, ""));
    assertTrue(PushKit.markEventSeen(ctx, ""));
  }
}
