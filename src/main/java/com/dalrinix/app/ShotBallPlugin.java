/*
 * Bridges the web layer to ShotService. It shares that service's preference file (PREF, KEY_COLOR,
 * KEY_COUNT), its RUNNING and INSTANCE statics, and its SHOT_DIR folder. The start-up order is:
 * status and requestOverlay for the overlay permission, then start, which fails without that
 * permission and opens the screen-capture consent. Capacitor then routes the result to onGrant,
 * which passes it to the service. ballPref, setColor and resetCount read and write the ball
 * preferences; the two setters also ask a live instance to refreshBall. pending lists the image
 * files saved under SHOT_DIR, and clear deletes files by name, limited to that folder.
 */
package com.dalrinix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.Arrays;

@CapacitorPlugin(name = "ShotBall")
public class ShotBallPlugin extends Plugin {

    private boolean canOverlay() { return Settings.canDrawOverlays(getContext()); }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject r = new JSObject();
        r.put("overlay", canOverlay());
        r.put("running", ShotService.RUNNING);
        call.resolve(r);
    }

    private SharedPreferences pref() {
        return getContext().getSharedPreferences(ShotService.PREF, Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void ballPref(PluginCall call) {
        JSObject r = new JSObject();
        // When nothing has been stored yet, the color defaults to "green" and the count to 0.
        r.put("color", pref().getString(ShotService.KEY_COLOR, "green"));
        r.put("count", pref().getInt(ShotService.KEY_COUNT, 0));
        JSArray keys = new JSArray(), names = new JSArray(), fills = new JSArray(), texts = new JSArray();
        // The four ShotService arrays are read at the same index i, so the output arrays line up
        // entry for entry.
        for (int i = 0; i < ShotService.COLOR_KEYS.length; i++) {
            keys.put(ShotService.COLOR_KEYS[i]);
            names.put(ShotService.COLOR_NAMES[i]);
            // Masking with 0xFFFFFF drops the alpha byte, so 0xFF4CAF50 is formatted as "#4CAF50".
            fills.put(String.format("#%06X", 0xFFFFFF & ShotService.COLOR_FILL[i]));
            texts.put(String.format("#%06X", 0xFFFFFF & ShotService.COLOR_TEXT[i]));
        }
        r.put("keys", keys); r.put("names", names); r.put("fills", fills); r.put("texts", texts);
        call.resolve(r);
    }

    @PluginMethod
    public void setColor(PluginCall call) {
        String key = call.getString("key", "green");
        boolean ok = false;
        // The key must equal one of COLOR_KEYS exactly; a missing key defaults to "green" and is
        // checked the same way.
        for (String k : ShotService.COLOR_KEYS) if (k.equals(key)) { ok = true; break; }
        if (!ok) { call.reject("bad-color"); return; }
        // apply updates the in-memory preferences at once, so refreshBall on the next line reads
        // the new color even though the disk write happens later.
        pref().edit().putString(ShotService.KEY_COLOR, key).apply();
        // When no service instance exists, only the stored preference changes.
        if (ShotService.INSTANCE != null) ShotService.INSTANCE.refreshBall();
        JSObject r = new JSObject();
        r.put("key", key);
        call.resolve(r);
    }

    @PluginMethod
    public void resetCount(PluginCall call) {
        pref().edit().putInt(ShotService.KEY_COUNT, 0).apply();
        if (ShotService.INSTANCE != null) ShotService.INSTANCE.refreshBall();
        call.resolve();
    }

    @PluginMethod
    public void requestOverlay(PluginCall call) {
        try {
            Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getContext().getPackageName()));
            // The call resolves as soon as the settings screen opens, not when the permission is
            // granted, so the caller must check status again.
            getActivity().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            // Fallback: pagina impostazioni app generica
            try {
                // This path is reached only when the overlay-permission screen cannot be started;
                // the generic app-details page is opened instead.
                Intent i2 = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getContext().getPackageName()));
                getActivity().startActivity(i2);
                call.resolve();
            } catch (Exception e2) { call.reject("no-settings-page"); }
        }
    }

    @PluginMethod
    public void start(PluginCall call) {
        if (!canOverlay()) { call.reject("no-overlay"); return; }
        MediaProjectionManager mgr = (MediaProjectionManager)
                getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The system's screen-capture consent dialog is shown, and "onGrant" must match the
        // callback method name.
        startActivityForResult(call, mgr.createScreenCaptureIntent(), "onGrant");
    }

    @ActivityCallback
    private void onGrant(PluginCall call, ActivityResult result) {
        if (call == null) return;
        // Any result code other than RESULT_OK is rejected as "denied".
        if (result.getResultCode() != Activity.RESULT_OK) {
            call.reject("denied");
            return;
        }
        Intent svc = new Intent(getContext(), ShotService.class);
        svc.setAction(ShotService.ACTION_START);
        // Both the result code and the result data Intent are passed to the service under
        // EXTRA_CODE and EXTRA_DATA.
        svc.putExtra(ShotService.EXTRA_CODE, result.getResultCode());
        svc.putExtra(ShotService.EXTRA_DATA, result.getData());
        // From API 26, startForegroundService is used instead of startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getContext().startForegroundService(svc);
        else getContext().startService(svc);
        // The call resolves once the start has been requested, before the service is running.
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        try {
            getContext().stopService(new Intent(getContext(), ShotService.class));
            call.resolve();
        } catch (Exception e) {
            call.reject(String.valueOf(e.getMessage()));
        }
    }

    @PluginMethod
    public void pending(PluginCall call) {
        File dir = new File(getContext().getFilesDir(), ShotService.SHOT_DIR);
        JSArray arr = new JSArray();
        // listFiles returns null when the folder does not exist or cannot be read, and that case
        // yields an empty "names" list.
        File[] files = dir.listFiles();
        if (files != null) {
            // Files are sorted by abstract pathname; since all share one folder, this orders them
            // by name.
            Arrays.sort(files);
            for (File f : files) {
                String n = f.getName();
                // The suffix test is case-sensitive, so a name such as "a.PNG" is not listed.
                if (n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg")) arr.put(n);
            }
        }
        JSObject out = new JSObject();
        out.put("names", arr);
        // The absolute folder path is returned so the caller can join it with each name.
        out.put("dir", dir.getAbsolutePath());
        call.resolve(out);
    }

    @PluginMethod
    public void clear(PluginCall call) {
        JSArray names = call.getArray("names");
        int n = 0;
        try {
            File dir = new File(getContext().getFilesDir(), ShotService.SHOT_DIR);
            // The trailing separator stops a sibling folder whose name only starts with SHOT_DIR
            // from passing the prefix test.
            String base = dir.getCanonicalPath() + File.separator;
            for (int i = 0; i < names.length(); i++) {
                File f = new File(dir, names.getString(i));
                // Canonical paths resolve ".." and links, so a name like "../x.png" that points
                // outside the folder is skipped.
                if (!f.getCanonicalPath().startsWith(base)) continue;
                // Only successful deletions are counted; names of files that no longer exist add
                // nothing.
                if (f.exists() && f.delete()) n++;
            }
            JSObject ret = new JSObject();
            ret.put("deleted", n);
            call.resolve(ret);
        } catch (Exception e) { call.reject(String.valueOf(e.getMessage())); }
    }
}
