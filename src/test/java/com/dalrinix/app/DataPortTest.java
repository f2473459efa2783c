/*
 * Drives the DataPort plugin's backup export and import through Robolectric, answering the system
 * documents UI by hand. Each test calls the plugin, which is expected to give no answer yet.
 * answer() then checks which document action was started, feeds back a file uri or a cancel, and
 * returns the deferred answer. Fixtures live under the app's files directory, and the zip files
 * sit one level above it.
 */
package com.dalrinix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DataPortTest {
  private static File files(String path) {
    return new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
  }

  /**
   * Missing parent folders are created first, so fixtures can be written into nested folders such
   * as history/.
   */
  private static void write(File f, String text) throws Exception {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Reads only the current entry, because ZipInputStream signals end of stream at each entry's
   * end; the next getNextEntry call then moves on.
   */
  private static String read(ZipInputStream zip) throws Exception {
    return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
  }

  /** Answers the documents UI that the last call started. */
  private static JSONObject answer(WebLayer web, String action, int code, File file) throws Exception {
    // Takes the oldest activity started for a result and removes it from the queue, so each call
    // answers exactly one pending picker.
    ShadowActivity.IntentForResult started = shadowOf(web.activity).getNextStartedActivityForResult();
    assertEquals(action, started.intent.getAction());
    // A cancel is delivered with no data intent; an OK carries the chosen file as a file uri.
    shadowOf(web.activity).receiveResult(started.intent, code, file == null ? null : new Intent().setData(Uri.fromFile(file)));
    return web.answer();
  }

  @Test
  public void exportWritesMetaThenEachHistoryFileToTheChosenDocument() throws Exception {
    write(files("history/a.json"), "{\"a\":1}");
    write(files("history/b.json"), "bb");
    files("history/sub").mkdirs();
    // The path ../backup.zip places the zip beside the files directory, so it can never be picked
    // up as a history file itself.
    File zip = files("../backup.zip");
    WebLayer web = new WebLayer();
    // The call opens the create-document picker and answers later. The picker's title comes from
    // name, and its type is application/zip.
    assertNull(web.call("DataPort", "exportData", "{name: 'backup.zip', meta: '{\"v\":1}'}"));
    Intent picker = shadowOf(web.activity).peekNextStartedActivityForResult().intent;
    assertEquals("backup.zip", picker.getStringExtra(Intent.EXTRA_TITLE));
    assertEquals("application/zip", picker.getType());

    JSONObject data = answer(web, Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_OK, zip).getJSONObject("data");
    // Worked count: a.json holds 7 bytes and b.json holds 2, which gives 9. meta.json is left out
    // of both counts, and the empty sub folder adds no file.
    assertEquals(2, data.getInt("files"));
    assertEquals(9, data.getLong("bytes"));
    assertEquals(Uri.fromFile(zip).toString(), data.getString("uri"));
    try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
      // meta.json must be written first. The two history entries may follow in either order, which
      // is why the expected content is chosen by name inside the loop.
      assertEquals("meta.json", in.getNextEntry().getName());
      assertEquals("{\"v\":1}", read(in));
      for (int i = 0; i < 2; i++) {
        String name = in.getNextEntry().getName();
        assertEquals(name.equals("history/a.json") ? "{\"a\":1}" : "bb", read(in));
      }
      assertNull(in.getNextEntry());
    }

    // An empty options object is enough to open the picker. Cancelling it rejects the call with
    // the save-cancelled message.
    web.call("DataPort", "exportData", "{}");
    assertEquals("你取消了保存", answer(web, Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_CANCELED, null)
        .getJSONObject("error").getString("message"));
  }

  @Test
  public void importAddsNewHistoryKeepsExistingAndCountsUnsafeNamesAsBad() throws Exception {
    // old.txt already exists locally, so the incoming copy must be skipped and the local content
    // kept.
    write(files("history/old.txt"), "mine");
    File zip = files("../in.zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      // Expected tally: new.txt is added and old.txt is skipped. The ../ name and the entry
      // outside history/ are both counted as bad. meta.json is returned as the meta string and is
      // not counted.
      String[][] entries = {{"meta.json", "{\"v\":1}"}, {"history/new.txt", "new"}, {"history/old.txt", "theirs"},
          {"history/../evil", "x"}, {"other/x", "x"}};
      for (String[] e : entries) {
        out.putNextEntry(new ZipEntry(e[0]));
        out.write(e[1].getBytes(StandardCharsets.UTF_8));
      }
    }
    WebLayer web = new WebLayer();
    assertNull(web.call("DataPort", "importData", "{}"));
    JSONObject data = answer(web, Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, zip).getJSONObject("data");
    assertEquals(1, data.getInt("added"));
    assertEquals(1, data.getInt("skipped"));
    assertEquals(2, data.getInt("bad"));
    assertEquals("{\"v\":1}", data.getString("meta"));
    assertArrayEquals("new".getBytes(), Files.readAllBytes(files("history/new.txt").toPath()));
    assertArrayEquals("mine".getBytes(), Files.readAllBytes(files("history/old.txt").toPath()));
    // Neither bad entry may leave a file anywhere under the files directory.
    assertFalse(files("evil").exists());
    assertFalse(files("other").exists());
  }

  @Test
  public void importOfANonZipAddsNothingAndCancelRejects() throws Exception {
    File notZip = files("../notes.txt");
    write(notZip, "plain text, no zip");
    WebLayer web = new WebLayer();
    web.call("DataPort", "importData", "{}");
    // A plain text file still resolves successfully with zero added instead of rejecting. The full
    // answer is used as the assertion message so a failure shows what came back.
    JSONObject answer = answer(web, Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, notZip);
    assertEquals(answer.toString(), 0, answer.getJSONObject("data").getInt("added"));

    web.call("DataPort", "importData", "{}");
    assertEquals("你取消了选择", answer(web, Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_CANCELED, null)
        .getJSONObject("error").getString("message"));
  }
}
