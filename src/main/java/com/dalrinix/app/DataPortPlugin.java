/*
 * Backs up and restores the files directly under filesDir/history as a zip archive placed by the
 * user through the system document picker. exportData and importData only launch the picker. The
 * results arrive in saveBack and openBack, which receive the same PluginCall, so options such as
 * meta are read there. Export writes meta.json first and then each regular file as history/<name>.
 * Import reads that layout back, returns meta.json's text, and adds only the files whose names do
 * not exist yet.
 */
package com.dalrinix.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

// 数据备份 / 恢复 —— 把 filesDir/history 下的历史记录打成一个 zip 让用户自己存，以后从那个文件还原。
//   导出 = 弹系统"保存到…"(ACTION_CREATE_DOCUMENT) 让用户挑位置/给个名字 → 把 filesDir/history
//          下所有文件写进 zip（顺手带一份 meta.json），写到用户挑的那个文件里。
//   导入 = 弹系统"打开"挑那个 zip → 解包进 filesDir/history，只补没有的同名记录（不动已有的）。
// 纯本地文件 + 系统文件选择器。
@CapacitorPlugin(name = "DataPort")
public class DataPortPlugin extends Plugin {

  /**
   * Serves both as the directory name under filesDir and as the entry prefix inside the archive;
   * import requires entries to start with HIST + "/", so changing it makes older archives import
   * as all bad.
   */
  private static final String HIST = "history";
  /**
   * 16 * 1024 = 16384 bytes, used both for the stream buffers and for each copy chunk.
   */
  private static final int BUF = 16 * 1024;
  private static final String TAG = "PW-PORT";

  // ---- 导出 ----
  // name: 建议文件名（带 .zip）。meta: 写进 meta.json 的 JSON 字符串。
  // 结果在 saveBack 里 resolve / reject。
  @PluginMethod
  public void exportData(PluginCall call) {
    String name = call.getString("name");
    // The name is only the suggested title in the picker, and the user can change it; with no name
    // given it becomes dalrinix-<current millis>.zip.
    if (name == null || name.isEmpty()) name = "dalrinix-" + System.currentTimeMillis() + ".zip";
    Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    i.addCategory(Intent.CATEGORY_OPENABLE);
    i.setType("application/zip");
    i.putExtra(Intent.EXTRA_TITLE, name);
    // The string must match the callback method's name exactly; Capacitor keeps the call so
    // saveBack can still read "meta" after the picker returns.
    startActivityForResult(call, i, "saveBack");
  }

  @ActivityCallback
  private void saveBack(PluginCall call, ActivityResult r) {
    // Without a call there is nothing to resolve or reject, so the picker result is dropped.
    if (call == null) return;
    if (r.getResultCode() != Activity.RESULT_OK || r.getData() == null) { call.reject("你取消了保存"); return; }
    Uri uri = r.getData().getData();
    if (uri == null) { call.reject("没拿到保存位置"); return; }
    File hist = new File(getContext().getFilesDir(), HIST);
    String meta = call.getString("meta"); if (meta == null) meta = "{}";
    ZipOutputStream zos = null; OutputStream os = null;
    int files = 0; long bytes = 0;
    try {
      // Mode "wt" truncates the target, so overwriting a larger existing file leaves none of its
      // old bytes after the new archive.
      os = getContext().getContentResolver().openOutputStream(uri, "wt");
      if (os == null) { call.reject("写不进去（位置没有写权限）"); return; }
      zos = new ZipOutputStream(new BufferedOutputStream(os, BUF));
      // 先写 meta.json
      zos.putNextEntry(new ZipEntry("meta.json"));
      zos.write(meta.getBytes(StandardCharsets.UTF_8));
      zos.closeEntry();
      // 逐个把历史记录塞进去
      File[] items = hist.listFiles();
      // listFiles returns null when the history directory is missing or unreadable; the archive
      // then holds only meta.json and reports files=0.
      if (items != null) {
        for (File f : items) {
          // Subdirectories are skipped, so the archive stays flat, which matches import rejecting
          // any name with '/' after the prefix.
          if (!f.isFile()) continue;
          zos.putNextEntry(new ZipEntry(HIST + "/" + f.getName()));
          try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(f), BUF)) {
            byte[] buf = new byte[BUF]; int n;
            // Counts only the uncompressed history bytes, not meta.json; for example, files of
            // 1000 and 500 bytes give bytes=1500.
            while ((n = in.read(buf)) > 0) { zos.write(buf, 0, n); bytes += n; }
          }
          zos.closeEntry(); files++;
        }
      }
      // finish writes the zip's central directory, and without it the archive cannot be read back;
      // setting zos to null keeps finally from closing it a second time.
      zos.finish(); zos.close(); zos = null;
      Log.i(TAG, "export ok files=" + files + " bytes=" + bytes + " -> " + uri);
    } catch (Exception e) {
      Log.w(TAG, "export failed: " + e);
      // Returning here skips the resolve below, so the call is settled only once; finally still
      // closes both streams.
      call.reject("打包失败：" + e.getMessage()); return;
    } finally {
      if (zos != null) try { zos.close(); } catch (Exception ig) {}
      if (os != null) try { os.close(); } catch (Exception ig) {}
    }
    JSObject ret = new JSObject();
    ret.put("ok", true); ret.put("files", files); ret.put("bytes", bytes); ret.put("uri", uri.toString());
    call.resolve(ret);
  }

  // ---- 导入 ----
  // 弹选择器挑一个之前导出的 zip；解包进 filesDir/history（只补没有的）。
  @PluginMethod
  public void importData(PluginCall call) {
    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    i.addCategory(Intent.CATEGORY_OPENABLE);
    i.setType("*/*");  // 类型放宽，再用 EXTRA_MIME_TYPES 限定 zip / 二进制文件
    i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/zip", "application/octet-stream"});
    startActivityForResult(call, i, "openBack");
  }

  @ActivityCallback
  private void openBack(PluginCall call, ActivityResult r) {
    if (call == null) return;
    if (r.getResultCode() != Activity.RESULT_OK || r.getData() == null) { call.reject("你取消了选择"); return; }
    Uri uri = r.getData().getData();
    if (uri == null) { call.reject("没拿到文件"); return; }
    File hist = new File(getContext().getFilesDir(), HIST);
    // The directory must exist before entries are written into it; rejection happens only when it
    // is missing and mkdirs also fails.
    if (!hist.exists() && !hist.mkdirs()) { call.reject("建不出数据目录"); return; }
    // added counts written files, skipped counts names already present, and bad counts entries
    // outside history/, unsafe names or failed writes; meta stays null if the archive has no
    // meta.json.
    int added = 0, skipped = 0, bad = 0; String meta = null;
    ZipInputStream zis = null;
    try {
      InputStream is = getContext().getContentResolver().openInputStream(uri);
      if (is == null) { call.reject("读不了这个文件"); return; }
      zis = new ZipInputStream(new BufferedInputStream(is, BUF));
      byte[] buf = new byte[BUF];
        ZipEntry e;
        // getNextEntry closes the previous entry first, so entries that are skipped without being
        // read cost nothing extra.
        while ((e = zis.getNextEntry()) != null) {
          String n = e.getName();
          if (e.isDirectory()) continue;
          // meta.json is read whole into memory; if the archive held it twice, the later copy
          // would win.
          if ("meta.json".equals(n)) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            int rn; while ((rn = zis.read(buf)) > 0) bo.write(buf, 0, rn);
            meta = new String(bo.toByteArray(), StandardCharsets.UTF_8);
            continue;
          }
          // 只收 history/ 下的；检查文件名，防 zip-slip（..、/、\）
          if (!n.startsWith(HIST + "/")) { bad++; continue; }
          // Strips the prefix, for example "history/a.json" becomes "a.json"; a bare "history/"
          // entry leaves "" and is counted as bad.
          String base = n.substring(HIST.length() + 1);
          // Any ".." substring is refused, so even a harmless name like "a..b" counts as bad.
          if (base.isEmpty() || base.indexOf('/') >= 0 || base.indexOf('\\') >= 0 || base.contains("..")) { bad++; continue; }
          File out = new File(hist, base);
          // A name that appears twice in one archive is written the first time and skipped the
          // second time, because by then the file exists.
          if (out.exists()) { skipped++; continue; }   // 不覆盖已有
          FileOutputStream fos = null;
          try {
            fos = new FileOutputStream(out); int rn;
            while ((rn = zis.read(buf)) > 0) fos.write(buf, 0, rn);
            fos.flush(); added++;
          } catch (Exception ig) {
            // A half-written file is removed so that a later import can add it instead of skipping
            // it as existing.
            if (out.exists()) try { out.delete(); } catch (Exception ig2) {}
            bad++;
          } finally { if (fos != null) try { fos.close(); } catch (Exception ig) {} }
        }
      Log.i(TAG, "import done added=" + added + " skipped=" + skipped + " bad=" + bad);
    } catch (Exception e) {
      Log.w(TAG, "import failed: " + e);
      // A null message is replaced with a hint that the file may be damaged.
      call.reject("解包失败：" + (e.getMessage() == null ? "文件可能坏了" : e.getMessage())); return;
    } finally {
      if (zis != null) try { zis.close(); } catch (Exception ig) {}
    }
    JSObject ret = new JSObject();
    ret.put("ok", true); ret.put("added", added); ret.put("skipped", skipped); ret.put("bad", bad);
    // meta is returned as raw text, not parsed, and is "" when the archive had none.
    ret.put("meta", meta == null ? "" : meta);
    call.resolve(ret);
  }
}
