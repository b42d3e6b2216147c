/*
 * Robolectric tests that launch MainActivity, take the PushBridge object its WebView exposes as
 * NGPushNative, and call it the way page script would. Each test starts from a fresh Activity
 * built in launch(), which also caches the bridge, the NotificationManager and its shadow. Results
 * are read back through Robolectric shadows: posted notifications, permission requests and started
 * intents. Some tests call PushKit or NextGenPushService directly and then read the effect through
 * the bridge, so they check that the bridge sees the same stored state those classes write.
 */
package com.ixbevia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private MainActivity activity;
  private PushBridge bridge;
  private NotificationManager nm;
  private ShadowNotificationManager notifications;

  /**
   * Takes the first child of the content frame. This works because onCreate hands the WebView
   * straight to setContentView, so wrapping it in a layout would break this cast. The interface
   * name must match the one MainActivity registers.
   */
  private static PushBridge bridgeOf(MainActivity activity) {
    WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    return (PushBridge) shadowOf(webView).getJavascriptInterface("NGPushNative");
  }

  @Before
  public void launch() {
    // setup() drives the Activity through create, start and resume, so onCreate has built the
    // WebView and bridge before the lookup below.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge = bridgeOf(activity);
    nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    notifications = shadowOf(nm);
  }

  @Test
  public void bridgeCreatesChannelsAndReadsTokenFromService() {
    assertNotNull(bridge);
    // Building the bridge is expected to leave exactly one channel per PushKit.CATEGORIES entry.
    assertEquals(PushKit.CATEGORIES.length, nm.getNotificationChannels().size());
    // With no token yet received, the getter reports an empty string rather than null.
    assertEquals("", bridge.getToken());
    bridge.register();
    bridge.requestToken();

    // The token goes to a separately built service instance after the bridge exists, so the bridge
    // must read it at call time rather than capture it when it is constructed.
    Robolectric.buildService(NextGenPushService.class).create().get().onNewToken("tok-1");
    assertEquals("tok-1", bridge.token());
    assertEquals("tok-1", bridge.getToken());
    assertTrue(bridge.tokenUpdatedAt() > 0);
  }

  @Test
  public void registerInfoReportsTheApp() throws Exception {
    // registerInfo returns JSON text. On a fresh run the token is empty, the timestamp is 0 and
    // permission is "denied" because POST_NOTIFICATIONS was never granted, while the app-wide
    // notification switch is still on.
    JSONObject info = new JSONObject(bridge.registerInfo());
    assertEquals("", info.getString("token"));
    assertEquals(0L, info.getLong("tokenUpdatedAt"));
    assertEquals("com.ixbevia.push", info.getString("package"));
    assertEquals("android-native", info.getString("platform"));
    assertEquals("denied", info.getString("permission"));
    assertTrue(info.getBoolean("notificationsEnabled"));
    assertEquals(2, info.getInt("pushKitVersion"));
    assertEquals(2, bridge.pushKitVersion());
    // categories() is expected to be the category names joined by commas in a fixed order.
    assertEquals("mail,leads,messages,calls,safety,weather-severe,alerts,updates-silent",
      bridge.categories());
  }

  @Test
  public void permissionIsAskedWithCode8OnlyUntilGranted() {
    assertEquals("denied", bridge.permissionState());
    assertEquals("denied", bridge.getPermissionState());
    // The request is pinned to request code 8 and exactly one permission.
    bridge.requestPermission();
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(8, asked.requestCode);
    assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);

    // Granting on the Application makes the permission visible to every Activity, so both state
    // getters switch to "granted".
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertEquals("granted", bridge.permissionState());
    assertEquals("granted", bridge.getPermissionState());
    // A second Activity is needed because the first still remembers its earlier request. With
    // nothing recorded here, requestNotifications is shown to skip asking once the permission is
    // held.
    MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridgeOf(second).requestNotifications();
    assertNull(shadowOf(second).getLastRequestedPermission());
  }

  @Test
  public void channelStateAndSettingsScreens() {
    assertTrue(bridge.notificationsEnabled());
    // Aliases resolve before the lookup: "email" reaches the mail channel at default importance,
    // and "updates" reaches a low-importance channel.
    assertEquals(NotificationManager.IMPORTANCE_DEFAULT, bridge.channelImportance("email"));
    assertEquals(NotificationManager.IMPORTANCE_LOW, bridge.channelImportance("updates"));
    // notificationsEnabled follows the app-wide switch, not any single channel.
    notifications.setNotificationsEnabled(false);
    assertFalse(bridge.notificationsEnabled());

    // getNextStartedActivity pops intents in launch order, so each read below takes the intent
    // from the open call just before it.
    bridge.openSettings();
    Intent app = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, app.getAction());
    assertEquals("com.ixbevia.push", app.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    bridge.openNotificationSettings();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS,
      shadowOf(activity).getNextStartedActivity().getAction());
    // "lead" is an alias, and the extra carries the resolved channel id, not the alias.
    bridge.openChannelSettings("lead");
    Intent channel = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
    assertEquals("ng_leads_v1", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
  }

  @Test
  public void showTestNotificationPostsPublicAlert() {
    assertTrue(bridge.showTestNotification());
    // The filter skips any group summary posted alongside the alert, so the test reaches the alert
    // itself.
    android.app.Notification n = notifications.getAllNotifications().stream()
      .filter(posted -> (posted.flags & android.app.Notification.FLAG_GROUP_SUMMARY) == 0)
      .findFirst().get();
    assertEquals(PushKit.CHANNEL_ID, n.getChannelId());
    assertEquals(android.app.Notification.VISIBILITY_PUBLIC, n.visibility);
    assertEquals("NextGen Push", n.extras.getString(android.app.Notification.EXTRA_TITLE));
  }

  @Test
  public void pendingDeepLinkIsHandedOutOnce() {
    // A deep link passed to show is stored as pending. The bridge hands it out once and then
    // returns "", so the page does not open it twice.
    PushKit.show(activity, "t", "b", "https://example.com/x", "d1", false);
    assertEquals("https://example.com/x", bridge.pendingDeepLink());
    assertEquals("", bridge.pendingDeepLink());
  }

  @Test
  public void clearBadgeResetsCountAndSummary() {
    // Two alerts with distinct event ids raise the "alerts" badge to 2. The shade then holds three
    // entries: the two alerts plus their group summary.
    PushKit.show(activity, "t", "b", null, "b1", false);
    PushKit.show(activity, "t", "b", null, "b2", false);
    assertEquals(2, bridge.badgeCount("alerts"));
    assertEquals(3, notifications.size());

    // The alias "alert" resolves to the same category. Clearing resets the count to 0 and removes
    // only the summary, so the count of posted notifications drops from 3 to 2.
    bridge.clearBadge("alert");
    assertEquals(0, bridge.badgeCount("alerts"));
    assertEquals(2, notifications.size());
  }
}
