/*
 * Tests the GalleryImport plugin's two calls. available reports whether the system photo picker
 * and a classic pick app are installed. pick opens one of them and answers with base64 JPEGs.
 * handles() installs fake picker apps in the shadow package manager, so each test decides what
 * resolves. Picked uris are backed by registered input streams, and results are handed by hand to
 * the activity the plugin started.
 */
package com.dalrinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;

// Real image decoding, so that a file that is no image fails to decode as on a device.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class GalleryImportTest {
  /** Installs an app whose activity answers the action for images. */
  private static void handles(String pkg, String cls, String action) throws Exception {
    ComponentName c = new ComponentName(pkg, cls);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
    IntentFilter f = new IntentFilter(action);
    f.addCategory(Intent.CATEGORY_DEFAULT);
    f.addDataType("image/*");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, f);
  }

  @Test
  public void availableTellsWhichPickersArePresent() throws Exception {
    WebLayer web = new WebLayer();
    // With nothing installed both flags are false. After a handler for each action is added, the
    // same web layer reports both true, so availability is looked up again on every call.
    JSONObject none = web.call("GalleryImport", "available", "{}").getJSONObject("data");
    assertFalse(none.getBoolean("modern"));
    assertFalse(none.getBoolean("classic"));
    handles("com.android.photopicker", "com.android.photopicker.PhotopickerActivity", MediaStore.ACTION_PICK_IMAGES);
    handles("com.example.gallery", "com.example.gallery.Pick", Intent.ACTION_PICK);
    JSONObject both = web.call("GalleryImport", "available", "{}").getJSONObject("data");
    assertTrue(both.getBoolean("modern"));
    assertTrue(both.getBoolean("classic"));
  }

  @Test
  public void pickReturnsOneDownscaledJpegAndSkipsWhatIsNoImage() throws Exception {
    // With the photo picker present, pick uses ACTION_PICK_IMAGES and passes limit on as the
    // maximum count.
    handles("com.android.photopicker", "com.android.photopicker.PhotopickerActivity", MediaStore.ACTION_PICK_IMAGES);
    WebLayer web = new WebLayer();
    assertNull(web.call("GalleryImport", "pick", "{limit: 3}"));
    ShadowActivity.IntentForResult started = shadowOf(web.activity).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_PICK_IMAGES, started.intent.getAction());
    assertEquals(3, started.intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));

    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // The source image is 4000 by 3000. The test expects both sides scaled by 0.4, which gives
    // 1600 by 1200 and keeps the aspect ratio.
    ImageIO.write(new BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), "png", png);
    Uri photo = Uri.parse("content://media/picker/1"), text = Uri.parse("content://media/picker/2");
    ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
    resolver.registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png.toByteArray()));
    // This uri opens but holds text, so decoding it fails the way a non-image would on a device.
    resolver.registerInputStreamSupplier(text, () -> new ByteArrayInputStream("not an image".getBytes()));
    Intent result = new Intent();
    // Multiple picks arrive as ClipData items, one per uri.
    result.setClipData(new ClipData("picked", new String[] {"image/*"}, new ClipData.Item(photo)));
    result.getClipData().addItem(new ClipData.Item(text));
    shadowOf(web.activity).receiveResult(started.intent, Activity.RESULT_OK, result);

    JSONObject data = web.answer().getJSONObject("data");
    // Only the decodable photo is returned. The failed uri is listed in skipped by its string
    // form, and the whole pick does not fail.
    assertEquals(1, data.getJSONArray("photos").length());
    byte[] jpeg = Base64.decode(data.getJSONArray("photos").getString(0), Base64.DEFAULT);
    BufferedImage back = ImageIO.read(new ByteArrayInputStream(jpeg));
    assertEquals(1600, back.getWidth());
    assertEquals(1200, back.getHeight());
    assertEquals(text.toString(), data.getJSONArray("skipped").getString(0));
  }

  @Test
  public void classicPickGoesToAGalleryAppAndRejectsWhenNoneOrCancelled() throws Exception {
    WebLayer web = new WebLayer();
    // When no app handles the pick, the call rejects at once and opens nothing.
    JSONObject none = web.call("GalleryImport", "pick", "{}");
    assertEquals("no-gallery-app", none.getJSONObject("error").getString("message"));

    // Listed in component order: the documents UI first, then a plain viewer, then a gallery.
    handles("com.android.documentsui", "com.android.documentsui.picker.PickActivity", Intent.ACTION_PICK);
    // The documents UI resolves first, yet the viewer is chosen. The plugin names that target on
    // the intent as an explicit package.
    handles("com.example.viewer", "com.example.viewer.Pick", Intent.ACTION_PICK);
    assertNull(web.call("GalleryImport", "pick", "{}"));
    assertEquals("com.example.viewer", shadowOf(web.activity).getNextStartedActivityForResult().intent.getPackage());
    // Once the gallery app is installed, it is expected to be chosen over the viewer.
    handles("org.example.gallery", "org.example.gallery.Pick", Intent.ACTION_PICK);
    assertNull(web.call("GalleryImport", "pick", "{}"));
    ShadowActivity.IntentForResult started = shadowOf(web.activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_PICK, started.intent.getAction());
    assertEquals("org.example.gallery", started.intent.getPackage());
    // A cancelled classic pick rejects with cancelled.
    shadowOf(web.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    assertEquals("cancelled", web.answer().getJSONObject("error").getString("message"));
  }
}
