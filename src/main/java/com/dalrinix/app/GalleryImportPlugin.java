/*
 * Lets the web layer pick gallery images and get them back as base64 JPEG strings. pick builds a
 * system photo-picker intent, or falls back to a classic ACTION_PICK intent aimed at the package
 * chosen by bestGalleryPackage. Capacitor routes the activity result to picked by name. picked
 * collects the returned URIs and passes each one through readJpegDownscaled, which caps the width
 * at 1600 px and uses JPEG quality 82. The call resolves with "photos" for the images that decoded
 * and "skipped" for the URI strings that did not; available only probes which of the two picker
 * intents can be resolved.
 */
package com.dalrinix.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(name = "GalleryImport", permissions = {})
public class GalleryImportPlugin extends Plugin {

    @PluginMethod
    public void pick(PluginCall call) {
        // When the caller passes no limit, the picker allows at most 9 images.
        int limit = call.getInt("limit", 9);
        Intent i = new Intent(MediaStore.ACTION_PICK_IMAGES);
        i.setType("image/*");
        i.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, limit);
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // A null result means no activity handles the system photo-picker action, so the classic
        // pick intent is tried instead.
        if (i.resolveActivity(getContext().getPackageManager()) == null) {
            // Fallback: ACTION_PICK classico, indirizzato a un'app galleria se ce n'e' una.
            i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            i.setType("image/*");
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            // If no package is found, the intent stays implicit and the system decides which app
            // handles it.
            String pkg = bestGalleryPackage();
            if (pkg != null) i.setPackage(pkg);
            if (i.resolveActivity(getContext().getPackageManager()) == null) {
                call.reject("no-gallery-app");
                return;
            }
        }
        // The string must match the name of the @ActivityCallback method, because Capacitor finds
        // the callback by that name.
        startActivityForResult(call, i, "picked");
    }

    // Sceglie, tra le app che gestiscono ACTION_PICK su immagini, quella che sembra
    // una vera galleria foto (nome che suggerisce "gallery/album/photo"), escludendo
    // esplora file e DocumentsUI; altrimenti la prima app rimasta.
    private String bestGalleryPackage() {
        try {
            Intent p = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            p.setType("image/*");
            List<ResolveInfo> acts = getContext().getPackageManager().queryIntentActivities(p, 0);
            String fallback = null;
            for (ResolveInfo ri : acts) {
                String pkg = ri.activityInfo.packageName;
                // The text is lowercased so the keyword tests ignore case; for example
                // "com.foo.Gallery/.PickActivity" becomes "com.foo.gallery/.pickactivity" and
                // matches "gallery".
                String full = (pkg + "/" + ri.activityInfo.name).toLowerCase();
                // Exclusions are tested before the keywords, so an entry such as
                // "filemanager.photo" is dropped even though it contains "photo".
                if (full.contains("documentsui") || full.contains("filemanager")) continue;
                if (full.contains("gallery") || full.contains("album") || full.contains("photo")) return pkg;
                // Only the first remaining non-keyword package is kept, and a keyword match found
                // later still wins because it returns at once.
                if (fallback == null) fallback = pkg;
            }
            return fallback;
        } catch (Exception e) {
            // A failed query yields null, which makes pick send an implicit intent.
            return null;
        }
    }

    // Diagnostica: dice se il picker moderno di sistema e quello classico
    // (ACTION_PICK) sono disponibili sul dispositivo.
    @PluginMethod
    public void available(PluginCall call) {
        Intent probe = new Intent(MediaStore.ACTION_PICK_IMAGES);
        probe.setType("image/*");
        boolean modern = probe.resolveActivity(getContext().getPackageManager()) != null;
        Intent probe2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        probe2.setType("image/*");
        boolean classic = probe2.resolveActivity(getContext().getPackageManager()) != null;
        JSObject r = new JSObject();
        r.put("modern", modern);
        r.put("classic", classic);
        call.resolve(r);
    }

    @ActivityCallback
    private void picked(PluginCall call, ActivityResult result) {
        if (call == null) return;
        Intent data = result != null ? result.getData() : null;
        // A missing result, any result code other than RESULT_OK, and an empty data intent are all
        // reported as "cancelled".
        if (result == null || result.getResultCode() != Activity.RESULT_OK || data == null) {
            call.reject("cancelled");
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        // ClipData is checked first because a multiple selection arrives there, while a single
        // pick arrives only through getData.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // An OK result that carries no URI at all is rejected as "empty" rather than resolved with
        // empty lists.
        if (uris.isEmpty()) { call.reject("empty"); return; }
        JSArray photos = new JSArray();
        JSArray skipped = new JSArray();
        for (Uri u : uris) {
            // A URI that fails to decode does not fail the whole call; it is added to "skipped" as
            // its string form.
            String b64 = readJpegDownscaled(u, 1600, 82);
            if (b64 != null) photos.put(b64);
            else skipped.put(String.valueOf(u));
        }
        JSObject ret = new JSObject();
        ret.put("photos", photos);
        ret.put("skipped", skipped);
        call.resolve(ret);
    }

    // Decodes an image, downscales it to at most maxW wide and returns it as base64 JPEG
    private String readJpegDownscaled(Uri uri, int maxW, int q) {
        InputStream in = null, in2 = null;
        try {
            // The first pass only reads the dimensions, so no pixels are allocated. The stream is
            // then reopened because decoding consumed it.
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            in = getContext().getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, o);
            // The field is set to null so the finally block does not close this stream a second
            // time.
            in.close(); in = null;
            int sample = 1;
            while ((o.outWidth / (sample * 2)) >= maxW) sample *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sample;
            in2 = getContext().getContentResolver().openInputStream(uri);
            Bitmap bm = BitmapFactory.decodeStream(in2, null, o2);
            in2.close(); in2 = null;
            if (bm == null) return null;
            if (bm.getWidth() > maxW) {
                // Height is scaled by the same ratio as the width: 2000×1500 gives 1500·1600/2000
                // = 1200. The Math.max(1, …) prevents a height of zero for very wide strips.
                int h = Math.max(1, Math.round((float) bm.getHeight() * maxW / bm.getWidth()));
                Bitmap sc = Bitmap.createScaledBitmap(bm, maxW, h, true);
                // createScaledBitmap can return the same object, so the source is recycled only
                // when a new bitmap was made.
                if (sc != bm) bm.recycle();
                bm = sc;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, q, bos);
            bm.recycle();
            // NO_WRAP produces a single base64 line with no newline characters.
            return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure while opening, decoding or compressing returns null, which the caller
            // records as skipped.
            return null;
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) {}
            try { if (in2 != null) in2.close(); } catch (Exception ignored) {}
        }
    }
}
