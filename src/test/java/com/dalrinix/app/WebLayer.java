/*
 * Starts MainActivity under Robolectric with a WebView package registered for the shadow, then
 * calls its Capacitor plugins by posting JSON messages to the bridge's androidBridge interface.
 * call gives each message a new callbackId, and answer idles the loopers, parses the last script
 * the bridge ran on the WebView and keeps it only if it carries that id.
 */
package com.dalrinix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

// Test helper: starts MainActivity and calls its plugins the way Capacitor's native-bridge.js does,
// a JSON message to the bridge's MessageHandler; the answer is what the bridge hands the WebView.
final class WebLayer {
  private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
  /**
   * Static, so ids keep rising across every WebLayer in one test JVM and no two calls share a
   * callbackId.
   */
  private static int nextId = 1;
  private String lastId;
  final MainActivity activity;
  final Bridge bridge;

  WebLayer() {
    ShotService.RUNNING = false; // each test is a new process: no ball runs from an earlier one
    ShotService.INSTANCE = null;
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.43";
    ShadowWebView.setCurrentWebViewPackage(webView);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    bridge = activity.getBridge();
  }

  /** Sends the call and returns its answer, or null while the plugin still waits (an activity result). */
  JSONObject call(String plugin, String method, String options) throws Exception {
    lastId = String.valueOf(nextId++);
    MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    handler.postMessage(new JSONObject().put("type", "message").put("callbackId", lastId).put("pluginId", plugin)
        .put("methodName", method).put("options", new JSONObject(options)).toString());
    return answer();
  }

  /** Runs the plugins' thread and the main thread, then reads the last call's answer if it came. */
  JSONObject answer() throws Exception {
    // Two rounds, so work that one thread posts to the other during the first round still runs
    // before the answer is read.
    for (int i = 0; i < 2; i++) {
      for (Looper looper : ShadowLooper.getAllLoopers()) if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
      shadowOf(Looper.getMainLooper()).idle();
    }
    String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    if (js == null || !js.startsWith(FROM_NATIVE)) return null;
    // Drops the prefix and the last character, the closing parenthesis, leaving the argument:
    // window.Capacitor.fromNative({...}) gives {...}.
    JSONObject answer = new JSONObject(js.substring(FROM_NATIVE.length(), js.length() - 1));
    // A script left over from an earlier call carries another id and gives null, as does a call
    // whose plugin has not answered yet.
    return lastId.equals(answer.getString("callbackId")) ? answer : null;
  }
}
