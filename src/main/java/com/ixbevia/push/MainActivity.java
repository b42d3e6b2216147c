/*
 * The app's launcher: a WebView page that reaches the push helpers through PushBridge, exposed to
 * JavaScript as NGPushNative. Tapped notifications open this Activity.
 */
package com.ixbevia.push;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.addJavascriptInterface(new PushBridge(this, webView), "NGPushNative");
    setContentView(webView);
    webView.loadUrl("file:///android_asset/index.html");
  }
}
