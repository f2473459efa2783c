/*
 * Covers the ShotBall plugin calls that need no screen capture: overlay status, the colour list
 * and the stored choice, colour and count changes seen on a running ball, stopping, the overlay
 * settings shortcut, and listing and deleting saved shots. The colour choice and the shot count
 * live in the shared preferences that ShotServiceTest.pref() opens. A running ball is set up
 * through ShotServiceTest.startBall.
 */
package com.dalrinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShotBallTest {
  /**
   * The shots folder is created here too, so callers can write straight into it.
   */
  private static File shots(String name) throws Exception {
    File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shots/" + name);
    f.getParentFile().mkdirs();
    return f;
  }

  @Test
  public void statusTellsOverlayPermissionAndThatNoBallRuns() throws Exception {
    WebLayer web = new WebLayer();
    JSONObject before = web.call("ShotBall", "status", "{}").getJSONObject("data");
    // The test starts with overlay permission denied and no service running.
    assertFalse(before.getBoolean("overlay"));
    assertFalse(before.getBoolean("running"));
    ShadowSettings.setCanDrawOverlays(true);
    assertTrue(web.call("ShotBall", "status", "{}").getJSONObject("data").getBoolean("overlay"));
  }

  @Test
  public void ballPrefListsTheColoursAndTheStoredChoice() throws Exception {
    WebLayer web = new WebLayer();
    // A fresh install reports green as the choice and zero shots.
    JSONObject fresh = web.call("ShotBall", "ballPref", "{}").getJSONObject("data");
    assertEquals("green", fresh.getString("color"));
    assertEquals(0, fresh.getInt("count"));
    // keys, names, fills and texts are parallel arrays of eight colours, with green at index 0 and
    // black at index 7.
    JSONArray keys = fresh.getJSONArray("keys");
    assertEquals(8, keys.length());
    assertEquals("black", keys.getString(7));
    assertEquals("浅绿", fresh.getJSONArray("names").getString(0));
    assertEquals("墨黑", fresh.getJSONArray("names").getString(7));
    assertEquals("#EFFAF3", fresh.getJSONArray("fills").getString(0));
    assertEquals("#F2F4F7", fresh.getJSONArray("texts").getString(7));

    web.call("ShotBall", "setColor", "{key: 'blue'}");
    // The count is written straight into the preferences, which shows that ballPref reads it from
    // there.
    ShotServiceTest.pref().edit().putInt("shot_count", 2).commit();
    JSONObject after = web.call("ShotBall", "ballPref", "{}").getJSONObject("data");
    assertEquals("blue", after.getString("color"));
    assertEquals(2, after.getInt("count"));
  }

  @Test
  public void setColorAndResetCountRefreshARunningBall() throws Exception {
    WebLayer web = new WebLayer();
    ServiceController<ShotService> controller = ShotServiceTest.startBall(web);
    TextView ball = ShotServiceTest.ball();
    ShotServiceTest.pref().edit().putInt("shot_count", 3).commit();
    // pink is key index 1, so its text and fill come from index 1 of ShotService's colour arrays.
    // The running ball is redrawn at once and still shows the count of 3 set above.
    assertEquals("pink", web.call("ShotBall", "setColor", "{key: 'pink'}").getJSONObject("data").getString("key"));
    assertEquals("pink", ShotServiceTest.pref().getString("ball_color", null));
    assertEquals(ShotService.COLOR_TEXT[1], ball.getCurrentTextColor());
    assertEquals(ShotService.COLOR_FILL[1], ((GradientDrawable) ball.getBackground()).getColor().getDefaultColor());
    assertEquals("3", ball.getText().toString());

    // An unknown key rejects and leaves the stored colour unchanged.
    assertEquals("bad-color", web.call("ShotBall", "setColor", "{key: 'orange'}").getJSONObject("error").getString("message"));
    assertEquals("pink", ShotServiceTest.pref().getString("ball_color", null));

    // Resetting zeroes both the stored count and the running ball's label.
    assertTrue(web.call("ShotBall", "resetCount", "{}").getBoolean("success"));
    assertEquals(0, ShotServiceTest.pref().getInt("shot_count", -1));
    assertEquals("0", ball.getText().toString());

    assertTrue(web.call("ShotBall", "stop", "{}").getBoolean("success"));
    // stop goes through stopService, which the shadow application only records.
    Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
    assertEquals(ShotService.class.getName(), stopped.getComponent().getClassName());
    controller.destroy(); // what the system does with a stopped service
    assertFalse(ShotService.RUNNING);
  }

  @Test
  public void requestOverlayOpensThisAppsOverlaySettings() throws Exception {
    WebLayer web = new WebLayer();
    assertTrue(web.call("ShotBall", "requestOverlay", "{}").getBoolean("success"));
    Intent opened = shadowOf(web.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
    // The settings screen opens for this app's own package.
    assertEquals(Uri.parse("package:com.dalrinix.app"), opened.getData());
  }

  @Test
  public void pendingListsTheSortedImagesInShots() throws Exception {
    WebLayer web = new WebLayer();
    JSONObject none = web.call("ShotBall", "pending", "{}").getJSONObject("data");
    assertEquals(0, none.getJSONArray("names").length());
    // c.txt is not an image and must not be listed. a.jpg sorts before b.png whatever order the
    // files were written in.
    for (String n : new String[] {"b.png", "a.jpg", "c.txt"}) Files.write(shots(n).toPath(), new byte[] {1});
    JSONObject data = web.call("ShotBall", "pending", "{}").getJSONObject("data");
    assertEquals("[\"a.jpg\",\"b.png\"]", data.getJSONArray("names").toString());
    // dir reports the absolute path of the shots folder.
    assertEquals(shots("").getAbsolutePath(), data.getString("dir"));
  }

  @Test
  public void clearDeletesOnlyNamesInsideShots() throws Exception {
    Files.write(shots("a.jpg").toPath(), new byte[] {1});
    File outside = new File(RuntimeEnvironment.getApplication().getFilesDir(), "outside.png");
    Files.write(outside.toPath(), new byte[] {1});
    // Of the three names, only a.jpg is deleted. ../outside.png would reach outside the shots
    // folder and missing.png does not exist, so neither is counted.
    JSONObject data = new WebLayer().call("ShotBall", "clear", "{names: ['a.jpg', '../outside.png', 'missing.png']}")
        .getJSONObject("data");
    assertEquals(1, data.getInt("deleted"));
    assertFalse(shots("a.jpg").exists());
    assertTrue(outside.exists());
  }
}
