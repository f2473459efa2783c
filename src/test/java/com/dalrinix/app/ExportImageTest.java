/*
 * Checks the ExportImage plugin's save call. It takes a base64 data URL and a file name, writes
 * the decoded bytes into the shared image gallery, and reports the name, the byte count and a
 * display path. A provider that refuses inserts shows the fallback to a file under files/export.
 * Bad input must write nothing, either to the gallery or to that fallback file.
 */
package com.dalrinix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ExportImageTest {
  private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
  /**
   * Only the identity of these eight bytes matters, because the output is compared byte for byte.
   * NO_WRAP keeps the base64 on one line so it fits inside the quoted call argument.
   */
  private static final String DATA_URL = "data:image/jpeg;base64," + Base64.encodeToString(JPEG, Base64.NO_WRAP);

  private static File exported() {
    return new File(RuntimeEnvironment.getApplication().getFilesDir(), "export/a.jpg");
  }

  @Test
  public void savesTheDecodedBytesToTheGallery() throws Exception {
    ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    // The first gallery insert is expected to return the images uri with id 1. Capturing that
    // uri's stream shows exactly what was written.
    resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), written);

    JSONObject data = new WebLayer().call("ExportImage", "save", "{data:'" + DATA_URL + "', name:'a.jpg'}").getJSONObject("data");
    assertEquals("a.jpg", data.getString("name"));
    assertEquals(JPEG.length, data.getInt("bytes"));
    // The path is a display string built from the gallery's relative folder and the file name, not
    // a filesystem path.
    assertEquals("相册 / Pictures/拍照识物/a.jpg", data.getString("path"));
    // The inserted row must carry the file name, the image/jpeg mime type and the app's Pictures
    // subfolder as its relative path.
    ContentValues v = resolver.getInsertStatements().get(0).getContentValues();
    assertEquals("a.jpg", v.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    assertEquals("image/jpeg", v.getAsString(MediaStore.Images.Media.MIME_TYPE));
    assertEquals("Pictures/拍照识物", v.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
    assertArrayEquals(JPEG, written.toByteArray());
  }

  /** A MediaStore whose insert gives no uri. */
  public static class NoGallery extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  @Test
  public void fallsBackToFilesDirWhenTheGalleryGivesNoUri() throws Exception {
    // Registering NoGallery under the MediaStore authority makes the insert return null. save must
    // then fall back to the files directory and report the absolute path.
    Robolectric.setupContentProvider(NoGallery.class, MediaStore.AUTHORITY);
    JSONObject data = new WebLayer().call("ExportImage", "save", "{data:'" + DATA_URL + "', name:'a.jpg'}").getJSONObject("data");
    assertEquals(exported().getAbsolutePath(), data.getString("path"));
    assertArrayEquals(JPEG, Files.readAllBytes(exported().toPath()));
  }

  @Test
  public void rejectsEmptyAndNonBase64DataAndWritesNothing() throws Exception {
    WebLayer web = new WebLayer();
    // Empty data is rejected even though no name is given.
    JSONObject empty = web.call("ExportImage", "save", "{data:''}");
    assertFalse(empty.getBoolean("success"));
    assertEquals("没有图片数据", empty.getJSONObject("error").getString("message"));
    JSONObject bad = web.call("ExportImage", "save", "{data:'@@not base64@@', name:'a.jpg'}");
    // Only the prefix is fixed; the decoder's own message follows it.
    assertTrue(bad.getJSONObject("error").getString("message").startsWith("base64 解不开："));
    // Neither rejection may insert a gallery row or leave the fallback file behind.
    assertTrue(shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().isEmpty());
    assertFalse(exported().exists());
  }
}
