/*
 * Exposes push helpers to a WebView page through @JavascriptInterface methods, most of which
 * delegate to PushKit with the bridge's Activity as Context. Both constructors create every
 * notification channel and start an asynchronous token fetch. When the fetch succeeds, the token
 * is saved and, if a WebView is attached, passed to the page's window.NGPushNativeToken callback.
 * Getters that find no token start another fetch, so the page learns the new token through that
 * callback rather than from the return value.
 */
package com.ixbevia.push;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * JavaScript bridge exposing push token, permission, channel and badge
 * helpers to a WebView.
 */
public class PushBridge {
  private final Activity activity;
  /**
   * Null until supplied by the constructor or setWebView; while null, fetched tokens are stored
   * but not forwarded to the page.
   */
  private WebView webView;

  public PushBridge(Activity activity) {
    this.activity = activity;
    PushKit.ensureAllChannels(activity);
    fetchToken();
  }

  public PushBridge(Activity activity, WebView webView) {
    this.activity = activity;
    this.webView = webView;
    PushKit.ensureAllChannels(activity);
    fetchToken();
  }

  /** Optional: lets us re-fire NGPushNativeToken once a fresh token lands. */
  public void setWebView(WebView webView) { this.webView = webView; }

  /** Requests the FCM token through reflection and stores it when it arrives. */
  public void fetchToken() {
    try {
      // Firebase Messaging is reached by reflection, so when its classes are absent the lookup
      // throws, the outer catch swallows it and no token is fetched.
      Class<?> fm = Class.forName("com.google.firebase.messaging.FirebaseMessaging");
      Object inst = fm.getMethod("getInstance").invoke(null);
      Object task = fm.getMethod("getToken").invoke(inst);
      Class<?> listenerType = Class.forName("com.google.android.gms.tasks.OnCompleteListener");
      // A dynamic Proxy implements the Task OnCompleteListener interface; it acts only on
      // onComplete with one argument and returns null for every call.
      Object listener = java.lang.reflect.Proxy.newProxyInstance(
        listenerType.getClassLoader(), new Class<?>[]{ listenerType }, (proxy, m, args) -> {
          if ("onComplete".equals(m.getName()) && args != null && args.length == 1) {
            try {
              Object t = args[0];
              Boolean ok = (Boolean) t.getClass().getMethod("isSuccessful").invoke(t);
              if (Boolean.TRUE.equals(ok)) {
                Object token = t.getClass().getMethod("getResult").invoke(t);
                // Empty or non-String results are dropped, matching saveToken's own refusal of
                // empty tokens.
                if (token instanceof String && !((String) token).isEmpty()) {
                  PushKit.saveToken(ctx(), (String) token);
                  notifyJsToken((String) token);
                }
              }
            } catch (Exception ignore) {}
          }
          return null;
        });
      task.getClass().getMethod("addOnCompleteListener", listenerType).invoke(task, listener);
    } catch (Exception ignore) { /* Firebase Messaging not available */ }
  }

  /** Passes a fresh token to the page's NGPushNativeToken callback. */
  private void notifyJsToken(String token) {
    if (webView == null || token == null) return;
    // JSONObject.quote turns the token into an escaped string literal, and the && guard makes the
    // call do nothing when the page defines no callback.
    final String js = "window.NGPushNativeToken&&window.NGPushNativeToken(" + org.json.JSONObject.quote(token) + ")";
    // evaluateJavascript must run on the UI thread, while bridge methods are invoked on a WebView
    // background thread.
    activity.runOnUiThread(() -> {
      try { webView.evaluateJavascript(js, null); } catch (Exception ignore) {}
    });
  }

  @JavascriptInterface
  public String getToken() {
    String t = PushKit.token(ctx());
    // With no stored token this returns "" at once; the asynchronous fetch delivers the token
    // later through NGPushNativeToken.
    if (t == null || t.isEmpty()) fetchToken();
    return t == null ? "" : t;
  }

  @JavascriptInterface
  public String getPermissionState() {
    String s = PushKit.permissionState(ctx());
    // Unlike permissionState(), which returns the raw value, this maps the pre-Android-13
    // "not_required" to "granted".
    return "not_required".equals(s) ? "granted" : s;
  }

  @JavascriptInterface
  public void requestPermission() { requestNotifications(); }

  @JavascriptInterface
  public void register() { fetchToken(); }

  @JavascriptInterface
  public void requestToken() { fetchToken(); }

  @JavascriptInterface
  public void openSettings() { openNotificationSettings(); }

  /** Posts a local test notification on the alerts channel. */
  @JavascriptInterface
  public boolean showTestNotification() {
    try {
      PushKit.Payload p = new PushKit.Payload();
      CharSequence app = ctx().getPackageManager().getApplicationLabel(
        ctx().getApplicationInfo());
      // Falls back to "NextGen" when the package manager gives no label.
      p.title = app == null ? "NextGen" : app.toString();
      p.body = "Test notification — notifications are working on this device.";
      p.category = PushKit.CAT_ALERTS;
      p.visibility = "public";
      // The millisecond suffix gives each test a fresh id, so the dedup check in PushKit.show does
      // not drop a repeated test.
      p.eventId = "local-test-" + System.currentTimeMillis();
      PushKit.show(ctx(), p);
      return true;
    } catch (Exception e) { return false; }
  }

  private android.content.Context ctx() {
    return activity;
  }

  @JavascriptInterface
  public int pushKitVersion() { return PushKit.PUSH_KIT_VERSION; }

  @JavascriptInterface
  public String token() { return PushKit.token(ctx()); }

  @JavascriptInterface
  public long tokenUpdatedAt() { return PushKit.tokenUpdatedAt(ctx()); }

  @JavascriptInterface
  public String permissionState() { return PushKit.permissionState(ctx()); }

  @JavascriptInterface
  public boolean notificationsEnabled() { return PushKit.notificationsEnabled(ctx()); }

  @JavascriptInterface
  public int channelImportance(String category) {
    return PushKit.channelImportance(ctx(), category);
  }

  @JavascriptInterface
  public void requestNotifications() {
    // Always refresh the token; the runtime permission is only asked for on Android 13+.
    fetchToken();
    // Below API 33 there is no runtime notification permission, and on 33+ nothing is asked when
    // it is already granted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
    android.content.Context ctx = ctx();
    if (ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED) return;
    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        // Request code 8 tags the result delivered to the Activity's onRequestPermissionsResult;
        // the request is posted to the UI thread.
        activity.requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 8);
      }
    });
  }

  @JavascriptInterface
  public void openNotificationSettings() {
    // Exceptions, such as no activity handling the settings intent, are swallowed so the page sees
    // no error.
    try { activity.startActivity(PushKit.appNotificationSettingsIntent(ctx())); }
    catch (Exception ignore) {}
  }

  @JavascriptInterface
  public void openChannelSettings(String category) {
    try { activity.startActivity(PushKit.channelSettingsIntent(ctx(), category)); }
    catch (Exception ignore) {}
  }

  @JavascriptInterface
  public String pendingDeepLink() {
    android.content.SharedPreferences sp =
      ctx().getSharedPreferences(PushKit.PREFS, android.content.Context.MODE_PRIVATE);
    String link = sp.getString(PushKit.KEY_PENDING_DEEP_LINK, "");
    // Read and clear: a queued link is handed out once, and later calls return "" until
    // PushKit.show queues another.
    if (!link.isEmpty()) sp.edit().remove(PushKit.KEY_PENDING_DEEP_LINK).apply();
    return link;
  }

  @JavascriptInterface
  public int badgeCount(String category) { return PushKit.badgeCount(ctx(), category); }

  @JavascriptInterface
  public void clearBadge(String category) { PushKit.clearBadge(ctx(), category); }

  @JavascriptInterface
  public String categories() {
    StringBuilder sb = new StringBuilder();
    // Example result: "mail,leads,messages,calls,safety,weather-severe,alerts,updates-silent".
    for (String c : PushKit.CATEGORIES) {
      if (sb.length() > 0) sb.append(',');
      sb.append(c);
    }
    return sb.toString();
  }

  /** Registration details as a JSON string. */
  @JavascriptInterface
  public String registerInfo() {
    // A JSONException from any put yields "{}" instead of partial JSON.
    try {
      org.json.JSONObject o = new org.json.JSONObject();
      o.put("token", PushKit.token(ctx()));
      o.put("tokenUpdatedAt", PushKit.tokenUpdatedAt(ctx()));
      o.put("package", ctx().getPackageName());
      o.put("platform", "android-native");
      o.put("permission", PushKit.permissionState(ctx()));
      o.put("notificationsEnabled", PushKit.notificationsEnabled(ctx()));
      o.put("pushKitVersion", PushKit.PUSH_KIT_VERSION);
      return o.toString();
    } catch (Exception e) { return "{}"; }
  }
}
