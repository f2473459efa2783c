/*
 * Exercises ShotService, the foreground service behind the floating shot ball, with the Screen
 * shadows supplying capture consent and frames. startBall runs the full start sequence that the
 * other tests and ShotBallTest reuse: grant overlay permission, call ShotBall.start, answer the
 * capture consent, then build the service from the intent the plugin started. Tests then touch the
 * ball, draw frames with Screen.draw and advance the main looper so delayed work runs. They check
 * the files in shots, gallery inserts, the stored count, and the ball's alpha and text.
 */
package com.dalrinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalrinix.stubs.Screen;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

@Config(shadows = {Screen.class, Screen.Frame.class})
@RunWith(RobolectricTestRunner.class)
public class ShotServiceTest {
  // These are opaque ARGB colours used to fill whole frames. The pixel check in
  // aTapSavesTheNewestFrameAndCountsIt tells GREEN apart from WHITE.
  private static final int GREEN = 0xFF00FF00, WHITE = 0xFFFFFFFF;

  /** ShotBall.start answered OK, then the service that onGrant asked for, started as the system would. */
  static ServiceController<ShotService> startBall(WebLayer web) throws Exception {
    // Overlay permission must be granted first, otherwise start rejects with no-overlay.
    ShadowSettings.setCanDrawOverlays(true);
    assertNull(web.call("ShotBall", "start", "{}"));
    ShadowActivity.IntentForResult consent = shadowOf(web.activity).getNextStartedActivityForResult();
    shadowOf(web.activity).receiveResult(consent.intent, Activity.RESULT_OK, Screen.consent());
    assertTrue(web.answer().getBoolean("success"));
    // peek leaves the intent in the queue, so a caller can still take it with
    // getNextStartedService.
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
    // Robolectric does not run started services by itself. The service is created here and sent
    // its first start command with the plugin's intent and start id 1.
    return Robolectric.buildService(ShotService.class, started).create().startCommand(0, 1);
  }

  /** The overlay windows the app added (the activity's own window left out). */
  static List<View> overlays() {
    WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
    List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
    // Only the overlays are TextViews, so this filter drops the activity's own window. The ball is
    // added first and the close button after it.
    views.removeIf(v -> !(v instanceof TextView));
    return views;
  }

  static TextView ball() {
    return (TextView) overlays().get(0);
  }

  private static void touch(View v, int action, float x) {
    long now = SystemClock.uptimeMillis();
    // y stays at 10 and only x changes between down, move and up, which is what separates a tap
    // from a drag in these tests.
    v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
  }

  private static float alpha(View v) {
    return ((WindowManager.LayoutParams) v.getLayoutParams()).alpha;
  }

  private static File shots() {
    return new File(RuntimeEnvironment.getApplication().getFilesDir(), "shots");
  }

  static SharedPreferences pref() {
    // Mode 0 is MODE_PRIVATE. ShotBallTest opens the same preferences file for the colour and the
    // count.
    return RuntimeEnvironment.getApplication().getSharedPreferences("shot_ball_pref", 0);
  }

  private static int count() {
    return pref().getInt("shot_count", 0);
  }

  @Test
  public void startNeedsTheOverlayThenConsentAndStartsTheService() throws Exception {
    WebLayer web = new WebLayer();
    // Without overlay permission, start rejects at once and launches no consent screen.
    assertEquals("no-overlay", web.call("ShotBall", "start", "{}").getJSONObject("error").getString("message"));
    assertNull(shadowOf(web.activity).getNextStartedActivityForResult());

    ShadowSettings.setCanDrawOverlays(true);
    web.call("ShotBall", "start", "{}");
    ShadowActivity.IntentForResult consent = shadowOf(web.activity).getNextStartedActivityForResult();
    // Refusing capture consent rejects with denied and starts no service.
    shadowOf(web.activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
    assertEquals("denied", web.answer().getJSONObject("error").getString("message"));
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

    startBall(web);
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(ShotService.class.getName(), started.getComponent().getClassName());
    // The consent's result code and data reach the service as the resultCode and resultData
    // extras.
    assertEquals(ShotService.ACTION_START, started.getAction());
    assertEquals(Activity.RESULT_OK, started.getIntExtra("resultCode", 0));
    assertNotNull(started.getParcelableExtra("resultData"));
  }

  @Test
  public void theServiceGoesForegroundAndShowsTheCountInTheStoredColours() throws Exception {
    // purple is key index 3, so the ball must use index 3 of both colour arrays from its first
    // draw.
    pref().edit().putString("ball_color", "purple").commit();
    WebLayer web = new WebLayer();
    ShotService service = startBall(web).get();
    Notification n = shadowOf(service).getLastForegroundNotification();
    // The foreground notification's content intent leads back to MainActivity.
    assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    TextView ball = ball();
    assertEquals("0", ball.getText().toString());
    assertEquals(ShotService.COLOR_TEXT[3], ball.getCurrentTextColor());
    assertEquals(ShotService.COLOR_FILL[3], ((GradientDrawable) ball.getBackground()).getColor().getDefaultColor());
    assertTrue(web.call("ShotBall", "status", "{}").getJSONObject("data").getBoolean("running"));
  }

  @Test
  public void aTapSavesTheNewestFrameAndCountsIt() throws Exception {
    WebLayer web = new WebLayer();
    startBall(web);
    TextView ball = ball();
    Screen.draw(WHITE); // a frame from before the tap, with the ball on it
    touch(ball, MotionEvent.ACTION_DOWN, 10);
    touch(ball, MotionEvent.ACTION_UP, 10);
    // Right after the tap, the ball's alpha drops to 0 so that the ball is not in the next frame.
    assertEquals(0f, alpha(ball), 0f);
    // This green frame arrives after the tap. Within 140 ms the service saves it instead of the
    // older white frame.
    Screen.draw(GREEN);
    ShadowLooper.idleMainLooper(140, TimeUnit.MILLISECONDS);

    String[] names = shots().list();
    assertEquals(1, names.length);
    // Shots are named shot_, then digits, then .jpg.
    assertTrue(names[0].matches("shot_\\d+\\.jpg"));
    byte[] bytes = Files.readAllBytes(new File(shots(), names[0]).toPath());
    assertTrue(bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8); // a JPEG, as the name says
    BufferedImage saved = ImageIO.read(new ByteArrayInputStream(bytes));
    assertEquals(320, saved.getWidth());
    assertEquals(470, saved.getHeight());
    int rgb = saved.getRGB(100, 100); // green, not the white frame from before the tap
    // Requiring a green channel above 200 with red and blue below 50 allows for JPEG loss while
    // still ruling out the earlier frame.
    assertTrue(Integer.toHexString(rgb), (rgb >> 8 & 0xFF) > 200 && (rgb >> 16 & 0xFF) < 50 && (rgb & 0xFF) < 50);
    // A copy of the shot is also inserted into the gallery under the Pictures subfolder.
    assertEquals("Pictures/拍照识物", shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
        .getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    // The count goes up by one, the ball shows it, and the ball is back at full alpha.
    assertEquals(1, count());
    assertEquals("1", ball.getText().toString());
    assertEquals(1f, alpha(ball), 0f);
    JSONObject pending = web.call("ShotBall", "pending", "{}").getJSONObject("data");
    assertEquals(names[0], pending.getJSONArray("names").getString(0));
  }

  @Test
  public void aGalleryCopyThatFailsToWriteIsRemovedNotPublished() throws Exception {
    ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
    Uri entry = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
    // Every write to the first gallery entry fails, as if storage were full.
    resolver.registerOutputStream(entry, new OutputStream() {
      @Override public void write(int b) throws IOException { throw new IOException("storage full"); }
    });
    startBall(new WebLayer());
    touch(ball(), MotionEvent.ACTION_DOWN, 10);
    touch(ball(), MotionEvent.ACTION_UP, 10);
    Screen.draw(GREEN);
    ShadowLooper.idleMainLooper(140, TimeUnit.MILLISECONDS);
    assertTrue(resolver.getUpdateStatements().isEmpty()); // IS_PENDING is never cleared
    // The half-written gallery entry is deleted, while the local file and the count both stay.
    assertEquals(entry, resolver.getDeleteStatements().get(0).getUri());
    assertEquals(1, shots().list().length);
    assertEquals(1, count());
  }

  @Test
  public void aTapWithNoNewFrameGivesUpAfterTheRetries() throws Exception {
    startBall(new WebLayer());
    TextView ball = ball();
    touch(ball, MotionEvent.ACTION_DOWN, 10);
    touch(ball, MotionEvent.ACTION_UP, 10);
    // No frame follows the tap. At 360 ms the ball is still hidden while the service waits. By 580
    // ms it has given up, shown the ball again and saved nothing.
    ShadowLooper.idleMainLooper(140 + 220, TimeUnit.MILLISECONDS);
    assertEquals(0f, alpha(ball), 0f);
    ShadowLooper.idleMainLooper(220, TimeUnit.MILLISECONDS);
    assertEquals(1f, alpha(ball), 0f);
    // list() returns null because the shots folder was never created.
    assertNull(shots().list());
    assertEquals(0, count());
  }

  @Test
  public void aDragMovesTheBallAndALongPressOffersTheCloseButton() throws Exception {
    ServiceController<ShotService> controller = startBall(new WebLayer());
    TextView ball = ball();
    int x = ((WindowManager.LayoutParams) ball.getLayoutParams()).x;
    Screen.draw(GREEN);
    touch(ball, MotionEvent.ACTION_DOWN, 10);
    // Moving 50 px between down and up counts as a drag. The ball's x shifts by the same 50 and no
    // shot is taken, even though a frame is available.
    touch(ball, MotionEvent.ACTION_MOVE, 60);
    touch(ball, MotionEvent.ACTION_UP, 60);
    assertEquals(x + 50, ((WindowManager.LayoutParams) ball.getLayoutParams()).x);
    assertEquals(1f, alpha(ball), 0f);

    touch(ball, MotionEvent.ACTION_DOWN, 60);
    // Holding for 500 ms is a long press. It adds the close button as a second overlay and takes
    // no shot.
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    touch(ball, MotionEvent.ACTION_UP, 60);
    ShadowLooper.idleMainLooper(140, TimeUnit.MILLISECONDS);
    assertNull(shots().list());
    TextView close = (TextView) overlays().get(1);
    assertEquals("✕", close.getText().toString());
    // Clicking close removes both overlays and makes the service stop itself, which clears
    // RUNNING.
    close.performClick();
    assertTrue(overlays().isEmpty());
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    assertFalse(ShotService.RUNNING);
  }

  @Test
  public void theStopActionAndARestartWithoutIntentStopTheService() throws Exception {
    ServiceController<ShotService> controller = startBall(new WebLayer());
    // ACTION_STOP, sent as a later start command with id 2, tears down the service the same way
    // the close button does.
    controller.withIntent(new Intent(ShotService.ACTION_STOP)).startCommand(0, 2);
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    assertFalse(ShotService.RUNNING);
    assertTrue(overlays().isEmpty());

    // A service started with no intent must answer START_NOT_STICKY and stop itself at once.
    ShotService restarted = Robolectric.buildService(ShotService.class).create().get();
    assertEquals(android.app.Service.START_NOT_STICKY, restarted.onStartCommand(null, 0, 1));
    assertTrue(shadowOf(restarted).isStoppedBySelf());
  }
}
