/*
 * Collects a device identifier and basic device and app details into one object for the web layer.
 * Each part sits in its own try block, so a failure only empties that field and does not stop the
 * resolve.
 */
package com.dalrinix.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// 设备识别码：用 Secure.ANDROID_ID，带 "a-" 前缀返回；另附设备名、系统版本和应用版本。
@CapacitorPlugin(name = "DeviceId")
public class DeviceIdPlugin extends Plugin {
  @PluginMethod
  public void get(PluginCall call) {
    JSObject ret = new JSObject();
    String aid = "";
    try {
      Context ctx = getContext();
      aid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    } catch (Exception e) { /* 取不到就存空 */ }
    // Null and whitespace are both treated as missing, so ok is false exactly when androidId is
    // "".
    if (aid == null) aid = "";
    aid = aid.trim();
    // The prefix is added only to a present ID; for example, an ID abc resolves as "a-abc".
    ret.put("androidId", aid.isEmpty() ? "" : "a-" + aid);
    ret.put("ok", !aid.isEmpty());
    // 设备名 + 系统版本
    try {
      // A null manufacturer leaves just the model, and trim drops the leading space this leaves.
      ret.put("deviceName", ((Build.MANUFACTURER == null ? "" : Build.MANUFACTURER) + " " + Build.MODEL).trim());
      ret.put("sdk", Build.VERSION.SDK_INT);
    } catch (Exception ig) { ret.put("deviceName", ""); }
    // 应用版本
    try {
      Context ctx = getContext();
      // Flags 0 request only basic package info, which is enough for versionName; any lookup
      // failure sets it to "".
      PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
      ret.put("versionName", pi.versionName == null ? "" : pi.versionName);
    } catch (Exception ig) { ret.put("versionName", ""); }
    call.resolve(ret);
  }
}
