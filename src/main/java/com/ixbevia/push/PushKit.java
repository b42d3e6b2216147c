/*
 * Centralizes notification logic shared by the FCM service and the WebView bridge. Category
 * strings from payloads are normalized to a fixed list, each with its own Android channel id. All
 * state (FCM token and its save time, per-category badge counts, recent event ids, a pending deep
 * link and summary lines per group) lives in the one SharedPreferences file named by PREFS. show()
 * is the main path: it ensures channels exist, drops duplicate event ids, records the deep link
 * and badge count, posts the notification, then refreshes an inbox-style group summary. The bridge
 * reads and clears the same keys through these constants.
 */
package com.ixbevia.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared push-notification helpers: per-category channels, token storage,
 * permission and settings helpers, per-category badges, event dedup and
 * grouped notifications with an inbox-style summary.
 */
public final class PushKit {

  /** Bridge contract version reported to the web page. */
  public static final int PUSH_KIT_VERSION = 2;

  // ── Categories: one Android channel each ──
  public static final String CAT_MAIL = "mail";
  public static final String CAT_LEADS = "leads";
  public static final String CAT_SAFETY = "safety";
  public static final String CAT_WEATHER = "weather-severe";
  public static final String CAT_MESSAGES = "messages";
  public static final String CAT_CALLS = "calls";
  /**
   * This category's channel is created with low importance, no vibration and no badge, and show()
   * treats every post in it as silent.
   */
  public static final String CAT_UPDATES = "updates-silent";
  public static final String CAT_ALERTS = "alerts";             // default/catch-all

  /** All categories, in display order. */
  public static final String[] CATEGORIES = new String[]{
    CAT_MAIL, CAT_LEADS, CAT_MESSAGES, CAT_CALLS,
    CAT_SAFETY, CAT_WEATHER, CAT_ALERTS, CAT_UPDATES
  };

  // Channel used for the alerts category and for critical escalations.
  public static final String CHANNEL_ID = "realtime_alerts_v1";

  // ── SharedPreferences keys ──
  public static final String PREFS = "nextgen_native_push";
  /**
   * saveToken writes the token and its save time in epoch millis together; token() and
   * tokenUpdatedAt() return "" and 0 when nothing was saved.
   */
  public static final String KEY_TOKEN = "fcm_token";
  public static final String KEY_TOKEN_AT = "fcm_token_at";
  /**
   * show() overwrites this whenever a payload carries a deep link, so only the latest link
   * survives until PushBridge.pendingDeepLink removes it.
   */
  public static final String KEY_PENDING_DEEP_LINK = "pending_deep_link";

  private PushKit() {}

  // ── Category resolution ──

  /** Normalize any type string from a payload/deep link to a known category. */
  public static String normalizeCategory(String raw) {
    // Null and any unrecognized value fall back to the alerts catch-all.
    if (raw == null) return CAT_ALERTS;
    String c = raw.trim().toLowerCase();
    // Exact category names are matched first, then aliases. Example: " Severe-Weather " trims and
    // lowercases to "severe-weather", which is not a category name but is an alias of CAT_WEATHER.
    for (String k : CATEGORIES) if (k.equals(c)) return k;
    if (c.equals("weather") || c.equals("severe-weather")) return CAT_WEATHER;
    if (c.equals("lead") || c.equals("estimate")) return CAT_LEADS;
    if (c.equals("message") || c.equals("chat")) return CAT_MESSAGES;
    if (c.equals("call") || c.equals("missed-call")) return CAT_CALLS;
    // Here "ota" maps to the silent updates lane.
    if (c.equals("update") || c.equals("updates") || c.equals("ota")) return CAT_UPDATES;
    if (c.equals("email")) return CAT_MAIL;
    return CAT_ALERTS;
  }

  public static String channelIdFor(String category) {
    String cat = normalizeCategory(category);
    // Alerts use the shared CHANNEL_ID; the other categories get a derived id. Example:
    // "weather-severe" becomes "ng_weather_severe_v1", and "alerts" becomes "realtime_alerts_v1".
    if (CAT_ALERTS.equals(cat)) return CHANNEL_ID;
    return "ng_" + cat.replace('-', '_') + "_v1";
  }

  private static String channelName(String category) {
    switch (normalizeCategory(category)) {
      case CAT_MAIL: return "Mail";
      case CAT_LEADS: return "New leads";
      case CAT_MESSAGES: return "Messages";
      case CAT_CALLS: return "Calls";
      case CAT_SAFETY: return "Safety alerts";
      case CAT_WEATHER: return "Severe weather";
      case CAT_UPDATES: return "Updates (silent)";
      default: return "Realtime alerts";
    }
  }

  private static String channelDescription(String category) {
    switch (normalizeCategory(category)) {
      case CAT_MAIL: return "New email";
      case CAT_LEADS: return "New estimate requests and phone leads";
      case CAT_MESSAGES: return "Chat and text messages";
      case CAT_CALLS: return "Incoming and missed calls";
      case CAT_SAFETY: return "SOS and safety events from your circle";
      case CAT_WEATHER: return "Severe weather warnings for your area";
      case CAT_UPDATES: return "Silent app update notices — never makes a sound";
      default: return "Important alerts from this app";
    }
  }

  /** Default Android importance for each category's channel. */
  private static int channelImportance(String category) {
    switch (normalizeCategory(category)) {
      // Updates is the only LOW channel and mail the only DEFAULT one; every other category is
      // HIGH, which decides whether show() reroutes critical payloads.
      case CAT_UPDATES: return NotificationManager.IMPORTANCE_LOW;
      case CAT_MAIL: return NotificationManager.IMPORTANCE_DEFAULT;
      default: return NotificationManager.IMPORTANCE_HIGH;
    }
  }

  // ── Channel bootstrap ──

  /** Create every category channel that doesn't exist yet. */
  public static void ensureAllChannels(Context ctx) {
    // Channels exist only from API 26; on older versions show() sets priority on each notification
    // instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = nm(ctx);
    if (nm == null) return;
    List<NotificationChannel> toCreate = new ArrayList<>();
    for (String cat : CATEGORIES) {
      String id = channelIdFor(cat);
      if (nm.getNotificationChannel(id) != null) continue; // skip existing channels
      // Name, description and importance apply only at creation; channels that already exist keep
      // whatever settings they have.
      NotificationChannel ch = new NotificationChannel(
        id, channelName(cat), channelImportance(cat));
      ch.setDescription(channelDescription(cat));
      boolean silentLane = CAT_UPDATES.equals(cat);
      ch.enableVibration(!silentLane);
      // Pattern values are wait, vibrate, pause, vibrate in milliseconds: two 120 ms pulses 60 ms
      // apart.
      if (!silentLane) ch.setVibrationPattern(new long[]{0, 120, 60, 120});
      ch.setShowBadge(!silentLane);
      // Every channel starts private on the lock screen; show() can still attach a redacted public
      // version to each notification.
      ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      toCreate.add(ch);
    }
    // When every channel already exists, nothing is created.
    if (!toCreate.isEmpty()) nm.createNotificationChannels(toCreate);
  }

  /** Same as ensureAllChannels; the flag is ignored. */
  public static void ensureChannel(Context ctx, boolean requestPermissionHint) {
    ensureAllChannels(ctx);
  }

  // ── Token persistence ──

  public static void saveToken(Context ctx, String token) {
    // Null or empty tokens are ignored, so they never overwrite a stored token.
    if (token == null || token.isEmpty()) return;
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
      .putString(KEY_TOKEN, token)
      .putLong(KEY_TOKEN_AT, System.currentTimeMillis())
      .apply();
  }

  public static String token(Context ctx) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getString(KEY_TOKEN, "");
  }

  public static long tokenUpdatedAt(Context ctx) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getLong(KEY_TOKEN_AT, 0L);
  }

  // ── Permission + settings helpers ──

  /** granted | denied | not_required (pre-Android-13 installs). */
  public static String permissionState(Context ctx) {
    // Below API 33 there is no runtime notification permission to check.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return "not_required";
    return ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
      == PackageManager.PERMISSION_GRANTED ? "granted" : "denied";
  }

  /** App-level notification switch as reported by NotificationManager. */
  public static boolean notificationsEnabled(Context ctx) {
    NotificationManager nm = nm(ctx);
    // Before API 24 areNotificationsEnabled is unavailable, so notifications are reported enabled
    // whenever the manager exists.
    return nm != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || nm.areNotificationsEnabled());
  }

  /** Channel importance int, or -1 if the channel doesn't exist yet. */
  public static int channelImportance(Context ctx, String category) {
    // Without channels (before API 26) a fixed IMPORTANCE_DEFAULT is reported. Unlike the private
    // overload, which returns creation defaults, this reads the live channel, including user
    // changes.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return NotificationManager.IMPORTANCE_DEFAULT;
    NotificationManager nm = nm(ctx);
    if (nm == null) return -1;
    NotificationChannel ch = nm.getNotificationChannel(channelIdFor(category));
    return ch == null ? -1 : ch.getImportance();
  }

  /** Whole-app notification settings screen. */
  public static Intent appNotificationSettingsIntent(Context ctx) {
    Intent intent;
    // API 26+ opens the app's notification screen; older versions open the app details page
    // addressed by a package: URI.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
    } else {
      intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        .setData(android.net.Uri.parse("package:" + ctx.getPackageName()));
    }
    // NEW_TASK allows starting the screen from a Context that is not an Activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }

  /** Per-category channel screen (Android 8+); falls back to app settings. */
  public static Intent channelSettingsIntent(Context ctx, String category) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return appNotificationSettingsIntent(ctx);
    Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
      .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName())
      .putExtra(Settings.EXTRA_CHANNEL_ID, channelIdFor(category));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }

  // ── Per-category badge counts (in-drawer badges) ──

  public static int badgeCount(Context ctx, String category) {
    // Counts live under "badge_" plus the normalized category, so aliases such as "lead" and
    // "leads" share one counter.
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getInt("badge_" + normalizeCategory(category), 0);
  }

  public static void clearBadge(Context ctx, String category) {
    String cat = normalizeCategory(category);
    SharedPreferences sp =
      ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Resets the count and drops the stored summary lines under the category name, then cancels
    // the summary notification whose id derives from that same name.
    sp.edit().putInt("badge_" + cat, 0).remove("group_lines_" + cat).apply();
    NotificationManager nm = nm(ctx);
    if (nm != null) nm.cancel(summaryId(cat));
  }

  // ── Event dedup guard (replay/duplicate safety) ──

  /** Returns false if the event id was already seen; keeps a bounded list of recent ids. */
  public static synchronized boolean markEventSeen(Context ctx, String eventId) {
    // Payloads without an event id are never deduplicated.
    if (eventId == null || eventId.isEmpty()) return true;
    SharedPreferences sp =
      ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // The method is synchronized on the class, so two calls in this process cannot both pass the
    // check for the same id.
    String seen = sp.getString("seen_event_ids", "");
    // Each id is stored wrapped in newlines, so a lookup matches whole ids only: "\n12\n" does not
    // match inside "\n112\n".
    String needle = "\n" + eventId + "\n";
    if (seen.contains(needle)) return false;
    seen += needle;
    int lines = 0;
    for (int i = 0; i < seen.length(); i++) if (seen.charAt(i) == '\n') lines++;
    // Each stored id adds two newline characters; while the counter is above 402, text is cut from
    // the front, which drops the oldest ids first.
    while (lines > 402) {
      int cut = seen.indexOf('\n', 1);
      if (cut < 0) break;
      seen = seen.substring(cut);
      lines -= 2;
    }
    // apply() writes to disk asynchronously but updates the in-memory value at once, so the next
    // call sees the new list.
    sp.edit().putString("seen_event_ids", seen).apply();
    return true;
  }

  private static NotificationManager nm(Context ctx) {
    return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  private static int summaryId(String group) {
    // Derives a fixed id from the group key, so reposting a group's summary replaces the earlier
    // one.
    return ("ng-summary-" + group).hashCode();
  }

  // ── Show a notification ──

  /** Payload from any source (FCM data map, local test, etc). */
  public static final class Payload {
    /**
     * show() turns a null or empty title into "NextGen" and a null body into "".
     */
    public String title;
    public String body;
    public String deepLink;
    /**
     * Drives dedup, the PendingIntent request code and the notification id; when empty, dedup is
     * skipped and the id comes from the clock.
     */
    public String eventId;
    public String category;        // one of the CAT_* categories (or legacy type)
    public String group;           // thread/group key; defaults to category
    /**
     * parseVisibility treats any value other than "public" or "secret" as private.
     */
    public String visibility = "private"; // private | public | secret
    public int badge = -1;         // -1 => increment count for category by 1
    public boolean critical;       // moves off lower-importance channels to the alerts channel
    public boolean silent;         // alert only once, low priority
  }

  /**
   * Convenience overload that always posts in the alerts category, with privateScreen choosing
   * private or public visibility.
   */
  public static void show(Context ctx, String title, String body,
                          String deepLink, String eventId, boolean privateScreen) {
    Payload p = new Payload();
    p.title = title; p.body = body; p.deepLink = deepLink; p.eventId = eventId;
    p.category = CAT_ALERTS;
    p.visibility = privateScreen ? "private" : "public";
    show(ctx, p);
  }

  public static void show(Context ctx, Payload p) {
    final String category = normalizeCategory(p.category);
    // The silent lane covers payloads marked silent and every payload in the updates category.
    final boolean silentLane = p.silent || CAT_UPDATES.equals(category);
    ensureAllChannels(ctx);
    // Dedup runs before any preference write, so a duplicate leaves the deep link and badge count
    // untouched.
    if (!markEventSeen(ctx, p.eventId)) return; // duplicate delivery — drop
    SharedPreferences sp =
      ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

    // Queue the deep link; PushBridge.pendingDeepLink() hands it out once.
    if (p.deepLink != null && !p.deepLink.isEmpty())
      sp.edit().putString(KEY_PENDING_DEEP_LINK, p.deepLink).apply();

    // Per-category badge count.
    final int count = p.badge >= 0 ? p.badge : (badgeCount(ctx, category) + 1);
    // Example: with badge -1 and a stored count of 3 the count becomes 4, while an explicit badge
    // of 0 resets it. The count also feeds setNumber and the summary text.
    sp.edit().putInt("badge_" + category, count).apply();

    // Without an explicit group, notifications are grouped by category.
    final String group = (p.group == null || p.group.isEmpty()) ? category : p.group;
    final String title = p.title == null || p.title.isEmpty() ? "NextGen" : p.title;
    final String body = p.body == null ? "" : p.body;
    final int visibility = parseVisibility(p.visibility);

    // Critical payloads move off lower-importance channels to the alerts channel; other silent-lane
    // payloads post on the LOW updates channel.
    String channelId = channelIdFor(silentLane && !p.critical ? CAT_UPDATES : category);
    // Only mail (DEFAULT) and updates (LOW) are below HIGH, so a critical mail or update
    // notification goes to realtime_alerts_v1 while other categories keep their channel.
    if (p.critical && channelImportance(category) < NotificationManager.IMPORTANCE_HIGH)
      channelId = CHANNEL_ID;

    Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    // If the package has no launcher activity, a bare MAIN intent scoped to the package is used.
    if (launch == null) launch = new Intent(Intent.ACTION_MAIN).setPackage(ctx.getPackageName());
    // SINGLE_TOP with CLEAR_TOP brings back a running instance of the launch activity rather than
    // stacking a new one.
    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
      | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    if (p.deepLink != null && p.deepLink.startsWith("https://"))
      launch.setData(android.net.Uri.parse(p.deepLink));
    // Extras are always set, as empty strings when the values are absent, so they are never null.
    launch.putExtra("ng_deep_link", p.deepLink == null ? "" : p.deepLink);
    launch.putExtra("ng_event_id", p.eventId == null ? "" : p.eventId);
    launch.putExtra("ng_category", category);

    int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
    // FLAG_IMMUTABLE exists from API 23 and is required on API 31+, where each PendingIntent must
    // declare whether it is mutable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) piFlags |= PendingIntent.FLAG_IMMUTABLE;
    // The request code is the hash of the event id, or of the title when there is none; distinct
    // codes keep separate PendingIntents, and FLAG_UPDATE_CURRENT refreshes the extras when a code
    // repeats.
    PendingIntent pi = PendingIntent.getActivity(ctx,
      ((p.eventId == null || p.eventId.isEmpty()) ? title : p.eventId).hashCode(),
      launch, piFlags);

    int icon = ctx.getApplicationInfo().icon;
    // Falls back to a system icon when the application declares none, because a small icon is
    // required.
    if (icon == 0) icon = android.R.drawable.ic_dialog_info;

    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? new Notification.Builder(ctx, channelId)
      : new Notification.Builder(ctx);
    b.setSmallIcon(icon)
     .setContentTitle(title)
     .setContentText(body)
     .setStyle(new Notification.BigTextStyle().bigText(body))
     .setCategory(notificationCategory(category, p.critical))
     .setVisibility(visibility)
     .setAutoCancel(true)
     .setGroup("ng_" + group)
     .setNumber(count)
     .setOnlyAlertOnce(silentLane)
     .setContentIntent(pi);
    // setBadgeIconType exists only from API 26.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      b.setBadgeIconType(Notification.BADGE_ICON_SMALL);
    } else {
      // Before API 26 there is no channel, so priority and default sound and vibration are set per
      // notification: LOW for silent, MAX for critical, otherwise HIGH.
      int priority = silentLane ? Notification.PRIORITY_LOW
        : (p.critical ? Notification.PRIORITY_MAX : Notification.PRIORITY_HIGH);
      b.setPriority(priority);
      if (!silentLane) b.setDefaults(Notification.DEFAULT_ALL);
    }

    // Private notifications get a redacted lock-screen version that shows only the channel name
    // and a generic line.
    if (visibility == Notification.VISIBILITY_PRIVATE) {
      Notification.Builder pub = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(ctx, channelId)
        : new Notification.Builder(ctx);
      pub.setSmallIcon(icon)
         .setContentTitle(channelName(category))
         .setContentText("Open the app for details");
      b.setPublicVersion(pub.build());
    }

    NotificationManager nm = nm(ctx);
    if (nm == null) return;
    // The mask keeps the clock-based id non-negative. An event id always hashes to the same value,
    // so a repost with the same id replaces the earlier notification.
    final int id = (p.eventId == null || p.eventId.isEmpty())
      ? (int) (System.currentTimeMillis() & Integer.MAX_VALUE)
      : p.eventId.hashCode();
    nm.notify(id, b.build());

    // The summary reuses the content PendingIntent, so tapping it opens the same target as the
    // latest notification.
    postSummary(ctx, nm, category, group, count, title, body,
      visibility, silentLane, pi, icon);
  }

  private static int parseVisibility(String visibility) {
    if ("public".equals(visibility)) return Notification.VISIBILITY_PUBLIC;
    if ("secret".equals(visibility)) return Notification.VISIBILITY_SECRET;
    return Notification.VISIBILITY_PRIVATE;
  }

  private static String notificationCategory(String category, boolean critical) {
    // Receives an already normalized category; safety maps to ALARM only when critical.
    switch (category) {
      case CAT_CALLS: return Notification.CATEGORY_CALL;
      case CAT_MESSAGES:
      case CAT_MAIL: return Notification.CATEGORY_MESSAGE;
      case CAT_SAFETY: return critical ? Notification.CATEGORY_ALARM : Notification.CATEGORY_ERROR;
      case CAT_LEADS: return Notification.CATEGORY_REMINDER;
      default: return Notification.CATEGORY_STATUS;
    }
  }

  /**
   * InboxStyle group summary — one collapsed row per group that keeps the
   * latest five lines, persisted in SharedPreferences.
   */
  private static void postSummary(Context ctx, NotificationManager nm, String category,
                                  String group, int count, String title, String body,
                                  int visibility, boolean silentLane,
                                  PendingIntent pi, int icon) {
    SharedPreferences sp =
      ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Lines are stored per group, joined by newlines, so a body that contains newlines counts as
    // several lines.
    String prefKey = "group_lines_" + group;
    String lines = sp.getString(prefKey, "");
    String line = body.isEmpty() ? title : (title + ": " + body);
    lines = lines.isEmpty() ? line : (lines + "\n" + line);
    String[] arr = lines.split("\n");
    // Example: five stored lines plus the new one make six, so the loop keeps indexes 1 to 5, the
    // latest five.
    if (arr.length > 5) {
      StringBuilder sb = new StringBuilder();
      for (int i = arr.length - 5; i < arr.length; i++) {
        if (sb.length() > 0) sb.append('\n');
        sb.append(arr[i]);
      }
      lines = sb.toString();
      arr = lines.split("\n");
    }
    sp.edit().putString(prefKey, lines).apply();

    // Example: a count of 3 in leads gives the summary text "3 new leads".
    Notification.InboxStyle style = new Notification.InboxStyle()
      .setSummaryText(count + " " + channelName(category).toLowerCase());
    for (String l : arr) style.addLine(l);

    // The summary uses the category's own channel, or the updates channel in the silent lane, even
    // when a critical notification was rerouted to the alerts channel.
    Notification.Builder sb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
      ? new Notification.Builder(ctx, channelIdFor(silentLane ? CAT_UPDATES : category))
      : new Notification.Builder(ctx);
    // setOnlyAlertOnce keeps each repost of the summary from alerting again.
    sb.setSmallIcon(icon)
      .setContentTitle(channelName(category))
      .setContentText(count + " new")
      .setStyle(style)
      .setGroup("ng_" + group)
      .setGroupSummary(true)
      .setVisibility(visibility)
      .setNumber(count)
      .setOnlyAlertOnce(true)
      .setAutoCancel(true)
      .setContentIntent(pi);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) sb.setBadgeIconType(Notification.BADGE_ICON_SMALL);
    nm.notify(summaryId(group), sb.build());
  }
}
