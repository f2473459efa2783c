/*
 * Decodes a base64 image, optionally given as a data URL, and stores it in the shared gallery
 * under Pictures/拍照识物 through MediaStore. If that attempt leaves saved null, it writes the same
 * bytes to filesDir/export instead. The result reports the saved location, the byte count and the
 * name used.
 */
package com.dalrinix.app;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

// 图片原生导出：把 base64 图片字节存进本机相册（Pictures/拍照识物），失败时存到应用私有目录。
@CapacitorPlugin(name = "ExportImage")
public class ExportImagePlugin extends Plugin {

  @PluginMethod
  public void save(PluginCall call) {
    String data = call.getString("data");
    if (data == null || data.isEmpty()) { call.reject("没有图片数据"); return; }
    // Drops a data-URL header, so "data:image/jpeg;base64,QUJD" becomes "QUJD"; a string with no
    // comma after index 0 is decoded as it is.
    if (data.startsWith("data:")) { int comma = data.indexOf(','); if (comma > 0) data = data.substring(comma + 1); }
    String name = call.getString("name");
    // The MIME type below is always image/jpeg, whatever extension the given name carries.
    if (name == null || name.isEmpty()) name = "dalrinix_" + System.currentTimeMillis() + ".jpg";
    byte[] bytes;
    // Base64.decode throws IllegalArgumentException on malformed input, which is turned into a
    // rejection here.
    try { bytes = Base64.decode(data, Base64.DEFAULT); } catch (Exception e) { call.reject("base64 解不开：" + e.getMessage()); return; }
    String saved = null;
    Uri uri = null;

    // 1) 优先存进相册（MediaStore，Pictures 下的公共相册文件夹）
    try {
      ContentValues v = new ContentValues();
      v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
      v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
      // RELATIVE_PATH and IS_PENDING exist only from Android 10 (Q); older releases store the
      // image in MediaStore's default location.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        v.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/拍照识物");
        // While IS_PENDING is 1, other apps do not see the entry, so a half-written image never
        // shows in the gallery.
        v.put(MediaStore.Images.Media.IS_PENDING, 1);
      }
      uri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
      if (uri != null) {
        OutputStream os = getContext().getContentResolver().openOutputStream(uri);
        if (os != null) {
          try { os.write(bytes); os.flush(); } finally { os.close(); }
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Clearing IS_PENDING after the bytes are written makes the image visible in the
            // gallery.
            ContentValues done = new ContentValues(); done.put(MediaStore.Images.Media.IS_PENDING, 0);
            getContext().getContentResolver().update(uri, done, null, null);
          }
          saved = "相册 / Pictures/拍照识物/" + name;
        }
      }
    } catch (Exception ig) {
      /* 退兜底 */
      // The entry whose write failed is removed, so no empty pending item stays in the gallery.
      if (uri != null) try { getContext().getContentResolver().delete(uri, null, null); } catch (Exception ignore) {}
    }

    // 2) 兜底：应用私有目录
    if (saved == null) {
      try {
        // The fallback is reached when insert or openOutputStream returns null or any step above
        // throws.
        File dir = new File(getContext().getFilesDir(), "export");
        if (!dir.exists()) dir.mkdirs();
        File f = new File(dir, name);
        // FileOutputStream truncates an existing file, so a repeated name overwrites the earlier
        // export in this directory.
        FileOutputStream fos = new FileOutputStream(f); fos.write(bytes); fos.close();
        saved = f.getAbsolutePath();
      } catch (Exception e) { call.reject("保存失败：" + e.getMessage()); return; }
    }

    JSObject ret = new JSObject();
    // path is either a readable gallery label or the absolute path of the fallback file, so
    // callers cannot treat it as a file path in every case.
    ret.put("path", saved); ret.put("bytes", bytes.length); ret.put("name", name);
    call.resolve(ret);
  }
}
