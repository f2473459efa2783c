/*
 * Boots MainActivity through the test web layer. It checks that all five plugins are registered on
 * the bridge, that the WebView loads the local origin, and that DeviceId.get answers successfully.
 */
package com.dalrinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsTheBridgeWithTheFivePluginsAndAnswersDeviceId() throws Exception {
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
    WebLayer web = new WebLayer();
    for (String id : new String[] {"DeviceId", "ExportImage", "GalleryImport", "DataPort", "ShotBall"}) {
      assertNotNull(id, web.bridge.getPlugin(id));
    }
    assertEquals("拍照识物", web.activity.getString(R.string.app_name));
    assertEquals("https://localhost", shadowOf(web.bridge.getWebView()).getLastLoadedUrl());

    JSONObject answer = web.call("DeviceId", "get", "{}");
    assertTrue(answer.toString(), answer.getBoolean("success"));
    JSONObject data = answer.getJSONObject("data");
    // With ANDROID_ID set to abc123 above, the id comes back with an a- prefix. sdk reports the
    // API level Robolectric runs this test at, which is 35.
    assertEquals("a-abc123", data.getString("androidId"));
    assertTrue(data.getBoolean("ok"));
    assertEquals(35, data.getInt("sdk"));
  }
}
